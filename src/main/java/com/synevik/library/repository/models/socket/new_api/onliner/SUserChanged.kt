/*
 * Carries a user's changed state parsed by Gson. Its nullable flags keep an absent value apart
 * from an explicit false.
 */
package com.synevik.library.repository.models.socket.new_api.onliner

import com.google.gson.annotations.SerializedName

internal data class SUserChanged(
    @SerializedName("id")               val id: Int = 0,
    @SerializedName("online")           val online: Boolean? = null,
    @SerializedName("blocked")          val isBlocked: Boolean? = null,
    @SerializedName("unsubscribed")     val isUnsubscribed: Boolean? = null
) {
    fun isUserBlocked() = isBlocked == true
    /**
     * True only when the payload carried a blocked value at all, while isUserBlocked treats null
     * as not blocked.
     */
    fun hasBlockedValue() = isBlocked != null
    fun isOnline() = online == true
}
