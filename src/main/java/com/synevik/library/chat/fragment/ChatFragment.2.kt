package com.synevik.library.chat.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrovan.library.api.models.video.a_2
import com.galrovan.library.ui.bottom_menu.BottomVideoController
import com.synevik.library.R
import com.synevik.library.ui.BaseLoadingFragment
import com.synevik.library.core.Callback
import com.synevik.library.core.EventReceiver
import com.synevik.library.core.SyneVik
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.core.options.design.HCMessageAreaTheme
import com.synevik.library.features.models.chat.AgentModel
import com.synevik.library.features.models.chat.AgentStatus
import com.synevik.library.features.models.chat.AgentStatusEvent
import com.synevik.library.features.models.chat.ChatModel
import com.synevik.library.features.models.messages.MenuItems
import com.synevik.library.features.models.messages.MessageModel
import com.synevik.library.features.models.preview.ImagePreviewModel
import com.synevik.library.features.screens.chat.departments.form.DepartmentsFormFragment
import com.synevik.library.features.screens.chat.departments.form.DepartmentsListener
import com.synevik.library.features.screens.chat.events.ChatState
import com.synevik.library.features.screens.chat.events.MessagesUpdate
import com.synevik.library.features.screens.chat.messages.MessagesAdapter
import com.synevik.library.features.screens.chat.messages.MessagesListener
import com.synevik.library.ui.prechat.PreChatFragment
import com.synevik.library.features.screens.chat.prechat.form.PreChatListener
import com.synevik.library.welcome.form.WelcomeFormFragment
import com.synevik.library.features.screens.picker.FilePickerBuilder
import com.synevik.library.dialog.ConfirmDialog
import com.synevik.library.helpers.dialogs.PermissionDialog
import com.synevik.library.helpers.dialogs.showBottomMenu
import com.synevik.library.helpers.extensions.*
import com.synevik.library.bottommenu.MenuAction
import com.synevik.library.helpers.menu.bottom.BottomMenuListener
import com.synevik.library.helpers.menu.bottom.BottomMenuModel
import com.synevik.library.helpers.menu.bottom.isBottomMenuShowing
import com.synevik.library.pagination.EndlessScrollListener
import com.synevik.library.helpers.typing.DebounceTextWatcher
import com.synevik.library.helpers.typing.TypingStatusHelper
import com.synevik.library.repository.models.LoadingState
import com.synevik.library.repository.models.push.HCPushDataModel
import com.synevik.library.ui.screens.previewer_image.HCImagePreviewerActivity
import com.synevik.library.utils.upload_download.DownloadHelper
import com.synevik.library.utils.views.decorations.MessagesItemDecoration
import com.synevik.library.utils.views.edit_text.RichEditText
import com.synevik.library.utils.views.indicator.AVLoadingIndicatorView
import com.synevik.library.utils.views.rating.RatingView
import kotlinx.android.synthetic.main.fragment_hc_chat.*
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class ChatFragment :
    BaseLoadingFragment(R.layout.fragment_hc_chat),
    PreChatListener,
    DownloadHelper.DownloadListener,
    MessagesListener,
    DepartmentsListener {

    /**
     * Implemented by the host activity to handle leaving the chat.
     */
    interface ChatListener {
        fun onCloseChat()
        fun onOpenChatsList()
    }

    companion object {

        /**
         * This is kept in the companion, so one flag is shared by every ChatFragment instance. It
         * is true only between onResume and the next onPause or onDestroyView.
         */
        private var resumed = true

        fun isChatResumed() = resumed

        fun newInstance(
            chatId: Int? = null,
            agents: Set<Int>? = null,
            isClosed: Boolean = false,
            isOnline: Boolean = false,
            isTablet: Boolean = false,
            isBroadcastChat: Boolean = false,
            broadcastId: Int? = null,
            isUserHaveChats: Boolean = false,
            mediaUri: Uri? = null,
            mediaText: String? = null,
            unreadChatsCount: Int = 0
        ): ChatFragment {
            return ChatFragment()
                .also {
                    // Media arguments are sent once the chat loads; see handleMediaArguments.
                    it.arguments = bundleOf(
                        "chat_id" to chatId,
                        "agents" to agents,
                        "broadcast_id" to broadcastId,
                        "is_closed" to isClosed,
                        "is_tablet" to isTablet,
                        "is_online" to isOnline,
                        "is_broadcast_chat" to isBroadcastChat,
                        "is_user_have_chats" to isUserHaveChats,
                        "media_uri" to mediaUri,
                        "media_text" to mediaText,
                        "unread_chats_count" to unreadChatsCount
                    )
                }
        }
    }

    private val presenter: ChatPresenter by viewModel()

    private val uploader: DownloadHelper by lazy {
        DownloadHelper(context)
            .also { it.setListener(this) }
    }

    /**
     * This is created on first access and reads the layout manager at that moment. It must first
     * be touched after setupMessagesList has assigned the manager, or the cast fails on null.
     */
    private val scrollListener: EndlessScrollListener by lazy {
        val manager = messages_list.layoutManager as LinearLayoutManager
        object : EndlessScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                presenter.loadPage(page)
            }
        }
    }

    // Consumes pushes that belong to the chat which is open right now
    private val receiver: EventReceiver by lazy {
        // This is meant for an ordered broadcast, because setResultCode only means something
        // there. A result code of 0 tells receivers later in the order that the open chat has
        // already taken this push.
        object : EventReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val data = intent.getParcelableExtra<HCPushDataModel>("data")
                // A chat id of 0 or below means no chat exists yet, so no push can match it.
                if (data != null && presenter.getChatId() > 0 && data.chatId == presenter.getChatId()) {
                    setResultCode(0)
                }
            }
        }
    }

    private var listener: ChatListener? = null

    private var hasChats: Boolean = false
    private var closed: Boolean = false

    private var typingStatus: TypingStatusHelper? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        // 233 carries picked photos and 234 carries picked documents. Both pickers are limited to
        // one item, so only element 0 is used.
        val imagePaths = when (requestCode) {
            233 -> data?.getStringArrayListExtra("SELECTED_PHOTOS")

            234 -> data?.getStringArrayListExtra("SELECTED_DOCS")

            else -> null
        }

        val imagePath = imagePaths?.get(0)
        presenter.sendMessage(
            fileUri = Uri.parse(imagePath)
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The listener is set only when the host implements ChatListener. Otherwise navigation
        // callbacks do nothing.
        if (context is ChatListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id becomes -1. Checks of getChatId() > 0 elsewhere treat that as no chat yet.
        val chatId = arguments?.get("chat_id") as? Int ?: -1
        val agents = arguments?.get("agents") as? Set<Int>
        arguments?.get("is_tablet") as? Boolean ?: false
        closed = arguments?.get("is_closed") as? Boolean ?: false
        hasChats = arguments?.get("is_user_have_chats") as? Boolean ?: false
        presenter.setAgents(agents)

        val isBroadcast = arguments?.get("is_broadcast_chat") as? Boolean ?: false
        presenter.setChat(chatId, isBroadcast)

        // Notifications for this chat are dismissed as soon as it is opened.
        context?.clearNotifications(chatId, true)
    }

    /**
     * Views, listeners and the presenter are released before the superclass destroys the view.
     */
    override fun onDestroyView() {
        typingStatus?.release()
        typingStatus = null

        resumed = false

        uploader.release()

        listener = null
        presenter.release()
        scrollListener.clear()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Must stay paired with the registerReceiver in onResume. Pushes are consumed only while
        // this screen is in the foreground.
        context?.unregisterReceiver(receiver)

        resumed = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked, although three permissions are requested together.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                // 2020 comes from the attachment flow and reopens its menu. 2021 comes from the
                // shared-media flow and retries sending.
                2020 -> showAttachmentsMenu()

                2021 -> handleMediaArguments()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()

        // Registered on every resume and unregistered on every pause, so there is never more than
        // one active registration.
        context?.registerReceiver(
            receiver,
            IntentFilter("com.synevik.sdk.ANDROID.customer")
        )
        // The presenter gets the number of messages already on screen before the chat is marked
        // read.
        getMessagesAdapter()?.let { presenter.setMessagesCount(it.getMessagesCount()) }

        // Read status is sent only for an existing chat.
        if (presenter.getChatId() > 0) {
            presenter.markChatRead()
        }

        resumed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first page is requested before the views are set up. The list must be ready before a
        // loading state reaches applyLoadingState.
        presenter.loadPage(0)
        presenter.setUnreadChatsCount(arguments?.getInt("unread_chats_count"))

        // Uses the closed flag from the arguments until the chat emission replaces it in
        // applyChat.
        setChatClosed(closed)
        setupViews()
        setupTypingStatus()

        presenter.start()
    }

    override fun setupObservers() {
        super.setupObservers()
        presenter.getChatLiveData().observe(viewLifecycleOwner, Observer { applyChat(it) })
        presenter.getMessagesEvent().observe(viewLifecycleOwner, Observer { showMessages(it) })
        presenter.getMessagesUpdateEvent().observe(viewLifecycleOwner, Observer { applyMessagesUpdate(it) })
        presenter.getDeletedMessagesLiveData().observe(viewLifecycleOwner, Observer { removeMessages(it) })
        presenter.getLoadingStateEvent().observe(viewLifecycleOwner, Observer { applyLoadingState(it) })
        presenter.getPagingStateEvent().observe(viewLifecycleOwner, Observer { applyPagingState(it) })
        presenter.getAgentStatusLiveData().observe(viewLifecycleOwner, Observer { applyAgentStatus(it) })
        presenter.getTypingLiveData().observe(viewLifecycleOwner, Observer { setTyping(it) })
        presenter.getAgentsLiveData().observe(viewLifecycleOwner, Observer { setAgents(it) })
        presenter.getUnreadCountLiveData().observe(viewLifecycleOwner, Observer { setUnreadCount(it) })
        presenter.getChatStateLiveData().observe(viewLifecycleOwner, Observer { applyChatState(it) })
    }

    override fun applyTheme() {
        val context = context ?: return
        val theme = presenter.getOptions().theme

        val fabColor = context.resolveColor(theme.chatArea.fabDownBackgroundColor)
        val backgroundColor = context.resolveColor(theme.chatArea.backgroundColor)
        val fabDown = fab_down
        fabDown.setColors(fabColor, backgroundColor)
        fabDown.setIconColor(fabColor.contrastIconColor())

        val isIcon = presenter.getOptions().theme.messageArea.buttonType == HCMessageAreaTheme.ButtonType.ICON
        btnSendIcon.setVisible(isIcon)
        btnSendText.setVisible(!isIcon)

        chat_container.setBackgroundColor(context.resolveColor(theme.chatArea.backgroundColor))
        hc_additional_widgets_container.setBackgroundColor(context.resolveColor(theme.chatArea.backgroundColor))
        message_area.setBackgroundColor(context.resolveColor(theme.messageArea.backgroundColor))
        buttonAttachments.setImageResource(theme.messageArea.attachmentsIcon)
        edtMsg.setTextColor(context.resolveColor(theme.messageArea.inputFieldTextColor))
        edtMsg.setHintTextColor(context.resolveColor(theme.messageArea.inputFieldTextHintColor))
        // Returning false leaves every key event to the field's default handling.
        edtMsg.setOnKeyListener { _, _, _ -> false }
        btnSendIcon.setBackgroundResource(theme.messageArea.buttonSendBackgroundSelector)
        bottomOutline.setBackgroundColor(context.resolveColor(theme.messageArea.outlineColor))

        if (theme.shouldPaintIconsAutomatically) {
            // 89.25.toInt() is 89, an alpha of 89/255, about 35% opacity, applied to the contrast
            // colour.
            val iconColor = ColorUtils.setAlphaComponent(
                context.resolveColor(theme.messageArea.backgroundColor).contrastIconColor(),
                89.25.toInt()
            )
            buttonAttachments.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
        }

        // An explicit button text colour applies only when no custom main colour is set. Otherwise
        // the text follows the fab colour.
        if (!theme.usesCustomMainColor() && theme.messageArea.buttonTextColor != 0) {
            btnSendText.setTextColor(androidx.core.content.b.b(context, theme.messageArea.buttonTextColor))
        } else {
            // Enabled state uses the full fab colour. Disabled uses the same colour at alpha
            // 50/255, about 20%.
            val colors = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_enabled),
                    intArrayOf(-android.R.attr.state_enabled)
                ),
                intArrayOf(fabColor, ColorUtils.setAlphaComponent(fabColor, 50))
            )
            btnSendText.setTextColor(colors)
        }

        val placeholder = place_holder
        placeholder.setProgressColor(context.resolveColor(theme.chatArea.progressViewsColor))
        placeholder.setPlaceholderColor(context.resolveColor(theme.messageArea.backgroundColor).contrastTextColor())
    }

    override fun applyLoadingState(state: LoadingState) {
        super.applyLoadingState(state)
        when (state.status) {
            LoadingState.Status.RUNNING -> {
                if (state.tag == "messages") {
                    // A RUNNING state tagged "messages" means a full reload. The list is emptied
                    // and the endless-scroll counters reset so paging restarts from the first
                    // page.
                    getMessagesAdapter()?.clear()
                    scrollListener.reset()
                    place_holder.setLoading(true)
                }
            }
            LoadingState.Status.SUCCESS -> {
                if (state.tag == "messages") {
                    place_holder.setLoading(false)
                    messages_list.fadeIn(220L)
                }
            }
            LoadingState.Status.FAILED -> {
                if (state.tag == "messages") {
                    place_holder.showError(R.string.hc_error_handler_unknown)
                }
            }
            else -> {
            }
        }
    }

    override fun closeKeyboard() {
        context?.hideKeyboard()
    }

    override fun onDownloadComplete() {
        showMessage(R.string.hc_download_loading_complete)
    }

    override fun onFileReady(uri: Uri, mimeType: String) {
        context?.openFile(uri, mimeType = mimeType)
    }

    override fun getDefaultAgent(): AgentModel? = presenter.getDefaultAgent()

    override fun getCurrentAgent(): AgentModel? = presenter.getCurrentAgent()

    override fun getAgent(id: Int?): AgentModel? {
        return if (id != null) presenter.getAgent(id) else null
    }

    override fun onLinkClicked(url: String?, source: MessageModel.Link.Type?, id: Int?) {
        openLink(url, source, id)
    }

    override fun onExternalLinkClicked(url: String?, source: MessageModel.Link.Type?, id: Int?) {
        context?.openExternalLink(url)
    }

    override fun onMessageLongClicked(authorName: String?, message: MessageModel, text: String?) {
        showMessageMenu(authorName, message, text)
    }

    override fun onImageClicked(authorName: String?, imageUrl: String?, message: MessageModel) {
        openImagePreview(authorName, imageUrl, message)
    }

    override fun onUrlClicked(url: String?, source: MessageModel.Link.Type?, id: Int?) {
        // This path tracks the click but sends no ON_ANY_OTHER_URL event, unlike reportLinkClick.
        if (url != null) {
            presenter.trackLinkClick(source, id)
            context?.openUrl(url)
        }
    }

    override fun onFileClicked(url: String?, fileName: String?) {
        if (url != null) {
            showDownloadDialog(url, fileName)
        }
    }

    override fun onVideoClicked(
        url: String?,
        previewUrl: String?,
        title: String?,
        host: String?,
        playLink: String?,
        source: MessageModel.Link.Type?,
        id: Int?
    ) {
        showVideoMenu(url, title, host, playLink)
        // Unlike openLink, a video click is reported only when link tracking is enabled.
        if (presenter.shouldTrackLinks()) {
            reportLinkClick(source, id, url)
        }
    }

    override fun loadVideoInfo(url: String?, callback: (a_2) -> Unit) {
        presenter.loadVideoInfo(url, callback)
    }

    override fun onDepartmentSelected(departmentId: Int) {
        // Reverses showDepartmentsForm: input is re-enabled and the form container is hidden.
        edtMsg.isEnabled = true
        childFragmentManager.z()

        child_fragments.gone()

        // The offline banner area is shown again only while the team is offline.
        hc_additional_widgets_container.setVisible(!presenter.isTeamOnline())
    }

    override fun onPreChatSubmitted(user: HCUser) {
        edtMsg.isEnabled = true
        childFragmentManager.z()

        // The submitted user is stored before the form container is hidden.
        presenter.updateUser(user)

        child_fragments.gone()

        hc_additional_widgets_container.setVisible(!presenter.isTeamOnline())
    }

    /**
     * Always reports the click before opening the view intent, even when source and id are null.
     */
    fun openLink(url: String?, source: MessageModel.Link.Type? = null, id: Int? = null) {
        reportLinkClick(source, id, url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url.toWebUrl())
        startActivity(intent)
    }

    private fun onChatStarted() {
        toolbar_view.setHomeButtonVisible(true)
        buttonAttachments.setVisible(presenter.isAttachmentsEnabled())
    }

    private fun showPreChatForm() {
        child_fragments.visible()
        // Input stays disabled until onPreChatSubmitted enables it again.
        edtMsg.isEnabled = false
        context?.hideKeyboard()
        hc_additional_widgets_container.gone()
        childFragmentManager.showFragment(
            R.id.child_fragments,
            PreChatFragment.newInstance(),
            "HCPreChatFragment",
            R.anim.anim_hc_slide_in_bottom,
            R.anim.anim_hc_slide_out_bottom
        )
    }

    private fun showDepartmentsForm() {
        child_fragments.visible()
        context?.hideKeyboard()
        hc_additional_widgets_container.gone()
        childFragmentManager.showFragment(
            R.id.child_fragments,
            DepartmentsFormFragment.newInstance(),
            "HcDepartmentFormFragment",
            R.anim.anim_hc_slide_in_bottom,
            R.anim.anim_hc_slide_out_bottom
        )
    }

    private fun showAttachmentsMenu() {
        val builder = BottomMenuModel.Builder()
        builder.setTitle(context?.getString(R.string.hc_picker_title))
        builder.setItems(MenuItems.attachments())
        val model = builder.build()
        showBottomMenu(context, model, presenter.getOptions().theme, object : BottomMenuListener {
            override fun onItemClicked(position: Int, action: MenuAction) {
                when (action) {
                    MenuAction.OPEN_FILE_PICKER -> pickFile()
                    MenuAction.OPEN_IMAGE_PICKER -> pickImage()
                    else -> {
                    }
                }
            }
        })
    }

    private fun pickFile() {
        val builder = FilePickerBuilder.getInstance()
        builder.setMaxCount(1).setActivityTheme(R.style.HcLibAppTheme)
        builder.pickFile(this, object : Callback<Boolean>() {
            override fun onError(message: String) {
                showPermissionDialog(2020)
            }
        })
    }

    private fun pickImage() {
        FilePickerBuilder.getInstance()
            .setMaxCount(1)
            .setActivityTheme(R.style.HcLibAppTheme)
            .pickPhoto(this, object : Callback<Boolean>() {
                override fun onError(message: String) {
                    showPermissionDialog(2020)
                }
            })
    }

    private fun sendMessage() {
        // Surrounding whitespace is trimmed before sending, and the field is cleared afterwards.
        val text = edtMsg.text?.toString()?.trim() ?: return
        presenter.sendMessage(text = text)
        edtMsg.text?.clear()
    }

    private fun showChatMenu() {
        val builder = BottomMenuModel.Builder()
        builder.setTitle(context?.getString(R.string.hc_picker_title))
        builder.setItems(MenuItems.chatMenu(presenter.canEndChat()))
        val model = builder.build()
        showBottomMenu(context, model, presenter.getOptions().theme, object : BottomMenuListener {
            override fun onItemClicked(position: Int, action: MenuAction) {
                when (action) {
                    MenuAction.END_CHAT -> showEndChatDialog()
                    else -> {
                    }
                }
            }
        })
    }

    private fun showEndChatDialog() {
        val context = context ?: return
        ConfirmDialog(
            context,
            getString(R.string.hc_end_chat_dialog_title),
            getString(R.string.hc_end_chat_dialog_message),
            getString(R.string.hc_end_chat_dialog_ok),
            getString(R.string.hc_end_chat_dialog_cancel),
            { presenter.endChat() }
        ).show()
    }

    private fun clearAdditionalWidgets(): Boolean {
        if (hc_additional_widgets_container.childCount > 0) {
            hc_additional_widgets_container.removeAllViews()
            return true
        }
        return false
    }

    /**
     * This runs on every chat emission. Each argument is removed once it has been sent, so it goes
     * out only once. When both text and a uri are present, only the text is sent on this call and
     * the uri is left for the next emission.
     */
    private fun handleMediaArguments() {
        val text = arguments?.getString("media_text")
        val uri = arguments?.getParcelable<Uri>("media_uri")

        // Shared media is never sent into a closed chat. The arguments are kept, so they are
        // checked again on each later emission.
        if ((uri != null || text != null) && closed) {
            showMessage(R.string.hc_chat_closed)
            return
        }

        if (text != null) {
            presenter.sendMessage(text = text)
            arguments?.remove("media_text")
        } else if (uri != null) {
            if (hasPermissions()) {
                presenter.sendMessage(fileUri = uri)
                arguments?.remove("media_uri")
            } else {
                // Request code 2021 makes onRequestPermissionsResult call this method again once
                // the permission is granted.
                showPermissionDialog(2021)
            }
        }
    }

    private fun navigateBack() {
        context?.hideKeyboard()
        // The more button is hidden before leaving, whichever exit is taken.
        toolbar_view.setMoreButtonVisible(false)

        // The presenter decides whether back goes to the chats list or closes the chat.
        if (presenter.shouldShowChatsList()) {
            listener?.onOpenChatsList()
        } else {
            listener?.onCloseChat()
        }
    }

    private fun getSendButton(): View {
        return if (presenter.getOptions().theme.messageArea.buttonType == HCMessageAreaTheme.ButtonType.ICON) {
            btnSendIcon
        } else {
            btnSendText
        }
    }

    private fun setupTypingStatus() {
        val context = context ?: return
        val theme = presenter.getOptions().theme
        // The toolbar colour falls back to the main colour. Typing text uses a colour that
        // contrasts with it.
        val color = theme.toolbarArea.backgroundColor ?: theme.mainColor
        typingStatus = TypingStatusHelper(
            context,
            object : TypingStatusHelper.Listener {
                override fun onStatusChanged(status: SpannableString?) {
                    toolbar_view?.setTypingStatus(status)
                }
            },
            textColor = context.resolveColor(color).contrastTextColor()
        )
    }

    private fun setupViews() {
        hc_additional_widgets_container.removeAllViews()

        val toolbarView = toolbar_view
        toolbarView.setTheme(presenter.getOptions().theme)
        toolbarView.setHomeButtonListener { navigateBack() }
        toolbarView.setCloseButtonListener { listener?.onCloseChat() }
        toolbarView.setMoreButtonListener { showChatMenu() }
        toolbarView.setMoreButtonVisible(false)
        toolbarView.setHomeButtonVisible(hasChats)
        toolbarView.setTeamOnline(presenter.isTeamOnline())

        val brandingView = hc_branding_view
        brandingView.setBrandingTheme(presenter.getOptions().theme)
        brandingView.setVisible(presenter.isBrandingVisible())
        brandingView.setOnClickListener {
            // Clicks count only while the view is fully opaque, so a faded branding view does
            // nothing.
            if (it.alpha == 1.0f) {
                openLink(
                    "https://chat-vendor.example/?utm_chatState=vendor-state-chat&utm_source=vendor_chat&utm_medium=vendor_Android_SDK&utm_term=app_link&utm_campaign=powered_by_link_in_chat"
                )
            }
        }

        buttonAttachments.setOnClickListener { onAttachmentsClicked() }
        getSendButton().setOnClickListener { sendMessage() }
        fab_down.setOnClickListener { messages_list.scrollToPosition(0) }

        setupMessagesList(presenter.getOptions().theme.chatArea)

        edtMsg.addTextChangedListener(DebounceTextWatcher(listener = object : DebounceTextWatcher.Listener {
            override fun onTypingChanged(isTyping: Boolean) {
                if (isTyping) {
                    // Only the start of typing is forwarded; the stop transition sends nothing.
                    presenter.sendTyping(edtMsg.textString())
                }
            }

            override fun onTextAvailabilityChanged(hasText: Boolean) {
                // The send button is enabled only while the field holds text.
                getSendButton().isEnabled = hasText
            }
        }))

        edtMsg.setListener(object : RichEditText.Listener {
            override fun onImageInserted(uri: String?) {
                presenter.sendMessage(fileUri = Uri.parse(uri))
            }

            override fun onFileInserted(uri: String?) {
                presenter.sendMessage(fileUri = Uri.parse(uri))
            }

            override fun onTextInserted(text: String?) {
                presenter.sendMessage(text = text)
            }
        })

        // Tapping anywhere on the message area focuses the input.
        message_area.setOnClickListener { edtMsg.requestFocus() }

        applyTheme()
    }

    private fun hasPermissions(): Boolean {
        val context = context ?: return false
        // Returns true only when all three permissions are granted, and false when detached.
        return context.hasPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
        )
    }

    private fun getMessagesAdapter(): MessagesAdapter? {
        return messages_list?.adapter as? MessagesAdapter
    }

    private fun onAttachmentsClicked() {
        if (hasPermissions()) {
            showAttachmentsMenu()
        } else {
            showPermissionDialog(2020)
        }
    }

    private fun showPermissionDialog(requestCode: Int) {
        val context = context ?: return
        val style = PermissionDialog.Style(context, presenter.getOptions().theme.systemAlerts)
        PermissionDialog(
            context,
            context.getString(R.string.hc_permissions_content),
            style,
            {
                val permissions = arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )

                requestPermissions(permissions, requestCode)
            }
        ).show()
    }

    private fun showWelcomeForm(show: Boolean) {
        child_fragments.setVisible(show)
        if (show) {
            childFragmentManager.showFragment(
                R.id.child_fragments,
                WelcomeFormFragment(),
                "HCWelcomeFormFragment",
                R.anim.anim_hc_slide_in_alpha_bottom,
                R.anim.anim_hc_slide_out_alpha_bottom
            )
        } else {
            childFragmentManager.z()
        }
    }

    private fun showMessage(@StringRes resId: Int) {
        context?.showToast(getString(resId), alertsTheme = presenter.getOptions().theme.systemAlerts)
    }

    private fun setChatClosed(closed: Boolean) {
        this.closed = closed
        // The end-chat action appears only when allowed and the chat is still open.
        toolbar_view.setMoreButtonVisible(presenter.canEndChat() && !closed)

        if (closed) {
            edtMsg.invisible()
            if (presenter.isAttachmentsEnabled()) {
                // When attachments are enabled, invisible keeps the button's space so the input
                // row layout does not shift. Otherwise it is removed from layout.
                buttonAttachments.invisible()
            } else {
                buttonAttachments.gone()
            }

            // The closed placeholder is looked up by id first, so repeated calls never add a
            // second copy.
            if (view?.findViewById<View>(R.id.closed_chat_placeholder_view) == null) {
                val placeholder = LayoutInflater.from(context).inflate(R.layout.layout_hc_chat_closed, null)
                message_area_container.addView(placeholder)
            }

            context?.hideKeyboard()
        } else {
            view?.findViewById<View>(R.id.closed_chat_placeholder_view)?.removeFromParent()
            edtMsg.visible()
            // Attachments reappear only when enabled and not locked.
            buttonAttachments.setVisible(presenter.isAttachmentsEnabled() && !presenter.areAttachmentsLocked())
        }
    }

    private fun showDownloadDialog(url: String, fileName: String?) {
        val context = context ?: return
        ConfirmDialog(
            context,
            getString(R.string.hc_download_file_title),
            fileName,
            getString(R.string.hc_download_ok),
            getString(R.string.hc_download_no),
            { uploader.download(url, fileName, false) }
        ).show()
    }

    private fun applyPagingState(state: LoadingState) {
        if (state.tag == "messages") {
            when (state.status) {
                LoadingState.Status.RUNNING -> {
                    // Posted so the adapter is not changed during the scroll callback that started
                    // paging. RecyclerView rejects adapter changes made while it is computing a
                    // layout or scrolling.
                    messages_list.post {
                        getMessagesAdapter()?.setLoading(true)
                    }
                }
                LoadingState.Status.SUCCESS -> {
                    messages_list.post {
                        getMessagesAdapter()?.setLoading(false)
                        // Adding or removing the loading row moves item positions, so decorations
                        // are recomputed.
                        messages_list.invalidateItemDecorations()
                    }
                }
                LoadingState.Status.FAILED -> {
                    messages_list.post {
                        getMessagesAdapter()?.setLoading(false)
                        messages_list.invalidateItemDecorations()
                    }
                }
                else -> {
                }
            }
        }
    }

    private fun showMessages(messages: List<MessageModel>) {
        getMessagesAdapter()?.updateMessages(messages)
    }

    private fun removeMessages(ids: List<Int>) {
        getMessagesAdapter()?.deleteMessages(ids)
    }

    private fun setUnreadCount(count: Int) {
        toolbar_view.setNumber(count)
    }

    private fun showMessageMenu(authorName: String?, message: MessageModel, text: String?) {
        // Ignores long presses while another bottom menu is already open.
        if (isBottomMenuShowing()) return

        // Precedence is the explicit text, then message content, then link. The same value is
        // copied and opened below.
        val menuText = text ?: message.content ?: message.link

        val builder = BottomMenuModel.Builder()
        builder.setMessageKind(message.kind)
        // Attachment messages get a menu without a title.
        builder.setTitle(if (!message.isAttachment) menuText else null)
        val model = builder.build()
        showBottomMenu(context, model, presenter.getOptions().theme, object : BottomMenuListener {
            override fun onItemClicked(position: Int, action: MenuAction) {
                when (action) {
                    MenuAction.COPY -> copyText(menuText)
                    MenuAction.COPY_LINK -> {
                        if (message.kind.isLink()) {
                            copyText(message.linkPreview?.url)
                        }
                    }
                    MenuAction.OPEN_LINK -> {
                        if (message.kind.isLink()) {
                            openLink(message.linkPreview?.url)
                        } else {
                            openLink(menuText)
                        }
                    }
                    MenuAction.OPEN_PREVIEW_IMAGE -> openImagePreview(authorName, null, message)
                    MenuAction.DOWNLOAD_FILE -> downloadFile(message, false)
                    MenuAction.SHARE_FILE -> downloadFile(message, true)
                    MenuAction.DEBUG -> showDebugInfo(message.toString())
                    else -> {
                    }
                }
            }
        })
    }

    private fun applyTeamOnline(online: Boolean) {
        // Clearing first keeps the offline banner and the rating view from stacking in the same
        // container.
        clearAdditionalWidgets()
        if (online) {
            // Views are removed only after the hide animation ends.
            hc_additional_widgets_container.hideAnimated {
                hc_additional_widgets_container.removeAllViews()
            }
        } else {
            val chatArea = presenter.getOptions().theme.chatArea
            val offlineView = layoutInflater.inflate(
                R.layout.layout_hc_offline_view,
                hc_additional_widgets_container,
                false
            ) as CardView
            val color = offlineView.context.resolveColor(chatArea.additionalMessagesBackgroundColor)
            offlineView.setCardBackgroundColor(color)
            offlineView.findViewById<TextView>(R.id.synevikChatOfflineMessageText)
                .setTextColor(color.contrastTextColor())
            offlineView.findViewById<AppCompatImageView>(R.id.synevikChatOfflineIcon)
                .setColorFilter(color.contrastIconColor(), PorterDuff.Mode.SRC_IN)
            hc_additional_widgets_container.addView(offlineView)
            hc_additional_widgets_container.showAnimated()
        }
        toolbar_view.setTeamOnline(online)
    }

    private fun setRatingVisible(visible: Boolean) {
        val context = context ?: return
        // The same container is shared with the offline banner, so it is emptied before the rating
        // is added.
        clearAdditionalWidgets()
        if (visible) {
            val ratingView = RatingView(context, presenter.getOptions().theme.chatArea) { rating ->
                presenter.rateChat(rating)
            }
            hc_additional_widgets_container.addView(ratingView)
            hc_additional_widgets_container.showAnimated()
        } else {
            hc_additional_widgets_container.hideAnimated {
                hc_additional_widgets_container.removeAllViews()
            }
        }
    }

    private fun showError(error: String) {
        when (error) {
            "error_file_size" -> showMessage(R.string.hc_error_file_size)
            "error_open_file" -> showMessage(R.string.hc_error_file_cant_open)
        }
    }

    private fun openImagePreview(authorName: String?, imageUrl: String?, message: MessageModel?) {
        val context = context ?: return
        // Customer messages are attributed to the local "you" string instead of the author name.
        val author = if (message?.from == MessageModel.From.CUSTOMER) getString(R.string.hc_you) else authorName

        val builder = ImagePreviewModel.Builder()
        builder.setAuthor(author)
        // A message without a timestamp shows date 0.
        builder.setDate(message?.createdAt ?: 0L)
        builder.setDownloadEnabled(true)
        builder.setPreviewUrl(message?.file?.previewUrl)
        builder.addUrl(message?.link)
        builder.addUrl(message?.content)
        builder.addUrl(imageUrl)
        val model = builder.build()
        HCImagePreviewerActivity.start(context, model)
    }

    private fun applyMessagesUpdate(update: MessagesUpdate) {
        when (update) {
            is MessagesUpdate.Added -> {
                getMessagesAdapter()?.updateMessages(update.messages)
                presenter.onNewMessagesShown()
                // Posted so the scroll runs after the adapter has applied the new items. Position
                // 0 is the newest message because the layout is reversed.
                messages_list.post { messages_list.smoothScrollToPosition(0) }
            }
            is MessagesUpdate.Updated -> {
                getMessagesAdapter()?.updateMessages(update.messages)
            }
            is MessagesUpdate.Deleted -> {
                getMessagesAdapter()?.deleteMessages(update.messages)
            }
        }
    }

    private fun setTyping(isTyping: Boolean) {
        if (isTyping) {
            // Agent id 0 is used when no current agent is known.
            typingStatus?.showTyping(presenter.getCurrentAgent()?.id ?: 0)
        }
    }

    private fun applyChat(chat: ChatModel?) {
        if (chat != null) {
            // A status of 5 is treated as closed. This flag drives input visibility via
            // setChatClosed.
            closed = chat.status == 5
            chat.lastMessage.text?.isBlank()
            setChatClosed(closed)
            handleMediaArguments()
        }
    }

    private fun setupMessagesList(theme: HCChatAreaTheme) {
        val list = messages_list
        // reverseLayout is true, so adapter position 0 is drawn at the bottom and holds the newest
        // message. Every scrollToPosition(0) in this class therefore jumps to the latest message,
        // not the oldest.
        list.layoutManager = LinearLayoutManager(list.context, RecyclerView.VERTICAL, true)
        val adapter = MessagesAdapter(list.messages_list, theme, presenter.isBrandingVisible(), this)
        list.adapter = adapter
        list.attachInput(list.edtMsg)
        list.setupBrandingScroll(hc_branding_view, presenter.isBrandingVisible())
        list.disableItemAnimations()
        list.addItemDecoration(MessagesItemDecoration(adapter, true, true))
        list.addOnScrollListener(scrollListener)

        // The list has width 0 until its first layout pass, so the width is read in a posted
        // block.
        messages_list.post {
            getMessagesAdapter()?.setListWidth(messages_list.width)
        }

        fab_down.attachToRecyclerView(messages_list)
    }

    private fun showVideoMenu(url: String?, title: String?, host: String?, playLink: String?) {
        // Returns early instead of stacking a second video menu.
        if (BottomVideoController.t.a()) return

        val theme = presenter.getOptions().theme
        val builder = BottomVideoController.Builder(context)
        builder.setHostText(host)
        builder.setPlayLink(playLink)
        builder.setTitle(title)
        builder.setVideoUrl(url)
        builder.setTextColor(theme.messageArea.messageMenuSummaryTextColor)
        builder.setTitleColor(theme.messageArea.messageMenuTextColor)
        builder.setLeftButtonTextColor(theme.messageArea.messageMenuTextColor)
        builder.setRightButtonTextColor(theme.messageArea.messageMenuTextColor)
        builder.setCenterButtonIconTint(theme.messageArea.messageMenuTextColor)
        builder.setBackgroundColor(theme.messageArea.messageMenuBackgroundColor)

        val progressView = layoutInflater.inflate(R.layout.item_hc_progress_video, null, false)
        val indicator = progressView.findViewById<AVLoadingIndicatorView>(R.id.hc_video_progress_indicator)
        indicator.setIndicatorColor(indicator.context.resolveColor(theme.chatArea.progressViewsColor))
        indicator.show()
        builder.setProgressView(progressView)

        builder.setListener(object : BottomVideoController.b {
            override fun copyLink(link: String) {
                copyText(link)
            }

            override fun openLinkIn(link: String) {
                openLink(link)
            }
        })
        builder.build().a()
    }

    /**
     * Every call both updates presenter tracking and broadcasts the URL under the "HC_URL" key.
     */
    private fun reportLinkClick(source: MessageModel.Link.Type?, id: Int?, url: String?) {
        presenter.trackLinkClick(source, id)
        context.sendEvent(SyneVik.Event.ON_ANY_OTHER_URL, data = hashMapOf("HC_URL" to url))
    }

    private fun downloadFile(message: MessageModel, share: Boolean) {
        val file = message.file
        // Source order is the attached file url first, then the message content, then its link.
        // Nothing is downloaded when all three are null.
        val url = file?.url ?: message.content ?: message.link
        if (url != null) {
            val fileName = file?.name ?: url.substringAfterLast("/")
            uploader.download(url, fileName, share)
        }
    }

    private fun applyAgentStatus(event: AgentStatusEvent) {
        when (event.status) {
            AgentStatus.ONLINE -> toolbar_view.setAgentStatus(true, event.agents)
            AgentStatus.OFFLINE -> toolbar_view.setAgentStatus(false, event.agents)
            // All agents currently typing are passed to the typing helper at once.
            AgentStatus.SOMEONE_TYPING -> typingStatus?.showTyping(*event.typingAgentIds)
            else -> {
            }
        }
    }

    private fun setAgents(agents: List<AgentModel>) {
        toolbar_view.setAgents(agents)
    }

    /**
     * Locks on this fragment instance, so two state changes are never applied at the same time.
     */
    @Synchronized
    private fun applyChatState(state: ChatState) {
        when (state) {
            is ChatState.TeamOnline -> applyTeamOnline(true)
            is ChatState.TeamOffline -> applyTeamOnline(false)
            is ChatState.ShowRating -> setRatingVisible(true)
            is ChatState.HideRating -> setRatingVisible(false)
            is ChatState.Exit -> navigateBack()
            is ChatState.Error -> showError(state.message)
            is ChatState.Started -> onChatStarted()
            is ChatState.ShowPreChat -> showPreChatForm()
            is ChatState.ShowDepartments -> showDepartmentsForm()
            is ChatState.ShowWelcome -> showWelcomeForm(true)
            is ChatState.HideWelcome -> showWelcomeForm(false)
        }
    }

    private fun copyText(text: String?) {
        if (text != null) {
            context?.copyToClipboard(text) {
                showMessage(R.string.hc_copied)
            }
        }
    }

    /**
     * Receives the message text from the DEBUG menu action.
     */
    private fun showDebugInfo(info: String) {}
}
