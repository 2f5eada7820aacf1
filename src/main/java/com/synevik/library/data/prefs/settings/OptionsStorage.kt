/*
 * Declares stored feature flags and the HCOptions object, plus write-only application attributes
 * and a clear operation.
 */
package com.synevik.library.data.prefs.settings

import com.synevik.library.core.options.HCOptions
import com.synevik.library.repository.models.remote.application.AppAttributes

internal interface OptionsStorage {

    var isBranding: Boolean

    var isAttachmentsEnabled: Boolean

    var isChatRatingEnabled: Boolean

    var options: HCOptions?

    fun setAppAttributes(value: AppAttributes?)

    fun clear()
}
