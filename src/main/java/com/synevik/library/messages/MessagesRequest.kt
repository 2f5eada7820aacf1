/*
 * Gson request body holding a list of messages; the one-argument constructor seeds the list with a
 * single message, while notes and lastCustomerSubject stay null.
 */
package com.synevik.library.messages

import com.google.gson.annotations.SerializedName

internal class MessagesRequest {
    @SerializedName("notes")
    private val notes: String? = null
    @SerializedName("lastCustomerSubject")
    private val lastCustomerSubject: String? = null
    @SerializedName("messages")
    private val messages: MutableList<MessageRequest> = mutableListOf()

    constructor()

    constructor(message: MessageRequest) : this() {
        messages.add(message)
    }

}
