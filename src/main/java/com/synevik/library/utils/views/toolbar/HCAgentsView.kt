/*
 * Shows up to three overlapping agent avatars in a toolbar, adds a "+N" avatar when there are more
 * agents, and builds a matching names string. setAgents is the entry point. It stores the list
 * through setItems and then does one of three things: re-animates statuses only, rebuilds the
 * avatars at once, or fades the whole view out and then rebuilds. Each avatar is inflated, shifted
 * by a left margin that grows with its index, faded in on a staggered delay, and then registered
 * with OnlineViewManager, which later receives online states. setDesign must run before any avatar
 * is built, because colors come from the lateinit theme.
 */
package com.synevik.library.utils.views.toolbar

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.RequiresApi
import androidx.core.content.res.ResourcesCompat
import com.tornelin.widget.AvatarDrawable
import com.tornelin.widget.AvatarView
import com.synevik.library.R
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.helpers.AgentLog
import com.synevik.library.helpers.convertDpToPixel
import com.synevik.library.helpers.getInitials
import com.synevik.library.helpers.getPx
import com.synevik.library.helpers.loadAvatar
import com.synevik.library.helpers.getColor
import com.synevik.library.helpers.visible
import com.synevik.library.ui.chatlist.model.ChatParticipant

class HCAgentsView : FrameLayout {

    /**
     * Stored participants; only the first three get their own avatar.
     */
    private val agents = mutableListOf<ChatParticipant>()
    /**
     * Number of individually shown agents, min(agents.size, 3). It is recomputed by layoutAvatars
     * and getAgentsNames and read later by animateItemStates.
     */
    private var agentCount = 0
    private val onlineViewManager = OnlineViewManager(this)
    /**
     * Highest index already faded in. fadeInAtIndex ignores any index not above it, and setAgents
     * resets it to -1 so a new list animates again from the first avatar.
     */
    private var lastAnimatedIndex = -1

    private var animationEnabled = false

    private lateinit var hcTheme: HCTheme

    /**
     * Background for the "+N" avatar. It reads the lateinit theme, so it throws if setDesign has
     * not run, and it falls back to white when no avatar theme is set.
     */
    private val defaultAvatarColor: Int
        @ColorInt
        get() {
            return hcTheme.toolbarArea.avatarTheme?.avatarPlaceholderBackgroundColor ?: Color.WHITE
        }

    /**
     * Every constructor sets wrap-content centered params and forces left-to-right direction, so
     * the margin-offset avatars keep the same order in any locale.
     */
    constructor(context: Context) : super(context) {
        layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
        layoutDirection = View.LAYOUT_DIRECTION_LTR

        val isLtr = context.resources.getBoolean(R.bool.hc_ltr)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        val isLtr = context.resources.getBoolean(R.bool.hc_ltr)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        val isLtr = context.resources.getBoolean(R.bool.hc_ltr)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        val isLtr = context.resources.getBoolean(R.bool.hc_ltr)
    }

    private fun setItems(data: List<ChatParticipant>?) {
        // A null or empty list leaves the current agents and views untouched.
        if (data.isNullOrEmpty()) return

        removeAllViews()
        agents.clear()
        agents.addAll(data)
    }

    fun getAgentsNames(): String {
        // Example with five agents A to E in a left-to-right locale: agentCount is 3, and the
        // result is "A, B, C " followed by hc_more_agents formatted with 2. In a right-to-left
        // locale that text comes first, then a space, then the names.
        agentCount = if (agents.size > 3) 3 else agents.size
        val stringBuilder = StringBuilder()
        val isLtr = context.resources.getBoolean(R.bool.hc_ltr)

        if (agentCount < agents.size && !isLtr) {
            stringBuilder.append(
                getContext().getString(
                    R.string.hc_more_agents,
                    agents.size - agentCount
                )
            )
            stringBuilder.append(" ")
        }

        for (i in 0 until agentCount) {
            // An agent with a null name adds neither its name nor a separator.
            agents[i].name?.let {
                stringBuilder.append(it)
                if (i < agentCount - 1) {
                    stringBuilder.append(", ")
                } else {
                    stringBuilder.append(" ")
                }
            }
        }

        if (agentCount < agents.size && isLtr) {
            stringBuilder.append(
                getContext().getString(
                    R.string.hc_more_agents,
                    agents.size - agentCount
                )
            )
        }
        return stringBuilder.toString()
    }

    fun setAnimationEnabled(enabled: Boolean) {
        animationEnabled = enabled
    }

    fun setDesign(design: HCTheme) {
        hcTheme = design
    }

