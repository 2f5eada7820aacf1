/*
 * Turns a view's MotionEvent stream into drag, fling and pinch-scale calls on a GestureListener.
 * Each event goes first to a ScaleGestureDetector, which reports finite scale factors with their
 * focus point. It then goes to a state machine that follows one active pointer. A down starts
 * velocity tracking, moves become drags once they pass the touch slop, and lifting a dragging
 * pointer fast enough gives a fling with negated velocity. The last position, the active pointer
 * id and index, and the tracker carry over between events, so events must be fed in order from a
 * single stream.
 */
package com.synevik.library.utils.views.photoview

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

internal class TouchGestureHandler(context: Context, private val listener: GestureListener) {

    /**
     * This and touchSlop come from ViewConfiguration, already scaled for screen density.
     */
    private val minFlingVelocity: Float
    private val touchSlop: Float
    private val scaleDetector: ScaleGestureDetector
    /**
     * Obtained on ACTION_DOWN, then recycled and nulled on up or cancel.
     */
    private var velocityTracker: VelocityTracker? = null
    private var dragging = false

    private var lastX = 0f
    private var lastY = 0f

    /**
     * The id stays stable for the whole gesture, while its index can change between events. That
     * is why the index is recomputed at the end of each handleTouch.
     */
    private var activePointerId = ACTIVE_POINTER_ID_NONE
    private var activePointerIndex = 0

    val isDragging: Boolean
        get() = dragging

    val isScaling: Boolean
        get() = scaleDetector.isInProgress

    init {
        val configuration = ViewConfiguration.get(context)
        minFlingVelocity = configuration.scaledMinimumFlingVelocity.toFloat()
        touchSlop = configuration.scaledTouchSlop.toFloat()

        scaleDetector = ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.OnScaleGestureListener {

                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val scaleFactor = detector.scaleFactor
                    // Returning false for NaN or infinite factors tells the detector the event was
                    // not handled, so it keeps measuring from the earlier span.
                    if (java.lang.Float.isNaN(scaleFactor) || java.lang.Float.isInfinite(scaleFactor))
                        return false

                    listener.onScale(scaleFactor, detector.focusX, detector.focusY)
                    return true
                }

                // Returning true lets the detector go on with the scale gesture.
                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    return true
                }

                override fun onScaleEnd(detector: ScaleGestureDetector) {}
            }
        )
    }

    /**
     * An IllegalArgumentException, such as a bad pointer index, is swallowed, and the event is
     * still reported as handled.
     */
    fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            scaleDetector.onTouchEvent(ev)
            handleTouch(ev)
        } catch (e: IllegalArgumentException) {
            true
        }
    }

    /**
     * If the stored index fails, this falls back to the first pointer's coordinates.
     */
    private fun getActiveX(ev: MotionEvent): Float {
        return try {
            ev.getX(activePointerIndex)
        } catch (e: Exception) {
            ev.x
        }
    }

    private fun getActiveY(ev: MotionEvent): Float {
        return try {
            ev.getY(activePointerIndex)
        } catch (e: Exception) {
            ev.y
        }
    }

    private fun getActionPointerIndex(action: Int): Int {
        // Kotlin's infix and/shr are evaluated left to right here. For example, 0x0106 masked with
        // 0xff00 gives 0x0100, and shifting by 8 gives pointer index 1.
        return action and MotionEvent.ACTION_POINTER_INDEX_MASK shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
    }

    private fun handleTouch(ev: MotionEvent): Boolean {
        // Masking strips the pointer-index bits, so secondary-pointer actions still match their
        // base constants.
        val action = ev.action and MotionEvent.ACTION_MASK
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = ev.getPointerId(0)
                velocityTracker = VelocityTracker.obtain()
                velocityTracker?.addMovement(ev)
                lastX = getActiveX(ev)
                lastY = getActiveY(ev)
                // Each new gesture has to pass the slop again before it counts as a drag.
                dragging = false
            }

            MotionEvent.ACTION_MOVE -> {
                val x = getActiveX(ev)
                val y = getActiveY(ev)
                val dx = x - lastX
                val dy = y - lastY

                // Until dragging starts, lastX/lastY stay at the down point. Movement of dx 3 and
                // dy 4, for example, is measured as 5 px from there, and that whole distance
                // becomes the first drag delta.
                if (!dragging) {
                    // Use Pythagoras to see if drag length is larger than
                    // touch slop
                    dragging = sqrt((dx * dx + dy * dy).toDouble()) >= touchSlop
                }

                if (dragging) {
                    listener.onDrag(dx, dy)
                    lastX = x
                    lastY = y

                    // Only moves made while dragging feed the velocity tracker.
                    velocityTracker?.addMovement(ev)
                }
            }

            MotionEvent.ACTION_UP -> {
                activePointerId = ACTIVE_POINTER_ID_NONE

                if (dragging) {
                    if (velocityTracker != null) {
                        lastX = getActiveX(ev)
                        lastY = getActiveY(ev)

                        // Compute velocity in pixels per second
                        velocityTracker?.addMovement(ev)
                        // A unit of 1000 ms gives velocity in pixels per second.
                        velocityTracker?.computeCurrentVelocity(1000)

                        val vX = velocityTracker?.xVelocity ?: 0f
                        val vY = velocityTracker?.yVelocity ?: 0f

                        // If the velocity reaches the minimum fling velocity, perform a fling
                        if (max(abs(vX), abs(vY)) >= minFlingVelocity) {
                            // The fling starts at the lift point, with both velocity components
                            // negated before they are passed on.
                            listener.onFling(lastX, lastY, -vX, -vY)
                        }
                    }
                }

                // The tracker is released on every up, whether or not a fling happened.
                velocityTracker?.recycle()
                velocityTracker = null
            }

            MotionEvent.ACTION_CANCEL -> {
                activePointerId = ACTIVE_POINTER_ID_NONE

                velocityTracker?.recycle()
                velocityTracker = null
            }

            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex = getActionPointerIndex(ev.action)
                val pointerId = ev.getPointerId(pointerIndex)

                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    val newPointerIndex = if (pointerIndex == 0) 1 else 0
                    activePointerId = ev.getPointerId(newPointerIndex)
                    lastX = ev.getX(newPointerIndex)
                    lastY = ev.getY(newPointerIndex)
                }
            }
        }

        // The index is found again from the kept id. Once no pointer is active it defaults to
        // pointer id 0.
        activePointerIndex = ev.findPointerIndex(
            if (activePointerId != ACTIVE_POINTER_ID_NONE)
                activePointerId
            else
                0
        )

        // Every event is reported as consumed.
        return true
    }

    companion object {

        /**
         * Real pointer ids are never negative, so -1 marks that no pointer is active.
         */
        private const val ACTIVE_POINTER_ID_NONE = -1
    }
}
