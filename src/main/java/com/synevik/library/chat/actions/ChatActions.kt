/*
 * Builds the menu item lists for chat: per-message actions, attachment pickers and an optional
 * end-chat entry. Each item comes from MenuItem.createFor with one MenuAction, and the functions
 * share no state.
 */
package com.synevik.library.chat.actions

import com.synevik.library.bottommenu.MenuItem
import com.synevik.library.bottommenu.MenuItem.MenuAction

/**
 * The result goes through distinctBy on action, so repeated actions keep only their first entry.
 */
internal fun getActionsForType(type: MessageType, isDebug: Boolean) =
    mutableListOf<MenuItem>().apply {
        // Only the first matching branch runs. A type matching none gets no actions, and then only
        // DEBUG if isDebug is set.
        when {
            type.isText() -> {
                add(MenuItem.createFor(MenuAction.COPY))
            }
            type.isFile() -> {
                add(MenuItem.createFor(MenuAction.COPY))
                add(MenuItem.createFor(MenuAction.OPEN_LINK))
                add(MenuItem.createFor(MenuAction.SHARE_FILE))
            }
            type.isImage() -> {
                add(MenuItem.createFor(MenuAction.COPY))
                add(MenuItem.createFor(MenuAction.OPEN_LINK))
                add(MenuItem.createFor(MenuAction.SHARE_FILE))
            }
            type.isVideo() -> {
                add(MenuItem.createFor(MenuAction.COPY))
                add(MenuItem.createFor(MenuAction.OPEN_LINK))
            }
            type.isKb() -> {
                add(MenuItem.createFor(MenuAction.COPY_LINK))
                add(MenuItem.createFor(MenuAction.OPEN_LINK))
            }
        }
        if (isDebug) {
            add(MenuItem.createFor(MenuAction.DEBUG))
        }
    }.distinctBy { it.action }


internal fun getPickerActions() = listOf(
    MenuItem.createFor(MenuAction.OPEN_IMAGE_PICKER),
    MenuItem.createFor(MenuAction.OPEN_FILE_PICKER)
)

/**
 * Returns an empty list when withEndChat is false.
 */
internal fun getEndChatActions(withEndChat: Boolean): List<MenuItem> = mutableListOf<MenuItem>().apply {
    if (withEndChat) {
        add(MenuItem.createFor(MenuAction.END_CHAT))
    }
}