    fun setTeamOnline(isOnline: Boolean) {
        onlineViewManager.setAllOnline(isOnline)
    }

    private fun layoutAvatars() {
        agentCount = if (agents.size > 3) 3 else agents.size
        // Existing online views are dropped before new avatars register again in the loop below.
        onlineViewManager.clearViews()

        for (i in 0 until agentCount) {
            addAgentAvatar(agents[i], i)
        }

        // The overflow avatar takes slot agentCount, which is 3 whenever this branch runs.
        if (agentCount < agents.size) {
            addOverflowAvatar(agentCount, defaultAvatarColor)
        }
        // Statuses are applied only after a delay sized to the staggered fade-ins.
        animateItemStates(agents)
    }

    private fun resetAndLayout() {
        removeAllViews()
        // Alpha is restored here because fadeOutThenRebuild leaves the view fully transparent.
        alpha = 1f
        layoutAvatars()
    }

    fun setAvatarColors(@ColorRes onlineColor: Int, @ColorRes offlineColor: Int) {
        onlineViewManager.setColors(onlineColor, offlineColor)
    }

    internal fun setAgents(data: List<ChatParticipant>?) {
        if (data.isNullOrEmpty()) return
        lastAnimatedIndex = -1

        if (agents.isNotEmpty()) {
            // If the new list matches the current agents in the same order, only statuses are
            // re-animated. The views are not rebuilt and the stored list stays as it is.
            if (data == agents) {
                animateItemStates(data)
            } else {
                setItems(data)
                if (animationEnabled) {
                    // With animation on, the old avatars fade out before the new list is laid out;
                    // otherwise the swap is immediate.
                    fadeOutThenRebuild()
                } else {
                    resetAndLayout()
                }
            }
        } else {
            setItems(data)
            // First fill: nothing to remove, so avatars are laid out directly.
            layoutAvatars()
        }
    }

