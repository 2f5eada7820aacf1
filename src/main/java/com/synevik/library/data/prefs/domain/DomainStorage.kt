/*
 * Declares a single readable and writable, nullable domain setting.
 */
package com.synevik.library.data.prefs.domain

internal interface DomainStorage {

    var domain: String?
}
