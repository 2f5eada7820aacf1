/*
 * Describes one form field: its FieldType, a picker section, a hint given as a string resource or
 * as text, a key, a required flag, an input type and a validation regex. Each constructor fills
 * only its own subset of properties and leaves the rest at their defaults. All setters are
 * private, so a field cannot change after construction.
 */
package com.synevik.library.form.field

import androidx.annotation.StringRes
import com.google.gson.annotations.SerializedName

class FormField {
    enum class FieldType(val value: Int) {
        /**
         * Gson reads these lowercase names, while value is a separate numeric code used by
         * fromValue.
         */
        @SerializedName("title") TITLE(0),
        @SerializedName("input") INPUT(1),
        @SerializedName("button") BUTTON(2),
        @SerializedName("picker") PICKER(3);

        companion object FieldTypeParser {
            /**
             * Unknown codes fall back to INPUT, so fromValue(9) gives INPUT.
             */
            fun fromValue(value: Int): FieldType = FieldType.values()
                .firstOrNull { it.value == value } ?: INPUT
        }
    }

    enum class FieldSection(value: Int) { DEPARTMENT(0) }

    var type: FieldType = FieldType.INPUT
        private set
    var section: FieldSection? = FieldSection.DEPARTMENT
        private set
    @StringRes var hintRes: Int? = null
        private set
    var hint: String? = null
        private set
    var key: String = ""
        private set
    var isRequired: Boolean = false
        private set
    var inputType: Int? = 1
        private set
    var validationRegex: String? = null
        private set

    constructor(@StringRes hintRes: Int, key: String, isRequired: Boolean, inputType: Int?, validationRegex: String?) {
        this.hintRes = hintRes
        this.key = key
        this.isRequired = isRequired
        this.inputType = inputType
        this.validationRegex = validationRegex
    }

    constructor(hint: String, key: String, isRequired: Boolean, inputType: Int?, validationRegex: String?) {
        this.hint = hint
        this.key = key
        this.isRequired = isRequired
        this.inputType = inputType
        this.validationRegex = validationRegex
    }

    /**
     * Sets only the type; key stays empty and both hints stay null.
     */
    constructor(type: FieldType) {
        this.type = type
    }

    /**
     * Only this constructor sets type to PICKER; the others keep section at DEPARTMENT.
     */
    constructor(section: FieldSection, @StringRes hintRes: Int) {
        this.section = section
        this.type = FieldType.PICKER
        this.hintRes = hintRes
    }
}
