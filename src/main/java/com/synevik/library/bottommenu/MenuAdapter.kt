/*
 * Feeds menu rows to the RecyclerView. setItems replaces the list and refreshes the view.
 * onCreateViewHolder inflates one row layout per holder. onBindViewHolder passes each MenuItem and
 * the shared click listener to its holder, which sets the icon, tint, title and click handler.
 */
package com.synevik.library.bottommenu

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.helpers.getColor
import com.synevik.library.helpers.visibleOrGone

/**
 * Binds MenuItem rows, each an optional tinted icon and a title, and reports taps through
 * listener. iconColor and itemTextColor are color resource ids, resolved per view at bind time.
 */
internal class MenuAdapter(
    @ColorRes private val iconColor: Int,
    @ColorRes val itemTextColor: Int,
    private val typeface: Typeface?,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    /**
     * The adapter keeps its own copy, so later changes to the caller's list do not appear until
     * setItems is called again.
     */
    private val items = mutableListOf<MenuItem>()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): MenuViewHolder {
        return MenuViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_hc_bottom_popup_menu, parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: MenuViewHolder, i: Int) {
        holder.bind(items[i], listener)
    }

    /**
     * Earlier items are dropped, and notifyDataSetChanged redraws every row because no difference
     * is computed.
     */
    fun setItems(data: List<MenuItem>) {
        items.clear()
        items.addAll(data)

        notifyDataSetChanged()
    }

    inner class MenuViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Runs each time a recycled row is bound, so every view property is set again. The icon is
         * tinted even when it is hidden, and a row without iconRes is hidden by visibleOrGone.
         */
        fun bind(item: MenuItem, listener: OnItemClickListener) {
            val icon = itemView.findViewById<AppCompatImageView>(R.id.icon)

            if (item.iconRes != null) {
                icon.setImageResource(item.iconRes!!)
            }

            icon.setColorFilter(icon.getColor(iconColor))

            icon.visibleOrGone(item.iconRes != null)

            // The string resource wins over the plain text when both are set
            val title: String? = item.titleRes?.let {
                // With titleRes set, the row shows the resource string. With titleRes null it
                // shows text, and if text is also null the row is blank.
                itemView.context.getString(it) ?: item.text
            } ?: item.text

            val text = itemView.findViewById<AppCompatTextView>(R.id.text)
            text.typeface = typeface
            text.text = title

            text.setTextColor(text.getColor(itemTextColor))

            // Replaces any click listener left by the row's previous item, so a recycled view
            // reports only its current item.
            itemView.setOnClickListener { listener.onItemClick(item) }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(menuItem: MenuItem)
    }
}
