/*
 * Supplies an EmojiCompat configuration whose metadata loader does nothing, so it never calls back
 * with either a metadata repo or a failure.
 */
package com.synevik.library.emoji

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.emoji.text.EmojiCompat

internal class EmojiCompatConfig : EmojiCompat.Config(NoOpLoader()) {

    private class NoOpLoader : EmojiCompat.MetadataRepoLoader {
        @RequiresApi(Build.VERSION_CODES.KITKAT)
        override fun load(loaderCallback: EmojiCompat.MetadataRepoLoaderCallback) {}
    }
}
