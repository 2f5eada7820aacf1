/*
 * Holds one menu entry: a drawable resource id, a title and a click listener that runs when its
 * row is tapped. Equality and hashing use only the icon and the title, so two items that differ
 * only in their listener count as equal.
 */
package com.video.ui.menu;

import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MenuItem {

    @DrawableRes
    private int iconRes;
    /**
     * Defaults to empty so that getTitle, equals and hashCode never dereference a null title.
     */
    private String title = "";
    private View.OnClickListener onClickListener;

    @DrawableRes
    public int getIconRes() {
        return iconRes;
    }

    @Nullable
    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || MenuItem.class != obj.getClass()) {
            return false;
        } else {
            MenuItem other = (MenuItem) obj;
            return iconRes == other.iconRes && title.equals(other.title);
        }
    }

    @Override
    public int hashCode() {
        int result = title.hashCode();
        result = 31 * result + iconRes;
        return result;
    }
}
