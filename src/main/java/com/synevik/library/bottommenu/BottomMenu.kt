/*
 * Builds and shows a dialog that lists menu actions, with an optional title, a markdown summary
 * and a close button. A caller sets colors, typefaces and a MenuData on Builder, calls build, then
 * show. show inflates the sheet layout, styles it from the color resource ids, fills a MenuAdapter
 * with the items and shows a MenuDialog. A tap on a row sends the item's id and action to the
 * MenuActionListener and dismisses the dialog. MenuDataBuilder builds MenuData separately and,
 * when no items are given, takes the actions for a message type; the companion keeps one flag,
 * shared by all instances, for whether a menu dialog is on screen.
 */
package com.synevik.library.bottommenu

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.annotation.Dimension
import androidx.core.graphics.ColorUtils
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.chat.actions.MessageType
import com.synevik.library.chat.actions.getActionsForType
import com.synevik.library.bottommenu.MenuItem.MenuAction
import com.synevik.library.ui.dialogs.MenuDialog
import com.synevik.library.helpers.color
import com.synevik.library.helpers.convertDpToPixel
import com.synevik.library.helpers.getColor
import com.synevik.library.helpers.getContrastTextColor
import com.synevik.library.helpers.gone
import com.synevik.library.helpers.setMarkdownText
import com.synevik.library.helpers.visibleOrGone
import com.synevik.library.chat.markdown.MarkdownColors
import top.defaults.drawabletoolbox.DrawableBuilder

/**
 * Holds the styling taken from a Builder. The color fields are resource ids and are resolved
 * against the context only when showMenu runs. A null menu or a null context makes show return
 * without showing anything.
 */
