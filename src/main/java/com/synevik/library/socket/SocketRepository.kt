/*
 * Keeps three socket.io connections to the chat backend and turns their named events into typed
 * callbacks for registered listeners. connect(domain, applicationId) opens the typing and onliner
 * sockets. initialize() later opens the messaging socket once userId is known. Event names embed
 * subdomain, userId or applicationId as they are at subscription time. Each subscription removes
 * old handlers for its name, emits a "subscribe" request, then installs a handler that reads the
 * first event argument, parses it with Gson and passes the result to every listener; read flags on
 * edited messages go through a ReadMessagesHandler that reports back via onMessagesRead.
 */
package com.synevik.library.socket

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.synevik.library.readmessages.ReadMessagesHandler
import com.synevik.library.di.AppModules
import com.synevik.library.logging.DebugLog
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.socket.SocketTyping
import com.synevik.library.repository.models.socket.TypingUser
import com.synevik.library.repository.models.socket.new_api.MessageSocketEdit
import com.synevik.library.repository.models.socket.new_api.MessagesSocketDeleted
import com.synevik.library.repository.models.socket.new_api.SChatChanged
import com.synevik.library.repository.models.socket.new_api.SSettings
import com.synevik.library.repository.models.socket.new_api.SUnreadChatsCount
import com.synevik.library.repository.models.socket.new_api.SUnreadMessagesCount
import com.synevik.library.repository.models.socket.new_api.application.SApplicationSettings
import com.synevik.library.repository.models.socket.new_api.onliner.SUserChanged
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Implements ReadMessagesHandler.ReadListener so the scheduler created below can hand read
 * notifications back through onMessagesRead. gson parses every incoming payload.
 */
internal class SocketRepository(private val gson: Gson) : ReadMessagesHandler.ReadListener {

    companion object Defaults

    /**
     * Every method has an empty default body, so an implementer overrides only the events it
     * needs. Callbacks run on whichever thread invokes the socket handler, notifyChatRemoved or
     * onMessagesRead.
     */
    interface Listener {
        fun onUserTyping(typingItem: TypingUser) {}
        fun onUnreadChatsCountChanged(data: SUnreadChatsCount) {}
        fun onUnreadMessagesCountChanged(data: SUnreadMessagesCount) {}
        fun onChatChanged(changed: SChatChanged) {}
        fun onChatAdded(new: NChatData) {}
        fun onChatDeleted(deleted: NChatData) {}
        fun onCustomerChanged(userChangedData: SUserChanged) {}
        fun onAgentChanged(userChangedData: SUserChanged) {}
        fun onOrganizationSettingsChanged(settings: SSettings) {}
        fun onLogout() {}
        fun onMessageAdded(message: NMessage) {}
        fun onMessageEdited(changed: MessageSocketEdit) {}
        fun onMessagesDeleted(deleted: MessagesSocketDeleted) {}
        fun onMessagesRead(chatId: Int, messagesIds: List<Int>) {}
        fun onTeamOnlineChanged(settings: SSettings) {}
        fun onApplicationSettingsChanged(message: SApplicationSettings) {}
    }

    /**
     * Set only by connect when its domain is non-null. It is part of the fallback URL and of every
     * event name.
     */
    private var subdomain: String? = null
    /**
     * Sent in the "register" payload by emitOnline, so it must be set before a messaging or
     * onliner reconnect triggers that emit.
     */
    var secret: String? = null

    /**
     * Used only to build the application settings event name, so connect must set it before the
     * typing socket subscribes.
     */
    private var applicationId = -1

    /**
     * -1 means no user, and initialize skips while it stays -1 unless forced. Chat, message and
     * customer event names embed it, so a new id needs a forced initialize to subscribe under it.
     */
    var userId = -1

    /**
     * True from a completed initialize until disconnect. Typing socket reconnects read it to
     * decide whether to restore customer events.
     */
    private var isInitialized = false

    /**
     * Created only by initialize. It carries chat, message, broadcast and agent events.
     */
    private var messagingSocket: Socket? = null

    /**
     * Created by connect. It carries organization, application, customer and typing events, and
     * every outgoing emit goes through it.
     */
    private var typingSocket: Socket? = null

