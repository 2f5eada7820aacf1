/*
 * Routes the library's chat features to their backing stores and network endpoints behind one
 * object. Reads mostly pass straight through to the customer, settings, in-memory or session
 * storage, while suspend calls move to the IO dispatcher, call one of the two APIs (often through
 * retry) and write what comes back into those same stores. The init model saved by saveInitModel
 * supplies the application id and organization that connectSocket, loadDepartments and
 * logoutAndReload later read. Device registration fills deviceId and userId, which
 * isCustomerIdentified, trackEvent and clearPendingRequests depend on.
 */
package com.synevik.library.data

import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.options.HCOptions
import com.synevik.library.network.api.ChatApi
import com.synevik.library.messages.MessagesSender
import com.synevik.library.data.chat.ChatState
import com.synevik.library.socket.SocketRepository
import com.synevik.library.data.prefs.user.UserStorage
import com.synevik.library.data.prefs.domain.DomainStorage
import com.synevik.library.auth.session.SessionStorage
import com.synevik.library.data.prefs.settings.AdvancedSettingsRepository
import com.synevik.library.data.prefs.settings.OptionsStorage
import com.synevik.library.repository.models.local.InitModel
import com.synevik.library.repository.models.remote.customer.NDeviceOut
import com.synevik.library.repository.models.socket.new_api.application.SApplicationSettings
import com.synevik.library.ui.chatlist.model.ChatListEntry
import com.synevik.library.ui.chatlist.model.ChatParticipant
import com.synevik.library.ui.chatlist.model.ChatSummary
import com.synevik.library.ui.models.departments.Department
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.form.field.FormField
import com.synevik.library.helpers.DateFormatter
import com.synevik.library.helpers.retry
import com.synevik.library.logging.DebugLog
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

