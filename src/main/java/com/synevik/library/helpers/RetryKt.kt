/*
 * Runs a suspending call repeatedly with exponential backoff, retrying only on IOException.
 */
package com.synevik.library.helpers

import java.io.IOException
import kotlinx.coroutines.delay

suspend fun <T> retry(
    attempts: Int = Int.MAX_VALUE,
    initialDelay: Long = 100,
    maxDelay: Long = 1000,
    factor: Double = 2.0,
    function: suspend () -> T
): T {
    var currentDelay = initialDelay
    // With the defaults, waits of 100, 200, 400 and 800ms are followed by 1000ms each. Any other
    // exception escapes at once. The last call sits outside the loop so its IOException
    // propagates, and attempts of 1 or less means a single call.
    repeat(attempts - 1) {
        try {
            return function()
        } catch (e: IOException) {
            // I/O failure: try again after the delay below
        }
        delay(currentDelay)
        currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelay)
    }
    return function()
}
