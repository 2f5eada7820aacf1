/*
 * Gives the pre-chat screen its form fields and loads the departments for its picker.
 */
package com.synevik.library.ui.prechat

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.synevik.library.R
import com.synevik.library.ui.BaseViewModel
import com.synevik.library.data.LibraryFacade
import com.synevik.library.ui.models.departments.Department
import com.synevik.library.form.field.FormField
import kotlinx.coroutines.launch

internal class PreChatViewModel(context: Context,
                                private val repository: LibraryFacade)
    : BaseViewModel(context, repository) {

    /**
     * Never set if loading throws, so observers receive nothing.
     */
    val departments = MutableLiveData<List<Department>>()

    fun loadDepartments() {
        launch {
            try {
                departments.value = repository.loadDepartments()
            } catch (e: Exception) {
                // loading errors are ignored
            }
        }

    }

    /**
     * Builds a new list on each call: with preChatData [name, email] the result is [department
     * picker, name, email].
     */
    fun getPreChatFields(): List<FormField> {
        return mutableListOf<FormField>().apply {
            addAll(repository.getOptions().preChatData)
            // the department picker goes first
            add(0, FormField(FormField.FieldSection.DEPARTMENT, R.string.hc_department_picker_hint))
        }
    }

    companion object
}
