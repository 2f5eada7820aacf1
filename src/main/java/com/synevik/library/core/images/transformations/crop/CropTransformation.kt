package com.synevik.library.core.images.transformations.crop

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF

import coil.bitmappool.BitmapPool
import coil.size.PixelSize
import coil.size.Size
import coil.transform.Transformation

class CropTransformation(
    private val cropType: CropType = CropType.CENTER
) : Transformation {

    /**
     * cropType is part of the key so cached results of different crops stay apart.
     */
    override fun key(): String = CropTransformation::class.java.name + "-" + cropType

    override suspend fun transform(pool: BitmapPool, bitmap: Bitmap, size: Size): Bitmap {
        val width = if (size is PixelSize) size.width else bitmap.width
        val height = if (size is PixelSize) size.height else bitmap.height
        val result = pool.get(width, height, bitmap.config ?: Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)

        // Compute the scale.
        val scale = Math.max(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)

        // Compute the dimensions of the scaled bitmap.
        val dstWidth = scale * bitmap.width
        val dstHeight = scale * bitmap.height

        // Compute the location to draw the bitmap on the resulting bitmap.
        val left = (width - dstWidth) / 2f
        // Only the vertical offset depends on cropType; horizontally the image is always centered.
        val top = computeOffset(height.toFloat(), dstHeight)
        val dst = RectF(left, top, left + dstWidth, top + dstHeight)

        // Draw the bitmap onto the result bitmap.
        val canvas = Canvas(result)
        canvas.drawBitmap(bitmap, null, dst, null)

        pool.put(bitmap) // Put the unneeded bitmap in the pool.
        return result
    }

    private fun computeOffset(boundsSize: Float, imageSize: Float) = when (cropType) {
        CropType.TOP -> 0f
        CropType.CENTER -> (boundsSize - imageSize) / 2
        CropType.BOTTOM -> boundsSize - imageSize
    }

    enum class CropType {
        TOP,
        CENTER,
        BOTTOM
    }
}
