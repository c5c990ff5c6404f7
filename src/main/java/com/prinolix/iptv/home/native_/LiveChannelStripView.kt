/*
 * Builds a horizontal strip of channel cards inside a scroll view, with a fixed orange frame drawn
 * over it at a set horizontal offset. setChannels rebuilds every card through createChannelCard,
 * starts the image loads and resets the position to index 0. A card gaining focus, or a call to
 * moveLeft or moveRight, updates currentIndex, fires onChannelFocus and calls
 * scrollToCurrentIndex. That method scrolls the list so the card at currentIndex sits under the
 * frame. The frame stays hidden until a card first gains focus, and each setChannels hides it
 * again.
 */
package com.prinolix.iptv.home.native_

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.UiUtils

/**
 * Vista de tira de canales horizontal
 * Con HorizontalScrollView, imágenes REALES y selector naranja
 */
class LiveChannelStripView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * All sizes here are in dp and go through px() before use. SELECTOR_POSITION_PX is both the
     * scroll view's start padding and the frame's offset, so card 0 starts right under the frame.
     */
    companion object {
        private const val TAG = "LiveChannelStrip"
        const val CARD_WIDTH_PX = 140
        const val CARD_HEIGHT_PX = 200
        const val CARD_MARGIN_PX = 15
        const val SELECTOR_POSITION_PX = 80 // Posición horizontal del borde del selector
    }

    private val scrollView: HorizontalScrollView
    private val cardsContainer: LinearLayout
    private val selectorOverlay: View
    /**
     * Holders are built in the same order as channels, so index i in cardViews always belongs to
     * channels[i].
     */
    private val cardViews = mutableListOf<ChannelCardHolder>()

    private var channels: List<LiveChannel> = emptyList()
    /**
     * Focus, click and moveLeft/moveRight all set this value, and setChannels resets it to 0;
     * moveLeft and moveRight keep it within the list.
     */
    private var currentIndex = 0

    private val cornerRadiusPx: Float by lazy { px(14).toFloat() }
    /**
     * This is the distance from one card's left edge to the next. For example, with a scale of 1
     * px per dp it is 140 + 15 = 155, so index 3 scrolls to x = 465.
     */
    private val cardWidthWithMargin: Int by lazy { px(CARD_WIDTH_PX + CARD_MARGIN_PX) }

    var onChannelClick: ((LiveChannel) -> Unit)? = null
    var onChannelFocus: ((LiveChannel) -> Unit)? = null

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        clipChildren = false
        clipToPadding = false

        // Container principal para el HorizontalScrollView y el selector
        val mainContainer = FrameLayout(context).apply {
            // The extra 25 beyond the card height leaves room for the 1.05 zoom of a focused card
            // and for the frame, which is 8 taller than a card.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, px(CARD_HEIGHT_PX + 25))
            clipChildren = false
            clipToPadding = false
        }

        // HorizontalScrollView
        scrollView = HorizontalScrollView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            isHorizontalScrollBarEnabled = false
            isSmoothScrollingEnabled = true
            overScrollMode = HorizontalScrollView.OVER_SCROLL_NEVER
            clipToPadding = false
            clipChildren = false
            // Padding para que la primera tarjeta quede alineada con el selector
            val screenWidth = context.resources.displayMetrics.widthPixels
            val paddingStart = px(SELECTOR_POSITION_PX)
            // The end padding lets the last card scroll far enough left to reach the selector
            // position. For example, at scale 1 on a 1920-wide screen it is 1920 - 80 - 140 =
            // 1700. On narrow screens it never drops below px(200).
            val paddingEnd = screenWidth - paddingStart - px(CARD_WIDTH_PX)
            setPadding(paddingStart, 0, paddingEnd.coerceAtLeast(px(200)), 0)
        }

        // Container para las tarjetas
        cardsContainer = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
            clipToPadding = false
        }

        scrollView.addView(cardsContainer)
        mainContainer.addView(scrollView)

        // Selector naranja como cuadro/borde (por encima de las tarjetas)
        selectorOverlay = View(context).apply {
            // The frame is 8 larger than a card and starts 4 earlier. With scale 1 it spans
            // 76..224 around a card at 80..220, so its 4-wide stroke lies just outside the card
            // edges.
            layoutParams = FrameLayout.LayoutParams(
                px(CARD_WIDTH_PX + 8),
                px(CARD_HEIGHT_PX + 8)
            ).apply {
                leftMargin = px(SELECTOR_POSITION_PX - 4)
                gravity = Gravity.CENTER_VERTICAL
            }
            background = GradientDrawable().apply {
                cornerRadius = cornerRadiusPx + px(2)
                setColor(Color.TRANSPARENT)
                setStroke(px(4), HomeConstants.PRIMARY_ORANGE)
            }
            // Cards use elevation 6, or 12 when focused, so an elevation of 20 keeps the frame
            // drawn above them.
            elevation = px(20).toFloat()
            visibility = View.GONE
        }
        mainContainer.addView(selectorOverlay)

        addView(mainContainer)
    }

    private fun px(dp: Int) = UiUtils.scale(context, dp)

    fun setChannels(newChannels: List<LiveChannel>) {
        channels = newChannels
        currentIndex = 0
        // Old views and holders are dropped before the new ones are built, so the two lists never
        // mix cards from different channel sets.
        cardsContainer.removeAllViews()
        cardViews.clear()
        selectorOverlay.visibility = View.GONE

        Log.e(TAG, "📡 setChannels() - ${newChannels.size} canales")

        for ((index, channel) in channels.withIndex()) {
            val cardHolder = createChannelCard(index, channel)
            cardViews.add(cardHolder)
            cardsContainer.addView(cardHolder.container)
        }

        // Cargar imágenes de todas las tarjetas
        if (cardViews.isNotEmpty()) {
            updateVisibleImages()

            // Scroll INSTANTÁNEO al inicio (sin animación)
            cardsContainer.post {
                scrollView.scrollTo(0, 0)
            }
        }
    }

    /**
     * Holds the views of one card plus a flag that stops its image from being requested twice.
     */
    inner class ChannelCardHolder(
        val container: FrameLayout,
        val imageView: ImageView,
        val nameLabel: TextView,
        val numberLabel: TextView,
        var isImageLoaded: Boolean = false
    )

    /**
     * index and channel are captured by the click and focus listeners below. The card's number
     * label shows index + 1.
     */
    private fun createChannelCard(index: Int, channel: LiveChannel): ChannelCardHolder {
        // Container de la tarjeta
        val container = FrameLayout(context).apply {
            layoutParams = LayoutParams(
                px(CARD_WIDTH_PX),
                px(CARD_HEIGHT_PX)
            ).apply {
                rightMargin = px(CARD_MARGIN_PX)
            }
            isFocusable = true
            isFocusableInTouchMode = true

            // Fondo con esquinas redondeadas
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx)
                }
            }
            clipToOutline = true
            elevation = px(6).toFloat()
            setBackgroundColor(Color.parseColor("#1A1A1A"))

            // A click only records the index and reports the channel; it does not scroll or move
            // the frame.
            setOnClickListener {
                currentIndex = index
                onChannelClick?.invoke(channel)
            }
        }

        // Imagen del canal (inicia vacía, se carga después)
        val imageView = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Placeholder mientras carga
            setBackgroundColor(Color.parseColor("#FF6A00"))
            alpha = 0.3f
        }
        container.addView(imageView)

        // Número de posición (top-left)
        val numberLabel = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                topMargin = px(6)
                leftMargin = px(6)
            }
            background = GradientDrawable().apply {
                setColor(HomeConstants.PRIMARY_ORANGE)
                cornerRadius = px(4).toFloat()
            }
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(10).toFloat())
            setPadding(px(6), px(2), px(6), px(2))
            text = "${index + 1}"
        }
        container.addView(numberLabel)

        // Overlay gradiente en bottom
        val gradientView = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                px(70)
            ).apply {
                gravity = Gravity.BOTTOM
            }
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(
                    Color.parseColor("#E6000000"),
                    Color.TRANSPARENT
                )
            )
        }
        container.addView(gradientView)

        // Nombre del canal (bottom)
        val nameLabel = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
            }
            setPadding(px(8), 0, px(8), px(8))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat())
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            text = channel.nombre
        }
        container.addView(nameLabel)

        // Listeners de foco - Solo escalar, el selector está en el overlay separado
        container.setOnFocusChangeListener { v, hasFocus ->
            Log.e("FOCUS_DEBUG", "Card $index hasFocus: $hasFocus, device: ${Build.MANUFACTURER}")
            // Showing the frame here is the only place it becomes visible. onChannelFocus is
            // invoked before the scroll is queued.
            if (hasFocus) {
                currentIndex = index
                selectorOverlay.visibility = View.VISIBLE

                // Zoom sutil en la tarjeta
                v.animate()
                    .scaleX(1.05f)
                    .scaleY(1.05f)
                    .setDuration(150)
                    .start()
                v.elevation = px(12).toFloat()

                onChannelFocus?.invoke(channel)
                scrollToCurrentIndex()
            } else {
                // On focus loss the card returns to normal scale and base elevation. currentIndex
                // keeps the last focused value.
                v.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(150)
                    .start()
                v.elevation = px(6).toFloat()
            }
        }

        return ChannelCardHolder(container, imageView, nameLabel, numberLabel)
    }

    /**
     * Every holder is processed, not just the visible ones. A holder is marked loaded even when
     * its poster is empty, so empty posters are never retried until setChannels rebuilds the
     * holders.
     */
    private fun updateVisibleImages() {
        // Carga las imágenes de todas las tarjetas aún no cargadas
        channels.forEachIndexed { index, channel ->
            val holder = cardViews.getOrNull(index) ?: return@forEachIndexed
            if (!holder.isImageLoaded) {
                if (channel.poster.isNotEmpty()) {
                    ImageLoader.load(
                        channel.poster,
                        holder.imageView,
                        px(CARD_WIDTH_PX),
                        px(CARD_HEIGHT_PX)
                    )
                }
                holder.isImageLoaded = true
            }
        }
    }

    private fun scrollToCurrentIndex(animate: Boolean = true) {
        // The start padding equals the selector position, so scrolling by index times the card
        // distance puts that card's left edge at the frame. For example, with scale 1, index 2
        // gives 2 * 155 = 310.
        val scrollX = currentIndex * cardWidthWithMargin
        // Posting defers the scroll until the view's queue runs, so it also works when called
        // during layout or a focus change.
        scrollView.post {
            if (animate) {
                scrollView.smoothScrollTo(scrollX, 0)
            } else {
                scrollView.scrollTo(scrollX, 0)
            }
        }
    }

    fun getCurrentIndex(): Int = currentIndex

    fun getCurrentChannel(): LiveChannel? = channels.getOrNull(currentIndex)

    /**
     * This changes only the logical index, the scroll and the callback; it does not move Android
     * focus to the new card. A false return at index 0 lets the caller handle the key itself.
     */
    fun moveLeft(): Boolean {
        if (currentIndex > 0) {
            currentIndex--
            scrollToCurrentIndex()
            channels.getOrNull(currentIndex)?.let { onChannelFocus?.invoke(it) }
            return true
        }
        return false
    }

    /**
     * For an empty list, channels.size - 1 is -1, so the check fails and this returns false
     * without touching the index.
     */
    fun moveRight(): Boolean {
        if (currentIndex < channels.size - 1) {
            currentIndex++
            scrollToCurrentIndex()
            channels.getOrNull(currentIndex)?.let { onChannelFocus?.invoke(it) }
            return true
        }
        return false
    }

    /**
     * currentIndex stays within cardViews because setChannels resets it and the moves are bounded.
     * The resulting focus change runs the card's listener, which shows the frame and scrolls.
     */
    fun requestChannelFocus() {
        if (cardViews.isNotEmpty()) {
            cardViews[currentIndex].container.requestFocus()
        }
    }
}
