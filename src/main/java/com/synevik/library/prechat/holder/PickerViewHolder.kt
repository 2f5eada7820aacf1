/*
 * Binds a pre-chat row that is picked rather than typed: the field's hint is shown as the row's
 * text, theme colours are applied, and a tap goes through PickerClickListener to the listener with
 * the field's section. The indicator image is recoloured to the field text colour.
 */
package com.synevik.library.prechat.holder

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.core.options.design.HCPreChatTheme
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.helpers.getColor
import com.synevik.library.helpers.color
import com.synevik.library.prechat.adapter.PreChatAdapter.PreChatListener
import com.synevik.library.form.field.FormField

internal class PickerViewHolder(
    itemView: View,
    private val theme: HCTheme,
) : RecyclerView.ViewHolder(itemView) {

    fun bind(
        item: FormField,
        listener: PreChatListener
    ) = with(itemView) {
        val preChatTheme = theme.preChatTheme

        // Same hint resolution as the input row: resource first, then plain hint.
        val hint: String? = item.hintRes?.let(context::getString) ?: item.hint
        val input = findViewById<AppCompatTextView>(R.id.field)
        // The hint goes into the text, so it shows in the text colour set next rather than the
        // hint colour.
        input.text = hint
        input.setTextColor(itemView.getColor(preChatTheme.inputFieldTextColor))
        input.setBackgroundResource(preChatTheme.inputFieldBackgroundDrawableRes)
        input.setHintTextColor(itemView.getColor(preChatTheme.inputFieldTextHintColor))
        // setOnClickListener replaces the previous bind's listener, so unlike the input row
        // nothing needs removing.
        input.setOnClickListener(
            PickerClickListener(
                hint,
                preChatTheme,
                this@PickerViewHolder,
                item,
                listener
            )
        )

        val pickerIndicator = findViewById<AppCompatImageView>(R.id.picker_indicator)
        // SRC_IN keeps the icon's shape and fills it with the field text colour.
        pickerIndicator.setColorFilter(
            PorterDuffColorFilter(
                context.color(preChatTheme.inputFieldTextColor),
                PorterDuff.Mode.SRC_IN
            )
        )
    }
}

/**
 * A tap on a picker row asks the listener for the picker of the row's section (the departments).
 */
internal class PickerClickListener(
    hint: String?,
    theme: HCPreChatTheme,
    pickerViewHolder: PickerViewHolder,
    private val item: FormField,
    private val listener: PreChatListener
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Every tap sends the same section, which may be null; the tapped view is ignored.
        listener.onOptionSelected(item.section)
    }
}
