/*
 * Binds a list of MenuItem to RecyclerView rows that are inflated from the menu_item layout. The
 * adapter keeps the list reference it is given rather than a copy, so it reads whatever the list
 * holds at bind time. onCreateViewHolder makes a row, and onBindViewHolder fills it with the
 * listener, title and left icon.
 */
package com.video.ui.menu.defaultMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.video.ui.menu.MenuItem;

import common.R;

import java.util.List;

/**
 * Shows each MenuItem as one row: the title text with its icon drawn to the left.
 */
class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    @NonNull
    private final Context context;
    @NonNull
    private final List<MenuItem> menuItems;

    MenuAdapter(@NonNull Context context,
                @NonNull List<MenuItem> menuItems) {
        this.context = context;
        this.menuItems = menuItems;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        // Set on every bind so that a recycled row drops the listener of the item it showed
        // before.
        holder.itemView.setOnClickListener(menuItems.get(position).getOnClickListener());
        holder.titleView.setText(menuItems.get(position).getTitle());
        // Only the left slot gets a drawable, and intrinsic bounds size it to the drawable's own
        // width and height.
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(context, menuItems.get(position).getIconRes()), null, null, null);
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row's XML layout params apply, while attachToRoot is false
        // because RecyclerView attaches the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.menu_item, parent, false);
        return new MenuViewHolder(view);
    }

    class MenuViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final TextView titleView;

        MenuViewHolder(View view) {
            super(view);
            itemView = view;
            // Looked up once per holder and cached, so rebinding a recycled row skips
            // findViewById.
            titleView = (TextView) view.findViewById(R.id.text);
        }
    }
}
