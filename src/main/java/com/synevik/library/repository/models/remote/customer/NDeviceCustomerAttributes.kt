/*
 * Carries a customer's contact fields and custom data as Gson-mapped JSON. The fields are mutable,
 * so they can be changed after construction.
 */
package com.synevik.library.repository.models.remote.customer

import com.google.gson.annotations.SerializedName
import com.synevik.library.core.models.user.HCUser

internal data class NDeviceCustomerAttributes(
        @SerializedName("phone")
        var phone: String? = null,
        @SerializedName("email")
        var email: String? = null,
        @SerializedName("name")
        var name: String? = null,
        @SerializedName("company")
        var company: String? = null,
        @SerializedName("user_id")
        var userId: String? = null,
        @SerializedName("custom_data")
        var customData: Map<String, Any>? = null
) {
	/**
	 * Copies the six HCUser properties by position, so their order here must match the primary
	 * constructor.
	 */
	constructor(user: HCUser) : this(
			user.phone,
			user.email,
			user.name,
			user.company,
			user.userId,
			user.customData
	)
}