// Facade over raw data access layers
internal class LibraryFacade(
    val apiDevice: ChatApi,
    val apiProduct: ChatApi,
    val domainRepository: DomainStorage,
    val secureRepository: SessionStorage,
    val customerRepository: UserStorage,
    val settingsRepository: OptionsStorage,
    val advancedSettingsRepository: AdvancedSettingsRepository,
    val socketRepository: SocketRepository,
    val memoryRepository: ChatState,
    val messagesSender: MessagesSender
) {

    fun isEndChatEnabled(): Boolean {
        return memoryRepository.isEndChatEnabled
    }

    fun isLastChatBroadcast(): Boolean = customerRepository.isLastChatBroadcast
    fun isTeamOnline(): Boolean = memoryRepository.isTeamOnline

    fun isChatRatingEnabled(): Boolean = settingsRepository.isChatRatingEnabled

    fun isWaitingMessageEnabled(): Boolean {
        return memoryRepository.isWaitingMessageEnabled
    }

    /**
     * Opens the socket for the stored domain, using -1 as the organization id when no init model
     * has been saved yet.
     */
    fun connectSocket() {
        val domain = domainRepository.domain
        val initModel = secureRepository.getInitModel()
        val orgId = initModel?.id ?: -1
        socketRepository.connect(domain, orgId)
    }

    /**
     * The token and user id must be assigned before initialize so the socket starts with the
     * current session; a missing user id becomes -1 and a missing token becomes a null secret.
     */
    fun updateSocketSession() {
        val token = secureRepository.getAccessToken()
        val userId = customerRepository.userId ?: -1
        socketRepository.secret = token?.token
        socketRepository.userId = userId
        socketRepository.initialize()
    }

    /**
     * Needs both a stored user id and a device id other than -1, so a customer whose device was
     * never registered counts as unidentified.
     */
    fun isCustomerIdentified(): Boolean {
        val userId = customerRepository.userId
        return userId != null && customerRepository.deviceId != -1
    }

    /**
     * Retried with the default retry count; only the count field of the response body is returned.
     */
    suspend fun getUnreadChatsCount(): Int {
        return withContext(Dispatchers.IO) {
            retry { apiDevice.getUnreadChatsCount() }.data.count
        }
    }

    fun getCustomerChats(): List<ChatParticipant> = memoryRepository.getAgents()

    fun isAttachmentsEnabled(): Boolean = settingsRepository.isAttachmentsEnabled
    /**
     * Returns an empty list without a network call when no init model exists, because the
     * application id comes from it.
     */
    suspend fun loadDepartments(): List<Department> {
        return withContext(Dispatchers.IO) {
            val initModel = secureRepository.getInitModel() ?: return@withContext emptyList()
            val id = initModel.id
            val departments = retry { apiProduct.getDepartments(id) }.data
            // Picks the online or offline department list based on the in-memory team-online flag
            // at the moment the response arrives.
            if (isTeamOnline()) {
                return@withContext departments.online.map { Department(it) }
            }
            departments.offline.map { Department(it) }
        }
    }

    fun getLastChatId(): Int? = customerRepository.lastChatId

    fun getChatScreen(): String? = customerRepository.chatScreen

    fun getCustomerUser(): ChatParticipant? {
        return customerRepository.user?.let { ChatParticipant(it) }
    }

    fun getOptions(): HCOptions = settingsRepository.options ?: HCOptions.createDefault()

    fun getAppDisplayName(): String? = memoryRepository.label

    // Required pre-chat fields the customer has not filled in yet
    fun getPreChatFormFields(): List<FormField> {
        // With no stored customer or no attributes map, the configured field list comes back
        // unfiltered.
        val fields = getOptions().preChatFormSettings?.data ?: return emptyList()
        val user = getCustomer() ?: return fields
        val data = user.attributesMap ?: return fields
        // Map plus gives customData precedence on duplicate keys: attributes {email: ""} merged
        // with customData {email: "a@b"} makes email count as filled, so that field is dropped.
        val map = user.customData?.let { data + it } ?: data

        return fields.filter { field ->
            val hasValue = !map[field.key]?.toString().isNullOrBlank()
            val isRequired = field.isRequired
            !hasValue && isRequired
        }
    }

    fun getCustomer(): HCUser? = customerRepository.user

    fun isBrandingEnabled(): Boolean = settingsRepository.isBranding

    fun isVisible(): Boolean {
        return memoryRepository.isVisible
    }

    fun isLoading(): Boolean {
        return memoryRepository.isLoading
    }

    fun hasChats(): Boolean {
        return memoryRepository.hasChats
    }

    fun hasCustomerId(): Boolean = customerRepository.userId != null

    /**
     * Sends a single update with the rating, without retry, unlike closeChat.
     */
    suspend fun rateChat(chatId: Int, rating: Int): Response<Unit> {
        return withContext(Dispatchers.IO) {
            apiDevice.updateChat(chatId, hashMapOf("rating" to Integer.valueOf(rating)))
        }
    }

    /**
     * The broadcast flag selects which read endpoint is called; there is one attempt and no retry.
     */
    suspend fun markChatRead(chatId: Int, isBroadcast: Boolean): Response<Unit> {
        return withContext(Dispatchers.IO) {
            if (isBroadcast) apiDevice.markBroadcastChatRead(chatId) else apiDevice.markChatRead(chatId)
        }
    }

    /**
     * Fetches the application by the saved id and copies its settings into the settings and memory
     * stores; throws IOException when no init model is saved.
     */
    suspend fun logoutAndReload() {
        withContext(Dispatchers.IO) {
            val id = secureRepository.getInitModel()?.id ?: throw IOException("Application id not found")
            val data = retry { apiProduct.getApplication(id) }
            val members = data.members?.members?.values?.associate { it.id to ChatParticipant(it) }
            settingsRepository.isBranding = data.branding
            settingsRepository.isAttachmentsEnabled = data.attachmentsEnabled
            settingsRepository.isChatRatingEnabled = data.chatRatingEnabled
            memoryRepository.isWaitingMessageEnabled = data.closed
            memoryRepository.isEndChatEnabled = data.connected
            // Null loading or visible values in the response fall back to true.
            setLoading(data.loading ?: true)
            setVisible(data.visible ?: true)
            // Agents are replaced only when the response carries members, so an absent members
            // block keeps the previous agents.
            if (members != null) {
                memoryRepository.putAgents(members)
            }
            val attributes = data.data?.attributes
            settingsRepository.setAppAttributes(attributes)
            // A missing label is stored as an empty string, overwriting any earlier label.
            val label = data.data?.attributes?.label ?: ""
            memoryRepository.label = label
        }
    }

    suspend fun logout(): Response<Unit> {
        return withContext(Dispatchers.IO) {
            // The socket is closed before the logout request, so no socket events arrive while
            // local data is being cleared.
            disconnectSocket()
            try {
                retry(2) { apiDevice.logout() }
            } finally {
                val domain = domainRepository.domain
                // Session and customer storage can only be cleared for a known domain, while the
                // in-memory state is cleared in every case.
                if (domain != null) {
                    secureRepository.clearSession(domain)
                    customerRepository.clear()
                }
                memoryRepository.clear()
                DebugLog.debug("logout", "data cleared")
            }
        }
    }

    suspend fun clearPendingRequests() {
        withContext(Dispatchers.IO) {
            // Skips the ping when no device id has been stored (a negative value); errors from the
            // ping are swallowed.
            if (customerRepository.deviceId < 0) {
                return@withContext
            }
            try {
                apiDevice.ping()
            } catch (e: Exception) {
            }
        }
    }

    suspend fun trackManualMessageReplied(broadcastId: Int): Response<Unit> {
        return withContext(Dispatchers.IO) {
            retry(2) { apiDevice.trackManualMessageReplied(broadcastId) }
        }
    }

    /**
     * Closing is expressed as a status update on the chat, retried with the default retry count.
     */
    suspend fun closeChat(chatId: Int): Response<Unit> {
        return withContext(Dispatchers.IO) {
            retry { apiDevice.updateChat(chatId, hashMapOf("status" to Integer.valueOf(5))) }
        }
    }

    suspend fun trackAutoMessageClicked(broadcastId: Int): Response<Unit> {
        return withContext(Dispatchers.IO) {
            retry(2) { apiDevice.trackAutoMessageClicked(broadcastId) }
        }
    }

    suspend fun trackAutoMessageOpened(broadcastId: Int): Response<Unit> {
        return withContext(Dispatchers.IO) {
            retry(2) { apiDevice.trackAutoMessageOpened(broadcastId) }
        }
    }

    suspend fun trackAutoMessageReplied(broadcastId: Int): Response<Unit> {
        return withContext(Dispatchers.IO) {
            retry(2) { apiDevice.trackAutoMessageReplied(broadcastId) }
        }
    }

    suspend fun trackManualMessageClicked(broadcastId: Int): Response<Unit> {
        return withContext(Dispatchers.IO) {
            retry(2) { apiDevice.trackManualMessageClicked(broadcastId) }
        }
    }

    suspend fun trackManualMessageOpened(broadcastId: Int): Response<Unit> {
        return withContext(Dispatchers.IO) {
            retry(2) { apiDevice.trackManualMessageOpened(broadcastId) }
        }
    }

    /**
     * Wraps the event as a one-element data array of attributes stamped with the current time,
     * sends it for the stored device id and returns the event name once the request completes.
     */
    suspend fun trackEvent(eventName: String, attributes: Map<String, Any?>?): String {
        return withContext(Dispatchers.IO) {
            val deviceId = customerRepository.deviceId
            val params = hashMapOf("name" to eventName, "created_at" to DateFormatter.formatTimestamp(DateFormatter.now()), "data" to attributes)
            retry(2) {
                apiDevice.sendDeviceEvents(
                    deviceId,
                    hashMapOf("data" to arrayOf(hashMapOf("attributes" to params)))
                )
            }
            eventName
        }
    }

    /**
     * Updates the existing device only when reset is requested and a positive device id is stored;
     * otherwise it registers a new device.
     */
    suspend fun registerDevice(request: NDeviceOut, reset: Boolean): HCUser? {
        return withContext(Dispatchers.IO) {
            val deviceId = customerRepository.deviceId
            val response = if (reset && deviceId > 0) apiDevice.updateDevice(deviceId, request) else apiDevice.registerDevice(request)
            // The returned device id always replaces the stored one, even on the update path.
            customerRepository.deviceId = response.data.id
            // The customer the device belongs to comes back in included.
            val customer = response.included.firstOrNull()
            customer?.attributes?.let { customerRepository.user = it }
            // Only a positive customer id is stored, so a missing or zero id leaves the previous
            // userId in place.
            customer?.idInt?.takeIf { it > 0 }?.let { customerRepository.userId = it }
            customer?.attributes
        }
    }

    fun disconnectSocket() {
        socketRepository.disconnect()
    }

    fun setLoading(loading: Boolean) {
        memoryRepository.isLoading = loading
    }

    fun setBlocked(blocked: Boolean) {
        val user = customerRepository.user
        if (user != null) {
            user.blocked = blocked
            customerRepository.user = user
            memoryRepository.isTeamOnline = blocked
        }
    }

    /**
     * Returns false for an unidentified customer; otherwise it fetches a single chat (page 0,
     * limit 1) just to decide whether any chats exist, and returns Unit.
     */
    suspend fun refreshUnreadState(): Any? {
        return withContext(Dispatchers.IO) {
            if (!isCustomerIdentified()) {
                return@withContext false
            }
            val chats = loadChatsPage(0, 1)
            memoryRepository.hasChats = !chats.isEmpty()
            Unit
        }
    }

    /**
     * A null argument counts as disabled, the same rule setTeamOnline follows.
     */
    fun setEndChatEnabled(enabled: Boolean?) {
        memoryRepository.isEndChatEnabled = enabled == true
    }

    fun setTeamOnline(online: Boolean?) {
        memoryRepository.isTeamOnline = online == true
    }

    fun setHasChats(hasChats: Boolean) {
        memoryRepository.hasChats = hasChats
    }

    /**
     * Offset is page times limit: page 2 with limit 100 requests offset 200. The assignee string
     * is sent as orderBy.
     */
    suspend fun loadChatsPage(
        page: Int,
        limit: Int = 100,
        status: Int = -1,
        domain: String? = null,
        assignee: String = "unread"
    ): List<ChatSummary> {
        return withContext(Dispatchers.IO) {
            val params = HashMap<String, Any?>()
            params["limit"] = Integer.valueOf(limit)
            params["offset"] = Integer.valueOf(page * limit)
            params["orderBy"] = assignee
            // The search query is only added for a non-blank domain, and the assignee parameter
            // only for a status above zero, so the default -1 omits it.
            if (domain != null && !domain.isBlank()) {
                params["searchQuery"] = domain
            }
            if (status > 0) {
                params["assignee"] = Integer.valueOf(status)
            }
            // Null values are filtered out so that the map passed to getChats holds non-null
            // values only.
            retry(2) { apiDevice.getChats(params.filterValues { it != null }.mapValues { it.value!! }) }.data.map { ChatSummary(it) }
        }
    }

    fun getChatItem(chatId: Int): ChatParticipant? {
        return memoryRepository.getAgent(chatId)
    }

    /**
     * Reset selects the broadcast chat endpoint instead of the regular chat endpoint; neither is
     * retried.
     */
    suspend fun loadAgent(chatId: Int, reset: Boolean): ChatListEntry {
        return withContext(Dispatchers.IO) {
            ChatListEntry(if (reset) apiDevice.getBroadcastChat(chatId).data else apiDevice.getChat(chatId).data)
        }
    }

    suspend fun loadHistory(chatId: Int, displayName: Int, type: Int, operationMeta: Long?, updateState: Boolean): List<ChatMessage> {
        return withContext(Dispatchers.IO) {
            // The displayName and type arguments are sent as limit and offset; lastId is only
            // added when operationMeta is given.
            val params = hashMapOf<String, Any>("limit" to displayName, "offset" to type)
            operationMeta?.let { params["lastId"] = it }
            val messages = if (updateState) apiDevice.getBroadcastMessages(chatId, params) else apiDevice.getChatMessages(chatId, params)
            messages.data.map { ChatMessage(it) }
        }
    }

    fun setChatScreen(tag: String) {
        customerRepository.chatScreen = tag
    }

    fun setLastChat(chatId: Int, isBroadcast: Boolean) {
        customerRepository.lastChatId = chatId
        customerRepository.isLastChatBroadcast = isBroadcast
    }

    /**
     * When the new model differs from the saved one (including when none is saved), settings,
     * customer data and the previous organization's session are cleared before the new model is
     * written.
     */
    suspend fun saveInitModel(model: InitModel) {
        withContext(Dispatchers.IO) {
            val current = secureRepository.getInitModel()
            if (current != model) {
                settingsRepository.clear()
                customerRepository.clear(true)
                // Uses the old organization captured before saveInitModel overwrites it, so the
                // correct session is removed.
                secureRepository.clearSession(current?.organization)
            }
            secureRepository.saveInitModel(model)
            // The domain is kept equal to the model's organization, which connectSocket and logout
            // read later.
            domainRepository.domain = model.organization
        }
    }

    suspend fun saveOptions(options: HCOptions?) {
        withContext(Dispatchers.IO) {
            settingsRepository.options = options
        }
    }

    fun sendSocketEvent(event: String, chatId: Int) {
        socketRepository.notifyChatRemoved(event, chatId)
    }

    /**
     * Only non-null fields are applied, so a partial settings update leaves the other values
     * untouched.
     */
    fun applySettings(settings: SApplicationSettings) {
        if (settings.displayName != null) {
            memoryRepository.label = settings.displayName
        }

        if (settings.allowFileAttachment != null) {
            settingsRepository.isAttachmentsEnabled = settings.allowFileAttachment
        }

        if (settings.waitingMessage != null) {
            memoryRepository.isWaitingMessageEnabled = settings.waitingMessage
        }

        if (settings.brandingDisabled != null) {
            // The disabled flags are inverted: brandingDisabled = true stores isBranding = false,
            // and endChatDisabled behaves the same way.
            settingsRepository.isBranding = !settings.brandingDisabled
        }

        if (settings.endChatDisabled != null) {
            memoryRepository.isEndChatEnabled = !settings.endChatDisabled
        }
    }

    fun clearCustomerData() {
        // Removes only the last chat id from customer storage; the broadcast flag and the other
        // customer fields stay.
        customerRepository.clearLastChatId()
    }

    fun setVisible(visible: Boolean) {
        memoryRepository.isVisible = visible
    }

    companion object

}
