/*
 * Reads a JSON field as Int via its string form; null if missing, JSON null or non-numeric.
 */
package com.synevik.library.helpers

import com.google.gson.JsonObject

fun JsonObject.getIntOrNull(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString?.toIntOrNull()
