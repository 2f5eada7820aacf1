package com.synevik.library.helpers

import android.content.Context
import android.text.SpannableStringBuilder
import androidx.annotation.StringRes

object StringUtils {
    /**
     * Like Context.getString with arguments, but keeps the arguments' spans: %s, %1$s, %2$s ... in
     * the string are replaced by the arguments in order (or by their index).
     */
    fun getFormattedText(context: Context, @StringRes resId: Int, vararg args: CharSequence): CharSequence {
        val result = SpannableStringBuilder(context.getString(resId))
        val placeholder = Regex("%(\\d+\\$)?s")
        var next = 0
        var match = placeholder.find(result)
        while (match != null) {
            val index = match.groups[1]?.value?.dropLast(1)?.toInt()?.minus(1) ?: next++
            val arg = args.getOrNull(index) ?: ""
            result.replace(match.range.first, match.range.last + 1, arg)
            match = placeholder.find(result, match.range.first + arg.length)
        }
        return result
    }
}
