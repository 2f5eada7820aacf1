/*
 * Treats a Retrofit HTTP 400 or 404 as a missing chat.
 */
package com.synevik.library.helpers

import retrofit2.HttpException

fun Exception.isChatNotFound(): Boolean {
    return this is HttpException && (
            code() == 400 || code() == 404
            )
}
