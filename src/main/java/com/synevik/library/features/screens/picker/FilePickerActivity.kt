package com.synevik.library.features.screens.picker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Lets the system's document picker choose the file(s), then hands their addresses back under the
 * key of the request (SELECTED_PHOTOS or SELECTED_DOCS).
 */
class FilePickerActivity : AppCompatActivity() {

    companion object {
        const val REQUEST_PHOTOS = 233
        const val REQUEST_DOCS = 234
        const val EXTRA_MIME_TYPE = "mime_type"
        const val EXTRA_MAX_COUNT = "max_count"
        const val EXTRA_THEME = "theme"
        const val EXTRA_REQUEST = "request"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra(EXTRA_THEME, 0).takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT)
                .setType(intent.getStringExtra(EXTRA_MIME_TYPE) ?: "*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, intent.getIntExtra(EXTRA_MAX_COUNT, 1) > 1)
            startActivityForResult(pick, intent.getIntExtra(EXTRA_REQUEST, REQUEST_DOCS))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val picked = ArrayList<String>()
        data?.data?.let { picked.add(it.toString()) }
        data?.clipData?.let { clip -> for (i in 0 until clip.itemCount) picked.add(clip.getItemAt(i).uri.toString()) }
        val max = intent.getIntExtra(EXTRA_MAX_COUNT, 1)
        if (resultCode == Activity.RESULT_OK && picked.isNotEmpty()) {
            val key = if (requestCode == REQUEST_PHOTOS) "SELECTED_PHOTOS" else "SELECTED_DOCS"
            setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(key, ArrayList(picked.distinct().take(max))))
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }
}