    /**
     * Created by connect and carries only the agent change event.
     */
    private var onlinerSocket: Socket? = null

    /**
     * Counts initialize calls, skipped ones included, since creation or the last disconnect.
     */
    private var initCount = 0

    /**
     * Adding the same listener twice keeps one entry. Each forEach walks a snapshot, so a callback
     * may add or remove listeners without disturbing the loop in progress.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    private val scheduler = ReadMessagesHandler(listener = this)

    /**
     * A null domain returns before anything changes, so no sockets are created. The messaging
     * socket is not opened here; it waits for initialize.
     */
    fun connect(domain: String?, applicationId: Int) {
        if (domain == null) return
        subdomain = domain
        this.applicationId = applicationId
        connectTyping()
        connectOnliner()
    }

    /**
     * Example: after disconnect and then two initialize calls, initCount is 2 and this returns
     * false.
     */
    fun hasSingleInit() = initCount == 1

    /**
     * When AppModules.serverUrl is set, it replaces the subdomain-based URL. The same choice is
     * made for all three sockets.
     */
    private fun connectMessaging() {
        val url = AppModules.serverUrl ?: "https://${subdomain}.synevik.${AppModules.domainSuffix}"
        val init = IO.socket(url, createServiceOptions()).apply {
            // Inside apply, the no-argument connect() calls in these handlers are the socket's own
            // connect, not the repository's connect(domain, applicationId).
            on(Socket.EVENT_CONNECT, Emitter.Listener {
                subscribeChatEvents()
            })
            // On reconnect, presence is registered again on the typing socket through emitOnline
            // and chat events are subscribed again. subscribeChatEvents removes earlier handlers
            // first, so handlers do not stack.
            on(Socket.EVENT_RECONNECT, Emitter.Listener {
                connect()
                emitOnline()
                subscribeChatEvents()
                DebugLog.debug("HCSocketRepository", "messaging reconnected")
            })
            // Because every disconnect triggers a reconnect here, initialize and disconnect call
            // off() before disconnect(). With the handlers removed, this one cannot reopen the
            // socket.
            on(Socket.EVENT_DISCONNECT, Emitter.Listener {
                DebugLog.debug("HCSocketRepository", "messaging disconnected")
                connect()
            })
            // Subscriptions happen in the EVENT_CONNECT handler once this connection succeeds, not
            // directly after this call.
            connect()
        }
        messagingSocket = init
    }

    /**
     * Same lifecycle as the messaging socket, except that only subscribeAgentEvents runs on
     * connect and reconnect.
     */
    private fun connectOnliner() {
        val url = AppModules.serverUrl ?: "https://${subdomain}.synevik.${AppModules.domainSuffix}"
        val init = IO.socket(url, createOnlinerOptions()).apply {
            on(Socket.EVENT_CONNECT, Emitter.Listener {
                subscribeAgentEvents()
            })
            on(Socket.EVENT_RECONNECT, Emitter.Listener {
                connect()
                emitOnline()
                subscribeAgentEvents()
                DebugLog.debug("HCSocketRepository", "onliner reconnected")
            })
            on(Socket.EVENT_DISCONNECT, Emitter.Listener {
                DebugLog.debug("HCSocketRepository", "onliner disconnected")
                connect()
            })

            connect()
        }
        onlinerSocket = init
    }

    /**
     * Unlike the other two sockets, its reconnect does not call emitOnline. It restores customer
     * events only while initialized, because initialize is what first subscribes them.
     */
    private fun connectTyping() {
        val url = AppModules.serverUrl ?: "https://${subdomain}.synevik.${AppModules.domainSuffix}"
        val init = IO.socket(url, createSocketOptions()).apply {
            on(Socket.EVENT_CONNECT, Emitter.Listener {
                subscribeOrganizationEvents()
            })
            on(Socket.EVENT_RECONNECT, Emitter.Listener {
                connect()
                subscribeOrganizationEvents()
                if (isInitialized) subscribeCustomerEvents()
                DebugLog.debug("HCSocketRepository", "typing reconnected")
            })
            on(Socket.EVENT_DISCONNECT, Emitter.Listener {
                connect()
                DebugLog.debug("HCSocketRepository", "typing disconnected")
            })
            connect()
        }
        typingSocket = init
    }

