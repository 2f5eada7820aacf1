/*
 * Clips its children to a rectangle whose corners can each be rounded or square with one shared
 * radius. XML attributes set the flags and radius at construction, and a combined top or bottom
 * attribute overrides the matching per-corner ones. setCorners and the radius setter change them
 * later, and both invalidate so the view redraws. Each child draw pass goes through dispatchDraw,
 * which rebuilds the clip path from the current flags before FrameLayout draws the children.
 */
package com.synevik.library.utils.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import com.synevik.library.R
import com.synevik.library.helpers.convertDpToPx

@Suppress("NestedBlockDepth", "TooGenericExceptionCaught")
class HCRoundCornerLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

  /**
   * The radius is in pixels. The 10f here is replaced in init by hc_cornerRadius or by
   * DEFAULT_RADIUS_DP converted to pixels.
   */
  var radius = 10f
    set(value) {
      field = value
      invalidate()
    }

  private var topLeftEnabled = true
  private var topRightEnabled = true
  private var bottomLeftEnabled = true
  private var bottomRightEnabled = true

  init {
    setupAttributes(attrs)
  }

  private fun setupAttributes(attrs: AttributeSet?) {
    val defaultRadius = context.convertDpToPx(DEFAULT_RADIUS_DP.toFloat())
    context.obtainStyledAttributes(attrs, R.styleable.HCRoundCornerLayout)
      .let { array ->
        radius = array.getDimension(
          R.styleable.HCRoundCornerLayout_hc_cornerRadius,
          defaultRadius
        )
        // When hc_topEnabled is present it decides both top corners, and the per-corner top
        // attributes are ignored. Otherwise each corner falls back to rounded when its own
        // attribute is absent.
        if (array.hasValue(R.styleable.HCRoundCornerLayout_hc_topEnabled)) {
          val topEnabled = array.getBoolean(
            R.styleable.HCRoundCornerLayout_hc_topEnabled,
            true
          )
          topLeftEnabled = topEnabled
          topRightEnabled = topEnabled
        } else {
          topLeftEnabled = array.getBoolean(
            R.styleable.HCRoundCornerLayout_hc_topLeftEnabled,
            true
          )
          topRightEnabled = array.getBoolean(
            R.styleable.HCRoundCornerLayout_hc_topRightEnabled,
            true
          )
        }
        // Same precedence for the bottom pair: hc_bottomEnabled wins over the left and right
        // bottom attributes.
        if (array.hasValue(R.styleable.HCRoundCornerLayout_hc_bottomEnabled)) {
          val bottomEnabled = array.getBoolean(
            R.styleable.HCRoundCornerLayout_hc_bottomEnabled,
            true
          )
          bottomLeftEnabled = bottomEnabled
          bottomRightEnabled = bottomEnabled
        } else {
          bottomLeftEnabled = array.getBoolean(
            R.styleable.HCRoundCornerLayout_hc_bottomLeftEnabled,
            true
          )
          bottomRightEnabled = array.getBoolean(
            R.styleable.HCRoundCornerLayout_hc_bottomRightEnabled,
            true
          )
        }
        // Recycling releases the TypedArray, so it must come after every read above.
        array.recycle()
      }
  }

  fun setCorners(
    topLeft: Boolean, topRight: Boolean,
    bottomLeft: Boolean, bottomRight: Boolean
  ) {
    topLeftEnabled = topLeft
    topRightEnabled = topRight
    bottomLeftEnabled = bottomLeft
    bottomRightEnabled = bottomRight
    invalidate()
  }

  override fun dispatchDraw(canvas: Canvas) {
    val save = canvas.save()
    val path = Path()
    val rect = RectF(
      .0f, .0f,
      canvas.width.toFloat(), canvas.height.toFloat()
    )
    // addRoundRect reads x,y radius pairs clockwise from top-left: top-left, top-right,
    // bottom-right, bottom-left. For example, only the top corners enabled with radius 20 gives
    // [20,20,20,20,0,0,0,0], and the zero pairs stay square.
    val radiusArray = FloatArray(8)
    if (topLeftEnabled) {
      radiusArray[0] = radius
      radiusArray[1] = radius
    }
    if (topRightEnabled) {
      radiusArray[2] = radius
      radiusArray[3] = radius
    }
    if (bottomRightEnabled) {
      radiusArray[4] = radius
      radiusArray[5] = radius
    }
    if (bottomLeftEnabled) {
      radiusArray[6] = radius
      radiusArray[7] = radius
    }
    path.addRoundRect(
      rect, radiusArray, Path.Direction.CW
    )
    // The clip is set before the children draw, so their pixels outside the rounded outline are
    // cut off.
    canvas.clipPath(path)
    // If a child throws, the exception is printed and swallowed rather than propagated. The
    // finally block still restores the saved canvas state, so the clip does not carry over to
    // later drawing.
    try {
      super.dispatchDraw(canvas)
    } catch (exception: Exception) {
      exception.printStackTrace()
    } finally {
      canvas.restoreToCount(save)
    }
  }

  private fun dpToPx(dp: Float): Float {
    val resources = resources
    return TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      dp,
      resources.displayMetrics
    )
  }

  companion object {
    /**
     * The fallback corner radius in dp, used only when hc_cornerRadius is absent.
     */
    private const val DEFAULT_RADIUS_DP = 10
  }
}
