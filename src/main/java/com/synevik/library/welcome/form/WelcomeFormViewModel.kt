/*
 * View model for the welcome form; it hands its context and repository to BaseViewModel and reads
 * the options' preChatData when created.
 */
package com.synevik.library.welcome.form

import android.content.Context
import com.synevik.library.data.LibraryFacade
import com.synevik.library.ui.BaseViewModel

internal class WelcomeFormViewModel(context: Context, private val repository: LibraryFacade) : BaseViewModel(context, repository) {
    init {
        val initialValue = repository.getOptions().preChatData
    }
}
