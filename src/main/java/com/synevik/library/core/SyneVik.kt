package com.synevik.library.core

import android.app.Application
import android.content.Context
import android.text.format.DateFormat
import android.util.Log
import androidx.emoji.bundled.BundledEmojiCompatConfig
import androidx.emoji.text.EmojiCompat
import com.google.firebase.messaging.RemoteMessage
import com.synevik.library.R
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.options.HCOptions
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.di.AppModules
import com.synevik.library.ui.screens.filepicker.HCFileProvider
import com.synevik.library.emoji.EmojiCompatConfig
import com.synevik.library.emoji.EmojiManager
import com.synevik.library.helpers.checkAndCreateNotificationChannel
import com.synevik.library.helpers.DateFormatter
import com.synevik.library.helpers.initImageLoader
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.logger.Level
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import com.synevik.library.di.GsonModule
import com.synevik.library.di.SdkModule
import com.synevik.library.di.ServiceModule
import com.synevik.library.di.SingletonModule
import com.synevik.library.di.ViewModelModule

/**
 * Public entry point. Nearly every member delegates to the router created in initService. Only
 * isInitialized, closeChat and trackEvent check for it first; the rest throw
 * UninitializedPropertyAccessException if initService has not run.
 */
object SyneVik {

    const val TAG = "SyneVik"
    internal const val STATE = "HC_STATE"
    internal const val STATE_TYPE = "HC_STATE_TYPE"
    internal const val SCREEN_TYPE = "HC_SCREEN_TYPE"
    internal const val EVENT_TYPE = "HC_EVENT_TYPE"
    internal const val EVENTS = "HC_EVENTS"
    internal const val EVENT_DATA = "HC_EVENT_DATA"
    internal const val URL = "HC_URL"

    private lateinit var router: SyneVikSdk
    lateinit var koinApp: KoinApplication

    enum class Event {
        FIRST_MESSAGE,
        SCREEN_CLOSED,
        SCREEN_OPENED,
        MESSAGE_SENDING,
        ON_IMAGE_URL,
        ON_FILE_URL,
        ON_ANY_OTHER_URL,
        ON_UNREAD_COUNT_CHANGED
    }

    enum class Screen {
        PRE_CHAT_FORM,
        CHAT,
        CHATS_LIST,
        IMAGE_PREVIEW,
        FILE_PICKER
    }

    enum class State {
        IDLE,
        READY,
        LOADING,
        HIDDEN,
        ERROR_BLOCKED_USER,
        ERROR_INITIALIZATION,
        ERROR_UNKNOWN;

        override fun toString(): String = when(this) {
            IDLE -> "Idle"
            READY -> "Ready"
            LOADING -> "Loading"
            HIDDEN -> "Hidden"
            ERROR_BLOCKED_USER -> "User is blocked"
            ERROR_INITIALIZATION -> "Initialization error"
            ERROR_UNKNOWN -> "Error unknown"
        }
    }

    /**
     * Uses the bundled emoji font when its class is present at runtime, otherwise the library's
     * own EmojiCompatConfig. EmojiCompat is set up before EmojiManager loads emojis.
     */
    private fun initEmoji(context: Context) {
        val bundledEmoji = try {
            // Probes by name, so a missing class ends up as false instead of an exception.
            Class.forName("androidx.emoji.bundled.BundledEmojiCompatConfig")
            true
        } catch (e: Exception) {
            false
        }
        val emojiConfig = if (bundledEmoji) {
            BundledEmojiCompatConfig(context)
        } else {
            EmojiCompatConfig()
        }
        // Replace every emoji, not only those the system font cannot render.
        emojiConfig.setReplaceAll(true)
        EmojiCompat.init(emojiConfig)
        EmojiManager.loadEmojis(context)
    }

    /**
     * The channel id is fixed; changing it creates a separate channel on the device.
     */
    private fun createNotificationChannel(context: Context) {
        context.checkAndCreateNotificationChannel(
            "com.synevik.sdk.ANDROID.customer",
            R.string.hc_notification_channel_text
        )
    }

    /**
     * Get SyneVik chat url
     *
     * @return url as String?
     */
    @JvmStatic
    val chatUrl: String? get() = router.getSessionToken()

