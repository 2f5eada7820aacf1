/*
 * Immutable holder of an organization, a numeric id and a secret.
 */
package com.synevik.library.repository.models.local

data class InitModel(
    val organization: String,
    val id: Int,
    val secret: String
)
