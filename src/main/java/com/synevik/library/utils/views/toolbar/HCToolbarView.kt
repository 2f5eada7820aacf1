package com.synevik.library.utils.views.toolbar

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.synevik.library.R
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.helpers.getContrastTextColor
import com.synevik.library.ui.chatlist.model.ChatParticipant

/**
 * The chat screen's toolbar: back (home) button, the agents with their names, who is typing, the
 * unread count, and the more and close buttons.
 */
class HCToolbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val homeButton = ImageButton(context).apply {
        setImageResource(R.drawable.ic_hc_down)
        rotation = 90f
        contentDescription = "Back"
        setBackgroundColor(Color.TRANSPARENT)
    }
    private val agentsView = HCAgentsView(context)
    private val title = TextView(context).apply { textSize = 16f }
    private val status = TextView(context).apply { textSize = 12f }
    private val number = TextView(context).apply {
        setBackgroundResource(R.drawable.hc_bg_batch)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        visibility = GONE
    }
    private val moreButton = ImageButton(context).apply {
        setImageResource(R.drawable.ic_hc_link)
        contentDescription = "More"
        setBackgroundColor(Color.TRANSPARENT)
    }
    private val closeButton = ImageButton(context).apply {
        setImageResource(R.drawable.ic_hc_close_chat)
        contentDescription = "Close"
        setBackgroundColor(Color.TRANSPARENT)
    }

    private var teamOnline = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(homeButton)
        addView(number)
        addView(agentsView)
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(padding, 0, padding, 0)
            addView(title)
            addView(status)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(moreButton)
        addView(closeButton)
        homeButton.visibility = GONE
        updateStatus(null)
    }

    fun setTheme(theme: HCTheme) {
        val background = ContextCompat.getColor(context, theme.toolbarArea.backgroundColor ?: theme.mainColor)
        setBackgroundColor(background)
        val text = getContrastTextColor(background)
        title.setTextColor(text)
        status.setTextColor(ColorUtils.setAlphaComponent(text, 180))
        agentsView.setDesign(theme)
    }

    fun setHomeButtonListener(listener: () -> Unit) = homeButton.setOnClickListener { listener() }

    fun setCloseButtonListener(listener: () -> Unit?) = closeButton.setOnClickListener { listener() }

    fun setMoreButtonListener(listener: () -> Unit) = moreButton.setOnClickListener { listener() }

    fun setMoreButtonVisible(visible: Boolean) {
        moreButton.visibility = if (visible) VISIBLE else GONE
    }

    fun setHomeButtonVisible(visible: Boolean) {
        homeButton.visibility = if (visible) VISIBLE else GONE
    }

    fun setTeamOnline(online: Boolean) {
        teamOnline = online
        agentsView.setTeamOnline(online)
        updateStatus(null)
    }

    /** Shows who is typing; null goes back to the team's online state. */
    fun setTypingStatus(typing: SpannableString?) = updateStatus(typing)

    /** The unread count of the customer's other chats; 0 hides it. */
    fun setNumber(count: Int) {
        number.text = count.toString()
        number.visibility = if (count > 0) VISIBLE else GONE
    }

    fun setAgentStatus(online: Boolean, agentId: Int) {
        agentsView.setItemOnline(online, agentId)
    }

    internal fun setAgents(agents: List<ChatParticipant>) {
        agentsView.setAgents(agents)
        title.text = agentsView.getAgentsNames().trim()
    }

    private fun updateStatus(typing: CharSequence?) {
        status.text = typing ?: if (teamOnline) "online" else "offline"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (title.text.isNullOrEmpty()) title.text = context.getString(R.string.hc_support_team_placeholder)
    }

    fun setVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }
}
