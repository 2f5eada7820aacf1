/*
 * Resolves a dimension resource to whole pixels via the context's resources.
 */
package com.synevik.library.helpers

import android.content.Context
import androidx.annotation.DimenRes

fun Context.getPx(@DimenRes id: Int) = resources.getDimensionPixelSize(id)
