/*
 * Turns a JSON time value into TimeData holding epoch milliseconds. JSON null gives an empty
 * TimeData. A string of ten digits, a dot and three digits becomes milliseconds by dropping the
 * dot. Other non-numeric text is passed to DateFormatter with three date patterns.
 */
package com.synevik.library.repository.remote.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.synevik.library.helpers.DateFormatter
import com.synevik.library.repository.models.time.TimeData
import java.lang.reflect.Type

internal class TimeDataDeserializer : JsonDeserializer<TimeData> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): TimeData {
        val timeData = TimeData()
        return when {
            json.isJsonNull -> timeData
            else -> {
                val timeString = json.asString
                // isString is true for anything toLongOrNull rejects, including decimals and date
                // text.
                val isString = timeString?.toLongOrNull() == null
                if (isString) {
                    if (timeString.matches(Regex("\\d{10}\\.\\d{3}"))) {
                        // Seconds plus three fraction digits already read as milliseconds without
                        // the dot: 1234567890.123 becomes 1234567890123.
                        timeData.time = timeString.replace(".", "").toLongOrNull() ?: 0L
                    } else {
                        val time = DateFormatter.parse(timeString, "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
                        timeData.time = time
                    }
                } else {
                    // plain number of seconds, stored as milliseconds
                    timeData.time = timeString.toLong() * 1000
                }

                timeData
            }
        }
    }
}
