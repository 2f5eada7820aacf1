/*
 * Turns a chat message's system event into a localized line of text whose inserted values are set
 * in a medium font. buildMessageText reads the event and author, picks a display name through
 * resolveActorName, and hands the event, name, rating and status to buildStatusText, which
 * switches on the raw event string. Only "chat_status_changed", "set_rating" and "request_rating"
 * yield text; any other event, or a message without one, gives null. Each inserted value is
 * wrapped by toBoldSpannable before being formatted into a string resource.
 */
package com.synevik.library.chat.format

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import androidx.core.content.res.ResourcesCompat
import com.synevik.library.R
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.helpers.StringUtils
import com.synevik.library.ui.chatlist.model.ChatParticipant
import io.noties.markwon.core.spans.CustomTypefaceSpan

internal object ChatEventFormatter {

    fun buildMessageText(
        context: Context,
        message: ChatMessage,
        currentUserId: Int?,
        participant: ChatParticipant?
    ): CharSequence? {
        // Messages with no event produce no text, and no name or resource lookup happens.
        val event = message.event ?: return null
        val author = message.author
        val actorName = resolveActorName(
            currentUserId = currentUserId,
            authorId = author?.id,
            youNamePlaceholder = context.getString(R.string.hc_you),
            authorName = author?.name,
            participantName = participant?.name
        )
        val rating = author?.rating
        val status = author?.status
        return buildStatusText(context, event, actorName, rating, status)
    }

    private fun buildStatusText(
        context: Context,
        event: String,
        actorName: String?,
        rating: Int?,
        status: Int?
    ): CharSequence? {
        val statusFont = ResourcesCompat.getFont(context, R.font.avenir_medium)
        return when (event) {
            "chat_status_changed" -> {
                if (actorName != null) {
                    // Status 1 to 4 names both the status and the actor; any other value, null
                    // included, uses the closed-chat text with only the actor. Example: status 2
                    // with an actor gives hc_tech_chat_marked_by filled with the second status
                    // name and that actor.
                    when (status) {
                        in 1..4 -> StringUtils.getFormattedText(
                            context,
                            R.string.hc_tech_chat_marked_by,
                            toBoldSpannable(getStatusName(context, status!!), statusFont),
                            toBoldSpannable(actorName, statusFont)
                        )
                        else -> StringUtils.getFormattedText(
                            context,
                            R.string.hc_tech_someone_closed_chat,
                            toBoldSpannable(actorName, statusFont)
                        )
                    }
                } else if (status != null) {
                    // Reached only when no actor name could be resolved; a status outside the
                    // array's range formats with an empty name.
                    StringUtils.getFormattedText(
                        context,
                        R.string.hc_tech_chat_marked_as,
                        toBoldSpannable(getStatusName(context, status), statusFont)
                    )
                } else {
                    null
                }
            }
            "set_rating" -> {
                // Ratings 1 to 3 map to localized labels; any other value, null included, falls
                // back to the literal "Unknown".
                val ratingText = when (rating) {
                    1 -> context.getString(R.string.hc_tech_chat_rated_poor)
                    2 -> context.getString(R.string.hc_tech_chat_rated_average)
                    3 -> context.getString(R.string.hc_tech_chat_rated_great)
                    else -> "Unknown"
                }
                StringUtils.getFormattedText(
                    context,
                    R.string.hc_tech_chat_rated,
                    toBoldSpannable(ratingText, statusFont)
                )
            }
            "request_rating" -> {
                StringUtils.getFormattedText(context, R.string.hc_tech_chat_rating_sent)
            }
            else -> null
        }
    }

    fun resolveActorName(
        currentUserId: Int?,
        authorId: Int?,
        youNamePlaceholder: String,
        authorName: String?,
        participantName: String?
    ): String? {
        // Equal ids, including both being null, show the placeholder; otherwise the author's name
        // wins and the participant name is the fallback.
        return if (authorId == currentUserId) {
            youNamePlaceholder
        } else {
            authorName ?: participantName
        }
    }

    private fun getStatusName(context: Context, status: Int): String {
        context.resources.getStringArray(R.array.hc_chat_statuses).apply {
            // Statuses are 1-based, so status 1 reads array index 0; values below 1 or past the
            // array end give an empty string instead of throwing.
            return getOrNull(status - 1).orEmpty()
        }
    }

    fun toBoldSpannable(string: String, typeface: Typeface?): SpannableString {
        return SpannableString(string).apply {
            // The span covers the whole text; when no font was loaded the text comes back without
            // any span.
            typeface?.let { setSpan(CustomTypefaceSpan(it), 0, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE) }
        }
    }
}
