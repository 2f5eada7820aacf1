package com.synevik.library.core.options

import com.synevik.library.form.field.FormField

/**
 * The fields a customer fills in before the first message. The default form has none, so no
 * pre-chat screen is shown.
 */
class HCPreChatForm private constructor(val data: List<FormField>) {

    class Builder {
        private val fields = mutableListOf<FormField>()

        fun withField(field: FormField) = apply { fields.add(field) }

        fun build() = HCPreChatForm(fields.toList())
    }

    override fun equals(other: Any?): Boolean = other is HCPreChatForm && data == other.data

    override fun hashCode(): Int = data.hashCode()
}
