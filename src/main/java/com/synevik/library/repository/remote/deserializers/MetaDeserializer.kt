/*
 * Deserializes an Event with a plain Gson instance, then copies a signature string onto it from a
 * lowercase or a capitalized key. When both keys exist the lowercase one wins. When neither
 * exists, signature keeps whatever the plain parse left.
 */
package com.synevik.library.repository.remote.deserializers

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.synevik.library.repository.models.socket.Event
import java.lang.reflect.Type

internal class MetaDeserializer : JsonDeserializer<Event> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Event {
        val event = Gson().fromJson(json, Event::class.java)
        json?.let {
            val jsonObject = json.asJsonObject
            val key = when {
                // asString fails on a non-primitive value, for example a nested object.
                jsonObject.has("signature") -> "signature"
                jsonObject.has("Signature") -> "Signature"
                else -> null
            }
            if (key != null)
                event.signature = jsonObject.get(key).asString
        }
        return event
    }
}