internal class BottomMenu private constructor(
    private val context: Context?,
    private val listener: MenuActionListener?,
    @ColorRes private val itemTextColor: Int,
    @ColorRes private val summaryTextColor: Int,
    @ColorRes private val titleTextColor: Int,
    @ColorRes private val iconColor: Int,
    @ColorRes private val backgroundColor: Int,
    @Dimension(unit = Dimension.SP) private val summaryTextSize: Int,
    private val showCloseButton: Boolean,
    private val itemTypeface: Typeface?,
    private val summaryTypeface: Typeface?,
    private val titleTypeface: Typeface?,
    private val menu: MenuData?
) {

    // Missing typefaces fall back to the less specific ones
    private constructor(builder: Builder) : this(
        builder.getContext(),
        builder.getListener(),
        builder.getItemTextColor(),
        builder.getSummaryTextColor(),
        builder.getTitleTextColor(),
        builder.getIconColor(),
        builder.getBackgroundColor(),
        builder.getTextSize(),
        builder.isShowCloseButton(),
        builder.getTypeface(),
        builder.getSummaryTypeface() ?: builder.getTypeface(),
        builder.getTitleTypeface() ?: builder.getSummaryTypeface() ?: builder.getTypeface(),
        builder.getMenu()
    )

    /**
     * The flag is shared by every BottomMenu: showMenu sets it to true on show and to false on
     * dismiss, and setDialogShowing lets other code overwrite it.
     */
    companion object {
        private var dialogShowing = false

        fun setDialogShowing(dialogShowing: Boolean) {
            Companion.dialogShowing = dialogShowing
        }

        fun isDialogShowing(): Boolean = dialogShowing
    }

    /**
     * Defaults: all text and icon colors use hc_color_chats_text, the background uses
     * hc_color_white, the summary size is 16 sp, the close button is shown, and there are no
     * typefaces, listener or menu. Each setter returns the builder so calls can be chained.
     */
    internal class Builder(private val context: Context?) {
        @ColorRes
        private var itemTextColor: Int = R.color.hc_color_chats_text

        @ColorRes
        private var summaryTextColor: Int = R.color.hc_color_chats_text

        @ColorRes
        private var titleTextColor: Int = R.color.hc_color_chats_text

        @ColorRes
        private var iconColor: Int = R.color.hc_color_chats_text

        @ColorRes
        private var backgroundColor: Int = R.color.hc_color_white

        /**
         * Read through getTextSize and applied only to the summary, not to the title or the items.
         */
        @Dimension(unit = Dimension.SP)
        private var textSize = 16

        private var showCloseButton: Boolean = true
        private var listener: MenuActionListener? = null
        private var typeface: Typeface? = null
        private var summaryTypeface: Typeface? = null
        private var titleTypeface: Typeface? = null

        private var menu: MenuData? = null

        fun setListener(listener: MenuActionListener): Builder {
            this.listener = listener
            return this
        }

        fun setMenu(menu: MenuData): Builder {
            this.menu = menu
            return this
        }

        /**
         * Base typeface: used for the item rows, and also for the summary and the title when their
         * own typeface is null. For example, with only this set to A, all three use A; with a
         * summary typeface S and no title typeface, the title uses S.
         */
        fun setTypeface(typeface: Typeface?): Builder {
            this.typeface = typeface
            return this
        }

        fun setSummaryTypeface(summaryTypeface: Typeface?): Builder {
            this.summaryTypeface = summaryTypeface
            return this
        }

        fun setTitleTypeface(titleTypeface: Typeface?): Builder {
            this.titleTypeface = titleTypeface
            return this
        }

        fun setBackgroundColor(@ColorRes backgroundColor: Int): Builder {
            this.backgroundColor = backgroundColor
            return this
        }

        fun setIconColor(@ColorRes iconColor: Int): Builder {
            this.iconColor = iconColor
            return this
        }

        fun setItemTextColor(@ColorRes itemTextColor: Int): Builder {
            this.itemTextColor = itemTextColor
            return this
        }

        fun setSummaryTextColor(@ColorRes summaryTextColor: Int): Builder {
            this.summaryTextColor = summaryTextColor
            return this
        }

        fun setTitleTextColor(@ColorRes titleTextColor: Int): Builder {
            this.titleTextColor = titleTextColor
            return this
        }

        fun getBackgroundColor(): Int = backgroundColor
        fun getContext(): Context? = context
        fun getIconColor(): Int = iconColor
        fun getItemTextColor(): Int = itemTextColor
        fun getTypeface(): Typeface? = typeface
        fun getListener(): MenuActionListener? = listener
        fun getMenu(): MenuData? = menu
        fun getSummaryTextColor(): Int = summaryTextColor
        fun getTextSize(): Int = textSize
        fun getSummaryTypeface(): Typeface? = summaryTypeface
        fun getTitleTextColor(): Int = titleTextColor
        fun getTitleTypeface(): Typeface? = titleTypeface
        fun isShowCloseButton(): Boolean = showCloseButton

        /**
         * Each call reads the builder's current values into a new BottomMenu, so setters called
         * later do not change a menu that is already built.
         */
        internal fun build(): BottomMenu = BottomMenu(this)
    }

    /**
     * Logs and returns when no MenuData was set. Because menu is a private val, the null check
     * smart-casts it, and showMenu can take it as non-null.
     */
    fun show() {
        if (menu == null) {
            Log.e("BottomMenu", "Can't show bottom menu, 'cause menu data is null")
            return
        }

        showMenu(this.menu)
    }

    /**
     * Also returns silently when the context is null. Every view below is looked up by id in the
     * inflated root, so the sheet layout must contain all eight ids.
     */
    private fun showMenu(data: MenuData) {
        val context = this.context ?: return

        @SuppressLint("InflateParams")
        val rootView = LayoutInflater.from(context).inflate(R.layout.layout_hc_menu_sheet_list, null)
        val menuContainer: LinearLayout = rootView.findViewById(R.id.menu_container)
        val menuRecycler: RecyclerView = rootView.findViewById(R.id.menu_list)
        val summary: EmojiAppCompatTextView = rootView.findViewById(R.id.summary)
        val titleContainer = rootView.findViewById<View>(R.id.title_container)
        val btnClose: ImageButton = rootView.findViewById(R.id.action_close)
        val title: EmojiAppCompatTextView = rootView.findViewById(R.id.title)
        val pullView = rootView.findViewById<View>(R.id.pull_view)
        val divider = rootView.findViewById<View>(R.id.divider)

        // The close icon, the pull handle and the divider all take their color from this value,
        // which is derived from the resolved background color. They do not use the configured icon
        // or text colors.
        val baseColor: Int = getContrastTextColor(context.color(backgroundColor))
        // 20% alpha of the base color
        val dimColor: Int = ColorUtils.setAlphaComponent(baseColor, 51)

        // Whitespace-only or null titles hide the title container; comparing with == true turns
        // the null case into false.
        titleContainer.visibleOrGone(data.title?.isNotBlank() == true)

        // Created before any click listener is set so that the close button and the item taps can
        // capture it.
        val dialog = MenuDialog(context)

        btnClose.visibleOrGone(showCloseButton)
        btnClose.setColorFilter(PorterDuffColorFilter(baseColor, PorterDuff.Mode.SRC_IN))
        btnClose.setOnClickListener {
            dialog.hide()
        }

        // A rounded rectangle filled with dimColor, whose 2 dp corner radius is converted to
        // pixels for the view's density.
        pullView.background = DrawableBuilder()
            .rectangle()
            .solidColor(dimColor)
            .cornerRadius(pullView.context.convertDpToPixel(2))
            .build()

        divider.setBackgroundColor(dimColor)

        // The title is styled even when its container is hidden, so showing the container later
        // needs no extra setup.
        title.text = data.title
        title.typeface = titleTypeface
        title.setTextColor(title.context.color(titleTextColor))

        // A null or whitespace-only summary hides the view. Otherwise the summary gets its
        // typeface, color and size, and is rendered as markdown with the iconColor resource id
        // used for links, code, the code background and quote blocks.
        if (data.summary == null || data.summary.trim().isEmpty()) {
            summary.gone()
        } else {
            summary.typeface = summaryTypeface
            summary.setTextColor(summary.getColor(summaryTextColor))
            summary.setTextSize(Dimension.SP, summaryTextSize.toFloat())

            summary.setMarkdownText(
                MarkdownColors
                    .MarkdownColorsBuilder()
                    .setLinkColor(iconColor)
                    .setCodeColor(iconColor)
                    .setCodeBgColor(iconColor)
                    .setQuoteBlockColor(iconColor)
                    .build(),
                data.summary
            )
        }

        // The resolved background color goes on the container here, and the same color drives
        // baseColor above.
        menuContainer.setBackgroundColor(menuContainer.context.color(backgroundColor))

        menuRecycler.setHasFixedSize(true)
        menuRecycler.layoutManager = LinearLayoutManager(menuRecycler.context)

        // The adapter receives raw resource ids and resolves them against each row view when it
        // binds.
        val menuAdapter = MenuAdapter(
            iconColor,
            itemTextColor,
            itemTypeface,
            object : MenuAdapter.OnItemClickListener {
                // The listener runs before dismiss, so dialogShowing is still true while it
                // handles the action. With no listener set, a tap only dismisses the dialog.
                override fun onItemClick(menuItem: MenuItem) {
                    listener?.onMenuAction(menuItem.itemId, menuItem.action)
                    dialog.dismiss()
                }
            }
        )
        menuAdapter.setItems(data.menuList)

        menuRecycler.adapter = menuAdapter

        // The content is set before the dialog is shown. The translucent status flag is added only
        // on API 21 and above.
        dialog.setContentView(rootView)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // These listeners keep the shared flag in step with this dialog. If a second menu opens
        // over the first, it sets the flag to true again, and whichever dismissal comes first sets
        // it to false.
        dialog.setOnShowListener { dialogShowing = true }
        dialog.setOnDismissListener { dialogShowing = false }
        dialog.showDialog()
    }

    /**
     * Receives the tapped item's itemId and action. Items made by MenuItem.createFor keep itemId
     * at -1, so for those only the action tells them apart.
     */
    abstract class MenuActionListener {
        abstract fun onMenuAction(itemId: Int, action: MenuAction)
    }

    /**
     * Data for one menu: summary and title may be null, and menuList is the list the builder holds
     * when build runs.
     */
    internal class MenuData private constructor(
        val summary: String?,
        val title: String?,
        val menuList: List<MenuItem>
    ) {

        private constructor(builder: MenuDataBuilder) : this(
            builder.getSummary(),
            builder.getTitle(),
            builder.getMenuList()
        )

        /**
         * Collects the title, summary, items and a message type. The type only matters when no
         * items are set before build.
         */
        class MenuDataBuilder {
            private var type: MessageType = MessageType.NONE
            private var summary: String? = null
            private var title: String? = null
            private var menuList: MutableList<MenuItem> = mutableListOf()
            private var includeDefaults: Boolean = false

            fun setType(type: MessageType): MenuDataBuilder {
                this.type = type
                return this
            }

            fun getMenuList(): List<MenuItem> = menuList

            // Replaces any earlier items with the given ones, keeping their order.
            fun setMenuList(menuList: List<MenuItem>): MenuDataBuilder {
                this.menuList.clear()
                this.menuList.addAll(menuList)

                val existItems = HashSet<MenuAction>()
                val menuItems = ArrayList<MenuItem>()

                for (item in this.menuList) {
                    if (existItems.add(item.action)) {
                        menuItems.add(item)
                    }
                }

                return this
            }

            fun getSummary(): String? = summary

            fun setSummary(summary: String?): MenuDataBuilder {
                this.summary = summary
                return this
            }

            fun getTitle(): String? = title

            fun setTitle(title: String?): MenuDataBuilder {
                this.title = title
                return this
            }

            // A builder fills its list from the type at most once: a second build finds the list
            // non-empty and reuses those items.
            fun build(): MenuData {
                // Without explicit items the menu is filled from the message type
                if (menuList.isEmpty()) {
                    menuList.addAll(getActionsForType(type, includeDefaults))
                }

                return MenuData(this)
            }
        }

        companion object {
        }
    }
}
