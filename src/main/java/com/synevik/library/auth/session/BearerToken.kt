/*
 * Bearer token with its issue time and lifetime, printed as "Bearer <token>".
 */
package com.synevik.library.auth.session

data class BearerToken(
    var domain: String? = null,
    val token: String,
    private var maxAgeSeconds: Int = 0,
    private val issuedAt: Long = System.currentTimeMillis()
) {
    fun isExpired(): Boolean {
        // With lifetime 0, 999 ms gives age 0 (valid), and 1000 ms gives age 1 (expired).
        val ageSeconds = (System.currentTimeMillis() - issuedAt) / 1000L
        return ageSeconds > maxAgeSeconds
    }

    override fun toString(): String {
        return "Bearer $token"
    }
}
