package com.synevik.library.ui.models.departments

import com.synevik.library.repository.models.remote.departments.NDepartment

/**
 * A department the customer can pick in the pre-chat form.
 */
internal data class Department(val id: Int, val name: String) {
    constructor(department: NDepartment) : this(department.id, department.name)
}
