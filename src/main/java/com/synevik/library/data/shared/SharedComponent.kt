package com.synevik.library.data.shared

/**
 * The library's one shared component, kept by Koin as a single for the app's lifetime.
 */
internal class SharedComponent
