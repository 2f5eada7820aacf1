/*
 * Wraps customer data under "data". The HCUser constructor builds the nested data and attributes
 * from one user.
 */
package com.synevik.library.repository.models.remote.customer

import com.google.gson.annotations.SerializedName
import com.synevik.library.core.models.user.HCUser

internal data class NDeviceCustomer(
        @SerializedName("data")
        val data: NDeviceCustomerData? = null
) {
	constructor(user: HCUser) : this(
			NDeviceCustomerData(user)
	)
}
