/*
 * Lists message kinds, each with an int code and a Gson name used when the type is written to or
 * read from JSON. Codes pair up by content: the tens digit picks the kind (1 text, 2 file, 4
 * image, 5 video, 6 kb) and the ones digit picks the side, 0 for customer and 1 for agent. NONE
 * (-1), SYSTEM (0) and LOADING (1) stand alone. The is… checks group constants along that split,
 * and the companion maps codes and role strings back to constants.
 */
package com.synevik.library.chat.actions

import com.google.gson.annotations.SerializedName

enum class MessageType(val value: Int) {
    @SerializedName("none")
    NONE(-1),

    @SerializedName("view_type_system_message")
    SYSTEM(0),

    @SerializedName("loading")
    LOADING(1),

    @SerializedName("view_type_text_message_me")
    TEXT_CUSTOMER(10),

    @SerializedName("view_type_text_message_other")
    TEXT_AGENT(11),

    @SerializedName("view_type_file_message_me")
    FILE_CUSTOMER(20),

    @SerializedName("view_type_file_message_other")
    FILE_AGENT(21),

    @SerializedName("view_type_image_message_me")
    IMAGE_CUSTOMER(40),

    @SerializedName("view_type_image_message_other")
    IMAGE_AGENT(41),

    @SerializedName("view_type_url_message_me")
    VIDEO_CUSTOMER(50),

    @SerializedName("view_type_url_message_other")
    VIDEO_AGENT(51),

    @SerializedName("view_type_kb_message_me")
    KB_CUSTOMER(60),

    @SerializedName("view_type_kb_message_other")
    KB_AGENT(61);

    fun isLoading() = this == LOADING
    fun isSystem() = this == SYSTEM
    fun isCustomer() = this == TEXT_CUSTOMER  || this == FILE_CUSTOMER || this == IMAGE_CUSTOMER ||
            this == VIDEO_CUSTOMER || this == KB_CUSTOMER
    fun isAgent() = this == TEXT_AGENT || this == FILE_AGENT || this == IMAGE_AGENT ||
            this == VIDEO_AGENT || this == KB_AGENT
    fun isFile() = this == FILE_CUSTOMER || this == FILE_AGENT
    fun isText() = this == TEXT_CUSTOMER ||this == TEXT_AGENT
    fun isImage() = this == IMAGE_CUSTOMER || this == IMAGE_AGENT
    fun isVideo() = this == VIDEO_CUSTOMER || this == VIDEO_AGENT
    fun isKb() = this == KB_CUSTOMER || this == KB_AGENT

    companion object {
        fun fromValue(value: Int) : MessageType {
            // Scans values() in order, and an unknown code such as 30 falls back to NONE instead
            // of throwing.
            return values().firstOrNull { it.value == value } ?: NONE
        }

        fun textTypeForRole(role: String) : MessageType {
            // Only the exact string "customer" gives the customer side, and any other role, such
            // as "agent" or "Customer", gives the agent side. The four functions below follow the
            // same rule.
            return if (role == "customer") TEXT_CUSTOMER else TEXT_AGENT
        }

        fun fileTypeForRole(role: String) : MessageType {
            return if (role == "customer") FILE_CUSTOMER else FILE_AGENT
        }

        fun imageTypeForRole(role: String) : MessageType {
            return if (role == "customer") IMAGE_CUSTOMER else IMAGE_AGENT
        }

        fun videoTypeForRole(role: String) : MessageType {
            return if (role == "customer") VIDEO_CUSTOMER else VIDEO_AGENT
        }

        fun kbTypeForRole(role: String) : MessageType {
            return if (role == "customer") KB_CUSTOMER else KB_AGENT
        }
    }
}
