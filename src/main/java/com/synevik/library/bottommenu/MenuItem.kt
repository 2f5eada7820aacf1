/*
 * Describes one menu row: an optional icon and title resource, optional plain text, the action it
 * triggers and an id chosen by the caller. create builds a custom row from an id and display
 * values and leaves action at COPY. createFor maps each MenuAction to a preset icon and title,
 * sets the action and leaves itemId at -1. MenuAdapter shows titleRes ahead of text and hides the
 * icon when iconRes is null.
 */
package com.synevik.library.bottommenu

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.synevik.library.R

/**
 * All fields are mutable, so a row can be changed after it is created. BottomMenu's listener
 * receives itemId and action when the row is tapped.
 */
internal class MenuItem {

    @DrawableRes
    var iconRes: Int? = null

    @StringRes
    var titleRes: Int? = null

    /**
     * Shown only when titleRes is null.
     */
    var text: String? = null
    /**
     * Items made by create or by the constructor keep COPY unless the action is set afterwards.
     */
    var action: MenuAction = MenuAction.COPY
    /**
     * Stays at -1 for items that are not given an id, such as those made by createFor.
     */
    var itemId: Int = -1

    /**
     * Sent back with each tap through MenuActionListener; createFor has one preset for every
     * constant.
     */
    enum class MenuAction {
        COPY,
        COPY_LINK,
        OPEN_LINK,
        OPEN_PREVIEW_IMAGE,
        OPEN_FILE_PICKER,
        OPEN_IMAGE_PICKER,
        DOWNLOAD_FILE,
        SHARE_FILE,
        END_CHAT,
        DEBUG
    }

    companion object {

        /**
         * Sets only the display fields and the id, so the action keeps its default.
         */
        fun create(
            itemId: Int,
            @DrawableRes iconRes: Int? = null,
            text: String? = null,
            @StringRes titleRes: Int? = null
        ): MenuItem {
            return MenuItem().apply {
                this.iconRes = iconRes
                this.titleRes = titleRes
                this.text = text
                this.itemId = itemId
            }
        }

        /**
         * The when is exhaustive over MenuAction, so a new constant needs a branch here. The
         * action is assigned after the preset is built because the presets leave it at its
         * default.
         */
        fun createFor(action: MenuAction): MenuItem {
            val result = when (action) {
                MenuAction.COPY -> createCopyItem()
                MenuAction.COPY_LINK -> createCopyLinkItem()
                MenuAction.OPEN_LINK -> createOpenLinkItem()
                MenuAction.OPEN_PREVIEW_IMAGE -> createPreviewImageItem()
                MenuAction.OPEN_FILE_PICKER -> createAttachFileItem()
                MenuAction.OPEN_IMAGE_PICKER -> createPickImageItem()
                MenuAction.DOWNLOAD_FILE -> createDownloadItem()
                MenuAction.SHARE_FILE -> createShareItem()
                MenuAction.END_CHAT -> createEndChatItem()
                MenuAction.DEBUG -> createDebugItem()
            }

            result.action = action

            return result
        }

        /**
         * Each preset sets one drawable and one string resource and leaves text null, so the row's
         * title always comes from the string resource.
         */
        private fun createCopyItem(): MenuItem = MenuItem().apply {
            iconRes = R.drawable.hc_ic_content_copy
            titleRes = R.string.hc_menu_copy
        }

        private fun createCopyLinkItem(): MenuItem = MenuItem().apply {
            iconRes = R.drawable.ic_hc_link
            titleRes = R.string.hc_menu_copy_link
        }

        private fun createDebugItem(): MenuItem = MenuItem().apply {
            iconRes = R.drawable.ic_hc_bug_report
            titleRes = R.string.hc_debug
        }

        private fun createDownloadItem(): MenuItem = MenuItem().apply {
            iconRes = R.drawable.ic_hc_file_download
            titleRes = R.string.hc_download
        }

        private fun createEndChatItem(): MenuItem = MenuItem().apply {
            iconRes = R.drawable.ic_hc_close_chat
            titleRes = R.string.hc_menu_end_chat
        }

        private fun createAttachFileItem(): MenuItem = MenuItem().apply {
            iconRes = R.drawable.ic_hc_attach_file
            titleRes = R.string.hc_menu_item_file
        }

        private fun createPickImageItem(): MenuItem = MenuItem().apply {
            iconRes = R.drawable.ic_hc_image
            titleRes = R.string.hc_menu_item_photo
        }

        private fun createOpenLinkItem(): MenuItem = MenuItem().apply {
            iconRes = R.drawable.hc_ic_open_in_browser
            titleRes = R.string.hc_menu_open
        }

        private fun createPreviewImageItem(): MenuItem = MenuItem().apply {
            iconRes = R.drawable.hc_ic_view_image
            titleRes = R.string.hc_menu_view_image
        }

        private fun createShareItem(): MenuItem = MenuItem().apply {
            iconRes = R.drawable.ic_hc_share
            titleRes = R.string.hc_share
        }
    }
}
