/*
 * Binds one editable pre-chat field: resolves its hint, input type, keyboard action and theme
 * colours, then attaches a watcher that reports each edit to the listener under the field's key.
 * Because holders are recycled, the holder remembers the watcher it attached so the next bind can
 * detach it before adding its own.
 */
package com.synevik.library.prechat.holder

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.core.options.design.HCPreChatTheme
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.helpers.getColor
import com.synevik.library.helpers.visibleOrGone
import com.synevik.library.prechat.adapter.PreChatAdapter.PreChatListener
import com.synevik.library.form.field.FormField

internal class InputViewHolder(
    itemView: View,
    private val theme: HCTheme,
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Watcher attached by the latest bind, null before the first bind.
     */
    private var textWatcher: TextWatcher? = null

    fun bind(
        item: FormField,
        isLast: Boolean,
        listener: PreChatListener
    ) = with(itemView) {
        val preChatTheme = theme.preChatTheme

        // A string resource wins over the plain hint; with neither set the hint is null.
        val hint: String? = item.hintRes?.let(context::getString) ?: item.hint
        val input = findViewById<AppCompatEditText>(R.id.field)
        input.hint = hint
        // Fields with no input type fall back to plain text.
        input.inputType = item.inputType ?: InputType.TYPE_CLASS_TEXT
        // The last field shows a done action on the keyboard, every other field a next action.
        input.imeOptions = if (isLast) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
        input.setTextColor(itemView.getColor(preChatTheme.inputFieldTextColor))
        input.setBackgroundResource(preChatTheme.inputFieldBackgroundDrawableRes)
        input.setHintTextColor(itemView.getColor(preChatTheme.inputFieldTextHintColor))
        // Replaces the previous bind's watcher with one that reports every edit under this field's key.
        textWatcher?.let(input::removeTextChangedListener)
        // Without the removal, a holder rebound to another field would report edits under both
        // keys.
        input.addTextChangedListener(
            InputTextWatcher(
                hint,
                preChatTheme,
                this@InputViewHolder,
                item,
                isLast,
                listener
            ).also { textWatcher = it }
        )

        val requiredIndicator = findViewById<AppCompatTextView>(R.id.required_indicator)
        requiredIndicator.visibleOrGone(item.isRequired)
    }

    internal class InputTextWatcher(
        s: String?,
        theme: HCPreChatTheme,
        inputViewHolder: InputViewHolder,
        private val item: FormField,
        isLast: Boolean,
        private val listener: PreChatListener
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        /**
         * Sends the whole current text after each change, or null when the editable is null.
         */
        override fun afterTextChanged(s: Editable?) {
            listener.onInputChanged(item.key, s?.toString())
        }
    }
}
