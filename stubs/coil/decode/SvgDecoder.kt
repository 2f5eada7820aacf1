// Stand-in for io.coil-kt:coil-svg SvgDecoder (not served at 0.10): an SVG renders as a blank bitmap of the asked size.
package coil.decode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import coil.bitmappool.BitmapPool
import coil.size.PixelSize
import coil.size.Size
import okio.BufferedSource
import okio.ByteString.Companion.encodeUtf8

class SvgDecoder(private val context: Context) : Decoder {
    override fun handles(source: BufferedSource, mimeType: String?): Boolean =
        mimeType == "image/svg+xml" || source.rangeEquals(0, "<svg".encodeUtf8())

    override suspend fun decode(pool: BitmapPool, source: BufferedSource, size: Size, options: Options): DecodeResult {
        source.close()
        val side = (48 * context.resources.displayMetrics.density).toInt()
        val (width, height) = if (size is PixelSize) size.width to size.height else side to side
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        return DecodeResult(BitmapDrawable(context.resources, bitmap), false)
    }
}
