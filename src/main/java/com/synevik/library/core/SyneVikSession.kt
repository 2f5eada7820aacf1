package com.synevik.library.core

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.options.HCOptions
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.data.LibraryFacade
import com.synevik.library.messages.MessagesSender
import com.synevik.library.socket.SocketRepository
import com.synevik.library.repository.models.local.InitModel
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.socket.new_api.SSettings
import com.synevik.library.repository.models.socket.new_api.SUnreadChatsCount
import com.synevik.library.repository.models.socket.new_api.application.SApplicationSettings
import com.synevik.library.repository.models.socket.new_api.onliner.SUserChanged
import com.synevik.library.ui.BaseViewModel
import com.synevik.library.helpers.hideNotifications
import com.synevik.library.helpers.sendEventBroadcast
import com.synevik.library.helpers.sendStateBroadcast
import com.synevik.library.logging.DebugLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import java.io.IOException

internal class SyneVikSession(
    context: Context,
    private val repository: LibraryFacade
) : BaseViewModel(context, repository), MessagesSender.Listener, SocketRepository.Listener, KoinComponent {

    private var previousState = SyneVik.State.IDLE
    var state = previousState
        private set

    /**
     * Registered once for this object's lifetime so socket and sending events reach the callbacks
     * below.
     */
    init {
        repository.messagesSender.addListener(this)
        repository.socketRepository.addListener(this)
    }

    /**
     * previousState keeps the state being replaced, so onOrganizationSettingsChanged can restore
     * it when settings are enabled again.
     */
    private fun updateState(state: SyneVik.State) {
        previousState = this.state
        this.state = state
        appContext.sendStateBroadcast(state)
    }

    // Polls the repository every 30 seconds for as long as the scope lives
    private fun startPolling() {
        launch {
            while (true) {
                // The first check runs at once; the 30-second wait comes after it. IOException
                // from clearing is swallowed so the loop keeps going.
                if (repository.isVisible() && repository.hasCustomerId()) {
                    try {
                        repository.clearPendingRequests()
                    } catch (ignored: IOException) { }
                }

                delay(30000)
            }
        }
    }

    fun getChatUrl(): String? {
        val chatId = repository.getLastChatId() ?: return null
        val domain = repository.domainRepository.domain ?: return null

        return "https://$domain.synevik.com/v2/chats/$chatId"
    }

    fun getTheme(): HCTheme = repository.getOptions().theme

    /**
     * Dependencies come from the library's own Koin application.
     */
    override fun getKoin(): Koin {
        return SyneVik.koinApp.koin
    }

    fun getUser(): HCUser? = repository.getCustomer()

    fun isUserBlocked(): Boolean = getUser()?.blocked ?: false

    /**
     * deleteInstanceId blocks, so it runs on a new thread; the new token is requested from the
     * main looper even when deletion fails. The callback fires only if the token fetch succeeds.
     */
    @Suppress("DEPRECATION")
    private fun refreshPushToken(callback: Callback<Any?>?) {
        Thread {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                Handler(Looper.getMainLooper()).post {
                    FirebaseInstanceId.getInstance()
                        .instanceId
                        .addOnSuccessListener { instanceIdResult ->
                            repository.secureRepository
                                .saveFirebaseToken(instanceIdResult.token)
                            callback?.onSuccess(null)
                        }
                }
            }
        }.start()
    }

    fun sendCloseBroadcast() {
        val intent = Intent("HC_BROADCAST")
        intent.putExtra("type", "close")
        LocalBroadcastManager
            .getInstance(appContext)
            .sendBroadcast(intent)
    }

    fun sendMessage(message: String?, renew: Boolean) {
        if (repository.getCustomer() == null) {
            appContext.sendEventBroadcast(
                SyneVik.Event.MESSAGE_SENDING,
                data = hashMapOf("error" to "error_user_uninitialized")
            )
            DebugLog.log("HCLog", "Uninitialized user cannot send messages")
            return
        }

        // With renew the text goes out with no chat id instead of the customer id.
        val chatId = if (renew) null else repository.getLastChatId()

        // A null message sends nothing and raises no event.
        message?.let {
            repository.messagesSender.sendText(chatId, it)
        }
    }

    fun getUnreadChatsCount(callback: Callback<Int>) {
        // Unidentified or blocked users get 0 through onSuccess, not an error.
        if (!repository.isCustomerIdentified() || isUserBlocked()) {
            Log.w("HCLog", "Can't get unread chats count. User is not created or blocked. Return 0")
            callback.onSuccess(0)
            return
        }
        launch {
            try {
                callback.onSuccess(repository.getUnreadChatsCount())
            } catch (error: Exception) {
                callback.onError(error.localizedMessage ?: "unknown error")
            }
        }
    }

    /**
     * The LOADING and HIDDEN broadcasts here bypass updateState, so they never become
     * previousState.
     */
    private suspend fun startAsCustomer(user: HCUser?, callback: Callback<Any?>? = null) {
        appContext.sendStateBroadcast(SyneVik.State.LOADING)
        try {
            repository.logoutAndReload()
            repository.connectSocket()
            if (!repository.isVisible()) {
                appContext.sendStateBroadcast(SyneVik.State.HIDDEN)
            }
            if (user != null) {
                val updateOnServer: Boolean = !user.userId.isNullOrBlank()
                registerDevice(user, updateOnServer)
                repository.updateSocketSession()
                restoreSession()
            }
            callback?.onSuccess(Any())
            startPolling()
            appContext.sendStateBroadcast(SyneVik.State.READY)
            updateState(SyneVik.State.READY)
        } catch (error: Exception) {
            val msg = error.localizedMessage ?: "application: unknown error"
            Log.e("HCLog", msg)
            error.printStackTrace()
            callback?.onError(msg)
            // "user_blocked" is the message registerDevice throws for a blocked customer.
            updateState(
                if (msg == "user_blocked") SyneVik.State.ERROR_BLOCKED_USER
                else SyneVik.State.ERROR_INITIALIZATION
            )
        }
    }

    fun updateUser(hcUser: HCUser?, callback: Callback<HCUser>?) {
        launch {
            try {
                registerDevice(hcUser, callback = callback)
            } catch (error: Exception) {
                Log.e("HCLog", "User update failed. Message: ${error.message}")
                callback?.onError(error.localizedMessage ?: "unknown error")
            }
        }
    }

    // On failure the device is registered again and the restore is retried
    private suspend fun restoreSession() {
        try {
            repository.refreshUnreadState()
        } catch (exception: Exception) {
            registerDevice(repository.getCustomer())
            restoreSession()
        }
    }

    /** @param updateOnServer true - if user already registered on server(has userId)
     *  false - if user isn't registered yet
     */
    private suspend fun registerDevice(
        user: HCUser? = null,
        updateOnServer: Boolean = false,
        callback: Callback<HCUser>? = null
    ) {
        // build device data from the user
        val device = super.registerDevice(user).device

        val updatedUser = repository.registerDevice(device, updateOnServer)
            ?: throw Exception("Can't update user. Something went wrong.")

        // check - is user blocked or not
        val userIsBlocked = isUserBlocked()

        if (userIsBlocked) {
            updateState(SyneVik.State.ERROR_BLOCKED_USER)
            // The message must stay "user_blocked" for startAsCustomer to pick ERROR_BLOCKED_USER.
            throw Exception("user_blocked")
        }

        updateState(SyneVik.State.READY)
        callback?.onSuccess(updatedUser)
        repository.refreshUnreadState()
    }

    fun trackEvent(eventName: String, data: Map<String, Any?>?, callback: Callback<Any?>?) {
        // Without an identified customer the callback is never called.
        if (!repository.isCustomerIdentified()) return

        launch {
            try {
                callback?.onSuccess(repository.trackEvent(eventName, data))
            } catch (error: Exception) {
                error.printStackTrace()
                callback?.onError(
                    error.localizedMessage ?: "Can't track event. Something went wrong."
                )
            }
        }
    }

    /** Allows initialize library without user */
    fun initialize(
        organization: String,
        appId: Int,
        secret: String,
        user: HCUser?,
        callback: Callback<Any?>?,
        options: HCOptions?
    ) {
        val initialModel = InitModel(
            organization = organization,
            id = appId,
            secret = secret,
        )
        // Without a passed user, the customer already stored in the repository is reused.
        val hcUser: HCUser? = user ?: getUser()
        launch {
            repository.saveInitModel(initialModel)
            // Missing options fall back to defaults here, unlike applyOptions, which passes null
            // through.
            repository.saveOptions(options ?: HCOptions.createDefault())

            startAsCustomer(hcUser, callback)
        }
    }

    fun applyOptions(options: HCOptions?) {
        launch {
            repository.saveOptions(options)
        }
    }

    fun prepareSession(callback: Callback<Any?>?) {
        // resetSession runs before the coroutine starts, so it happens even if logout later fails.
        appContext.hideNotifications()
        launch {
            try {
                repository.logout()
                val isFirebaseSDKConnected: Boolean =
                    FirebaseApp.getApps(appContext).isNotEmpty()
                if (isFirebaseSDKConnected) {
                    refreshPushToken(callback)
                } else {
                    callback?.onSuccess(null)
                }
            } catch (ignored: Exception) {
                callback?.onSuccess(null)
            }
            // With Firebase present this runs before refreshPushToken's callback fires.
            updateState(SyneVik.State.READY)
        }
    }

    override fun onApplicationSettingsChanged(message: SApplicationSettings) {
        repository.applySettings(message)
    }

    override fun onOrganizationSettingsChanged(settings: SSettings) {
        repository.setEndChatEnabled(settings.enabled)
        updateState(if (settings.enabled == true) previousState else SyneVik.State.HIDDEN)
    }

    override fun onUnreadChatsCountChanged(data: SUnreadChatsCount) {
        val intent = Intent("HC_EVENTS").apply {
            putExtra("HC_EVENT_TYPE", SyneVik.Event.ON_UNREAD_COUNT_CHANGED)
        }
        appContext.sendBroadcast(intent)
    }

    override fun onLogout() {
        super<SocketRepository.Listener>.onLogout()
        Log.e("onLogout", "onLogout called")
        prepareSession(object : Callback<Any?>() {
            override fun onError(message: String) {
                DebugLog.log("HCLog", message)
            }

            override fun onSuccess(result: Any?) {
                // prepareSession has already set READY; this repeats it once the token is
                // refreshed.
                updateState(SyneVik.State.READY)
            }
        })
    }
    override fun onMessageSent(message: NMessage?) {
        appContext.sendEventBroadcast(
            SyneVik.Event.MESSAGE_SENDING,
            data = hashMapOf("data" to message?.text.orEmpty())
        )
    }
    override fun onCustomerChanged(userChangedData: SUserChanged) {
        // Only messages that carry a blocked flag are handled; others are ignored.
        userChangedData.takeIf { it.hasBlockedValue() }?.let { user ->
            repository.setBlocked(user.isUserBlocked())
            if (!user.isUserBlocked()) {
                // Restart only when the session is stuck in the blocked error, not for every
                // unblock notice.
                if (state == SyneVik.State.ERROR_BLOCKED_USER) {
                    launch {
                        startAsCustomer(repository.getCustomer())
                    }
                }
            } else {
                updateState(SyneVik.State.ERROR_BLOCKED_USER)
            }
        }
    }

    override fun onChatUpdated(chatData: NChatData) {
        appContext.sendEventBroadcast(
            SyneVik.Event.MESSAGE_SENDING,
            data = hashMapOf("data" to chatData.lastMessage?.text.orEmpty())
        )
    }

    override fun onError(messageCode: String) {
        appContext.sendEventBroadcast(
            SyneVik.Event.MESSAGE_SENDING,
            data = hashMapOf("error" to "error_message_sending")
        )
    }

    companion object
}