    /**
     * forceNew gives each socket its own connection even though all three share one URL and differ
     * only by path. Only the websocket transport is allowed, with no polling fallback.
     */
    private fun createOnlinerOptions(): IO.Options {
        return IO.Options().apply {
            forceNew = true
            path = "/onliner"
            transports = arrayOf("websocket")
        }
    }

    private fun createServiceOptions(): IO.Options {
        return IO.Options().apply {
            forceNew = true
            path = "/service-socket.io"
            transports = arrayOf("websocket")
        }
    }

    private fun createSocketOptions(): IO.Options {
        return IO.Options().apply {
            path = "/socket.io"
            forceNew = true
            transports = arrayOf("websocket")
        }
    }

    /**
     * force bypasses every skip case. Otherwise, since && binds tighter than ||, it skips when
     * already initialized with messaging and typing both connected, or when userId is -1. Example:
     * userId -1 with force false skips; with force true it proceeds and -1 goes into the event
     * names.
     */
    fun initialize(force: Boolean = false) {
        // Incremented before the skip check, so skipped calls count too.
        initCount++

        if ((isInitialized && isConnected() || userId == -1) && !force) {
            DebugLog.debug("HCSocketRepository", "Initializing: skip init. Initializations count: $initCount")
            return
        }

        // Handlers are removed before disconnecting so the old socket's disconnect handler does
        // not reconnect it. A fresh socket then replaces it.
        messagingSocket?.off()
        messagingSocket?.disconnect()
        connectMessaging()
        // Customer events live on the typing socket and are subscribed at once. Chat events wait
        // for the new messaging socket's connect event.
        subscribeCustomerEvents()
        isInitialized = true

        DebugLog.debug(
            "HCSocketRepository", "Initializing: \n" +
                "domain: $subdomain\n" +
                "userId: $userId\n" +
                "applicationId: $applicationId"
        )
    }

    /**
     * Tears down only the messaging socket and the local customer handlers; the typing and onliner
     * sockets stay open. Resetting isInitialized and initCount lets the next initialize run in
     * full.
     */
    fun disconnect() {
        messagingSocket?.off()
        messagingSocket?.disconnect()
        // Event names are rebuilt from the current subdomain and userId, so this removes only
        // handlers that were added under those same values.
        unsubscribeCustomerEvents()
        messagingSocket = null
        isInitialized = false
        initCount = 0
    }

    /**
     * Registers the user on the typing socket with organization, id, secret and type "users". It
     * is called only from the messaging and onliner reconnect handlers.
     */
    private fun emitOnline() {
        val onlineMap = hashMapOf(
            "organization" to subdomain,
            "id" to userId,
            "secret" to secret,
            "type" to "users"
        )
        typingSocket?.emit("register", JSONObject(onlineMap))
        DebugLog.debug("HCSocketRepository", "emitOnline")
    }

