/*
 * Lists the chat event kinds, each with a Gson serialized name equal to its lowercase event
 * string, and offers a lenient parser from a raw string to a constant.
 */
package com.synevik.library.chat.format

import com.google.gson.annotations.SerializedName

/**
 * The integer given to each constant is only a constructor parameter and is not kept as a
 * property.
 */
enum class ChatEventType(value: Int) {

    @SerializedName("none")
    NONE(-1),

    @SerializedName("conversation_closed")
    CONVERSATION_CLOSED(0),

    @SerializedName("conversation_reopened")
    CONVERSATION_REOPENED(1),

    @SerializedName("conversation_replied")
    CONVERSATION_REPLIED(2),

    @SerializedName("chat_transferred")
    CHAT_TRANSFERRED(3),

    @SerializedName("by")
    BY(4),

    @SerializedName("conversation_started")
    CONVERSATION_STARTED(5),

    @SerializedName("chat_assigned")
    CHAT_ASSIGNED(6),

    @SerializedName("chat_unassigned")
    CHAT_UNASSIGNED(7),

    @SerializedName("set_rating")
    SET_RATING(8),

    @SerializedName("request_rating")
    REQUEST_RATING(9),

    @SerializedName("transcript_sent")
    TRANSCRIPT_SENT(10),

    @SerializedName("client_blocked")
    CLIENT_BLOCKED(11),

    @SerializedName("client_unblocked")
    CLIENT_UNBLOCKED(12),

    @SerializedName("client_subscribed")
    CLIENT_SUBSCRIBED(13),

    @SerializedName("client_unsubscribed")
    CLIENT_UNSUBSCRIBED(14),

    @SerializedName("chat_status_changed")
    CHAT_STATUS_CHANGED(15),

    @SerializedName("resolution_time")
    RESOLUTION_TIME(16);

    companion object ChatEventTypeCompanion {

        /**
         * Uppercases the input and looks it up by constant name, so "set_rating" becomes
         * SET_RATING; null input, or a name with no matching constant, gives NONE instead of an
         * exception.
         */
        fun parse(value: String?): ChatEventType = value?.let {
            try {
                valueOf(value.uppercase())
            } catch (e: IllegalArgumentException) {
                NONE
            }
        } ?: NONE

    }

}
