/*
 * Shows one half-transparent 90×16 dp image centred in a full-size, left-to-right frame, and picks
 * its light or dark variant from a theme. The image is added at construction but has no drawable
 * until setBrandingTheme runs. That method resolves the message-area background colour and checks
 * the chat-area branding option to choose between two drawables.
 */
package com.synevik.library.utils.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.synevik.library.R
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.helpers.isLightColor
import com.synevik.library.helpers.color
import com.synevik.library.helpers.convertDpToPixel

class HCBrandingView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

  private lateinit var brandingImage: ImageView

  init {
    // The frame fills its parent and forces left-to-right layout direction.
    layoutParams = LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT
    ).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
    brandingImage = AppCompatImageView(context).apply {
      layoutParams = LayoutParams(
        context.convertDpToPixel(90),
        context.convertDpToPixel(16)
      ).apply {
        gravity = Gravity.CENTER
      }
      alpha = .5f
    }
    addView(brandingImage)
  }

  fun setBrandingTheme(theme: HCTheme) {
    val backgroundColor = context.color(theme.messageArea.backgroundColor)
    // Light branding on dark backgrounds or when explicitly requested
    if (!isLightColor(backgroundColor) || theme.chatArea.branding == HCChatAreaTheme.Branding.LIGHT) {
      brandingImage.setImageResource(R.drawable.hc_branding_light)
    } else {
      // The dark drawable is reached only when the background counts as light and the theme does
      // not ask for LIGHT branding.
      brandingImage.setImageResource(R.drawable.hc_branding_dark)
    }
  }

}
