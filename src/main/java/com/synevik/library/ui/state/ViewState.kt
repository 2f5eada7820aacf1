package com.synevik.library.ui.state

/**
 * Marks a state a screen renders.
 */
interface ViewState
