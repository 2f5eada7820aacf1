/*
 * Builds an NMessage from JSON with a Gson that parses TimeData through TimeDataDeserializer, then
 * fills nested fields by hand. techData, file and attachments are parsed only when present and not
 * arrays, so an array value leaves the field as the first parse left it. When there is no
 * broadcast object but a broadcastId is present, the flat broadcast fields are gathered into an
 * NBroadcast.
 */
package com.synevik.library.repository.remote.deserializers

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.synevik.library.helpers.getIntOrNull
import com.synevik.library.repository.models.remote.messages.NBroadcast
import com.synevik.library.repository.models.remote.messages.NFile
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.remote.messages.NMessageAttachment
import com.synevik.library.repository.models.remote.messages.NTechData
import com.synevik.library.repository.models.time.TimeData
import java.lang.reflect.Type

internal class NMessageItemDeserializer : JsonDeserializer<NMessage> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): NMessage {
        // A new Gson is built on every call, so TimeData values in nested types also go through
        // TimeDataDeserializer.
        val gson = with(GsonBuilder()) {
            registerTypeAdapter(TimeData::class.java, TimeDataDeserializer())
            create()
        }
        val message = gson.fromJson(json, NMessage::class.java)
        json?.asJsonObject?.let { jsonObject ->
            if (jsonObject.has("techData")) {
                val techData = jsonObject.get("techData")
                if (!techData.isJsonArray) {
                    message.techDataInfo = gson.fromJson(techData, NTechData::class.java)
                }
            }
            if (jsonObject.has("file")) {
                val file = jsonObject.get("file")
                if (!file.isJsonArray) {
                    message.fileData = gson.fromJson(file, NFile::class.java)
                }
            }
            // An existing broadcast object is left to the first parse.
            if (!jsonObject.has("broadcast")) {
                if (jsonObject.has("broadcastId")) {
                    try {
                        // Any field for which getIntOrNull yields null becomes 0, so JSON holding
                        // only broadcastId 7 gives NBroadcast(7, 0, 0, 0).
                        val broadcastData = NBroadcast(
                            id = jsonObject.getIntOrNull("broadcastId") ?: 0,
                            type = jsonObject.getIntOrNull("broadcastType") ?: 0,
                            sendingType = jsonObject.getIntOrNull("broadcastSendingType") ?: 0,
                            broadcastChat = jsonObject.getIntOrNull("broadcastChat") ?: 0
                        )
                        message.broadcast = broadcastData
                    } catch (e: Exception) {
                        // A failure while building the broadcast is only printed, and the message
                        // is returned without a broadcast.
                        e.printStackTrace()
                    }
                }
            }
            if (jsonObject.has("attachments")) {
                val attachments = jsonObject.get("attachments")
                if (!attachments.isJsonArray) {
                    message.attachmentsData = gson.fromJson(attachments, NMessageAttachment::class.java)
                }
            }
        }
        return message
    }
}
