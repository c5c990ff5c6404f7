/*
 * Builds, in code, a fixed-height carousel panel that shows one MovieItem at a time: poster,
 * title, year and rating chips, synopsis, and a row of position dots. setItems loads the list and
 * starts a timer on the main-thread handler that advances every 8 seconds. moveLeft and moveRight
 * wrap around the list, cancel the trailer through the callback, and pause the timer, which
 * resumes 5 seconds later. showPreview shows an item from outside the list, hides the dots, stops
 * the timer and asks for that item's trailer. Each new post is preceded by stopAllHandlers or
 * comes from the runnable that has just run.
 */
package com.prinolix.iptv.home.native_

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.UiUtils

/**
 * Vista hero lazy.
 *
 * Muestra poster + título + chips (año, rating) + sinopsis en 4 líneas.
 * Auto-scroll cada 8s, reanudación 5s post-interacción.
 */
class LazyHeroView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "LazyHeroView"
        /**
         * Interval between automatic advances while no manual move is pending.
         */
        private const val AUTO_SCROLL_DELAY = 8_000L
        /**
         * Wait after a manual move before auto-advance restarts; the first resumed step happens
         * immediately, and later ones every AUTO_SCROLL_DELAY.
         */
        private const val RESUME_DELAY = 5_000L
    }

    private var items: List<MovieItem> = emptyList()
    /**
     * Index into items, readable from outside but changed only here; setItems resets it to 0, and
     * showPreview leaves it untouched.
     */
    var currentIndex: Int = 0
        private set

    private val handler = Handler(Looper.getMainLooper())
    private var autoScrollRunnable: Runnable? = null
    /**
     * Gates every timer start; when false, no runnable is posted by setItems, manual moves or
     * startAutoScroll.
     */
    private var isAutoScrollEnabled = true
    /**
     * Set by manual moves so that autoAdvance returns without rescheduling until the resume
     * runnable clears it.
     */
    private var isPausedByUser = false

    /**
     * Fired by showItem for list navigation and auto-advance, but not for showPreview, which
     * passes notifyChange = false.
     */
    var onItemChanged: ((MovieItem) -> Unit)? = null
    /** Llamado cuando debemos iniciar el trailer */
    var onRequestTrailer: ((MovieItem) -> Unit)? = null
    /** Llamado cuando debemos cancelar el trailer */
    var onCancelTrailer: (() -> Unit)? = null
    var onItemClick: ((MovieItem) -> Unit)? = null

    // --- Views ---
    private val posterImage: ImageView
    private val titleText: TextView
    private val yearChip: TextView
    private val ratingChip: TextView
    private val sinopsisText: TextView
    private val dotsContainer: LinearLayout

    init {
        // Height is a scaled 380 units; width fills the parent.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, px(380))
        setBackgroundColor(Color.TRANSPARENT)
        isFocusable = true
        isFocusableInTouchMode = true

        // Contenido principal: fila horizontal con poster y textos
        val content = LinearLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                leftMargin = px(80)
                rightMargin = px(80)
                topMargin = px(50)
            }
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        // Poster
        val posterCard = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(px(210), px(320)).apply {
                rightMargin = px(26)
            }
            background = GradientDrawable().apply {
                cornerRadius = px(14).toFloat()
                setColor(Color.parseColor("#111111"))
            }
            elevation = px(10).toFloat()
        }
        posterImage = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_XY
            // Clipping to the rounded GradientDrawable background is what rounds the image
            // corners.
            clipToOutline = true
            background = GradientDrawable().apply {
                cornerRadius = px(14).toFloat()
            }
        }
        posterCard.addView(posterImage)
        content.addView(posterCard)

        // Contenido de texto
        val textCol = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            orientation = LinearLayout.VERTICAL
        }
        titleText = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = px(8)
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(38).toFloat())
            setTextColor(HomeConstants.PRIMARY_ORANGE)
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setShadowLayer(8f, 3f, 3f, Color.parseColor("#E6000000"))
        }
        textCol.addView(titleText)

        // Chips row
        val chipsRow = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = px(12)
            }
            orientation = LinearLayout.HORIZONTAL
        }
        // The true flag gives the year chip an orange tint; false gives the rating chip a
        // translucent white one.
        yearChip = createChip(true)
        ratingChip = createChip(false)
        chipsRow.addView(yearChip)
        chipsRow.addView(ratingChip)
        textCol.addView(chipsRow)

        // Sinopsis
        sinopsisText = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(18).toFloat())
            setTextColor(Color.parseColor("#DDFFFFFF"))
            maxLines = 4
            ellipsize = TextUtils.TruncateAt.END
            setLineSpacing(px(4).toFloat(), 1.1f)
            setPadding(px(14), px(12), px(14), px(12))
            background = GradientDrawable().apply {
                cornerRadius = px(10).toFloat()
                setColor(Color.parseColor("#70000000"))
            }
        }
        textCol.addView(sinopsisText)

        content.addView(textCol)
        addView(content)

        // Dots container (overlay en la parte inferior)
        dotsContainer = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = px(10)
            }
            orientation = LinearLayout.HORIZONTAL
        }
        addView(dotsContainer)
    }

    /**
     * Every size in this view goes through UiUtils.scale, so all dimensions are scaled design
     * values.
     */
    private fun px(value: Int): Int = UiUtils.scale(context, value)

    private fun createChip(isYear: Boolean): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                rightMargin = px(10)
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(14).toFloat())
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(px(12), px(6), px(12), px(6))
            background = GradientDrawable().apply {
                cornerRadius = px(10).toFloat()
                setColor(if (isYear) Color.parseColor("#44FF6A00") else Color.parseColor("#30FFFFFF"))
            }
        }
    }

    // ========================
    // API Pública
    // ========================

    fun setItems(newItems: List<MovieItem>) {
        // Replacing the list resets position and pause state; the dots are made visible again in
        // case showPreview hid them. With an empty list the dots are cleared, and nothing new is
        // shown or posted.
        items = newItems
        currentIndex = 0
        isPausedByUser = false

        dotsContainer.visibility = VISIBLE
        updateDots()

        // With exactly one item it is shown, but startAutoScroll posts nothing.
        if (items.isNotEmpty()) {
            showItem(items[0])
            startAutoScroll()
        }
    }

    fun showPreview(item: MovieItem) {
        // The timer is stopped first so that a pending auto-advance cannot replace the preview.
        stopAllHandlers()
        onCancelTrailer?.invoke()
        dotsContainer.visibility = GONE

        showItem(item, notifyChange = false)
        // Solicitar el trailer del item mostrado
        onRequestTrailer?.invoke(item)
    }

    /**
     * Returns null when the list is empty.
     */
    fun getCurrentItem(): MovieItem? = items.getOrNull(currentIndex)

    // ========================
    // Internos
    // ========================

    private fun showItem(item: MovieItem, notifyChange: Boolean = true) {
        if (notifyChange) onItemChanged?.invoke(item)

        // An empty poster skips loading, so the previous image stays in posterImage.
        if (item.poster.isNotEmpty()) {
            ImageLoader.load(item.poster, posterImage, px(210), px(320))
        }
        titleText.text = item.titulo

        // Chips
        yearChip.text = item.anio
        // The year chip is hidden when empty; the rating chip instead falls back to "NR".
        yearChip.visibility = if (item.anio.isNotEmpty()) VISIBLE else GONE
        ratingChip.text = item.clasificacion.ifEmpty { "NR" }

        // Sinopsis
        sinopsisText.text = item.sinopsis.ifEmpty { "Sin sinopsis disponible." }
    }

    fun moveLeft() {
        if (items.isEmpty()) return
        onCancelTrailer?.invoke()
        // Wraps backward, e.g. index 0 of 5 items becomes 4.
        currentIndex = if (currentIndex > 0) currentIndex - 1 else items.size - 1
        showItem(items[currentIndex])
        updateDots()
        scheduleResumeAutoScroll()
    }

    fun moveRight() {
        if (items.isEmpty()) return
        onCancelTrailer?.invoke()
        // Wraps forward, e.g. index 4 of 5 items gives (4 + 1) % 5 = 0.
        currentIndex = (currentIndex + 1) % items.size
        showItem(items[currentIndex])
        updateDots()
        scheduleResumeAutoScroll()
    }

    /**
     * Cancels any pending step and marks the view paused. If auto-scroll is disabled or there is
     * only one item, the pause flag stays true until setItems or enableAutoScroll(true) clears it.
     */
    private fun scheduleResumeAutoScroll() {
        stopAllHandlers()
        isPausedByUser = true
        if (isAutoScrollEnabled && items.size > 1) {
            autoScrollRunnable = Runnable {
                isPausedByUser = false
                autoAdvance()
            }
            handler.postDelayed(autoScrollRunnable!!, RESUME_DELAY)
        }
    }

    private fun autoAdvance() {
        // Returning here ends the repeating chain, because nothing is reposted.
        if (!isAutoScrollEnabled || items.size <= 1 || isPausedByUser) return
        currentIndex = (currentIndex + 1) % items.size
        showItem(items[currentIndex])
        updateDots()
        // Reposts itself to repeat every 8 seconds; storing the runnable in the field lets
        // stopAllHandlers cancel it.
        autoScrollRunnable = Runnable { autoAdvance() }
        handler.postDelayed(autoScrollRunnable!!, AUTO_SCROLL_DELAY)
    }

    private fun updateDots() {
        dotsContainer.removeAllViews()
        // At most 10 dots are drawn; when currentIndex is 10 or higher (e.g. 11 of 12 items), no
        // dot is highlighted.
        val maxDots = minOf(items.size, 10)
        for (i in 0 until maxDots) {
            dotsContainer.addView(View(context).apply {
                layoutParams = LinearLayout.LayoutParams(px(9), px(9)).apply { rightMargin = px(8) }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (i == currentIndex) HomeConstants.PRIMARY_ORANGE else Color.parseColor("#55FFFFFF"))
                }
                scaleX = if (i == currentIndex) 1.2f else 1.0f
                scaleY = if (i == currentIndex) 1.2f else 1.0f
            })
        }
    }

    private fun startAutoScroll() {
        if (!isAutoScrollEnabled || items.size <= 1) return
        // Clearing first prevents two advance chains from running at once.
        stopAllHandlers()
        isPausedByUser = false
        autoScrollRunnable = Runnable { autoAdvance() }
        handler.postDelayed(autoScrollRunnable!!, AUTO_SCROLL_DELAY)
    }

    private fun stopAllHandlers() {
        autoScrollRunnable?.let { handler.removeCallbacks(it) }
        autoScrollRunnable = null
    }

    /**
     * Enabling starts a fresh 8-second timer from the current index; disabling stops the timer and
     * also cancels any trailer.
     */
    fun enableAutoScroll(enable: Boolean) {
        isAutoScrollEnabled = enable
        if (enable) {
            isPausedByUser = false
            startAutoScroll()
        } else {
            stopAllHandlers()
            onCancelTrailer?.invoke()
        }
    }

    /**
     * Removes the pending runnable so the handler stops advancing a detached view; reattaching
     * does not restart it.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAllHandlers()
    }
}
