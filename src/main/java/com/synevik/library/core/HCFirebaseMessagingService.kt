/*
 * Receives Firebase pushes and token refreshes. Each incoming message is logged, wrapped in
 * HCPushDataModel and shown as a notification, and any exception is printed rather than thrown.
 * Each new token is saved in the private "hc.sdk.sp" preferences.
 */
package com.synevik.library.core

import com.synevik.library.helpers.showNotification
import android.content.Context
import androidx.annotation.CallSuper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.synevik.library.repository.models.push.HCPushDataModel
import com.synevik.library.helpers.showNotification
import com.synevik.library.logging.DebugLog

open class HCFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Subclasses must call super, or notifications and token storage are skipped.
     */
    @CallSuper
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        try {
            DebugLog.debug("HCDLog", "got push: ${remoteMessage.data}")
            this.showNotification(HCPushDataModel(remoteMessage))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @CallSuper
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val sharedPrefs = getSharedPreferences("hc.sdk.sp", Context.MODE_PRIVATE)
        sharedPrefs.edit().putString("firebase_key_token", token).apply()
    }

}
