package com.synevik.library.repository.models.time

/**
 * A server time in milliseconds since the epoch; TimeDataDeserializer fills it from seconds,
 * milliseconds with a dot, or a formatted date. 0 means no time was given.
 */
class TimeData(var time: Long = 0L) {
    fun toMillis(): Long = time
}