    /**
     * Get SyneVik user
     *
     * @return user as HCUser
     */
    @JvmStatic
    val user: HCUser? get() = router.getUser()
    /**
     * Get SyneVik state
     *
     * @return state as SyneVik.State
     */
    @JvmStatic
    val state: State get() = router.getState()
    /**
     * Get chat UI theme
     *
     * @return theme
     */
    @JvmStatic
    val theme: HCTheme get() = router.getTheme()

    /**
     * Get SyneVik version
     *
     * @return version as String
     */
    @JvmStatic
    val version: String get() = "3.0.6"

    @JvmStatic
    val isChatVisible: Boolean get() = router.isAnalyticsEnabled()
    @JvmStatic
    val isChatsListVisible: Boolean get() = router.isSocketConnected()

    @JvmStatic
    fun isInitialized(): Boolean {
        // Both lateinits are set only by initService. Touching router earlier would throw, so they
        // are checked first and false is returned without logging. The error is logged only when
        // the router exists but is not ready.
        if (!(::router.isInitialized && ::koinApp.isInitialized)) {
            return false
        }
        val result = router.isReady()
        if (!result) {
            Log.e("HCLog", "SDK is not initialized")
        }
        return result
    }

    /**
     * Runs once per process; later calls return early. SyneVikInitProvider.onCreate calls it,
     * and content providers are created before Application.onCreate.
     */
    internal fun initService(context: Context) {
        if (::router.isInitialized && ::koinApp.isInitialized) {
            return
        }
        // The authority is derived from the host package, e.g. "com.example.app" gives
        // "com.example.app.filepicker.provider".
        HCFileProvider.setAuthority(context.applicationContext.packageName + ".filepicker.provider")
        // The 24-hour setting is read once here; a later change in system settings is not picked
        // up.
        DateFormatter.set24HourFormat(DateFormat.is24HourFormat(context))
        router = SyneVikSdk(context)
        // koinApplication builds an isolated Koin instance instead of the global one, so it does
        // not clash with a Koin setup in the host app.
        koinApp = koinApplication {
            androidContext(context)
            // Only errors are logged by Koin.
            androidLogger(Level.ERROR)
            modules(
                listOf(
                    AppModules.repositoryModule,
                    AppModules.networkModule,
                    AppModules.customerModule,
                    AppModules.localModule,
                    AppModules.useCaseModule,
                    AppModules.chatModule,
                    module { with(ServiceModule) { configure() } },
                    module { with(GsonModule) { configure() } },
                    SdkModule,
                    module(moduleDeclaration = ViewModelModule),
                    module(moduleDeclaration = SingletonModule)
                )
            )
        }
        initImageLoader(context)
        createNotificationChannel(context)
        initEmoji(context)
    }

    /**
     * Initialize SyneVik sdk with default or custom options/user
     *
     * @param organization organization
     * @param appId app id
     * @param secret secret
     * @param user information about customer (user/visitor)
     * @param options chat options
     * @param callback - callback to process errors
     *
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        organization: String,
        appId: Int,
        secret: String,
        user: HCUser? = null,
        options: HCOptions? = null,
        callback: Callback<Any?>? = null
    ) {
        // No initialisation check here. Relies on initService having already created router.
        router.initialize(organization, appId, secret, user, callback, options)
    }

    /**
     * Initialize SyneVik sdk; the application is not used
     *
     * @param application
     * @param organisation organisation
     * @param appId app id
     * @param secret secret
     * @param user information about customer (user/visitor)
     * @param options chat options
     * @param callback - callback to process errors
     *
     */
    @Deprecated(
        message = "No application needed. Now, SyneVik starts up automatically using a ContentProvider defined in the SyneVik SDK",
        replaceWith = ReplaceWith("SyneVik.initialize(organisation, appId, secret, user, options, callback)")
    )
    /**
     * The application argument is ignored; the call forwards to the overload without it.
     */
    @JvmStatic
    @JvmOverloads
    @Suppress("UNUSED_PARAMETER")
    fun initialize(
        application: Application,
        organisation: String,
        appId: Int,
        secret: String,
        user: HCUser? = null,
        options: HCOptions? = null,
        callback: Callback<Any?>? = null
    ) {
        initialize(organisation, appId, secret, user, options, callback)
    }


