/*
 * Builds the pre-chat form list as a title row, one row per distinct form field and a closing
 * continue button row. submitItems fills the rows, getItemViewType exposes each row's FieldType
 * value, and onCreateViewHolder and onBindViewHolder turn that value back into the matching
 * holder. Holders take the current theme when created, and user actions reach the caller through
 * the one PreChatListener.
 */
package com.synevik.library.prechat.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.prechat.holder.ButtonViewHolder
import com.synevik.library.prechat.holder.InputViewHolder
import com.synevik.library.prechat.holder.PickerViewHolder
import com.synevik.library.prechat.holder.TitleViewHolder
import com.synevik.library.form.field.FormField

internal class PreChatAdapter(
    private val listener: PreChatListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows in display order; only submitItems fills it, always with the title row first and the
     * button row last.
     */
    private val items = mutableListOf<FormField>()
    private var theme: HCTheme = HCTheme.Builder(HCTheme.Type.DEFAULT).build()

    /**
     * Replaces all rows and redraws the whole list; an empty data list still yields the title and
     * button rows.
     */
    fun submitItems(data: List<FormField>) {
        items.clear()
        items.add(FormField(FormField.FieldType.TITLE))
        // Duplicate keys keep the first occurrence: fields with keys a, b, a become rows TITLE, a,
        // b, BUTTON, so itemCount is 4.
        items.addAll(data.distinctBy {
            it.key
        })
        items.add(FormField(FormField.FieldType.BUTTON))
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * The type's value doubles as the RecyclerView view type, which fromValue turns back into a
     * FieldType below.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.value
    }

    /**
     * The casts hold because onCreateViewHolder builds one holder class per type; in TITLE, a, b,
     * BUTTON only b at position 2 (itemCount 4 minus 2) counts as last.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (FormField.FieldType.fromValue(holder.itemViewType)) {
            FormField.FieldType.TITLE -> (holder as TitleViewHolder).bind()
            FormField.FieldType.PICKER -> (holder as PickerViewHolder).bind(items[position], listener)
            FormField.FieldType.INPUT -> (holder as InputViewHolder).bind(
                items[position],
                // the last field sits right before the trailing button item
                position == (itemCount - 2),
                listener
            )
            FormField.FieldType.BUTTON -> (holder as ButtonViewHolder).bind(listener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        return when (FormField.FieldType.fromValue(viewType)) {
            FormField.FieldType.TITLE -> TitleViewHolder(
                layoutInflater.inflate(R.layout.layout_hc_pre_chat_welcome_message, parent, false),
                theme
            )
            FormField.FieldType.PICKER -> PickerViewHolder(
                layoutInflater.inflate(R.layout.layout_hc_pre_chat_picker, parent, false),
                theme
            )
            FormField.FieldType.INPUT -> InputViewHolder(
                layoutInflater.inflate(R.layout.layout_hc_pre_chat_input, parent, false),
                theme
            )
            FormField.FieldType.BUTTON -> ButtonViewHolder(
                layoutInflater.inflate(R.layout.layout_hc_pre_chat_button, parent, false),
                theme
            )
        }
    }

    fun setTheme(theme: HCTheme) {
        this.theme = theme
        notifyDataSetChanged()
    }

    interface PreChatListener {
        fun onButtonClicked()
        fun onInputChanged(key: String, value: String?)

        fun onOptionSelected(option: FormField.FieldSection?)
    }
}
