/*
 * Serves as the public entry point and forwards most calls to a SyneVikSession resolved from the
 * SDK's own Koin container. The one piece of local logic is opening the chat. openChat posts a
 * runnable to the main thread, and each run checks the session state. It retries once a second
 * until the user proves blocked, the session becomes ready or the attempts run out. Only a ready
 * session starts the main activity, and each open attempt's callback gets at most one outcome.
 */
package com.synevik.library.core

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.firebase.messaging.RemoteMessage
import com.synevik.library.R
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.options.HCOptions
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.chat.fragment.ChatFragment
import com.synevik.library.data.LibraryFacade
import com.synevik.library.helpers.showNotification
import com.synevik.library.ui.screens.main.SyneVikMainActivity

import kotlin.LazyThreadSafetyMode

import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class SyneVikSdk(private val context: Context) : KoinComponent {

    /**
     * Resolved from Koin on first use with no locking, so nothing guards against concurrent first
     * access.
     */
    private val controller: SyneVikSession by lazy(LazyThreadSafetyMode.NONE) {
        get<SyneVikSession>()
    }

    /**
     * Created by openChat when absent and dropped when a cycle ends as ready or blocked; otherwise
     * it is reused.
     */
    private var mainHandler: Handler? = null
    private var pendingRunnable: Runnable? = null

    /**
     * Counts attempts in the current open cycle and is reset to 0 on each ready, blocked or
     * exhausted outcome.
     */
    private var retryCount = 0

    fun getSessionToken(): String? {
        return controller.getChatUrl()
    }

    fun getTheme(): HCTheme {
        return controller.getTheme()
    }

    fun getState(): SyneVik.State {
        return controller.state
    }

    fun getUser(): HCUser? {
        return controller.getUser()
    }

    fun isAnalyticsEnabled(): Boolean {
        return ChatFragment.isChatResumed()
    }

    fun isSocketConnected(): Boolean {
        return get<LibraryFacade>().socketRepository.isConnected()
    }

    /**
     * Points every get() in this class at the SDK's own Koin application instead of the global
     * one.
     */
    override fun getKoin(): Koin {
        return SyneVik.koinApp.koin
    }

    fun isReady(): Boolean {
        return controller.state == SyneVik.State.READY
    }

    // Returns true while opening the chat has to wait or has failed
    private fun handleRetry(callback: Callback<Any?>?): Boolean {
        // Without a pending runnable there is nothing to retry, and the screen may open directly.
        // Removing callbacks first keeps at most one copy queued.
        pendingRunnable?.let { actualRunnable ->
            mainHandler?.run {
                removeCallbacks(actualRunnable)
            }
            // A blocked user ends the cycle with user_blocked, even if the session is otherwise
            // ready.
            if (getUser()?.blocked == true || getState() == SyneVik.State.ERROR_BLOCKED_USER) {
                retryCount = 0
                mainHandler = null
                callback?.onError("user_blocked")
                return true
            } else if (isReady()) {
                mainHandler = null
                retryCount = 0
                return false
            }

            // The pre-increment caps the cycle. Runs 1 to 9 reschedule after 1000 ms, and the
            // tenth run that is not ready reports cant_open_chat, about nine seconds after the
            // first.
            if (++retryCount < 10) {
                mainHandler?.postDelayed(actualRunnable, 1000)
            } else {
                retryCount = 0
                Log.e("HCLog", "Can't open chat screen. Try to update user")
                callback?.onError("cant_open_chat")
            }
            return true
        }

        return false
    }

    private fun openChatScreen(callback: Callback<Any?>?) {
        // True means the outcome is deferred or already reported as an error, so nothing opens
        // now.
        if (handleRetry(callback)) return

        callback?.onSuccess(null)

        val openIntent = SyneVikMainActivity.createIntent(context)
        // NEW_TASK is needed because the stored context may not be an activity.
        // EXCLUDE_FROM_RECENTS keeps the chat out of the recents list.
        openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

        val animations = ActivityOptions.makeCustomAnimation(context, R.anim.anim_hc_slide_in_bottom, R.anim.anim_hc_none)
        context.startActivity(openIntent, animations.toBundle())
    }

    fun initialize(
        organisation: String,
        appID: Int,
        secret: String,
        user: HCUser?,
        callback: Callback<Any?>?,
        options: HCOptions?
    ) {
        // Null options fall back to the SDK defaults.
        controller.initialize(organisation, appID, secret, user, callback, options ?: HCOptions.createDefault())
    }

    fun reset(callback: Callback<Any?>?) {
        controller.prepareSession(callback)
    }

    fun updateUser(user: HCUser?, callback: Callback<HCUser>?) {
        controller.updateUser(user, object : Callback<HCUser>() {
            override fun onSuccess(result: HCUser) {
                callback?.onSuccess(result)
            }

            override fun onError(message: String) {
                callback?.onError(message)
            }
        })
    }

    fun getUnreadCount(callback: Callback<Int>) = controller.getUnreadChatsCount(callback)

    fun disconnect() {
        controller.sendCloseBroadcast()
    }

    fun sendEvent(eventName: String, params: Map<String, Any?>?, callback: Callback<Any?>?) {
        controller.trackEvent(eventName, params, callback)
    }

    fun openChat(options: HCOptions?, callback: Callback<Any?>? = null) {
        // Options are applied at once, before readiness is known.
        controller.applyOptions(options)

        if (mainHandler == null) {
            mainHandler = Handler(Looper.getMainLooper())
        }

        // Cancels a queued attempt from an earlier call so only the newest callback is retried;
        // the older callback then receives no outcome.
        pendingRunnable?.let { mainHandler?.removeCallbacks(it) }
        pendingRunnable = DelayedOpenRunnable(callback)

        pendingRunnable?.let {
            // The first attempt runs on a later main-loop pass, not inside this call.
            mainHandler?.post(it)
        }
    }

    fun handleRemoteMessage(message: RemoteMessage) {
        context.showNotification(message)
    }

    fun setPushToken(token: String?, useParser: Boolean) {
        controller.sendMessage(token, useParser)
    }

    inner class DelayedOpenRunnable(private val callback: Callback<Any?>?) : Runnable {
        override fun run() {
            openChatScreen(callback)
        }
    }
}
