/*
 * Opens the menu items as a focusable drop-down popup under the anchor view passed to onClick.
 * Each click builds a new popup with createPopupWindow, whose RecyclerView is wired to the shared
 * menuItems list through MenuAdapter by setupRecyclerView, then shows it. Because the adapter
 * holds the same list, the rows reflect the list's contents at the moment the popup is built. An
 * empty list still shows the popup and only logs an error.
 */
package com.video.ui.menu.defaultMenu;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.video.ui.menu.MenuClickListener;
import com.video.ui.menu.MenuItem;

import common.R;

import java.util.ArrayList;
import java.util.List;

public class PlayerMenu implements MenuClickListener {

    @Nullable
    private PopupWindow popupWindow;
    private final Context context;
    private final List<MenuItem> menuItems;

    public PlayerMenu(@NonNull Context context) {
        this.context = context;
        menuItems = new ArrayList<>();
    }

    @Override
    public void onClick(View v) {
        // The field is replaced on every click with a freshly built popup.
        popupWindow = createPopupWindow();
        // The negative y offset pulls the popup up over the anchor; for example, if R.dimen._8dp
        // resolves to 16 px, the offset is -64 px.
        popupWindow.showAsDropDown(v,
                0, -4 * context.getResources().getDimensionPixelSize(R.dimen._8dp));

        if (menuItems.size() == 0) {
            Log.e(MenuClickListener.class.getName(), "The menu is empty");
        }
    }

    @NonNull
    private PopupWindow createPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // getSystemService can return null, and without an inflater no menu can be built, so this
        // fails at once.
        if (inflater == null) {
            throw new RuntimeException("can't access LAYOUT_INFLATER_SERVICE");
        }

        // No root is passed because the popup has no parent yet; the content view is attached by
        // PopupWindow.
        final View view = inflater.inflate(R.layout.player_menu, null);
        setupRecyclerView((RecyclerView) view.findViewById(R.id.recycler_view));

        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key input, such as the back key that dismisses it.
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);

        return popupWindow;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // Valid because the rows' changes never alter the RecyclerView's own size, which lets it
        // skip extra layout passes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        MenuAdapter adapter = new MenuAdapter(context, menuItems);
        recyclerView.setAdapter(adapter);
    }
}
