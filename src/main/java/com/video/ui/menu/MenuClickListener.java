package com.video.ui.menu;

import android.view.View;

/**
 * Callback that opens a menu anchored at the given view.
 */
public interface MenuClickListener {

    /**
     * Open the menu
     *
     * @param v an anchor View where a popup menu should open
     */
    void onClick(View v);
}
