/*
 * Presents one support chat to the screen. It loads the customer and the current chat, pages the
 * message history, and sends text, files and URIs. It also turns sender and socket callbacks into
 * LiveData streams that the UI observes. The presenter registers with the messages sender when it
 * is built, and with the socket repository once the customer is identified; detachListeners
 * removes both. The fields newChat, broadcastChat and chatId decide which chat every request
 * targets, and most socket callbacks drop events for any other chat. On a new chat, outgoing
 * content is held until the pre-chat form and device registration are done, and updateUser then
 * resends it.
 */
package com.synevik.library.chat.fragment

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.galrovan.library.api.VideoService
import com.galrovan.library.api.models.video.VideoPreviewModel
import com.synevik.library.ui.BaseViewModel
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.data.LibraryFacade
import com.synevik.library.messages.OutgoingMessage
import com.synevik.library.messages.MessagesSender
import com.synevik.library.socket.SocketRepository
import com.synevik.library.repository.models.LoadingState
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.socket.TypingUser
import com.synevik.library.repository.models.socket.new_api.MessageSocketEdit
import com.synevik.library.repository.models.socket.new_api.MessagesSocketDeleted
import com.synevik.library.repository.models.socket.new_api.SChatChanged
import com.synevik.library.repository.models.socket.new_api.SSettings
import com.synevik.library.repository.models.socket.new_api.SUnreadChatsCount
import com.synevik.library.repository.models.socket.new_api.onliner.SUserChanged
import com.synevik.library.form.state.MessageUpdate
import com.synevik.library.form.state.UiState
import com.synevik.library.chat.actions.BroadcastData
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.ui.chatlist.model.ChatListEntry
import com.synevik.library.ui.chatlist.model.ChatParticipant
import com.synevik.library.ui.chatlist.model.PresenceState
import com.synevik.library.ui.chatlist.model.Presence
import com.synevik.library.helpers.hasNetworkConnection
import com.synevik.library.helpers.isChatNotFound
import com.synevik.library.utils.livedata.SingleLiveEvent
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

/**
 * Acts as the listener for the messages sender, the socket repository and the broadcast tracker,
 * so every callback below runs against this presenter's current chat state.
 */
