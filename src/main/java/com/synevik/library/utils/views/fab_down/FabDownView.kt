/*
 * Provides a floating button view that starts gone, slides up into place on show and slides down
 * out of view on hide. It can be driven by a RecyclerView's scrolling through ScrollListener. show
 * and hide share the animating flag, which the animator listeners set on start and clear on end or
 * cancel, so a call made during a slide is dropped rather than queued. The button background, the
 * icon tint, the click listener and a count badge are all applied to child views found by id in
 * the inflated layout.
 */
package com.synevik.library.utils.views.fab_down

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.RecyclerView

import com.synevik.library.R
import com.synevik.library.helpers.convertDpToPixel
import com.synevik.library.helpers.convertDpToPx
import com.synevik.library.helpers.gone
import com.synevik.library.helpers.isVisible
import com.synevik.library.helpers.visible
import com.synevik.library.helpers.visibleOrGone


import top.defaults.drawabletoolbox.DrawableBuilder

class FabDownView : LinearLayout {

    /**
     * Holds the last value passed to setNumber. The badge is shown only while this is above zero.
     */
    private var badgeNumber = 0
    private var animating = false

    fun setVisible(value: Boolean) {}

    constructor(context: Context?) : super(context) {
        // Every constructor inflates the same layout into this view and hides it, so nothing is
        // visible until show is called.
        inflate(getContext(), R.layout.layout_fab_down, this)
        gone()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(getContext(), R.layout.layout_fab_down, this)
        gone()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(getContext(), R.layout.layout_fab_down, this)
        gone()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        inflate(getContext(), R.layout.layout_fab_down, this)
        gone()
    }

    /**
     * Animates translationY from the view's height to 0 over 175 ms, so a 120 px tall view starts
     * 120 px below its resting place. The action runs from onAnimationEnd.
     */
    private fun slideIn(view: View, action: (() -> Unit)?) {
        val animation =
            ObjectAnimator.ofFloat(view,"translationY", view.height.toFloat(), 0F).apply {
                duration = 175
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(p0: Animator?) {
                        //No body
                    }

                    override fun onAnimationEnd(p0: Animator?) {
                        action?.invoke()
                        animating = false
                    }

                    override fun onAnimationCancel(p0: Animator?) {
                        animating = false
                    }

                    override fun onAnimationStart(p0: Animator?) {
                        animating = true
                    }

                })
            }
        animation.start()
    }

    /**
     * Animates translationY from 0 down to the view's height over 175 ms, the reverse of slideIn.
     */
    private fun slideOut(view: View, action: (() -> Unit)?) {
        val animation =
            ObjectAnimator.ofFloat(view,"translationY", 0F, view.height.toFloat()).apply {
                duration = 175
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(p0: Animator?) {
                        //No body
                    }

                    override fun onAnimationEnd(p0: Animator?) {
                        action?.invoke()
                        animating = false
                    }

                    override fun onAnimationCancel(p0: Animator?) {
                        animating = false
                    }

                    override fun onAnimationStart(p0: Animator?) {
                        animating = true
                    }

                })
            }
        animation.start()
    }

    fun show() {
        // The view is made visible before the slide starts, so it is drawn while it moves into
        // place.
        if (!isVisible() && !animating) {
            visible()
            slideIn(this) {
                setVisible(true)
            }
        }
    }

    fun hide() {
        if (isVisible() && !animating) {
            // The view is set gone only in the end action, so it stays visible while it slides
            // down.
            slideOut(this) {
                gone()
                setVisible(false)
            }
        }
    }

    /**
     * Uses 100 dp, converted to pixels, as the scroll threshold. The button shows after that much
     * downward scrolling and hides after as much upward scrolling, or whenever the first item is
     * visible.
     */
    fun attachToRecyclerView(recyclerView: RecyclerView, function: (() -> Unit)? = null) {
        recyclerView.addOnScrollListener(
            ScrollListener(
                context.convertDpToPx(
                    100f
                )
            ) { visible ->
                setShown(visible)
            }
        )
    }

    fun setShown(value: Boolean) {
        if (value) {
            show()
        } else {
            hide()
        }
    }

    /**
     * Replaces the button background with an oval filled with fabColor, a 2 dp iconColor border
     * and an iconColor ripple. The icon tint is set separately by setIconColor.
     */
    fun setButtonColors(
        @ColorInt fabColor: Int,
        iconColor: Int
    ) {
        val fab: ImageButton = findViewById(R.id.fab_button)
        val drawable =
            DrawableBuilder()
                .oval()
                .solidColor(fabColor)
                .strokeColor(iconColor)
                .ripple(true)
                .rippleColor(iconColor)
                .strokeWidth(context.convertDpToPixel(2))
                .build()
        fab.background = drawable
    }

    fun setIconColor(
        @ColorInt color: Int
    ) {
        val fab: ImageButton = findViewById(R.id.fab_button)
        fab.setColorFilter(color)
    }

    /**
     * A zero or negative value hides the badge, but the text is still updated, so "0" is written
     * even while the badge is hidden.
     */
    fun setNumber(value: Int) {
        badgeNumber = value
        val fabBatch = findViewById<TextView>(R.id.fab_batch)
        fabBatch.visibleOrGone(badgeNumber > 0)
        fabBatch.text = value.toString()
    }

    /**
     * Replaces the layout's own click handling by attaching the listener only to the inner button.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        findViewById<ImageButton>(R.id.fab_button).setOnClickListener(listener)
    }


}
