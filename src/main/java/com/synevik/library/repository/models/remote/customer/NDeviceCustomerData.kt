/*
 * Pairs customer attributes with a type tag that defaults to "customer". The HCUser constructor
 * fills the attributes and keeps that default type.
 */
package com.synevik.library.repository.models.remote.customer

import com.google.gson.annotations.SerializedName
import com.synevik.library.core.models.user.HCUser

internal data class NDeviceCustomerData(
        @SerializedName("attributes")
        var attributes: NDeviceCustomerAttributes? = null,
        @SerializedName("type")
        val type: String = "customer"
) {
	constructor(user: HCUser) : this(
			NDeviceCustomerAttributes(user)
	)
}
