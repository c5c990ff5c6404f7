/*
 * Draws a ring that fills clockwise from the top over a fixed time, then plays a short completion
 * effect. startAnimation drives a linear ValueAnimator from 0 to 1 that stores progress and
 * redraws, and onDraw turns progress into an arc sweep. When progress reaches 1, the view scales
 * up and back, calls onAnimationComplete, then fades and resets the icon paint. cancelAnimation
 * stops the animator; only if the ring had not completed does it fade out and call
 * onAnimationCancelled. progress, isCompleted and iconPaint are shared across these phases, so
 * each phase resets what the next one reads.
 */
package com.prinolix.iptv.home.native_

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.prinolix.iptv.home.HomeConstants

import kotlin.math.min

/**
 * Vista de animación del botón de favoritos.
 * Muestra un círculo que se llena durante 1.5 segundos.
 * Al completarse se llama a onAnimationComplete; al cancelarse, a onAnimationCancelled.
 */
class FavoriteAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Milliseconds for the ring to go from empty to full; startAnimation uses it as the
         * animator duration.
         */
        const val HOLD_DURATION = 1500L
    }

    /**
     * Fraction from 0 to 1 of the ring filled; onDraw sweeps 360 × progress degrees, so 0.25 gives
     * 90°.
     */
    private var progress = 0f
    private var animator: ValueAnimator? = null
    /**
     * Set once progress reaches 1. It selects the star icon and suppresses the cancel fade, and it
     * is cleared only in startAnimation or after the completion fade.
     */
    private var isCompleted = false

    var onAnimationComplete: (() -> Unit)? = null
    var onAnimationCancelled: (() -> Unit)? = null

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#80000000") // Semi transparent black
        style = Paint.Style.FILL
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = HomeConstants.PRIMARY_ORANGE
        style = Paint.Style.STROKE
        strokeWidth = 8f
        strokeCap = Paint.Cap.ROUND
    }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#40FFFFFF")
        style = Paint.Style.STROKE
        strokeWidth = 8f
        strokeCap = Paint.Cap.ROUND
    }

    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 40f
        textAlign = Paint.Align.CENTER
    }

    private val rectF = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        val centerX = width / 2f
        val centerY = height / 2f
        // The 20 px inset keeps the background disc (radius + 10) inside the view; a 100×80 view
        // gives radius 20 and a disc of radius 30.
        val radius = (min(width, height) / 2f) - 20

        // Fondo
        canvas.drawCircle(centerX, centerY, radius + 10f, backgroundPaint)

        // Track del círculo
        rectF.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
        // A start angle of -90 puts 0% at the top, and the full faint track is drawn under the
        // progress arc.
        canvas.drawArc(rectF, -90f, 360f, false, trackPaint)

        // Progreso
        val sweepAngle = 360f * progress
        canvas.drawArc(rectF, -90f, sweepAngle, false, progressPaint)

        // Icono (corazón o estrella si completado)
        val icon = if (isCompleted) "⭐" else "♡"
        // Shifting the baseline down by a third of the text size roughly centres the glyph
        // vertically.
        canvas.drawText(icon, centerX, centerY + iconPaint.textSize / 3, iconPaint)
    }

    fun startAnimation() {
        // A previous run still filling is stopped first. Its cancel fade is dropped at once, so it
        // neither hides this run nor reports it cancelled.
        if (isAnimating()) {
            cancelAnimation()
            animate().cancel()
        }
        // Reset before the animator starts so the first frame shows an empty ring with the outline
        // icon.
        isCompleted = false
        progress = 0f

        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = HOLD_DURATION
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                progress = animation.animatedValue as Float
                invalidate()
                
                // The isCompleted guard makes the completion sequence start once, even if another
                // update arrives at the end value.
                if (progress >= 1f && !isCompleted) {
                    isCompleted = true
                    showCompletedAnimation()
                }
            }
            start()
        }

        // Both the cancel fade and the completion fade leave the view GONE at alpha 0, so they are
        // restored here.
        visibility = VISIBLE
        alpha = 1f
    }

    fun cancelAnimation() {
        animator?.cancel()
        animator = null
        
        // After completion, the completion sequence owns the fade-out, so a cancel then only stops
        // the animator and fires no cancelled callback.
        if (!isCompleted) {
            animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction {
                    visibility = GONE
                    progress = 0f
                    onAnimationCancelled?.invoke()
                }
                .start()
        }
    }

    /**
     * Called from the update listener at progress 1. The orange icon is enlarged, the view scales
     * to 1.3 and back over 150 ms each, and completion is reported; 500 ms later the view fades
     * out over 300 ms.
     */
    private fun showCompletedAnimation() {
        // Animación de completado - escalar y cambiar color
        iconPaint.color = HomeConstants.PRIMARY_ORANGE
        iconPaint.textSize = 50f
        invalidate()
        
        // Pequeña animación de "pop"
        animate()
            .scaleX(1.3f)
            .scaleY(1.3f)
            .setDuration(150)
            .withEndAction {
                animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(150)
                    .withEndAction {
                        // Completion is reported once the pop has finished and before the fade
                        // begins.
                        onAnimationComplete?.invoke()
                        
                        // Desvanecer después de mostrar
                        postDelayed({
                            animate()
                                .alpha(0f)
                                .setDuration(300)
                                .withEndAction {
                                    visibility = GONE
                                    progress = 0f
                                    isCompleted = false
                                    // Restores the white, size-40 icon that the outline state
                                    // draws with.
                                    iconPaint.color = Color.WHITE
                                    iconPaint.textSize = 40f
                                }
                                .start()
                        }, 500)
                    }
                    .start()
            }
            .start()
    }

    /**
     * True only while the ValueAnimator runs; the pop and fade phases after completion return
     * false.
     */
    fun isAnimating(): Boolean = animator?.isRunning == true

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling here stops update callbacks, so no redraw or completion runs after detach.
        animator?.cancel()
    }
}
