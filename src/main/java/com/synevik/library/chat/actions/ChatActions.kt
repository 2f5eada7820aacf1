package com.synevik.library.chat.actions

import com.synevik.library.bottommenu.BottomMenuItem
import com.synevik.library.bottommenu.BottomMenuItem.MenuAction

/**
 * Items keep insertion order, and distinctBy keeps the first of any repeated action. With no flag
 * set and isDebug false, the list is empty.
 */
fun getActionsForType(type: MessageType, isDebug: Boolean) =
    mutableListOf<BottomMenuItem>().apply {
        // Only the first true flag counts, so a type that is both text and file gets COPY alone. A
        // type with no flag adds nothing.
        when {
            type.isText -> {
                add(BottomMenuItem.of(MenuAction.COPY))
            }
            type.isFile -> {
                add(BottomMenuItem.of(MenuAction.COPY))
                add(BottomMenuItem.of(MenuAction.OPEN_LINK))
                add(BottomMenuItem.of(MenuAction.SHARE_FILE))
            }
            type.isImage -> {
                add(BottomMenuItem.of(MenuAction.COPY))
                add(BottomMenuItem.of(MenuAction.OPEN_LINK))
                add(BottomMenuItem.of(MenuAction.SHARE_FILE))
            }
            type.isVideo -> {
                add(BottomMenuItem.of(MenuAction.COPY))
                add(BottomMenuItem.of(MenuAction.OPEN_LINK))
            }
            type.isKb -> {
                add(BottomMenuItem.of(MenuAction.COPY_LINK))
                add(BottomMenuItem.of(MenuAction.OPEN_LINK))
            }
        }
        if (isDebug) {
            add(BottomMenuItem.of(MenuAction.DEBUG))
        }
    }.distinctBy { it.action }


fun getPickerActions() = listOf(
    BottomMenuItem.of(MenuAction.OPEN_IMAGE_PICKER),
    BottomMenuItem.of(MenuAction.OPEN_FILE_PICKER)
)

/**
 * Empty when withEndChat is false.
 */
fun getEndChatActions(withEndChat: Boolean): List<BottomMenuItem> = mutableListOf<BottomMenuItem>().apply {
    if (withEndChat) {
        add(BottomMenuItem.of(MenuAction.END_CHAT))
    }
}
