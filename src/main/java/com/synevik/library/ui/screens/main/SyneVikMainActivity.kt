/*
 * Hosts the chats list and the chat fragment in one container and picks which to show from the
 * launching intent. Each intent, on create or on a new one, is turned into a screen state by
 * MainViewModel.resolveScreenState and handed to showChatFragment. That method either stacks a
 * chat over the chats list or replaces the chat already shown. On pause the topmost fragment's tag
 * is stored through the view model, and on resume the socket session is refreshed.
 */
package com.synevik.library.ui.screens.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.synevik.library.R
import com.synevik.library.ui.base.BaseActivity
import com.synevik.library.chat.fragment.ChatFragment
import com.synevik.library.core.views.chats.HcChatsListFragment
import com.synevik.library.helpers.addFragment
import com.synevik.library.helpers.findFragment
import androidx.core.content.ContextCompat.getColor
import org.koin.androidx.viewmodel.ext.android.getViewModel

internal class SyneVikMainActivity : BaseActivity(R.layout.activity_hc_chat), HcChatsListFragment.Navigator, ChatFragment.ChatListener {

    companion object Launcher {

        fun createIntent(context: Context): Intent {
            return Intent(context, SyneVikMainActivity::class.java)
        }

    }

    /**
     * LazyThreadSafetyMode.NONE does no locking, so this must only be read from the UI thread.
     */
    private val viewModel: MainViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<MainViewModel>()
    }

    private fun handleIntent(intent: Intent?) {
        // getInt returns 0 when the extra is absent, and any id of 0 or below is passed on as null
        // so the view model falls back to the last chat id.
        val chatId = intent?.extras?.getInt("id")
        // getBoolean returns false when the extra is absent, so the stored broadcast flag is used
        // only when the intent has no extras at all.
        val animated = intent?.extras?.getBoolean("isBroadcast")
        val state = viewModel.resolveScreenState(
            chatId = if (chatId != null && chatId <= 0) null else chatId,
            animated = animated
        )

        showChatFragment(state)
    }

    private fun showChatsList() {
        // Adds the list only if no fragment with this tag exists, so repeated intents don't stack
        // a second list.
        supportFragmentManager.findFragment<HcChatsListFragment>("HCChatsListFragment") ?: supportFragmentManager.addFragment(
            R.id.fragment_container,
            HcChatsListFragment.create(),
            "HCChatsListFragment",
            R.anim.anim_hc_fade_in,
            R.anim.anim_hc_fade_out
        )
    }

    private fun rememberCurrentTag() {
        // Skips the headless fragment that Glide adds to the activity
        val topFragment = supportFragmentManager.fragments
            .findLast { it.tag != "com.bumptech.glide.manager" }
        val tag = topFragment?.tag ?: "HCChatsListFragment"
        viewModel.setChatTag(tag)
    }

    override fun onCloseChat() {
        finish()
    }

    override fun onOpenChatsList() {
        onBackPressed()
    }

    override fun finish() {
        super.finish()
        // Closing activity animation
        overridePendingTransition(R.anim.anim_hc_none, R.anim.anim_hc_slide_out_bottom)
    }

    override fun onBackPressed() {
        // Pops only while more than one entry is stacked and the view model reports availability;
        // otherwise the activity closes.
        if (supportFragmentManager.backStackEntryCount > 1 && viewModel.isAvailable()) {
            supportFragmentManager.popBackStackImmediate()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window background takes the theme's message-area color before any fragment is added.
        window.decorView.setBackgroundColor(
            getColor(this, viewModel.getOptions().theme.messageArea.backgroundColor)
        )
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        rememberCurrentTag()
    }

    override fun onResume() {
        super.onResume()
        viewModel.reload()
    }

    private fun showChatFragment(state: MainViewModel.ChatScreenState) {
        if (supportFragmentManager.findFragment<ChatFragment>("HcChatFragment") == null) {
            val chatOpen = state.chatOpen
            showChatsList()

            // A chat opens when the state is closed or the id is non-negative. For example,
            // chatOpen true with chatId null shows only the list, while chatOpen false opens a
            // chat with showSearch false even with no id.
            if (!chatOpen || (state.chatId != null && state.chatId >= 0)) {
                openChat(
                    chatId = state.chatId,
                    requireOnlineChat = state.animated,
                    showSearch = chatOpen,
                    animated = false
                )
            }
        } else {
            // A chat is already shown, so the top back stack entry is popped before the new chat
            // is added with search enabled.
            supportFragmentManager.popBackStackImmediate()
            openChat(chatId = state.chatId, showSearch = true, animated = false)
        }
    }

    override fun openChat(
        chatId: Int?,
        chatIds: Set<Int>?,
        showWelcomeForm: Boolean,
        hideToolbar: Boolean,
        requireOnlineChat: Boolean,
        messageId: Int?,
        showSearch: Boolean,
        mediaUri: Uri?,
        text: String?,
        animated: Boolean,
        flags: Int
    ) {
        // The navigator's names map onto the fragment's own: requireOnlineChat becomes
        // isBroadcastChat, messageId becomes broadcastId and showSearch becomes isUserHaveChats.
        val chatFragment = ChatFragment.newInstance(
            chatId,
            chatIds,
            isBroadcastChat = requireOnlineChat,
            broadcastId = messageId,
            isUserHaveChats = showSearch,
            mediaUri = mediaUri,
            mediaText = text
        )

        // The chat slides in from the right only when animated is true. Both calls in
        // showChatFragment pass false, so a chat opened from an intent appears without an enter
        // animation.
        supportFragmentManager.addFragment(
            R.id.fragment_container,
            chatFragment,
            "HcChatFragment",
            enterAnim = if (animated) R.anim.anim_hc_enter_from_right else R.anim.anim_hc_none,
            exitAnim = R.anim.anim_hc_exit_to_right
        )
    }

}
