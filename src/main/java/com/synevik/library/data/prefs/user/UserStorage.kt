/*
 * Declares persisted user identity, device id, chat screen and last-chat fields, with a default
 * clearLastChatId that just assigns null.
 */
package com.synevik.library.data.prefs.user

import com.synevik.library.core.models.user.HCUser

internal interface UserStorage {

    var userId: Int?

    var userModelId: String?

    var deviceId: Int

    var chatScreen: String?

    var lastChatId: Int?

    var isLastChatBroadcast: Boolean

    var user: HCUser?

    fun clearLastChatId() {
        lastChatId = null
    }

    fun clear(allPreferences: Boolean = false)
}