    private fun fadeOutThenRebuild() {
        // Fades the whole view out over 500 ms. The rebuild runs from onAnimationEnd, so new
        // avatars appear only after the old ones are hidden.
        ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).apply {
            duration = 500L
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    resetAndLayout()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }.start()
    }

    private fun addAgentAvatar(agent: ChatParticipant, index: Int) {
        val container = createAvatarView(agent, index)

        // The avatar is registered with onlineViewManager only when its fade-in ends, or at once
        // without animation. An index not above lastAnimatedIndex is never registered.
        fadeInAtIndex(container, index) {
            onlineViewManager.addOnlineView(container, index)
        }
        addView(container)
    }

    // Extra avatar showing "+N" for the agents beyond the first three
    private fun addOverflowAvatar(index: Int, @ColorInt color: Int) {
        val agent = ChatParticipant()
        // Since at most three agents get their own avatar, agents.size - 3 is the hidden count;
        // five agents give "+2".
        agent.name = "+${agents.size - 3}"
        agent.color = color

        // Slot 3 is used both for the margin and for the status slot, so the overflow avatar sits
        // right after the three agent avatars.
        val container = createAvatarView(agent, 3, true)

        fadeInAtIndex(container, index) {
            onlineViewManager.addOnlineView(container, 3)
        }
        addView(container)
    }

    private fun animateItemStates(data: List<ChatParticipant>) {
        // The extra slot covers the overflow avatar. For example, five agents give (3 + 2) * 450 =
        // 2250 ms, and two agents give (2 + 1) * 450 = 1350 ms.
        val delay = ((if (agentCount < agents.size) agentCount + 2 else agentCount + 1) * 450L)
        postDelayed({
            for (i in 0 until agentCount) {
               try {
                   // A participant whose agent flag is false is logged and shown offline; any
                   // other participant is shown online.
                   val isOnline = if (!data[i].agent) {
                       AgentLog.log()
                       false
                   } else {
                       true
                   }
                   onlineViewManager.setOnlineStatus(
                       isOnline, i
                   )
               }
               catch (e: Exception) {
                   // A failure at one index is printed, and the loop continues with the remaining
                   // indexes.
                   e.printStackTrace()
               }
            }
        }, delay)
    }

    private fun animateFadeIn(view: View, index: Int, onEnd: (() -> Unit)?) {
        // Index -1 is a special case with a 150 ms delay and a doubled 300 ms duration.
        val isTarget = index == -1
        val displayIndex = index + 1
        // Other views start 150 ms per position and last 150 ms each: index 0 starts after 150 ms,
        // index 2 after 450 ms.
        val delay = if (isTarget) 150L else 150L * displayIndex
        val duration = if (isTarget) 150L * 2 else 150L

        view.alpha = 0f

        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply {
            startDelay = delay
            this.duration = duration
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    onEnd?.invoke()
                }

                // onEnd also runs on cancel, so the view is still registered if its fade is
                // interrupted.
                override fun onAnimationCancel(animation: Animator) {
                    onEnd?.invoke()
                }

                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }.start()
    }

    private fun createAvatarView(
        agent: ChatParticipant,
        index: Int,
        isPlaceholder: Boolean = false
    ): View {
        val view =
            View.inflate(context, R.layout.layout_hc_agents_item, null).apply {
                bindAvatar(
                    avatarUrl = agent.avatarUrl,
                    placeHolderBackgroundColor = agent.color,
                    userName = agent.name,
                    isPlaceholder = isPlaceholder
                )

                val width = context.getPx(R.dimen.hc_icon_toolbar_size)
                val layoutParams = LayoutParams(width, width, Gravity.CENTER_VERTICAL)
                // Each avatar is shifted right by index times the margin dimension, so avatars
                // overlap when that margin is smaller than the icon size.
                layoutParams.setMargins(
                    index * context.getPx(R.dimen.hc_agents_view_margin),
                    0,
                    0,
                    0
                )

                this.layoutParams = layoutParams
            }

        return view
    }

    private fun View.bindAvatar(
        avatarUrl: String?,
        @ColorInt placeHolderBackgroundColor: Int,
        userName: String?,
        isPlaceholder: Boolean
    ) {
        val avatar = findViewById<AvatarView>(R.id.hc_avatar)
        val design = hcTheme
        val avatarDesign = design.toolbarArea.avatarTheme

        // The Elvis fallback to hc_color_white applies only to the toolbar background branch; the
        // custom main color is used as it is.
        val mainColor =
            if (design.usesCustomMainColor()) design.mainColor else design.toolbarArea.backgroundColor
                ?: R.color.hc_color_white

        // A placeholder background from the avatar theme is resolved through getColor and takes
        // precedence over the color passed in, including the overflow avatar's color.
        val bgColor =
            avatarDesign?.avatarPlaceholderBackgroundColor?.let {
                getColor(
                    it
                )
            } ?: placeHolderBackgroundColor

        // With a custom main color, the text is white for real agents when default avatar colors
        // are on, and the main color otherwise. Without a custom main color, it is the theme's
        // placeholder text color or black.
        val textColorRes = if (design.usesCustomMainColor()) {
            if (avatarDesign?.useDefaultAvatarColors == true && !isPlaceholder)
                R.color.hc_color_white
            else design.mainColor
        } else {
            avatarDesign?.avatarPlaceholderTextColor ?: android.R.color.black
        }

        // The overflow avatar shows its "+N" name as given, or "?" when the name is null; agents
        // show initials derived from their name.
        val placeholderText = if (!isPlaceholder) getInitials(userName) else userName ?: "?"

        avatar.apply {
            setTextColor(this@bindAvatar.getColor(textColorRes))
            setBackgroundPlaceholderColor(bgColor)
            // The "+N" text is drawn smaller than initials.
            setTextSizePercentage(if (isPlaceholder) 0.75f else 0.82f)
            setPlaceholderText(placeholderText)
            volumetricType =
                if (isPlaceholder) AvatarDrawable.VolumetricType.NONE else AvatarDrawable.VolumetricType.PLACEHOLDER
            setTextTypeface(ResourcesCompat.getFont(context, R.font.avenir_demi))
            setBorderColor(this@bindAvatar.getColor(mainColor))
            setBorderWidth(context.convertDpToPixel(2))
            visible()
        }

        // A remote image is loaded only for a non-blank URL; otherwise the placeholder text and
        // background stay.
        if (!avatarUrl.isNullOrBlank()) {
            avatar.loadAvatar(avatarUrl)
        }
    }

    private fun fadeInAtIndex(view: View?, index: Int, onEnd: (() -> Unit)?) {
        if (view == null) return
        // Together with lastAnimatedIndex, this check makes each index fade in and run onEnd at
        // most once per layout.
        if (index > lastAnimatedIndex) {
            if (animationEnabled) {
                animateFadeIn(view, index, onEnd)
            } else {
                onEnd?.invoke()
            }
            lastAnimatedIndex = index
        }
    }

    fun setItemOnline(isOnline: Boolean, itemId: Int) {
        // indexOfFirst yields -1 when no agent has that id, and the -1 is passed on unchanged.
        val index = agents.indexOfFirst { it.id == itemId }
        onlineViewManager.setOnlineStatus(isOnline, index)
    }
}