    /**
     * Show Chat Screen with parameters
     *
     * @param context current activity context or application context
     * @param options chat options
     */
    @Deprecated(
        message = "Use showChatScreen(HCOptions) instead",
        replaceWith = ReplaceWith("SyneVik.showChatScreen(options)")
    )
    /**
     * The context argument is ignored; only options reach the router.
     */
    @JvmStatic
    @JvmOverloads
    @Suppress("UNUSED_PARAMETER")
    fun showChatScreen(context: Context, options: HCOptions? = null) {
        router.openChat(options)
    }

    /**
     * Show Chat Screen with parameters
     *
     * @param options chat options
     * @param callback - callback to process errors
     */
    @JvmStatic
    @JvmOverloads
    fun showChatScreen(options: HCOptions? = null, callback: Callback<Any?>? = null) {
        router.openChat(options, callback)
    }

    @JvmStatic
    fun closeChat() {
        // Quietly does nothing before initialisation instead of throwing.
        if (!isInitialized()) return
        if (router.isAnalyticsEnabled() || router.isSocketConnected()) {
            router.disconnect()
        }
    }

    /**
     * Send a text message to the chat
     *
     * @param text message text
     * @param forceNewChat whether a new chat should be started for this message
     *
     */
    @JvmStatic
    @JvmOverloads
    fun sendMessage(text: String, forceNewChat: Boolean = false) {
        router.setPushToken(text, forceNewChat)
    }

    /**
     * Show push notification for the given message
     *
     * @param remoteMessage incoming push message
     *
     */
    @JvmStatic
    fun addNotification(remoteMessage: RemoteMessage) {
        // Same as showNotification; both names stay available to callers.
        showNotification(remoteMessage)
    }

    @JvmStatic
    fun showNotification(message: RemoteMessage) {
        router.handleRemoteMessage(message)
    }

    /**
     * Update the HCUser
     *
     * @param user current user
     * @param callback - callback to process errors
     */
    @JvmStatic
    @JvmOverloads
    fun updateUser(user: HCUser?, callback: Callback<HCUser>? = null) {
        router.updateUser(user, callback)
    }

    /**
     * Log out the current user
     *
     * @param callback - callback to process errors
     */
    @JvmStatic
    fun logout(callback: Callback<Any?>? = null) {
        router.reset(callback)
    }

    /**
     * Get count of chats which the current user is participating in and which has the unread messages
     *
     * @param callback
     */
    @JvmStatic
    fun getUnreadChatsCount(callback: Callback<Int>) {
        router.getUnreadCount(callback)
    }

    /**
     * Get count of chats which the current user is participating in and which has the unread messages
     *
     * @param callback
     */
    @Deprecated(
        message = "Replaced by getUnreadChatsCount",
        replaceWith = ReplaceWith("getUnreadChatsCount(callback)")
    )
    @JvmStatic
    fun getUnreadMessagesCount(callback: Callback<Int>) {
        // Alias kept so existing callers compile; same result as getUnreadChatsCount.
        getUnreadChatsCount(callback)
    }

    /**
     * Track user event
     *
     * @param eventName event name
     * @param url current page
     * @param urlTitle current page title
     * @param callback callback to receive the result
     */
    @JvmStatic
    @JvmOverloads
    fun trackEvent(
        eventName: String,
        url: String? = null,
        urlTitle: String? = null,
        callback: Callback<Any?>? = null
    ) {
        // Checked first so the callback gets an error instead of the router throwing. With a null
        // callback the call is silently dropped.
        if (!isInitialized()) {
            callback?.onError("SDK is not initialized")
            return
        }
        // Only non-null arguments become keys, e.g. url "a" with no title sends {"url": "a"}, and
        // neither sends an empty map.
        val eventData = HashMap<String, String>()
        url?.let { eventData["url"] = it }
        urlTitle?.let { eventData["title"] = it }
        router.sendEvent(eventName, eventData, callback)
    }

    /**
     * Track user event
     *
     * @param eventName event name
     * @param data some abstract data object
     * @param callback callback to receive the result
     */
    @JvmStatic
    @JvmOverloads
    fun trackEvent(
        eventName: String,
        data: Map<String, Any?>,
        callback: Callback<Any?>? = null
    ) {
        // Same guard as the overload above; data goes to the router as given.
        if (!isInitialized()) {
            callback?.onError("SDK is not initialized")
            return
        }
        router.sendEvent(eventName, data, callback)
    }

}
