/*
 * Holds one chat user's profile, which Gson reads and writes under the snake_case keys given in
 * its annotations. Instances come from the nested Builder, either directly or through the
 * companion's `build` block, `from` or `createEmpty`. `merge` overlays another user's non-null
 * fields onto this instance. `toHashMap` wraps the editable attributes in a data/attributes/type
 * envelope, and `attributesMap` reads that envelope back.
 */
package com.synevik.library.core.models.user

import com.google.gson.annotations.SerializedName

class HCUser private constructor(builder: Builder) {

    @SerializedName("user_id")
    var userId: String? = builder.userId
    @SerializedName("name")
    var name: String? = builder.name
    @SerializedName("referrer")
    var referrer: String? = null
    @SerializedName("source")
    var source: String? = null
    @SerializedName("phone")
    var phone: String? = builder.phone
    @SerializedName("email")
    var email: String? = builder.email
    @SerializedName("company")
    var company: String? = builder.company
    @SerializedName("custom_data")
    var customData: Map<String, Any>? = builder.customData
    @SerializedName("firedTriggers")
    var firedTriggers: List<String>? = null
    @SerializedName("first_seen")
    var firstSeen: String? = null
    @SerializedName("blocked")
    var blocked: Boolean? = false

    /**
     * Stays at -1 unless deserialization or direct assignment supplies an id.
     */
    @SerializedName("id")
    var serverId = -1

    /**
     * Mutates and returns this instance: each non-null field of the argument overwrites the local
     * one, and null fields leave the local value alone. userId and the other unbuilt fields are
     * never touched.
     */
    fun merge(user: HCUser): HCUser {
        if (user.name != null) name = user.name
        if (user.email != null) email = user.email
        if (user.phone != null) phone = user.phone
        if (user.company != null) company = user.company
        if (user.customData != null) {
            customData = if (customData == null) user.customData
                else customData?.plus(user.customData as Map<String, Any>)
        }
        return this
    }

    /**
     * Rebuilt through toHashMap on every read, so it always reflects the current field values.
     */
    val attributesMap: Map<String, Any>?
        get() {
            val data = toHashMap()["data"] as? Map<String, Any>
            return data?.get("attributes") as? Map<String, Any>
        }

    fun toHashMap(): HashMap<String, Any> {
        val map: HashMap<String, Any?> = hashMapOf()
        // user_id, name, email and company are stored even when null, while phone and custom_data
        // are added only when set.
        map["user_id"] = userId
        map["name"] = name
        map["email"] = email
        map["company"] = company
        if (phone != null) map["phone"] = phone!!
        if (customData != null) map["custom_data"] = customData!!
        // The attributes sit under data.attributes, next to a type entry fixed to "customer".
        return hashMapOf(Pair("data", hashMapOf(
            Pair("attributes", map),
            Pair("type", "customer")
        )))
    }

    /**
     * serverId and blocked are not part of this text.
     */
    override fun toString(): String {
        return "HCUser(company=$company, customData=$customData, email=$email, firedTriggers=$firedTriggers, " +
                "firstSeen=$firstSeen, name=$name, phone=$phone, referrer=$referrer, source=$source, userId=$userId)"
    }

    class Builder {
        var userId: String? = null
        var name: String? = null
        var phone: String? = null
        var email: String? = null
        var company: String? = null
        var customData: Map<String, Any>? = null

        fun withUserId(value: String): Builder {
            userId = value
            return this
        }

        fun withName(value: String): Builder {
            name = value
            return this
        }

        fun withPhone(value: String): Builder {
            phone = value
            return this
        }

        fun withEmail(value: String): Builder {
            email = value
            return this
        }

        fun withCompany(value: String): Builder {
            company = value
            return this
        }

        fun withCustomData(value: Map<String, Any>?): Builder {
            customData = value
            return this
        }

        fun build(): HCUser {
            return HCUser(this)
        }
    }

    companion object {
        /**
         * The block runs with the new Builder as its receiver before build is called.
         */
        inline fun build(block: Builder.() -> Unit) = Builder().also(block).build()

        /**
         * Removes the name, email, phone and company keys from the caller's map, so the caller
         * sees that map changed. Every other entry goes into customData, null values included. For
         * {name=A, plan=pro}, this gives name A and customData {plan=pro}.
         */
        fun from(data: MutableMap<String, String?>): HCUser {
            val name = data["name"]
            data.remove("name")
            val email = data["email"]
            data.remove("email")
            val phone = data["phone"]
            data.remove("phone")
            val company = data["company"]
            data.remove("company")
            val customData = HashMap<String, Any?>()
            for (key in data.keys) {
                customData[key] = data[key]
            }
            return build {
                name?.let { withName(it) }
                email?.let { withEmail(it) }
                phone?.let { withPhone(it) }
                company?.let { withCompany(it) }
                // customData is never null here, so a map is always set, even an empty one.
                customData.let { withCustomData(it as Map<String, Any>) }
            }
        }

        @JvmStatic fun createEmpty(): HCUser {
            // Every builder field is null, so only the class defaults apply.
            return Builder().build()
        }
    }
}