internal class ChatPresenter(context: Context,
                             private val repository: LibraryFacade,
                             private val videoService: VideoService) : BaseViewModel(context, repository),
        MessagesSender.Listener, SocketRepository.Listener, BroadcastTracker.Listener {
    val hasActiveChatLiveData = MutableLiveData<Boolean>()
    val chatDataLiveData = MutableLiveData<ChatListEntry>()
    val userStatusLiveData = MutableLiveData<PresenceState>()
    /**
     * These fire once per event. messagesLoadingState reports the first page (offset 0) and
     * pageLoadingState reports later pages; updateLoadingState picks between them.
     */
    val messagesLoadingState = SingleLiveEvent<LoadingState>()
    val pageLoadingState = SingleLiveEvent<LoadingState>()
    val chatItemsLiveData = MutableLiveData<List<ChatParticipant>>()
    val messagesState = SingleLiveEvent<List<ChatMessage>>()
    val messageUpdates = SingleLiveEvent<MessageUpdate>()
    /**
     * Carries the ids of messages reported read in the chat that matches chatId.
     */
    val messageIdsLiveData = MutableLiveData<List<Int>>()
    val unreadCountLiveData = MutableLiveData<Int>()
    val chatStateLiveData = MutableLiveData<UiState>()
    /**
     * Holds the ids that buildChatItems maps to chat items. It is replaced from loadAgent's
     * agentIds and grows with the agent of each chat-change event.
     */
    private val selectedMessageIds = mutableSetOf<Int>()
    /**
     * Created with no looper argument, so it posts to the thread that constructs the presenter;
     * onUnreadChatsCountChanged uses it to debounce the unread count.
     */
    private val handler = Handler()
    private val timeoutRunnable = TimeoutRunnable { setUnreadCount(it) }
    @Suppress("MemberVisibilityCanBePrivate")
    var chatId = -1
        private set

    var currentChat: ChatParticipant? = null
    var lastChat: ChatParticipant? = null
    var currentChatData: ChatListEntry? = null

    private var broadcastTracker: BroadcastTracker? = null
    private var delayedMessageUuid: String? = null
    private var loadingShown = false
    private var broadcastChat = false
    /**
     * Read once at construction; later changes in the repository are not picked up.
     */
    private var onlineMode = repository.isEndChatEnabled()
    /**
     * Stays true until selectChat receives a non-negative id or onChatUpdated runs. While it is
     * true, history loading and typing previews are skipped and sending goes through
     * checkChatLoaded.
     */
    private var newChat = true
    /**
     * Stops a second history request from starting while one is running. loadMessagesPage clears
     * it in its finally block.
     */
    private var historyRequested = false
    /**
     * Keeps show and hide posts paired, so each state is posted only once per switch.
     */
    private var typingActive = false

    /**
     * The sender listener is added before loadInitialChat, so queued and sent callbacks reach this
     * presenter even before a customer exists.
     */
    init {
        repository.messagesSender.addListener(this)
        loadInitialChat()
    }

    fun isBroadcastChat() = broadcastChat

    private fun scheduleRatingRequest() {
        // Posts HiddenState one second later on the main looper, whatever thread the caller is on.
        Handler(Looper.getMainLooper()).postDelayed({
            chatStateLiveData.postValue(UiState.HiddenState)
        }, 1000L)
    }

    private fun hideTypingState() {
        if (typingActive) {
            chatStateLiveData.postValue(UiState.DismissedState)
            typingActive = false
        }
    }

    private fun showTypingState() {
        // Posts nothing when already shown, or when waiting messages are disabled or the team is
        // offline.
        if (typingActive || !isReadyForTyping()) return
        chatStateLiveData.postValue(UiState.CancelledState)
        typingActive = true
    }

    private fun isReadyForTyping() = repository.isWaitingMessageEnabled() && repository.isTeamOnline()

    fun isBrandingEnabled() = repository.isBrandingEnabled()

    fun isExtraSettingEnabled() = repository.advancedSettingsRepository.shouldReadChatOnOpen()

    private fun updateChatItems() {
        // A new chat always uses the empty set, so the list falls back to the customer's online,
        // inactive chats. This uses setValue, so it must run on the main thread.
        chatItemsLiveData.value = buildChatItems(if (newChat) setOf() else selectedMessageIds)
    }

    fun isOnlineMode() = onlineMode

    fun isAttachmentsEnabled() = repository.isAttachmentsEnabled()

    // Attachments wait until the customer has filled in the pre-chat form of a new chat.
    fun areAttachmentsLocked() = newChat && repository.getPreChatFormFields().isNotEmpty()

    /**
     * Failures are printed and swallowed, and no UI state changes either way.
     */
    fun endChat() {
        launch {
            try {
                repository.closeChat(chatId)
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
        }
    }

    fun isNewChat() = newChat

    fun isTeamOnline() = repository.isTeamOnline()

    private fun loadInitialChat() {
        // An unidentified customer gets no socket listener and no chat lookup. updateUser calls
        // this again after a successful device registration.
        if (!repository.isCustomerIdentified()) return

        addSocketListener()

        launch {
            currentChat = repository.getCustomerUser()
            // True when the repository returns a customer user and false when it returns null.
            hasActiveChatLiveData.value = currentChat != null
        }
    }

    fun addSocketListener() {
        repository.socketRepository.addListener(this)
    }

    // called after first chunk loaded
    fun markChatReadIfConnected() {
        // Skips when no chat is open (negative id) or the device has no network connection.
        if (chatId < 0 || !appContext.hasNetworkConnection()) return

        launch {
            try {
                repository.markChatRead(chatId, broadcastChat)
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
        }
    }

    override fun onChatDeleted(deleted: NChatData) {
        chatStateLiveData.postValue(UiState.IdleState)
    }

    /**
     * Online teams get EmptyState; offline teams get LoadingState2.
     */
    fun updateEmptyState() {
        if (repository.isTeamOnline())
            chatStateLiveData.postValue(UiState.EmptyState)
        else
            chatStateLiveData.postValue(UiState.LoadingState2)
    }

    fun loadMessagesIfReady() {
        val notConnecting = !repository.socketRepository.isConnecting()
        val notReconnecting = !repository.socketRepository.isReconnecting()
        val identified = repository.isCustomerIdentified()
        // Loads the first page only when the socket is idle, the customer is identified and an
        // existing chat is open.
        if (notConnecting && notReconnecting && identified && !newChat) {
            loadMessages(0)
        }
    }

    /**
     * Unlike markChatReadIfConnected, this sends the read mark without checking chatId or the
     * network.
     */
    fun readChat() {
        launch {
            try {
                repository.markChatRead(chatId, broadcastChat)
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
        }
    }

    override fun onChatUpdated(chatData: NChatData) {
        // A reply to a broadcast turns it into a normal chat. The socket is told to remove it, the
        // reply is tracked, and the flag is cleared before setLastChat, so the stored chat is
        // saved as non-broadcast.
        if (broadcastChat) {
            repository.sendSocketEvent("removeChat", chatId)
            broadcastTracker?.trackReplied()
            broadcastChat = false
        }

        this.currentChatData = ChatListEntry(chatData)
        this.lastChat = currentChatData?.participant
        this.chatId = chatData.id
        repository.setLastChat(chatId, broadcastChat)
        chatDataLiveData.value = currentChatData
        newChat = false

        // Typing insight is subscribed for the new chatId. The chat's last message is then pushed
        // as a Changed update, so a message already queued locally is replaced by its server form.
        repository.socketRepository.subscribeTypingInsight(chatId)
        chatStateLiveData.postValue(UiState.RetryState)
        onMessageSent(chatData.lastMessage)

        postChatItems(chatData.communicatedAgents?.toSet())
    }

    fun sendMessageText(text: String?) {
        // Typing previews go out only for an existing chat, and only while the repository is not
        // loading.
        if (!newChat && !repository.isLoading()) {
            currentChat?.let {
                repository.socketRepository.sendTypingMessage(chatId,
                        it.name,
                        it.id, it.avatarUrl, text)
            }
        }
    }

    /**
     * With null or empty ids, returns the customer's chats that are online and not active.
     * Otherwise each id goes through getSupportTeam, and ids that yield null are dropped; for
     * example, ids {3, 7} where only 3 resolves give one item.
     */
    private fun buildChatItems(ids: Set<Int>?) =
            if (ids == null || ids.isEmpty())
                repository.getCustomerChats().filter { it.online && !it.active }
            else {
                ids.mapNotNull { getSupportTeam(it) }
            }

    private fun postChatItems(ids: Set<Int>?) {
        // Uses postValue, so socket threads can call it.
        chatItemsLiveData.postValue(buildChatItems(ids))
    }

    override fun onError(messageCode: String) {
        chatStateLiveData.postValue(UiState.ErrorState(messageCode))
    }

    override fun onMessageQueued(data: OutgoingMessage) {
        messageUpdates.postValue(MessageUpdate.Added(ChatMessage(data)))
    }

    override fun onMessageSent(message: NMessage?) {
        if (message != null) {
            messageUpdates.postValue(MessageUpdate.Changed(ChatMessage(message)))
        }
    }

    override fun onUserTyping(typingItem: TypingUser) {
        userStatusLiveData.postValue(PresenceState(Presence.SOMEONE_TYPING, typingItem))
    }

    override fun onMessageEdited(changed: MessageSocketEdit) {
        // Edits for other chats are ignored.
        if (changed.chat != chatId) return
        messageUpdates.postValue(MessageUpdate.Changed(ChatMessage(changed)))
    }

    override fun onMessagesDeleted(deleted: MessagesSocketDeleted) {
        if (deleted.chat != chatId) return
        // Only the id and the deleted flag are filled in, which is enough for the observer to find
        // and drop the message.
        messageUpdates.postValue(MessageUpdate.Removed(ChatMessage().apply {
            id = deleted.id
            isDeleted = true
        }))
    }

    override fun onMessageAdded(message: NMessage) {
        handleNewMessage(message)
    }

    override fun onAgentChanged(userChangedData: SUserChanged) {
        // The presence state carries the changed user's id, so the observer can tell which
        // participant went online or offline.
        userStatusLiveData.postValue(if (userChangedData.isOnline())
            PresenceState(Presence.ONLINE, userChangedData.id)
        else
            PresenceState(Presence.OFFLINE, userChangedData.id))
    }

    override fun onChatChanged(changed: SChatChanged) {
        // A status change updates the cached chat data in place and republishes it. An agent id is
        // added to the set, and the items are always rebuilt from that set.
        changed.status?.let {
            currentChatData?.status = it
            chatDataLiveData.postValue(currentChatData)
        }

        changed.agent?.let { selectedMessageIds.add(it) }
        postChatItems(selectedMessageIds)
    }

    fun updateUser(user: HCUser? = null) {
        val account = repository.getCustomer()
        // Stays null when no user is passed. Otherwise the stored customer is merged with the
        // user, or the user is used alone when no customer is stored.
        val newCustomer = user?.let { account?.merge(user) ?: user }
        val payload = registerDevice(newCustomer).device

        launch {
            try {
                val result = repository.registerDevice(payload, false)
                // On a non-null registration result, these steps run in order: load the chat and
                // socket listener, refresh the socket session, resend the payload held under
                // delayedMessageUuid, then show the waiting state.
                result?.let {
                    loadInitialChat()
                    repository.updateSocketSession()
                    repository.messagesSender.sendPendingPayload(chatId, UUID.fromString(delayedMessageUuid))
                    showTypingState()
                }
            } catch (exc: Exception) {
                exc.printStackTrace()
                // A registration failure is reported on the first-page loading stream.
                updateLoadingState(true, LoadingState.failed("messages", exc.localizedMessage))
            }
        }
    }

    fun selectChat(id: Int, isBroadcast: Boolean) {
        // Any negative id starts a new chat: the item list is rebuilt and no chat is opened.
        newChat = id < 0
        updateChatItems()

        if (newChat) return
        openChat(id, isBroadcast)
    }

    private fun openChat(id: Int, isBroadcast: Boolean) {
        // The last chat is stored and typing insight is subscribed before the history fetch
        // starts.
        repository.setLastChat(id, isBroadcast)
        chatId = id
        broadcastChat = isBroadcast
        repository.socketRepository.subscribeTypingInsight(chatId)

        applyChatHistory(id)
    }

    override fun onMessagesRead(id: Int, messagesIds: List<Int>) {
        if (id != chatId) return
        messageIdsLiveData.postValue(messagesIds)
    }

    override fun onUnreadChatsCountChanged(data: SUnreadChatsCount) {
        // Debounces count changes. Each event cancels the pending post and schedules a new one for
        // two seconds later, so counts 3 then 5 arriving one second apart post only 5, two seconds
        // after the second event.
        handler.removeCallbacks(timeoutRunnable)
        timeoutRunnable.pendingId = data.unreadChatsCount
        handler.postDelayed(timeoutRunnable, 2000L)
    }

    override fun onTeamOnlineChanged(settings: SSettings) {
        // While the rating-related HiddenState is shown, team presence changes leave the screen
        // state alone.
        if (chatStateLiveData.value !is UiState.HiddenState)
            updateEmptyState()
    }

    /**
     * Holds only the latest count; run hands that value to the callback.
     */
    class TimeoutRunnable(private val onMessageOrTimeOut: (Int) -> Unit) : Runnable {
        var pendingId: Int = 0

        override fun run() {
            onMessageOrTimeOut.invoke(pendingId)
        }
    }

    fun setUnreadCount(count: Int?) {
        // A null count is shown as 0.
        unreadCountLiveData.postValue(count ?: 0)
    }

    private fun applyChatHistory(id: Int) {
        // Fetches chat details only once, for an existing non-broadcast chat with no data
        // published yet, so broadcastChat is always false in the call below.
        if (chatDataLiveData.value == null && !newChat && !broadcastChat) {
            launch {
                try {
                    val result = repository.loadAgent(id, broadcastChat)
                    currentChatData = result
                    lastChat = result.participant
                    replaceSelectedMessageIds(result.agentIds)
                    // The notify flag of the loaded chat decides whether support is shown online;
                    // a null flag counts as offline.
                    setOnlineStatus(result.notifyEnabled == true)
                    chatDataLiveData.value = currentChatData
                    postChatItems(result.agentIds.toSet())
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }
            }
        }
    }

    fun rateChat(rating: Int) {
        launch {
            try {
                repository.rateChat(chatId, rating)
                // ShownState is posted only after the rating call succeeds.
                chatStateLiveData.postValue(UiState.ShownState)
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
        }
    }

    private fun handleNewMessage(message: NMessage) {
        // ignore messages from other chats
        if (message.chat != chatId) return

        // A message whose text equals the rating constant is not shown; it only schedules the
        // rating state.
        if (message.text == USER_RATING_REQUEST) {
            scheduleRatingRequest()
            return
        }

        messageUpdates.postValue(MessageUpdate.Added(ChatMessage(message)))

        // A message that has an agent hides the waiting state.
        message.agent?.let {
            hideTypingState()
        }
    }

    fun loadMessages(offset: Int) {
        // Runs only for an existing chat with no request already running.
        if (!newChat && !historyRequested) {
            historyRequested = true
            loadMessagesPage(chatId, MESSAGES_LIMIT, offset, null) { _: Int, messages: List<ChatMessage> ->
                val requestRating = shouldRequestRating(messages)
                val filtered = messages.filter { it.text != USER_RATING_REQUEST }
                messagesState.value = filtered

                if (requestRating)
                    scheduleRatingRequest()

                // Only the first page starts broadcast tracking (from the first message's
                // broadcast data) and marks the chat read.
                if (offset == 0) {
                    if (isBroadcastChat()) {
                        val msg = messages.firstOrNull()
                        msg?.broadcast?.let {
                            broadcastTracker = BroadcastTracker(repository, it, this)
                            broadcastTracker?.trackOpened()
                        }
                    }
                    markChatReadIfConnected()
                }
            }
        }
    }

    fun trackBroadcastClicked(dataType: BroadcastData.BroadcastDataType?, broadcastId: Int?) {
        broadcastTracker?.trackClicked(dataType, broadcastId)
    }

    fun sendMessage(text: String? = null, presetText: String? = null,
                    file: File? = null, uri: Uri? = null) {
        // Must run first: for a new chat, it may show the pre-chat form or start device
        // registration as a side effect.
        val batchEnabled = checkChatLoaded()

        if (newChat) {
            updateLoadingState(true, LoadingState.success("messages"))
        }

        if (batchEnabled && newChat)
            showTypingState()

        // Content that cannot be sent yet is stored under a fresh UUID; updateUser later resends
        // it under that id.
        if (!batchEnabled) {
            val uuid = UUID.randomUUID().toString()
            delayedMessageUuid = uuid
            repository.messagesSender.putPayload(uuid, text, presetText, uri, file)
            return
        }

        // Only one kind is sent, in priority order: text, then file, then URI. For example, text
        // plus a file sends just the text.
        text?.let { repository.messagesSender.sendText(chatId, it, presetText, broadcastChat) }
                ?: file?.let { repository.messagesSender.sendFile(chatId, it, broadcastChat) }
                ?: uri?.let { repository.messagesSender.sendUri(chatId, it, broadcastChat) }
    }

    fun detachListeners() {
        repository.messagesSender.removeListener(this)
        val socket = repository.socketRepository
        socket.removeListener(this)
        // Unsubscribes typing insight for the current chatId, even if it is still -1.
        socket.unsubscribeTypingInsight(chatId)
    }

    fun replaceSelectedMessageIds(ids: Set<Int>?) {
        selectedMessageIds.clear()
        ids?.let { selectedMessageIds.addAll(it) }
    }

    /**
     * Returns true for an existing chat, or for a new chat with a known customer and no pre-chat
     * fields. Otherwise it shows the form (posting OpenedState once, tracked by loadingShown), or
     * registers the user when only the customer is missing, and returns false.
     */
    private fun checkChatLoaded(): Boolean {
        if (!newChat) return true
        val missedFields = repository.getPreChatFormFields().isNotEmpty()
        if (repository.getCustomer() != null && !missedFields) return true

        if (missedFields) {
            if (!loadingShown) {
                chatStateLiveData.postValue(UiState.OpenedState)
                loadingShown = true
            }
        } else {
            updateUser()
        }
        return false
    }

    fun loadVideoPreview(v: String?, callback: (VideoPreviewModel) -> Unit) {
        // A null id is answered at once with a NOT_FOUND error, without calling the video service.
        if (v == null) {
            callback.invoke(VideoPreviewModel.error(VideoPreviewModel.NOT_FOUND, v))
            return
        }
        videoService.loadVideoPreview(v) {
            callback.invoke(it)
        }
    }

    private fun loadMessagesPage(chatId: Int, limit: Int, offset: Int,
                                 lastId: Long?, callback: (Int, List<ChatMessage>) -> Unit) {
        // Offset 0 marks the first page; this choice routes every state update to
        // messagesLoadingState or pageLoadingState.
        val initial = offset == 0

        launch {
            updateLoadingState(initial, LoadingState.running("messages"))

            try {
                val loaded = repository.loadHistory(chatId, limit, offset, lastId, broadcastChat)
                callback.invoke(offset, loaded)
                updateLoadingState(initial, LoadingState.success("messages"))
            } catch (e: Exception) {
                e.printStackTrace()
                // A missing chat clears the stored customer data and returns the screen to
                // IdleState instead of showing a load error.
                if (e.isChatNotFound()) {
                    repository.clearCustomerData()
                    chatStateLiveData.postValue(UiState.IdleState)
                } else {
                    updateLoadingState(initial, LoadingState.failed("messages", e.localizedMessage))
                }
            } finally {
                // Cleared even after a failure, so a later loadMessages call can retry.
                historyRequested = false
            }
        }
    }

    private fun updateLoadingState(initial: Boolean, state: LoadingState) {
        if (initial) {
            messagesLoadingState.value = state
        } else {
            pageLoadingState.value = state
        }
    }

    fun setOnlineStatus(supportOnline: Boolean) {
        // Uses setValue, so it must be called on the main thread.
        userStatusLiveData.value = if (supportOnline) {
            PresenceState(Presence.ONLINE)
        } else {
            PresenceState(Presence.OFFLINE)
        }
    }

    /**
     * Drops the tracker once the reply has been tracked, so later broadcast clicks are no longer
     * reported.
     */
    override fun onReplyTracked() {
        broadcastTracker = null
    }

    @Suppress("UNUSED_PARAMETER")
    fun onPositionChanged(position: Int) {
    }

    /**
     * Requires rating to be enabled, the first message to be the rating request, and the chat to
     * have no assignee.
     */
    private fun shouldRequestRating(ch: List<ChatMessage>) =
            repository.isChatRatingEnabled() &&
                    ch.firstOrNull()?.text == USER_RATING_REQUEST &&
                    chatDataLiveData.value?.assigneeId == null

    /**
     * The rating constant is compared against message text in several places; the limit sets the
     * page size of each history request.
     */
    companion object {
        const val USER_RATING_REQUEST = "request_rating"
        const val MESSAGES_LIMIT = 20
    }
}
