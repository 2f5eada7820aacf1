/*
 * Displays a themed two-button prompt with a message, colored by a ThemeColors set of resolved
 * color ints. Construction does all the work. init inflates the layout, and setupViews colors each
 * view, wires the buttons, shows the dialog and then sizes its window. Creating an instance
 * therefore puts the dialog on screen.
 */
package com.synevik.library.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView

import com.synevik.library.R
import com.synevik.library.core.options.design.HCSystemAlertsTheme
import com.synevik.library.helpers.color

class PermissionsDialog(
        context: Context,
        private val message: String?,
        private val themeModel: ThemeColors,
        private val okAction: (() -> Unit)? = null,
        private val cancelAction: (() -> Unit)? = null
) : Dialog(context) {

    /**
     * Holds color ints that are already resolved. The secondary constructor resolves resource ids
     * from an HCSystemAlertsTheme through ctx.color, and uses the theme's accept and cancel text
     * colors as the button colors.
     */
    class ThemeColors(
            @ColorInt val headerColor: Int,
            @ColorInt val backgroundColor: Int,
            @ColorInt val messageTextColor: Int,
            @ColorInt val acceptButtonColor: Int,
            @ColorInt val cancelButtonColor: Int
    ) {
        constructor(ctx: Context, dialogTheme: HCSystemAlertsTheme) : this(
            ctx.color(dialogTheme.headerColor),
            ctx.color(dialogTheme.backgroundColor),
            ctx.color(dialogTheme.messageTextColor),
            ctx.color(dialogTheme.acceptButtonTextColor),
            ctx.color(dialogTheme.cancelButtonTextColor)
        )
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_hc_attachment_permissions)
        setCancelable(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setupViews()
    }

    private fun setupViews() {
        // Copies the current window attributes and sets both sizes to wrap_content. These
        // attributes are applied only after show(), once the window exists.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        findViewById<CardView>(R.id.dialog_container).setCardBackgroundColor(themeModel.backgroundColor)
        findViewById<View>(R.id.dialog_header).setBackgroundColor(themeModel.headerColor)
        findViewById<TextView>(R.id.content).apply{
            setTextColor(themeModel.messageTextColor)
            text = message
        }
        // Both buttons run their optional action and then dismiss. Unlike cancel, dismiss does not
        // fire an OnCancelListener.
        findViewById<AppCompatButton>(R.id.btn_close).apply {
            setTextColor(themeModel.cancelButtonColor)
            setText(R.string.hc_permissions_cancel)
            setOnClickListener {
                cancelAction?.invoke()
                dismiss()
            }
        }

        findViewById<AppCompatButton>(R.id.btn_ok).apply {
            setTextColor(themeModel.acceptButtonColor)
            setText(R.string.hc_permissions_ok)
            setOnClickListener {
                okAction?.invoke()
                dismiss()
            }
        }

        show()
        window?.attributes = layoutParams
    }
}
