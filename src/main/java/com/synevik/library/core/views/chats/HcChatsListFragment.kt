package com.synevik.library.core.views.chats

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.chat.queue.ChatListViewModel
import com.synevik.library.ui.BaseLoadingFragment
import com.synevik.library.ui.chatlist.model.ChatSummary
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The customer's chats, newest first; a tap opens one through the host's Navigator.
 */
internal class HcChatsListFragment : BaseLoadingFragment(R.layout.fragment_hc_pre_chat) {

    /**
     * Implemented by the activity that shows the chats: opens a chat screen.
     */
    interface Navigator {
        fun openChat(
            chatId: Int? = null,
            chatIds: Set<Int>? = null,
            showWelcomeForm: Boolean = false,
            hideToolbar: Boolean = false,
            requireOnlineChat: Boolean = false,
            messageId: Int? = null,
            showSearch: Boolean = false,
            mediaUri: Uri? = null,
            text: String? = null,
            animated: Boolean = true,
            flags: Int = 0
        )
    }

    companion object {
        fun create() = HcChatsListFragment()
    }

    private val viewModel: ChatListViewModel by viewModel()

    private var navigator: Navigator? = null

    private val adapter = ChatsAdapter { chat -> navigator?.openChat(chatId = chat.unreadCount, chatIds = chat.memberIds) }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        navigator = context as? Navigator
    }

    override fun onDetach() {
        navigator = null
        super.onDetach()
    }

    override fun initViews() {
        requireView().findViewById<RecyclerView>(R.id.pre_chat_form).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@HcChatsListFragment.adapter
        }
    }

    override fun setupListeners() {
        viewModel.chatsLiveData.observe(viewLifecycleOwner, Observer { adapter.setChats(it) })
        viewModel.loadChats()
    }

    override fun releaseResources() {
        requireView().findViewById<RecyclerView>(R.id.pre_chat_form).adapter = null
    }

    private class ChatsAdapter(private val onClick: (ChatSummary) -> Unit) : RecyclerView.Adapter<ChatsAdapter.Holder>() {
        private val chats = mutableListOf<ChatSummary>()

        fun setChats(list: List<ChatSummary>) {
            chats.clear()
            chats.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_hc_system_message, parent, false))

        override fun getItemCount() = chats.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val chat = chats[position]
            (holder.itemView as TextView).text = chat.message?.text?.takeIf { it.isNotEmpty() }
                ?: chat.participant?.name ?: "#${chat.unreadCount}"
            holder.itemView.setOnClickListener { onClick(chat) }
        }

        class Holder(view: View) : RecyclerView.ViewHolder(view)
    }
}
