package com.synevik.library.ui.screens.filepicker

import androidx.core.content.FileProvider

/**
 * The library's FileProvider (its own class, so it does not clash with a host's provider). Its
 * authority is set when the library starts.
 */
class HCFileProvider : FileProvider() {
    companion object {
        private var current: String? = null

        val authority: String? get() = current

        fun setAuthority(authority: String) {
            current = authority
        }
    }
}
