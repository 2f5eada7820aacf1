package com.synevik.library.helpers.views

/**
 * Marks a view that shows one part of a message's content inside its bubble.
 */
interface MessageContent
