package com.synevik.library.features.screens.chat.departments.form

/**
 * Told which department the customer picked for the new chat.
 */
interface DepartmentsListener {
    fun onDepartmentSelected(departmentId: Int)
}