    /**
     * Returns without effect until initialize has created the messaging socket. Every block below
     * follows the same order: drop old handlers for the name, ask the server to subscribe, install
     * the handler, log.
     */
    private fun subscribeChatEvents() {
        val socket = messagingSocket ?: return

        // unreadMessagesCount
        "chat[$subdomain][$userId].unreadMessagesCount".let { event ->
            removeEventListeners(socket, event)
            // Example: subdomain acme and userId 42 give chat[acme][42].unreadMessagesCount, sent
            // as {"event_id": "chat[acme][42].unreadMessagesCount"}.
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on
                // The payload string is parsed with no key check. Malformed JSON makes fromJson
                // throw inside the socket handler, and no listener is called.
                gson.fromJson<SUnreadMessagesCount>(chatsJson, object : TypeToken<SUnreadMessagesCount>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onUnreadMessagesCountChanged(it)
                    }
                }
            }
            logEvent(event)
        }

        // navCounters
        "navCounters[$subdomain][$userId].changed".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on
                gson.fromJson<SUnreadChatsCount>(chatsJson, object : TypeToken<SUnreadChatsCount>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onUnreadChatsCountChanged(it)
                    }
                }
            }
            logEvent(event)

        }

        // messageAdded
        "message[$subdomain][$userId].added".let { event ->
            removeEventListeners(socket, event)
            // Both this event and the broadcast message event reach onMessageAdded with an
            // NMessage, so listeners receive them through the same callback.
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<NMessage>(chatsJson, object : TypeToken<NMessage>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onMessageAdded(it)
                    }
                }
            }
            logEvent(event)
        }

        // messageChanged
        "message[$subdomain][$userId].changed".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val messageJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<MessageSocketEdit>(messageJson, object : TypeToken<MessageSocketEdit>() {}.type).let {
                    // An edit flagged as read goes to the scheduler with its chat and message id
                    // and never reaches onMessageEdited. The scheduler reports back through
                    // onMessagesRead at the end of this class.
                    if (it.read) {
                        scheduler.scheduleRead(it.chat, it.id)
                    } else {
                        listeners.forEach { listener ->
                            listener.onMessageEdited(it)
                        }
                    }
                }
            }
            logEvent(event)
        }

        // messageDeleted
        "message[$subdomain][$userId].deleted".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<MessagesSocketDeleted>(chatsJson, object : TypeToken<MessagesSocketDeleted>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onMessagesDeleted(it)
                    }
                }
            }
            logEvent(event)
        }

        // chatAdded
        "chat[$subdomain][$userId].added".let { event ->
            removeEventListeners(socket, event)
            // This event and broadcastChat added both call onChatAdded with NChatData; chat
            // deleted likewise uses onChatDeleted.
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<NChatData>(chatsJson, object : TypeToken<NChatData>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onChatAdded(it)
                    }
                }
            }
            logEvent(event)
        }

        // chatChanged
        "chat[$subdomain][$userId].changed".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val messageJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<SChatChanged>(messageJson, object : TypeToken<SChatChanged>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onChatChanged(it)
                    }
                }
            }
            logEvent(event)
        }

        // chatDeleted
        "chat[$subdomain][$userId].deleted".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<NChatData>(chatsJson, object : TypeToken<NChatData>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onChatDeleted(it)
                    }
                }
            }
            logEvent(event)
        }

        "broadcastMessage[$subdomain][$userId].added".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<NMessage>(chatsJson, object : TypeToken<NMessage>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onMessageAdded(it)
                    }
                }
            }
            logEvent(event)
        }

        "broadcastChat[$subdomain][$userId].changed".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<SChatChanged>(chatsJson, object : TypeToken<SChatChanged>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onChatChanged(it)
                    }
                }
            }
            logEvent(event)
        }

        "broadcastChat[$subdomain][$userId].added".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<NChatData>(chatsJson, object : TypeToken<NChatData>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onChatAdded(it)
                    }
                }
            }
            logEvent(event)
        }

        "broadcastChat[$subdomain][$userId].deleted".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on

                // the payload is parsed but not passed on to the listeners
                gson.fromJson<BroadcastChatData>(chatsJson, object : TypeToken<BroadcastChatData>() {}.type)
            }
            logEvent(event)
        }

        "agent[$subdomain].changed".let { event ->
            removeEventListeners(socket, event)
            // The same event name is also subscribed on the onliner socket in
            // subscribeAgentEvents, and both handlers call onAgentChanged.
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<SUserChanged>(chatsJson, object : TypeToken<SUserChanged>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onAgentChanged(it)
                    }
                }
            }
            logEvent(event)
        }
    }

    /**
     * Runs on each typing socket connect and reconnect. Names use only subdomain, plus
     * applicationId for the application event.
     */
    private fun subscribeOrganizationEvents() {
        val socket = typingSocket ?: return

        "organization[$subdomain].chat_enabled.changed".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val settingsJson = readEventMessage(event, args, null) ?: return@on

                // chat_enabled and team_online both parse SSettings but go to different callbacks,
                // onOrganizationSettingsChanged and onTeamOnlineChanged.
                gson.fromJson<SSettings>(settingsJson, object : TypeToken<SSettings>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onOrganizationSettingsChanged(it)
                    }
                }
            }
            logEvent(event)
        }

        "organization[$subdomain].team_online.changed".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val settingsJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<SSettings>(settingsJson, object : TypeToken<SSettings>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onTeamOnlineChanged(it)
                    }
                }
            }
            logEvent(event)
        }

        "application[$subdomain][android][$applicationId].changed".let { event ->
            removeEventListeners(socket, event)
            // Example: subdomain acme and applicationId 7 give
            // application[acme][android][7].changed.
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val settingsJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<SApplicationSettings>(settingsJson, object : TypeToken<SApplicationSettings>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onApplicationSettingsChanged(it)
                    }
                }
            }
            logEvent(event)
        }
    }

    private fun subscribeCustomerEvents() {
        // Re-subscribed on typing socket reconnect while initialized, after
        // subscribeOrganizationEvents.
        val socket = typingSocket ?: return

        "customer[$subdomain][$userId].changed".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<SUserChanged>(chatsJson, object : TypeToken<SUserChanged>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onCustomerChanged(it)
                    }
                }
            }
            logEvent(event)
        }

        "customer[$subdomain][$userId].logout".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val chatsJson = readEventMessage(event, args, null) ?: return@on

                // The payload must be present and parse as SLogout, yet onLogout receives none of
                // its data.
                gson.fromJson<SLogout>(chatsJson, object : TypeToken<SLogout>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onLogout()
                    }
                }
            }
            logEvent(event)
        }
    }

    /**
     * Returns until connect has created the onliner socket.
     */
    private fun subscribeAgentEvents() {
        val socket = onlinerSocket ?: return

        "agent[$subdomain].changed".let { event ->
            removeEventListeners(socket, event)
            socket.emit("subscribe", createEventJson(event))
            socket.on(event) { args ->
                val agentJson = readEventMessage(event, args, null) ?: return@on

                gson.fromJson<SUserChanged>(agentJson, object : TypeToken<SUserChanged>() {}.type).let {
                    listeners.forEach { listener ->
                        listener.onAgentChanged(it)
                    }
                }
            }
            logEvent(event)
        }
    }

    /**
     * Only local handlers are removed; no unsubscribe message is sent to the server.
     */
    private fun unsubscribeCustomerEvents() {
        val socket = typingSocket ?: return

        "customer[$subdomain][$userId].changed".let { event ->
            removeEventListeners(socket, event)
        }

        "customer[$subdomain][$userId].logout".let { event ->
            removeEventListeners(socket, event)
        }
    }

    /**
     * Calling again for the same chat replaces the old handler, and unsubscribeTypingInsight with
     * the same chatId removes it.
     */
    fun subscribeTypingInsight(chatId: Int) {
        val event = "typingInsight[$subdomain][$chatId]"
        val socket = typingSocket ?: return
        removeEventListeners(socket, event)

        socket.emit("subscribe", createEventJson(event))
        socket.on(event) { args ->
            val userJson = readEventMessage(event, args, "user") ?: return@on

            // readEventMessage returns the whole object only when it contains a "user" key. If
            // user inside SocketTyping is still null, no listener is called.
            gson.fromJson<SocketTyping>(userJson, object : TypeToken<SocketTyping>() {}.type).user?.let {
                listeners.forEach { listener ->
                    listener.onUserTyping(it)
                }
            }
        }
        logEvent(event)
    }

    fun unsubscribeTypingInsight(chatId: Int) {
        val event = "typingInsight[$subdomain][$chatId]"
        val socket = typingSocket ?: return
        removeEventListeners(socket, event)
    }

    // you are typing
    fun sendTypingMessage(
        chatId: Int,
        customerName: String?,
        customerId: Int,
        avatar: String?,
        messageText: String?
    ) {
        // Each call sends two "message" events: first the per-chat event with customer details and
        // text, then the organization-wide changed event with only the chat id. Both are silently
        // dropped while the typing socket is null.
        emitTypingUser(chatId, customerId, customerName, avatar, messageText)
        emitChatTyping(chatId)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * True while the messaging socket has been created but has not connected yet.
     */
    fun isConnecting(): Boolean = messagingSocket?.connected() == false

    /**
     * True while the typing socket has lost its connection and is trying again.
     */
    fun isReconnecting(): Boolean = typingSocket?.connected() == false

    /**
     * Logs state on every call, including the call made from initialize. The onliner socket is not
     * considered, and a null socket counts as not connected.
     */
    fun isConnected(): Boolean {
        DebugLog.debug(
            "HCSocketRepository", "init count: $initCount\n" +
                "isInitialized: $isInitialized\n" +
                "messagingSocket connected: ${messagingSocket?.connected()}\n" +
                "typingSocket connected: ${typingSocket?.connected()}"
        )
        val allConnected = messagingSocket?.connected() == true &&
            typingSocket?.connected() == true

        return allConnected
    }

    private fun emitChatTyping(chatId: Int) {
        val event = "typingInsight[$subdomain].changed"

        // Example: for chat 5 this sends
        // {"event_id":"typingInsight[acme].changed","event_data":{"chat":5}}.
        val eventData = mapOf("chat" to chatId)
        val eventMap = mapOf(
            "event_id" to event,
            "event_data" to eventData
        )

        typingSocket?.emit("message", JSONObject(eventMap))
    }

    private fun emitTypingUser(chatId: Int, customerId: Int, name: String?, avatar: String?, messageText: String?) {
        val event = "typingInsight[$subdomain][$chatId]"

        val userMap = mapOf(
            "type" to "customer",
            "id" to customerId,
            "name" to name,
            "avatar" to avatar
        )

        val eventData = mapOf(
            "user" to userMap,
            "messageText" to messageText
        )
        val eventMap = mapOf(
            "event_id" to event,
            "event_data" to eventData
        )
        typingSocket?.emit("message", JSONObject(eventMap))
        DebugLog.debug("HCSocketRepository", "you are typing: $eventMap")
    }

    /**
     * Only the event string "removeChat" has an effect. It sends onChatDeleted an NChatData built
     * from chatId alone, and other strings are ignored.
     */
    fun notifyChatRemoved(event: String, chatId: Int) {
        when (event) {
            "removeChat" -> {
                val data = NChatData(id = chatId)
                listeners.forEach { it.onChatDeleted(data) }
            }
        }
    }

    /**
     * Parse target for the logout payload; its id is read but not forwarded.
     */
    data class SLogout(
        val id: Int?
    )

    /**
     * Parse target for broadcastChat deleted payloads.
     */
    data class BroadcastChatData(
        val id: Int?,
        val token: String?,
        val closedAt: Long?,
    )

    /**
     * Produces the single-key {"event_id": event} object sent with every "subscribe" emit.
     */
    private fun createEventJson(event: String): JSONObject {
        val eventMap = mapOf("event_id" to event)
        return JSONObject(eventMap)
    }

    // Logs the payload of a socket event; when keyToFind is given, the payload is only
    // returned if its JSON object contains that key
    private fun readEventMessage(event: String, args: Array<out Any>, keyToFind: String?): String? {
        if (args.isEmpty()) {
            Log.e("HCSocketRepository", "$event: can't retrieve message")
            return null
        }
        // Only the first argument is used. It is logged in full at info level before any parsing.
        val message = args[0].toString()
        Log.i("HCSocketRepository", "$event: $message")
        return if (keyToFind != null) {
            // A payload that is not a JSON object makes asJsonObject throw. When the key is
            // present, the whole object is returned, not the value under the key.
            val jsonObject = JsonParser.parseString(message).asJsonObject
            if (jsonObject != null && jsonObject.has(keyToFind)) jsonObject.toString() else null
        } else {
            message
        }
    }

    private fun removeEventListeners(socket: Socket, event: String) {
        // Removes each registered listener one by one, then calls off(event) to clear anything
        // left. Running this before each on() keeps at most one handler per event name.
        if (socket.hasListeners(event)) {
            socket.listeners(event).forEach {
                socket.off(event, it)
            }
        }
        socket.off(event)
    }

    private fun logEvent(event: String) {
        DebugLog.debug("HCSocketRepository", "subscribed: $event")
    }

    /**
     * Called by the scheduler; passes the chat id and message ids unchanged to every listener.
     */
    override fun onMessagesRead(chatId: Int, ids: List<Int>) {
        listeners.forEach { it.onMessagesRead(chatId, ids) }
    }
}
