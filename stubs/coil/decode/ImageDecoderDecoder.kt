// Stand-in for io.coil-kt:coil-gif ImageDecoderDecoder (not served at 0.10): decodes an animated image's first frame as a still bitmap.
package coil.decode

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import coil.bitmappool.BitmapPool
import coil.size.Size
import okio.BufferedSource
import okio.ByteString.Companion.encodeUtf8

class ImageDecoderDecoder : Decoder {
    override fun handles(source: BufferedSource, mimeType: String?): Boolean =
        source.rangeEquals(0, "GIF8".encodeUtf8())

    override suspend fun decode(pool: BitmapPool, source: BufferedSource, size: Size, options: Options): DecodeResult {
        val bytes = source.use { it.readByteArray() }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalStateException("undecodable GIF")
        return DecodeResult(BitmapDrawable(null, bitmap), false)
    }
}
