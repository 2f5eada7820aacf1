/*
 * Shows one chat conversation: a reversed message list, an input bar with send and attachment
 * buttons, a toolbar, and slots for child forms and status widgets. ChatPresenter, a Koin view
 * model, owns the data. The fragment selects the chat from its arguments in onCreate and requests
 * the first page in onViewCreated. From then on it reacts to the LiveData observed in
 * setupListeners by updating the adapter, the toolbar and the widget area. User actions go back as
 * presenter calls (send, rate, end chat, track clicks) or as ChatListener callbacks to the host.
 * The push and close receivers are registered in onResume and removed in onPause, and the
 * companion's resumed flag, shared by all instances, follows the same cycle.
 */
package com.synevik.library.chat.fragment

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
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
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrovan.library.api.models.video.VideoPreviewModel
import com.galrovan.library.ui.bottom_menu.BottomVideoController
import com.synevik.library.R
import com.synevik.library.ui.BaseLoadingFragment
import com.synevik.library.core.Callback
import com.synevik.library.core.SyneVik
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.core.options.design.HCMessageAreaTheme
import com.synevik.library.ui.chatlist.model.ChatParticipant
import com.synevik.library.ui.chatlist.model.Presence
import com.synevik.library.ui.chatlist.model.PresenceState
import com.synevik.library.ui.chatlist.model.ChatListEntry
import com.synevik.library.chat.actions.getPickerActions
import com.synevik.library.chat.actions.getEndChatActions
import com.synevik.library.chat.actions.BroadcastData
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.features.models.preview.ImagePreviewModel
import com.synevik.library.features.screens.chat.departments.form.DepartmentsFormFragment
import com.synevik.library.features.screens.chat.departments.form.DepartmentsListener
import com.synevik.library.form.state.UiState
import com.synevik.library.form.state.MessageUpdate
import com.synevik.library.chat.adapter.MessageListAdapter
import com.synevik.library.chat.adapter.MessageListener
import com.synevik.library.ui.prechat.PreChatFragment
import com.synevik.library.welcome.form.WelcomeFormFragment
import com.synevik.library.features.screens.picker.FilePickerBuilder
import com.synevik.library.dialog.ConfirmDialog
import com.synevik.library.dialog.PermissionsDialog
import com.synevik.library.dialog.showThemedMenu
import com.synevik.library.helpers.*
import com.synevik.library.bottommenu.BottomMenu
import com.synevik.library.bottommenu.MenuItem.MenuAction
import com.synevik.library.pagination.EndlessScrollListener
import com.synevik.library.chat.markdown.DebouncedTextWatcher
import com.synevik.library.chat.markdown.TypingIndicator
import com.synevik.library.repository.models.LoadingState
import com.synevik.library.repository.models.push.HCPushDataModel
import com.synevik.library.ui.screens.previewer_image.HCImagePreviewerActivity
import com.synevik.library.utils.upload_download.DownloadHelper
import com.synevik.library.utils.views.HCBrandingView
import com.synevik.library.utils.views.decorations.MessagesItemDecoration
import com.synevik.library.utils.views.edit_text.RichEditText
import com.synevik.library.utils.views.fab_down.FabDownView
import com.synevik.library.utils.views.indicator.AVLoadingIndicatorView
import com.synevik.library.utils.views.placeholder.PlaceholderView
import com.synevik.library.utils.views.rating.RatingView
import com.synevik.library.utils.views.toolbar.HCToolbarView
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ChatFragment :
    BaseLoadingFragment(R.layout.fragment_hc_chat),
    PreChatFragment.OnPreChatListener,
    DownloadHelper.DownloadListener,
    MessageListener,
    DepartmentsListener {

    // The layout's views (fragment_hc_chat), looked up on the fragment's view.
    private val messages_list: RecyclerView get() = requireView().findViewById(R.id.messages_list)
    /**
     * Each access runs findViewById again, and requireView throws once the view is destroyed.
     * Methods that read one view several times copy it into a local first.
     */
    private val fab_down: FabDownView get() = requireView().findViewById(R.id.fab_down)
    private val btnSendIcon: ImageView get() = requireView().findViewById(R.id.btnSendIcon)
    private val btnSendText: TextView get() = requireView().findViewById(R.id.btnSendText)
    private val chat_container: ViewGroup get() = requireView().findViewById(R.id.chat_container)
    private val hc_additional_widgets_container: ViewGroup get() = requireView().findViewById(R.id.hc_additional_widgets_container)
    private val message_area: ViewGroup get() = requireView().findViewById(R.id.message_area)
    private val buttonAttachments: ImageView get() = requireView().findViewById(R.id.buttonAttachments)
    private val edtMsg: RichEditText get() = requireView().findViewById(R.id.edtMsg)
    private val bottomOutline: View get() = requireView().findViewById(R.id.bottomOutline)
    private val place_holder: PlaceholderView get() = requireView().findViewById(R.id.place_holder)
    private val child_fragments: FrameLayout get() = requireView().findViewById(R.id.child_fragments)
    private val toolbar_view: HCToolbarView get() = requireView().findViewById(R.id.toolbar_view)
    private val hc_branding_view: HCBrandingView get() = requireView().findViewById(R.id.hc_branding_view)
    private val message_area_container: ViewGroup get() = requireView().findViewById(R.id.message_area_container)

    /**
     * Implemented by the host activity. onAttach and onViewCreated take it from the context, and
     * onDestroyView drops it again.
     */
    interface ChatListener {
        fun onCloseChat()
        fun onOpenChatsList()
    }

    companion object {

        /**
         * Shared by every ChatFragment in the process rather than kept per instance. It starts
         * true, is set true in onResume, and is set false in onPause and onDestroyView.
         */
        private var resumed = true

        fun isChatResumed() = resumed

        /**
         * Every argument goes into a Bundle under a fixed key that onCreate, onViewCreated and
         * handleMediaArguments read back. Null values such as a missing chatId are stored as null
         * and replaced by defaults on read, so chat_id becomes -1.
         */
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

    /**
     * Resolved through Koin's viewModel delegate, so the same presenter outlives view recreation
     * and configuration changes of this fragment.
     */
    private val presenter: ChatPresenter by viewModel()

    /**
     * Created on first use with the context at that moment. It is registered with this fragment as
     * its listener, so onDownloadComplete and onFileReady come back here.
     */
    private val uploader: DownloadHelper by lazy {
        DownloadHelper(context)
            .also { it.listener = this }
    }

    /**
     * The first access casts the list's layout manager, so it must come after setupMessagesList
     * has installed a LinearLayoutManager. Each page asks for an offset of page × MESSAGES_LIMIT,
     * so page 2 loads from twice the limit.
     */
    private val scrollListener: EndlessScrollListener by lazy {
        val manager = messages_list.layoutManager as LinearLayoutManager
        object : EndlessScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                presenter.loadMessages(page * ChatPresenter.MESSAGES_LIMIT)
            }
        }
    }

    // Consumes pushes that belong to the chat which is open right now
    private val receiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val data = intent.getParcelableExtra<HCPushDataModel>("data")
                // The result code 0 is set only for a push whose chat id equals the selected
                // chat's id, and only when that id is above 0. Pushes for other chats leave the
                // result as it was.
                if (data != null && presenter.chatId > 0 && data.chatId == presenter.chatId) {
                    setResultCode(0)
                }
            }
        }
    }

    // SyneVik.closeChat's "HC_BROADCAST" with type "close" closes the chat screen
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any other type sent with the same action is ignored.
            if (intent.getStringExtra("type") == "close") listener?.onCloseChat()
        }
    }

    private var listener: ChatListener? = null

    /**
     * Seeded from is_user_have_chats and used only to show the home button in setupViews.
     */
    private var hasChats: Boolean = false
    /**
     * Starts from is_closed and is overwritten by setChatClosed whenever a chat update arrives.
     * handleMediaArguments refuses to send while it is true.
     */
    private var closed: Boolean = false

    /**
     * Built in setupTypingStatus and released in onDestroyView, so it is null while there is no
     * view.
     */
    private var typingStatus: TypingIndicator? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed picks are ignored.
        if (resultCode != Activity.RESULT_OK) return

        // Request code 233 reads the photo list and 234 the document list. Any other code gives
        // null.
        val imagePaths = when (requestCode) {
            233 -> data?.getStringArrayListExtra("SELECTED_PHOTOS")

            234 -> data?.getStringArrayListExtra("SELECTED_DOCS")

            else -> null
        }

        // Only the first path is sent, in line with the pickers' max count of 1.
        val imagePath = imagePaths?.get(0)
        presenter.sendMessage(
            uri = Uri.parse(imagePath)
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that does not implement ChatListener leaves listener null, and close and back
        // requests then go nowhere.
        if (context is ChatListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing or wrongly typed arguments fall back to defaults: chat id -1, not closed, and no
        // chats. The agents set may be null.
        val chatId = arguments?.get("chat_id") as? Int ?: -1
        val agents = arguments?.get("agents") as? Set<Int>
        arguments?.get("is_tablet") as? Boolean ?: false
        closed = arguments?.get("is_closed") as? Boolean ?: false
        hasChats = arguments?.get("is_user_have_chats") as? Boolean ?: false
        presenter.replaceSelectedMessageIds(agents)

        val isBroadcast = arguments?.get("is_broadcast_chat") as? Boolean ?: false
        // onCreate runs before onViewCreated, so the chat is already selected when loadMessages(0)
        // is first called.
        presenter.selectChat(chatId, isBroadcast)

        // Dismisses the notification that belongs to this chat id when the screen opens.
        context?.hideNotification(chatId, true)
    }

    override fun onDestroyView() {
        // Pending typing callbacks are cleared first, so none fires against the toolbar after the
        // view is gone.
        typingStatus?.clearPendingCallbacks()
        typingStatus = null

        resumed = false

        uploader.unregister()

        listener = null
        presenter.detachListeners()
        scrollListener.clear()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Undoes the two registrations made in onResume. Each unregister needs its matching
        // register, so both pairs must stay in these two callbacks.
        context?.unregisterReceiver(receiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(closeReceiver)

        resumed = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked. On a grant, code 2020 reopens the attachments menu and
        // 2021 retries sending the shared media. A denial does nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                2020 -> showAttachmentsMenu()

                2021 -> handleMediaArguments()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.loadMessagesIfReady()

        // Registered on every resume and removed on every pause, so pushes are matched only while
        // the screen is in the foreground.
        context?.registerReceiver(
            receiver,
            IntentFilter("com.synevik.sdk.ANDROID.customer")
        )
        // closeReceiver is registered through LocalBroadcastManager, so only in-process
        // HC_BROADCAST intents reach it.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(closeReceiver, IntentFilter("HC_BROADCAST"))
        // Passes the current item count to the presenter, and is skipped when no adapter is
        // attached.
        getMessagesAdapter()?.let { presenter.onPositionChanged(it.itemCount) }

        // The chat is marked read only for a real chat id. Ids of 0 or below, such as the -1
        // default, are skipped.
        if (presenter.chatId > 0) {
            presenter.readChat()
        }

        resumed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (context as? ChatListener)?.let { listener = it }

        // The listener is restored just above because onDestroyView cleared it, and onAttach does
        // not run again when only the view is recreated. The first page starts at offset 0.
        presenter.loadMessages(0)
        // A missing key gives 0, and missing arguments give null.
        presenter.setUnreadCount(arguments?.getInt("unread_chats_count"))

        // Applies the closed state from the arguments before any chat update arrives.
        setChatClosed(closed)
        setupViews()
        setupTypingStatus()

        presenter.updateEmptyState()
    }

    override fun setupListeners() {
        // Every observer is bound to viewLifecycleOwner, so updates stop when the view is
        // destroyed and resume with the new view.
        presenter.chatDataLiveData.observe(viewLifecycleOwner, Observer { applyChat(it) })
        presenter.messagesState.observe(viewLifecycleOwner, Observer { showMessages(it) })
        presenter.messageUpdates.observe(viewLifecycleOwner, Observer { applyMessagesUpdate(it) })
        presenter.messageIdsLiveData.observe(viewLifecycleOwner, Observer { markMessagesRead(it) })
        presenter.messagesLoadingState.observe(viewLifecycleOwner, Observer { applyLoadingState(it) })
        presenter.pageLoadingState.observe(viewLifecycleOwner, Observer { applyPagingState(it) })
        presenter.userStatusLiveData.observe(viewLifecycleOwner, Observer { applyAgentStatus(it) })
        presenter.chatItemsLiveData.observe(viewLifecycleOwner, Observer { setAgents(it) })
        presenter.unreadCountLiveData.observe(viewLifecycleOwner, Observer { setUnreadCount(it) })
        presenter.chatStateLiveData.observe(viewLifecycleOwner, Observer { applyChatState(it) })
    }

    // The views go with the fragment's view; onDestroyView releases what holds on to them.
    override fun releaseResources() {
    }

    /**
     * Theme values are resource ids resolved through context.color. The method returns early when
     * there is no context.
     */
    private fun applyTheme() {
        val context = context ?: return
        val theme = presenter.getOptions().theme

        val fabColor = context.color(theme.chatArea.fabDownBackgroundColor)
        val backgroundColor = context.color(theme.chatArea.backgroundColor)
        val fabDown = fab_down
        // The fab gets the chat background as its second color and a contrasting color for its
        // icon.
        fabDown.setButtonColors(fabColor, backgroundColor)
        fabDown.setIconColor(getContrastTextColor(fabColor))

        // Only one send control is shown. getSendButton makes the same ICON test, so click
        // handling and the enabled state go to the visible control.
        val isIcon = presenter.getOptions().theme.messageArea.buttonType == HCMessageAreaTheme.ButtonType.ICON
        btnSendIcon.visibleOrGone(isIcon)
        btnSendText.visibleOrGone(!isIcon)

        chat_container.setBackgroundColor(context.color(theme.chatArea.backgroundColor))
        hc_additional_widgets_container.setBackgroundColor(context.color(theme.chatArea.backgroundColor))
        message_area.setBackgroundColor(context.color(theme.messageArea.backgroundColor))
        buttonAttachments.setImageResource(theme.messageArea.attachmentsIcon)
        edtMsg.setTextColor(context.color(theme.messageArea.inputFieldTextColor))
        edtMsg.setHintTextColor(context.color(theme.messageArea.inputFieldTextHintColor))
        // A key listener that returns false consumes no key, so the field handles every key
        // itself.
        edtMsg.setOnKeyListener { _, _, _ -> false }
        btnSendIcon.setBackgroundResource(theme.messageArea.buttonSendBackgroundSelector)
        bottomOutline.setBackgroundColor(context.color(theme.messageArea.outlineColor))

        // 89.25 truncates to alpha 89 of 255, about 35% opacity, applied to the contrast color of
        // the message area.
        if (theme.shouldPaintIconsAutomatically) {
            val iconColor = ColorUtils.setAlphaComponent(
                getContrastTextColor(context.color(theme.messageArea.backgroundColor)),
                89.25.toInt()
            )
            buttonAttachments.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
        }

        // Resource colors are used only when the theme has no custom main color and names a
        // non-zero button text color. Otherwise enabled text takes the fab color and disabled text
        // takes the same color at alpha 50 of 255, about 20%.
        if (!theme.usesCustomMainColor() && theme.messageArea.buttonTextColor != 0) {
            btnSendText.setTextColor(androidx.core.content.ContextCompat.getColorStateList(context, theme.messageArea.buttonTextColor))
        } else {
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
        placeholder.setProgressColor(context.color(theme.chatArea.progressViewsColor))
        placeholder.setPlaceholderColor(getContrastTextColor(context.color(theme.messageArea.backgroundColor)))
    }

    /**
     * Only the "messages" tag changes this screen. RUNNING empties the list and resets the scroll
     * listener's paging for a full reload, SUCCESS fades the list in over 220 ms, and FAILED shows
     * the unknown-error text.
     */
    override fun applyLoadingState(state: LoadingState) {
        super.applyLoadingState(state)
        when (state.status) {
            LoadingState.Status.RUNNING -> {
                if (state.tag == "messages") {
                    getMessagesAdapter()?.clearMessages()
                    scrollListener.reset()
                    place_holder.setLoading(true)
                }
            }
            LoadingState.Status.SUCCESS -> {
                if (state.tag == "messages") {
                    place_holder.setLoading(false)
                    messages_list.animateVisible(220L)
                }
            }
            LoadingState.Status.FAILED -> {
                if (state.tag == "messages") {
                    place_holder.showMessageRes(R.string.hc_error_handler_unknown)
                }
            }
            else -> {
            }
        }
    }

    private fun closeKeyboard() {
        context?.hideKeyboard()
    }

    override fun onDownloadComplete() {
        showMessage(R.string.hc_download_loading_complete)
    }

    override fun onFileReady(uri: Uri, mimeType: String) {
        context?.openFile(uri, mimeType = mimeType)
    }

    override fun getFirstMessage(): ChatParticipant? = presenter.getSupportTeam(null)

    override fun getCurrentMessage(): ChatParticipant? = presenter.currentChat

    /**
     * A null id returns null without asking the presenter.
     */
    override fun getMessageById(id: Int?): ChatParticipant? {
        return if (id != null) presenter.getSupportTeam(id) else null
    }

    override fun onClose() {
        listener?.onCloseChat()
    }

    override fun onAttachmentClick(url: String?, source: BroadcastData.BroadcastDataType?, id: Int?) {
        openLink(url, source, id)
    }

    override fun onFileDownload(url: String?, source: BroadcastData.BroadcastDataType?, id: Int?) {
        context?.openExternalLink(url)
    }

    override fun onLongClick(authorName: String?, message: ChatMessage, text: String?) {
        showMessageMenu(authorName, message, text)
    }

    override fun onMessageAction(authorName: String?, imageUrl: String?, message: ChatMessage) {
        openImagePreview(authorName, imageUrl, message)
    }

    /**
     * A null url does nothing: no click is tracked and nothing is opened.
     */
    override fun onFileOpen(url: String?, source: BroadcastData.BroadcastDataType?, id: Int?) {
        if (url != null) {
            presenter.trackBroadcastClicked(source, id)
            context?.openUrl(url)
        }
    }

    /**
     * A non-null url opens the download confirmation for fileName, and a null url does nothing.
     */
    override fun onTextCopy(url: String?, fileName: String?) {
        if (url != null) {
            showDownloadDialog(url, fileName)
        }
    }

    override fun onQuickReplyClick(
        url: String?,
        previewUrl: String?,
        title: String?,
        host: String?,
        playLink: String?,
        source: BroadcastData.BroadcastDataType?,
        id: Int?
    ) {
        showVideoMenu(url, title, host, playLink)
        // Unlike openLink, a video click is reported only in a broadcast chat.
        if (presenter.isBroadcastChat()) {
            reportLinkClick(source, id, url)
        }
    }

    override fun onVideoLoaded(url: String?, callback: (VideoPreviewModel?) -> Unit) {
        presenter.loadVideoPreview(url, callback)
    }

    /**
     * Removes the departments form and hides its container. The input field is enabled, and the
     * widget area comes back only while the team is offline.
     */
    override fun onDepartmentSelected(departmentId: Int) {
        edtMsg.isEnabled = true
        childFragmentManager.popBackStack()

        child_fragments.gone()

        hc_additional_widgets_container.visibleOrGone(!presenter.isTeamOnline())
    }

    /**
     * Does the same teardown as onDepartmentSelected, with the submitted user passed to the
     * presenter in between.
     */
    override fun onPreChatSubmitted(user: HCUser) {
        edtMsg.isEnabled = true
        childFragmentManager.popBackStack()

        presenter.updateUser(user)

        child_fragments.gone()

        hc_additional_widgets_container.visibleOrGone(!presenter.isTeamOnline())
    }

    /**
     * Each link is reported first with the given broadcast source and id, both null by default. It
     * is then handed to whichever app handles ACTION_VIEW for the converted url.
     */
    fun openLink(url: String?, source: BroadcastData.BroadcastDataType? = null, id: Int? = null) {
        reportLinkClick(source, id, url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url.toWebUrl())
        startActivity(intent)
    }

    /**
     * Reached from RetryState in applyChatState.
     */
    private fun onChatStarted() {
        toolbar_view.setHomeButtonVisible(true)
        buttonAttachments.visibleOrGone(presenter.isAttachmentsEnabled())
    }

    /**
     * The pre-chat form covers the chat, and the input stays disabled until onPreChatSubmitted
     * enables it.
     */
    private fun showPreChatForm() {
        child_fragments.visible()
        edtMsg.isEnabled = false
        context?.hideKeyboard()
        hc_additional_widgets_container.gone()
        childFragmentManager.addFragment(
            R.id.child_fragments,
            PreChatFragment(),
            "HCPreChatFragment",
            R.anim.anim_hc_slide_in_bottom,
            R.anim.anim_hc_slide_out_bottom
        )
    }

    /**
     * Hides the keyboard and the widget area and slides in the departments form.
     * onDepartmentSelected pops the form again.
     */
    private fun showDepartmentsForm() {
        child_fragments.visible()
        context?.hideKeyboard()
        hc_additional_widgets_container.gone()
        childFragmentManager.addFragment(
            R.id.child_fragments,
            DepartmentsFormFragment.newInstance(),
            "HcDepartmentFormFragment",
            R.anim.anim_hc_slide_in_bottom,
            R.anim.anim_hc_slide_out_bottom
        )
    }

    /**
     * Offers the picker actions. File and image choices start the matching picker, and any other
     * action is ignored.
     */
    private fun showAttachmentsMenu() {
        val builder = BottomMenu.MenuData.MenuDataBuilder()
        builder.setTitle(context?.getString(R.string.hc_picker_title))
        builder.setMenuList(getPickerActions())
        val model = builder.build()
        showThemedMenu(context, model, presenter.getOptions().theme, object : BottomMenu.MenuActionListener() {
            override fun onMenuAction(position: Int, action: MenuAction) {
                when (action) {
                    MenuAction.OPEN_FILE_PICKER -> pickFile()
                    MenuAction.OPEN_IMAGE_PICKER -> pickImage()
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Picks at most one file. If the picker reports an error, the permission dialog opens with
     * code 2020, and a grant then brings back the attachments menu.
     */
    private fun pickFile() {
        val builder = FilePickerBuilder.getInstance()
        builder.setMaxCount(1).setActivityTheme(R.style.HcLibAppTheme)
        builder.pickFile(this, object : Callback<Boolean>() {
            override fun onError(message: String) {
                showPermissionDialog(2020)
            }
        })
    }

    /**
     * Same flow as pickFile, but for a single photo.
     */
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

    /**
     * Surrounding spaces are trimmed before sending, so "  hi " goes out as "hi", and a null
     * Editable sends nothing. The field is cleared after the presenter has the text.
     */
    private fun sendMessage() {
        val text = edtMsg.text?.toString()?.trim() ?: return
        presenter.sendMessage(text = text)
        edtMsg.text?.clear()
    }

    /**
     * The menu is built from getEndChatActions for the current online mode. Only END_CHAT is
     * handled, and it goes through a confirmation.
     */
    private fun showChatMenu() {
        val builder = BottomMenu.MenuData.MenuDataBuilder()
        builder.setTitle(context?.getString(R.string.hc_picker_title))
        builder.setMenuList(getEndChatActions(presenter.isOnlineMode()))
        val model = builder.build()
        showThemedMenu(context, model, presenter.getOptions().theme, object : BottomMenu.MenuActionListener() {
            override fun onMenuAction(position: Int, action: MenuAction) {
                when (action) {
                    MenuAction.END_CHAT -> showEndChatDialog()
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * presenter.endChat runs only when the user confirms.
     */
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

    /**
     * Returns true when there were widgets to remove, and false when the container was already
     * empty.
     */
    private fun clearAdditionalWidgets(): Boolean {
        if (hc_additional_widgets_container.childCount > 0) {
            hc_additional_widgets_container.removeAllViews()
            return true
        }
        return false
    }

    /**
     * Sends content the host passed in. Text wins over a uri when both are present. Each one is
     * removed from the arguments after sending, so later calls from applyChat do not send it
     * again. A uri without permissions waits for code 2021, whose grant calls this method again.
     */
    private fun handleMediaArguments() {
        val text = arguments?.getString("media_text")
        val uri = arguments?.getParcelable<Uri>("media_uri")

        // A closed chat refuses both and leaves them in the arguments.
        if ((uri != null || text != null) && closed) {
            showMessage(R.string.hc_chat_closed)
            return
        }

        if (text != null) {
            presenter.sendMessage(text = text)
            arguments?.remove("media_text")
        } else if (uri != null) {
            if (hasPermissions()) {
                presenter.sendMessage(uri = uri)
                arguments?.remove("media_uri")
            } else {
                showPermissionDialog(2021)
            }
        }
    }

    /**
     * Goes to the chats list when the presenter reports availability, and closes the chat screen
     * otherwise.
     */
    private fun navigateBack() {
        context?.hideKeyboard()
        toolbar_view.setMoreButtonVisible(false)

        if (presenter.isAvailable()) {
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

    /**
     * The typing text is drawn on the toolbar, so its color contrasts with the toolbar background,
     * or with the main color when no toolbar background is set.
     */
    private fun setupTypingStatus() {
        val context = context ?: return
        val theme = presenter.getOptions().theme
        val color = theme.toolbarArea.backgroundColor ?: theme.mainColor
        typingStatus = TypingIndicator(
            context,
            object : TypingIndicator.Listener {
                override fun onTypingTextChanged(status: SpannableString?) {
                    // Finds the toolbar through view?, so a callback that arrives after the view
                    // is gone does nothing.
                    view?.findViewById<HCToolbarView>(R.id.toolbar_view)?.setTypingStatus(status)
                }
            },
            color = getContrastTextColor(context.color(color))
        )
    }

    /**
     * Wires the toolbar, branding, buttons, list and input, and applies the theme last.
     */
    private fun setupViews() {
        hc_additional_widgets_container.removeAllViews()

        val toolbarView = toolbar_view
        toolbarView.setTheme(presenter.getOptions().theme)
        toolbarView.setHomeButtonListener { navigateBack() }
        // Close hides the keyboard and asks the listener to close the chat, and the more button
        // opens the end-chat menu.
        toolbarView.setCloseButtonListener(ChatActivityToolbarCallbackInvoker(toolbarView, this))
        toolbarView.setMoreButtonListener(ChatActivityToolbarInvoker(toolbarView, this))
        toolbarView.setMoreButtonVisible(false)
        toolbarView.setHomeButtonVisible(hasChats)
        toolbarView.setTeamOnline(presenter.isTeamOnline())

        val brandingView = hc_branding_view
        brandingView.setBrandingTheme(presenter.getOptions().theme)
        brandingView.visibleOrGone(presenter.isBrandingEnabled())
        // Taps are ignored unless the branding view is fully opaque, with alpha exactly 1.0.
        brandingView.setOnClickListener {
            if (it.alpha == 1.0f) {
                openLink(
                    "https://chat-vendor.example/?utm_chatState=vendor-state-chat&utm_source=vendor_chat&utm_medium=vendor_Android_SDK&utm_term=app_link&utm_campaign=powered_by_link_in_chat"
                )
            }
        }

        buttonAttachments.setOnClickListener { onAttachmentsClicked() }
        getSendButton().setOnClickListener { sendMessage() }
        // Position 0 is the bottom of the reversed list.
        fab_down.setOnClickListener { messages_list.scrollToPosition(0) }

        setupMessagesList(presenter.getOptions().theme.chatArea)

        // When typing starts, the current text is passed to the presenter. The send button is
        // enabled only while the field has text.
        edtMsg.addTextChangedListener(DebouncedTextWatcher(listener = object : DebouncedTextWatcher.Listener {
            override fun onTypingChanged(isTyping: Boolean) {
                if (isTyping) {
                    presenter.sendMessageText(edtMsg.text())
                }
            }

            override fun onTextEmptyChanged(hasText: Boolean) {
                getSendButton().isEnabled = hasText
            }
        }))

        // Images and GIFs inserted through the field are sent as uris, while onUriReceived sends
        // its string as text.
        edtMsg.listener = object : RichEditText.Listener() {
            override fun onImageReceived(uri: String?) {
                presenter.sendMessage(uri = Uri.parse(uri))
            }

            override fun onGifReceived(uri: String?) {
                presenter.sendMessage(uri = Uri.parse(uri))
            }

            override fun onUriReceived(text: String?) {
                presenter.sendMessage(text = text)
            }
        }

        message_area.setOnClickListener { edtMsg.requestFocus() }

        applyTheme()
    }

    /**
     * Checks read and write storage plus camera, and returns false when there is no context.
     */
    private fun hasPermissions(): Boolean {
        val context = context ?: return false
        return context.checkPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
    }

    /**
     * Unlike the view properties, this returns null instead of throwing when there is no view or
     * no MessageListAdapter.
     */
    private fun getMessagesAdapter(): MessageListAdapter? {
        return view?.findViewById<RecyclerView>(R.id.messages_list)?.adapter as? MessageListAdapter
    }

    private fun onAttachmentsClicked() {
        if (hasPermissions()) {
            showAttachmentsMenu()
        } else {
            showPermissionDialog(2020)
        }
    }

    /**
     * After the user agrees, the three permissions are requested with requestCode, and
     * onRequestPermissionsResult routes the answer by that code.
     */
    private fun showPermissionDialog(requestCode: Int) {
        val context = context ?: return
        val style = PermissionsDialog.ThemeColors(context, presenter.getOptions().theme.systemAlerts)
        PermissionsDialog(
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

    /**
     * true adds the welcome form, and false pops the top child fragment from the back stack.
     */
    private fun showWelcomeForm(show: Boolean) {
        child_fragments.visibleOrGone(show)
        if (show) {
            childFragmentManager.addFragment(
                R.id.child_fragments,
                WelcomeFormFragment(),
                "HCWelcomeFormFragment",
                R.anim.anim_hc_slide_in_alpha_bottom,
                R.anim.anim_hc_slide_out_alpha_bottom
            )
        } else {
            childFragmentManager.popBackStack()
        }
    }

    private fun showMessage(@StringRes resId: Int) {
        context?.toast(getString(resId), systemAlertsTheme = presenter.getOptions().theme.systemAlerts)
    }

    /**
     * A closed chat hides the input as invisible so the area keeps its size, hides attachments the
     * same way when they are enabled (otherwise gone), adds the closed placeholder and hides the
     * keyboard. An open chat removes the placeholder and shows attachments only when they are
     * enabled and not locked. The more button shows only in online mode for an open chat.
     */
    private fun setChatClosed(closed: Boolean) {
        this.closed = closed
        toolbar_view.setMoreButtonVisible(presenter.isOnlineMode() && !closed)

        if (closed) {
            edtMsg.invisible()
            if (presenter.isAttachmentsEnabled()) {
                buttonAttachments.invisible()
            } else {
                buttonAttachments.gone()
            }

            // Looking up the placeholder by id stops repeated calls from adding a second one.
            if (view?.findViewById<View>(R.id.closed_chat_placeholder_view) == null) {
                val placeholder = LayoutInflater.from(context).inflate(R.layout.layout_hc_chat_closed, null)
                message_area_container.addView(placeholder)
            }

            context?.hideKeyboard()
        } else {
            view?.findViewById<View>(R.id.closed_chat_placeholder_view)?.removeFromParent()
            edtMsg.visible()
            buttonAttachments.visibleOrGone(presenter.isAttachmentsEnabled() && !presenter.areAttachmentsLocked())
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

    /**
     * Changes are posted to the list so the adapter is not changed in the middle of a layout pass.
     * SUCCESS and FAILED both hide the loading row and redraw the item decorations.
     */
    private fun applyPagingState(state: LoadingState) {
        if (state.tag == "messages") {
            when (state.status) {
                LoadingState.Status.RUNNING -> {
                    messages_list.post {
                        getMessagesAdapter()?.setLoading(true)
                    }
                }
                LoadingState.Status.SUCCESS -> {
                    messages_list.post {
                        getMessagesAdapter()?.setLoading(false)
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

    private fun showMessages(messages: List<ChatMessage>) {
        getMessagesAdapter()?.appendMessages(messages)
    }

    private fun markMessagesRead(ids: List<Int>) {
        getMessagesAdapter()?.markMessagesRead(ids)
    }

    private fun setUnreadCount(count: Int) {
        toolbar_view.setNumber(count)
    }

    /**
     * Returns at once if a bottom menu is already showing.
     */
    private fun showMessageMenu(authorName: String?, message: ChatMessage, text: String?) {
        if (BottomMenu.isDialogShowing()) return

        // The text to show and copy is the given text, then the message text if it is not empty,
        // then the message url. An image message with empty text and url u uses u.
        val menuText = text ?: message.text.takeIf { it.isNotEmpty() } ?: message.url

        val builder = BottomMenu.MenuData.MenuDataBuilder()
        builder.setType(message.type)
        // Attachment messages get no title.
        builder.setTitle(if (!message.isAttachment) menuText else null)
        val model = builder.build()
        showThemedMenu(context, model, presenter.getOptions().theme, object : BottomMenu.MenuActionListener() {
            override fun onMenuAction(position: Int, action: MenuAction) {
                when (action) {
                    MenuAction.COPY -> copyText(menuText)
                    MenuAction.COPY_LINK -> {
                        // For videos, copy link and open link use the message url. Copy link does
                        // nothing for other types.
                        if (message.type.isVideo()) {
                            copyText(message.url)
                        }
                    }
                    MenuAction.OPEN_LINK -> {
                        if (message.type.isVideo()) {
                            openLink(message.url)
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

    /**
     * Existing widgets are removed first. Online collapses the area and then clears it. Offline
     * inflates the offline card, colors its text and icon to contrast with the card background,
     * and expands the area. The toolbar is updated in both cases.
     */
    private fun applyTeamOnline(online: Boolean) {
        clearAdditionalWidgets()
        if (online) {
            hc_additional_widgets_container.collapse {
                hc_additional_widgets_container.removeAllViews()
            }
        } else {
            val chatArea = presenter.getOptions().theme.chatArea
            val offlineView = layoutInflater.inflate(
                R.layout.layout_hc_offline_view,
                hc_additional_widgets_container,
                false
            ) as CardView
            val color = offlineView.context.color(chatArea.additionalMessagesBackgroundColor)
            offlineView.setCardBackgroundColor(color)
            offlineView.findViewById<TextView>(R.id.synevikChatOfflineMessageText)
                .setTextColor(getContrastTextColor(color))
            offlineView.findViewById<AppCompatImageView>(R.id.synevikChatOfflineIcon)
                .setColorFilter(getContrastTextColor(color), PorterDuff.Mode.SRC_IN)
            hc_additional_widgets_container.addView(offlineView)
            hc_additional_widgets_container.expand()
        }
        toolbar_view.setTeamOnline(online)
    }

    /**
     * Shares the widget area with the offline card, so it clears the area first. The rating view
     * sends the chosen rating to presenter.rateChat.
     */
    private fun setRatingVisible(visible: Boolean) {
        val context = context ?: return
        clearAdditionalWidgets()
        if (visible) {
            val ratingView = RatingView(context, presenter.getOptions().theme.chatArea) { rating ->
                presenter.rateChat(rating)
            }
            hc_additional_widgets_container.addView(ratingView)
            hc_additional_widgets_container.expand()
        } else {
            hc_additional_widgets_container.collapse {
                hc_additional_widgets_container.removeAllViews()
            }
        }
    }

    /**
     * Only the two known keys show a message, and any other error string is ignored.
     */
    private fun showError(error: String) {
        when (error) {
            "error_file_size" -> showMessage(R.string.hc_error_file_size)
            "error_open_file" -> showMessage(R.string.hc_error_file_cant_open)
        }
    }

    private fun openImagePreview(authorName: String?, imageUrl: String?, message: ChatMessage?) {
        val context = context ?: return
        // Customer messages are labeled with the localized "you" string instead of the author
        // name.
        val author = if (message?.type?.isCustomer() == true) getString(R.string.hc_you) else authorName

        val builder = ImagePreviewModel.Builder()
        builder.setAuthor(author)
        // Without a message the timestamp is 0.
        builder.setDate(message?.timestamp ?: 0L)
        builder.setDownloadEnabled(true)
        builder.setPreviewUrl(message?.previewUrl)
        // Candidate urls are added in this order: message url, message text, then the tapped image
        // url. Any of them may be null.
        builder.addUrl(message?.url)
        builder.addUrl(message?.text)
        builder.addUrl(imageUrl)
        val model = builder.build()
        HCImagePreviewerActivity.start(context, model)
    }

    /**
     * Added also marks the chat read when the chat id is real, and scrolls smoothly to position 0,
     * the bottom of the reversed list. The scroll is posted so it runs after the new item is laid
     * out.
     */
    private fun applyMessagesUpdate(update: MessageUpdate) {
        when (update) {
            is MessageUpdate.Added -> {
                getMessagesAdapter()?.addOrUpdateMessage(update.message)
                if (presenter.chatId > 0) presenter.readChat()
                messages_list.post { messages_list.smoothScrollToPosition(0) }
            }
            is MessageUpdate.Changed -> {
                getMessagesAdapter()?.addOrUpdateMessage(update.message)
            }
            is MessageUpdate.Removed -> {
                getMessagesAdapter()?.removeMessage(update.message)
            }
        }
    }

    private fun applyChat(chat: ChatListEntry?) {
        if (chat != null) {
            // A status of 5 counts as closed, and any other status opens the input.
            closed = chat.status == 5
            setChatClosed(closed)
            // Runs after setChatClosed, so the closed check in handleMediaArguments sees this
            // chat's status.
            handleMediaArguments()
        }
    }

    private fun setupMessagesList(theme: HCChatAreaTheme) {
        val list = messages_list
        // reverseLayout true puts position 0 at the bottom, so scrolling to 0, as the fab and
        // new-message handling do, reaches the newest end.
        list.layoutManager = LinearLayoutManager(list.context, RecyclerView.VERTICAL, true)
        val adapter = MessageListAdapter(list, theme, presenter.isBrandingEnabled(), this)
        list.adapter = adapter
        list.attachInput(edtMsg)
        list.attachScrollToFade(hc_branding_view, presenter.isBrandingEnabled())
        list.disableChangeAnimations()
        list.addItemDecoration(MessagesItemDecoration(adapter, true, true))
        list.addOnScrollListener(scrollListener)

        // The width is read in a posted runnable because it is 0 until the list has been laid out.
        messages_list.post {
            getMessagesAdapter()?.setListWidth(messages_list.width)
        }

        fab_down.attachToRecyclerView(messages_list)
    }

    /**
     * Ignored while a video controller is already on screen. Its copy and open actions reuse
     * copyText and openLink.
     */
    private fun showVideoMenu(url: String?, title: String?, host: String?, playLink: String?) {
        if (BottomVideoController.isShowing()) return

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
        indicator.setIndicatorColor(indicator.context.color(theme.chatArea.progressViewsColor))
        indicator.show()
        builder.setProgressView(progressView)

        builder.setListener(object : BottomVideoController.Listener {
            override fun copyLink(link: String) {
                copyText(link)
            }

            override fun openLinkIn(link: String) {
                openLink(link)
            }
        })
        builder.build().show()
    }

    /**
     * The presenter tracks the broadcast click. Then an ON_ANY_OTHER_URL event is sent with HC_URL
     * set to the url, or to an empty string when the url is null.
     */
    private fun reportLinkClick(source: BroadcastData.BroadcastDataType?, id: Int?, url: String?) {
        presenter.trackBroadcastClicked(source, id)
        context.sendEventBroadcast(SyneVik.Event.ON_ANY_OTHER_URL, data = hashMapOf("HC_URL" to url.orEmpty()))
    }

    private fun downloadFile(message: ChatMessage, share: Boolean) {
        // Source order is the attached file url first, then the message content.
        // Nothing is downloaded when both are missing.
        val url = message.url ?: message.text.takeIf { it.isNotEmpty() }
        if (url != null) {
            // Without a file name, the part after the last slash is used, so .../docs/report.pdf
            // gives report.pdf. A url with no slash is used whole.
            val fileName = message.fileName ?: url.substringAfterLast("/")
            uploader.download(url, fileName, share)
        }
    }

    /**
     * Online and offline go to the toolbar together with event.value, and presence states not
     * listed here are ignored.
     */
    private fun applyAgentStatus(event: PresenceState) {
        when (event.state) {
            Presence.ONLINE -> toolbar_view.setAgentStatus(true, event.value)
            Presence.OFFLINE -> toolbar_view.setAgentStatus(false, event.value)
            // The agent who is typing goes to the typing helper.
            Presence.SOMEONE_TYPING -> typingStatus?.onUserTyping(event.typingUser)
            else -> {
            }
        }
    }

    private fun setAgents(agents: List<ChatParticipant>) {
        toolbar_view.setAgents(agents)
    }

    /**
     * Synchronized on the fragment, so two calls cannot interleave. Each state maps to exactly one
     * UI action.
     */
    @Synchronized
    private fun applyChatState(state: UiState) {
        when (state) {
            is UiState.EmptyState -> applyTeamOnline(true)
            is UiState.LoadingState2 -> applyTeamOnline(false)
            is UiState.HiddenState -> setRatingVisible(true)
            is UiState.ShownState -> setRatingVisible(false)
            is UiState.IdleState -> navigateBack()
            is UiState.ErrorState -> showError(state.message)
            is UiState.RetryState -> onChatStarted()
            is UiState.OpenedState -> showPreChatForm()
            is UiState.ClosedState -> showDepartmentsForm()
            is UiState.CancelledState -> showWelcomeForm(true)
            is UiState.DismissedState -> showWelcomeForm(false)
        }
    }

    /**
     * Null text does nothing, and the toast appears from the callback of copyToClipboard.
     */
    private fun copyText(text: String?) {
        if (text != null) {
            context?.copyToClipboard(text) {
                showMessage(R.string.hc_copied)
            }
        }
    }

    private fun showDebugInfo(info: String) {}

    // Callback that ignores the value it receives
    private object ChatActivityIntListener : (Int) -> Unit {
        override operator fun invoke(p1: Int) { }
    }

    /**
     * Used for the toolbar's more button: it hides the keyboard and shows the end-chat menu.
     */
    private class ChatActivityToolbarInvoker(
        private val toolbarView: HCToolbarView,
        private val fragment: ChatFragment
    ) : Function0<Unit> {
        override fun invoke() {
            toolbarView.context.hideKeyboard()
            fragment.showChatMenu()
        }
    }

    /**
     * Hides the keyboard, then tells the fragment's listener to close the chat. It returns null,
     * and notifies no one, when the fragment has no listener.
     */
    private class ChatActivityToolbarCallbackInvoker(
        private val toolbarView: HCToolbarView,
        private val fragment: ChatFragment
    ) : () -> Unit? {
        override fun invoke() : Unit? {
            toolbarView.context.hideKeyboard()
            return fragment.listener?.onCloseChat()
        }
    }

    /**
     * Resolves ChatPresenter from the given store owner through Koin, with an optional qualifier
     * and parameters.
     */
    private class ChatActivityViewModelLazy(
        private val ownerProducer: ViewModelStoreOwner,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : Function0<ViewModel> {
        override fun invoke() : ViewModel {
            return ownerProducer.getViewModel(qualifier = qualifier, clazz = ChatPresenter::class, parameters = parameters)
        }
    }
}
