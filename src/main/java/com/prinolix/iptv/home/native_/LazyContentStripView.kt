/*
 * Shows a titled, horizontally scrolling row of poster cards that is driven by left, right, OK and
 * PLAY keys rather than by touch. setItems and appendItems build one CardViewHolder per MovieItem,
 * keeping items and cardViews aligned by index. moveLeft and moveRight change currentIndex, scroll
 * so the current card sits under a fixed orange selector frame, restyle the cards and load posters
 * near the selection, then report the card through onItemFocus once navigation pauses.
 * onPlayPressed plays FavoriteAnimationView and, when it completes, toggles the remembered item
 * through FavoritesManager, updates its star and fires onFavoriteAdded or onFavoriteRemoved.
 */
package com.prinolix.iptv.home.native_

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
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

class LazyContentStripView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "LazyContentStrip"
        /**
         * Sizes are unscaled design units that are always passed through px() before use. The card
         * is 140×200 with a 15 margin, so one navigation step is 155 units.
         */
        const val CARD_WIDTH_PX = 140
        const val CARD_HEIGHT_PX = 200
        const val CARD_MARGIN_PX = 15
        const val SELECTOR_POSITION_PX = 80
        /**
         * Each key press cancels the previous delayed focus runnable, so onItemFocus reports only
         * the card where the user stopped for this long.
         */
        const val NAVIGATION_DELAY_MS = 300L
    }

    /**
     * isImageLoaded is set once a poster load has been requested for the card. It is never reset,
     * because setItems replaces the holders instead of reusing them.
     */
    inner class CardViewHolder(
        val container: FrameLayout,
        val imageView: ImageView,
        val titleLabel: TextView,
        val favoriteIcon: TextView,
        val typeBadge: TextView,
        var isImageLoaded: Boolean = false
    )

    // ===== CALLBACKS =====
    var onItemFocus: ((MovieItem) -> Unit)? = null
    var onItemClick: ((MovieItem) -> Unit)? = null
    var onFavoriteAdded: ((MovieItem) -> Unit)? = null
    var onFavoriteRemoved: ((MovieItem) -> Unit)? = null

    /**
     * items and cardViews are parallel lists: index i in one matches index i in the other.
     * setItems and appendItems are the only writers and keep them the same length.
     */
    private var items: List<MovieItem> = emptyList()
    private val cardViews = mutableListOf<CardViewHolder>()
    /**
     * Stays within 0..items.size-1 through the edge checks in moveLeft, moveRight and
     * executeNavigationWithDelay. setItems resets it to 0.
     */
    private var currentIndex = 0
    /**
     * True from requestFocusOnCurrentCard until clearSelection or setItems. Only while it is true
     * does updateSelectedCardStyle highlight the current card.
     */
    private var isStripActive = false
    var currentLanguage = "es"

    /**
     * Poster loading window around currentIndex, trimmed to the list bounds. For example, index 10
     * covers cards 4..22.
     */
    private val BUFFER_SIZE = 6
    private val VISIBLE_CARDS = 6

    /**
     * True while a delayed focus runnable is queued. The runnable clears it when it runs.
     */
    private var isNavigating = false
    private var pendingNavigation: Runnable? = null
    private val navigationHandler = Handler(Looper.getMainLooper())

    private fun px(value: Int): Int = UiUtils.scale(context, value)
    private val cornerRadiusPx by lazy { px(14).toFloat() }

    // Medidas fijas para cálculos de scroll
    private val cardWidthWithMargin by lazy { px(CARD_WIDTH_PX + CARD_MARGIN_PX) }  // ancho de card + margen

    private val titleView: TextView
    private val scrollView: HorizontalScrollView
    private val cardsContainer: LinearLayout
    private val selectorOverlay: View
    private var isAnimatingFavorite = false
    /** The item PLAY was pressed on; the toggle at the end of the animation applies to it. */
    private var favoriteItem: MovieItem? = null

    // Vista de la animación de favorito
    private var favoriteAnimationView: FavoriteAnimationView? = null

    /**
     * The order in which children are added to the viewport matters: scrollView is added first, so
     * the selector overlay and the favorite animation draw above the cards, and their elevations
     * raise them further.
     */
    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Clipping is turned off so raised cards and the selector stroke are not cut at the
        // strip's edges.
        clipChildren = false
        clipToPadding = false

        titleView = TextView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = px(10)
                leftMargin = px(80)
            }
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px(20).toFloat())
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(4f, 2f, 2f, Color.BLACK)
        }
        addView(titleView)

        val viewport = FrameLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, px(225))
            clipChildren = false
            clipToPadding = false
        }

        scrollView = HorizontalScrollView(context).apply {
            layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            isHorizontalScrollBarEnabled = false
            isSmoothScrollingEnabled = true
            overScrollMode = OVER_SCROLL_NEVER
            clipToPadding = false
            clipChildren = false

            // The right padding lets the scroll range reach far enough that even the last card can
            // be scrolled under the selector. On a 1920 px screen at scale 1, it is 1920 − 80 −
            // 140 = 1700. The 200 minimum applies only when the screen is narrow.
            val screenWidth = context.resources.displayMetrics.widthPixels
            val marginLeft = px(SELECTOR_POSITION_PX)
            val cardWidth = px(CARD_WIDTH_PX)
            val rightPadWidthCalculated = screenWidth - marginLeft - cardWidth
            val rightPadMinimum = px(200)
            val rightPadFinal = maxOf(rightPadWidthCalculated, rightPadMinimum)
            // The left padding of SELECTOR_POSITION_PX puts card 0 under the selector at scrollX
            // 0. That is why scrollToCurrentIndex can use index times the step with no offset.
            setPadding(marginLeft, 0, rightPadFinal, 0)
        }

        cardsContainer = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        scrollView.addView(cardsContainer)
        viewport.addView(scrollView)

        selectorOverlay = View(context).apply {
            // The overlay is 8 units wider and taller than a card, and its left margin is 4 units
            // less than the scroll padding, so its 4-unit stroke frames the card with a 4-unit gap
            // on each side.
            layoutParams = FrameLayout.LayoutParams(px(148), px(208)).apply {
                leftMargin = px(76)
                gravity = Gravity.CENTER_VERTICAL
            }
            background = GradientDrawable().apply {
                cornerRadius = cornerRadiusPx + px(2)
                setColor(Color.TRANSPARENT)
                setStroke(px(4), HomeConstants.PRIMARY_ORANGE)
            }
            elevation = px(20).toFloat()
            visibility = View.GONE
        }
        viewport.addView(selectorOverlay)

        val favoriteAnimView = FavoriteAnimationView(context).apply {
            layoutParams = FrameLayout.LayoutParams(px(120), px(120)).apply {
                leftMargin = px(90)
                topMargin = px(40)
                gravity = Gravity.CENTER_VERTICAL
            }
            visibility = View.GONE
            elevation = px(100).toFloat()

            // Listener cuando la animación se completa
            onAnimationComplete = {
                handleFavoriteToggle()
                isAnimatingFavorite = false

                // Ocultar después de un breve delay para efecto suave
                postDelayed({
                    this.visibility = View.GONE
                }, 200)
            }

            // Listener si la animación se cancela
            onAnimationCancelled = {
                this.visibility = View.GONE
                isAnimatingFavorite = false
            }
        }
        favoriteAnimationView = favoriteAnimView
        viewport.addView(favoriteAnimView)

        addView(viewport)
    }

    // ===== API =====
    fun setTitle(title: String) {
        // An empty title hides the label completely, which also removes its bottom margin from the
        // layout.
        this.titleView.text = title
        this.titleView.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setLanguage(lang: String) { currentLanguage = lang }

    /**
     * Copies the incoming list and resets selection, navigation and the pending focus callback, so
     * no focus callback from the previous list fires after the replacement.
     */
    fun setItems(newItems: List<MovieItem>) {
        items = newItems.toList()
        currentIndex = 0
        isStripActive = false
        isNavigating = false
        cancelPendingNavigation()

        cardsContainer.removeAllViews()
        cardViews.clear()
        selectorOverlay.visibility = View.GONE

        Log.d(TAG, "🔄 setItems() ejecutado - ${newItems.size} items")

        items.forEachIndexed { index, item ->
            val cardViewHolder = createCardViewHolder(index)
            cardViewHolder.titleLabel.text = item.titulo

            // Favorite state is read once, when the card is built. Later changes are shown only
            // for toggles made through handleFavoriteToggle.
            val isFav = FavoritesManager.isFavorite(item)
            cardViewHolder.favoriteIcon.visibility = if (isFav) View.VISIBLE else View.GONE

            // Any tipo other than "serie" is labelled as a movie. currentLanguage "es" selects the
            // Spanish labels, and any other value selects the English ones.
            if (item.tipo == "serie") {
                cardViewHolder.typeBadge.visibility = View.VISIBLE
                cardViewHolder.typeBadge.text = if (currentLanguage == "es") "SERIE" else "SERIES"
            } else {
                cardViewHolder.typeBadge.visibility = View.VISIBLE
                cardViewHolder.typeBadge.text = if (currentLanguage == "es") "PELÍCULA" else "MOVIE"
            }

            cardViews.add(cardViewHolder)
            cardsContainer.addView(cardViewHolder.container)
        }

        if (cardViews.isNotEmpty()) {
            updateVisibleImages()
            // The scroll is posted so it runs after the new cards have been laid out. Without
            // this, the reset to x = 0 could be applied against stale content.
            cardsContainer.post { scrollView.scrollTo(0, 0) }
        }
    }

    /**
     * Adds cards without changing currentIndex, the selection or the scroll position. Indices
     * continue from the old size, so 20 existing items plus 10 new ones fill indices 20..29.
     */
    fun appendItems(newItems: List<MovieItem>) {
        if (newItems.isEmpty()) {
            Log.d(TAG, "❌ Sin items para agregar")
            return
        }

        val startIndex = items.size
        items = items + newItems
        Log.d(TAG, "📦 Agregando ${newItems.size} items.  Total: ${items.size}")

        newItems.forEachIndexed { relativeIndex, item ->
            val absoluteIndex = startIndex + relativeIndex
            val cardViewHolder = createCardViewHolder(absoluteIndex)
            cardViewHolder.titleLabel.text = item.titulo

            val isFav = FavoritesManager.isFavorite(item)
            cardViewHolder.favoriteIcon.visibility = if (isFav) View.VISIBLE else View.GONE

            if (item.tipo == "serie") {
                cardViewHolder.typeBadge.visibility = View.VISIBLE
                cardViewHolder.typeBadge.text = if (currentLanguage == "es") "SERIE" else "SERIES"
            } else {
                cardViewHolder.typeBadge.visibility = View.VISIBLE
                cardViewHolder.typeBadge.text = if (currentLanguage == "es") "PELÍCULA" else "MOVIE"
            }

            cardViews.add(cardViewHolder)
            cardsContainer.addView(cardViewHolder.container)
        }

        // Runs in case the new cards fall inside the current loading window, for example when the
        // selection is near the old end of the list.
        updateVisibleImages()
        Log.d(TAG, "✅ Cards agregadas. Total cardViews: ${cardViews.size}")
    }

    /**
     * The container is clipped to a rounded outline, so the image corners follow cornerRadiusPx.
     * The children are added image first, then badge, star, scrim and title, which sets their
     * drawing order.
     */
    private fun createCardViewHolder(index: Int): CardViewHolder {
        val container = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(px(CARD_WIDTH_PX), px(CARD_HEIGHT_PX)).apply { rightMargin = px(CARD_MARGIN_PX) }
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) { outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx) }
            }
            clipToOutline = true
            elevation = px(6).toFloat()
            setBackgroundColor(Color.parseColor("#1A1A1A"))
        }

        val imageView = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        container.addView(imageView)

        val typeBadge = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.START or Gravity.TOP; topMargin = px(6); leftMargin = px(6) }
            background = GradientDrawable().apply { setColor(Color.parseColor("#FF6A00")); cornerRadius = px(4).toFloat() }
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px(9).toFloat())
            setPadding(px(6), px(2), px(6), px(2))
            elevation = px(4).toFloat()
        }
        container.addView(typeBadge)

        val favoriteIcon = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END or Gravity.TOP; topMargin = px(6); rightMargin = px(6) }
            text = "⭐"
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px(16).toFloat())
            setShadowLayer(3f, 1f, 1f, Color.BLACK)
            visibility = View.GONE
        }
        container.addView(favoriteIcon)

        val titleScrim = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(70)).apply { gravity = Gravity.BOTTOM }
            // The gradient runs from near-opaque black at the bottom to transparent, keeping the
            // white title readable over any poster.
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Color.parseColor("#E6000000"), Color.TRANSPARENT))
        }
        container.addView(titleScrim)

        val titleLabel = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.BOTTOM }
            setPadding(px(8), 0, px(8), px(8))
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px(11).toFloat())
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
        container.addView(titleLabel)

        // The poster is not loaded here. updateVisibleImages requests it once the card falls
        // inside the window.
        return CardViewHolder(container, imageView, titleLabel, favoriteIcon, typeBadge, false)
    }

    // Carga los pósters solo alrededor del índice actual (cards visibles más búfer)
    private fun updateVisibleImages() {
        if (items.isEmpty()) return

        val windowStart = maxOf(0, currentIndex - BUFFER_SIZE)
        // Trims the window to the list end. With 8 items and currentIndex 0, it covers 0..7
        // instead of 0..12.
        val windowEnd = minOf(items.size - 1, currentIndex + VISIBLE_CARDS + BUFFER_SIZE)

        for (index in windowStart..windowEnd) {
            val cardViewHolder = cardViews.getOrNull(index) ?: continue
            val currentItem = items.getOrNull(index) ?: continue

            // The flag is set right after the load request, so each card asks ImageLoader at most
            // once. Cards with an empty poster are never flagged and stay on the dark background.
            if (!cardViewHolder.isImageLoaded && currentItem.poster.isNotEmpty()) {
                ImageLoader.load(currentItem.poster, cardViewHolder.imageView, px(CARD_WIDTH_PX), px(CARD_HEIGHT_PX))
                cardViewHolder.isImageLoaded = true
            }
        }
    }

    private fun scrollToCurrentIndex(animate: Boolean = true) {
        // For example, index 4 with a scale of 1 gives x = 620. The scroll is posted so it runs
        // after any pending layout has measured the cards.
        val targetScrollX = currentIndex * cardWidthWithMargin

        scrollView.post {
            if (animate) {
                scrollView.smoothScrollTo(targetScrollX, 0)
            } else {
                scrollView.scrollTo(targetScrollX, 0)
            }
        }
    }

    /**
     * Every card is restyled on each call, so the card that was previously current returns to
     * white text and base elevation.
     */
    private fun updateSelectedCardStyle() {
        cardViews.forEachIndexed { index, cardViewHolder ->
            if (index == currentIndex && isStripActive) {
                cardViewHolder.titleLabel.setTextColor(HomeConstants.PRIMARY_ORANGE)
                cardViewHolder.container.elevation = px(12).toFloat()
            } else {
                cardViewHolder.titleLabel.setTextColor(Color.WHITE)
                cardViewHolder.container.elevation = px(6).toFloat()
            }
        }
    }

    fun getItemCount(): Int = items.size
    /**
     * Returns null when the list is empty.
     */
    fun getCurrentItem(): MovieItem? = items.getOrNull(currentIndex)


    fun selectCurrentItem() {
        val currentItem = getCurrentItem() ?: return

        Log.d(TAG, "🎬 SELECT CURRENT ITEM - ${currentItem.titulo} [TIPO: ${currentItem.tipo}]")

        onItemClick?.invoke(currentItem)
    }


    fun onOkPressed() {
    }

    /**
     * Reports whether the key was consumed: true whenever the strip has items.
     */
    fun onOkReleased(): Boolean {
        return items.isNotEmpty()
    }

    /** PLAY: Iniciar animación simple de feedback */
    fun onPlayPressed(): Boolean {
        Log.d(TAG, "▶️ PLAY PRESSED - Toggle Favorito")

        if (isAnimatingFavorite) return true
        isAnimatingFavorite = true
        favoriteItem = items.getOrNull(currentIndex)

        val currentCard = cardViews.getOrNull(currentIndex)
        if (currentCard != null && favoriteAnimationView != null) {
            // Mostrar y activar animación simple
            favoriteAnimationView?.apply {
                visibility = View.VISIBLE
                startAnimation()
            }
            return true
        } else {
            handleFavoriteToggle()
            isAnimatingFavorite = false
        }

        return true
    }

    /** Lógica real de toggle favoritos (se ejecuta al terminar animación) */
    private fun handleFavoriteToggle() {
        // The item PLAY was pressed on, even if the selection moved or the list was replaced during
        // the animation.
        val currentItem = favoriteItem ?: return
        // The returned state decides the star's visibility and which callback fires.
        val isNowFav = FavoritesManager.toggleFavorite(currentItem)

        // Actualizar UI buscando la vista correcta
        val cardHolder = cardViews.getOrNull(items.indexOf(currentItem))
        if (cardHolder != null) {
            cardHolder.favoriteIcon.visibility = if (isNowFav) View.VISIBLE else View.GONE

            // Visual pulse al icono pequeño
            cardHolder.favoriteIcon.animate()
                .scaleX(1.5f)
                .scaleY(1.5f)
                .setDuration(150)
                .withEndAction {
                    cardHolder.favoriteIcon.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(150)
                        .start()
                }
                .start()
        }

        if (isNowFav) {
            onFavoriteAdded?.invoke(currentItem)
        } else {
            onFavoriteRemoved?.invoke(currentItem)
        }
    }

    private fun cancelPendingNavigation() {
        // Removes only the runnable this view posted. Other messages on the shared main-looper
        // handler are left alone.
        pendingNavigation?.let { navigationHandler.removeCallbacks(it) }
        pendingNavigation = null
    }

    private fun executeNavigationWithDelay(direction: Int) {
        if (items.isEmpty()) return

        cancelPendingNavigation()

        // Clamps the new index to the list. Three quick right presses from 0 move the selection to
        // 3 immediately, but onItemFocus fires once, for 3, about 300 ms after the last press.
        val newIndex = when {
            direction < 0 && currentIndex > 0 -> currentIndex - 1
            direction > 0 && currentIndex < items.size - 1 -> currentIndex + 1
            else -> currentIndex
        }

        // Scrolling, styling and image loading happen right away for responsive feedback. Only the
        // onItemFocus callback is deferred.
        if (newIndex != currentIndex || !isNavigating) {
            currentIndex = newIndex
            scrollToCurrentIndex()
            updateSelectedCardStyle()
            updateVisibleImages()

            isNavigating = true
            val runnable = Runnable {
                isNavigating = false
                items.getOrNull(currentIndex)?.let { item ->
                    Log.d(TAG, "📍 Focus en:  ${item.titulo} (idx: $currentIndex)")
                    onItemFocus?.invoke(item)
                }
            }
            pendingNavigation = runnable
            navigationHandler.postDelayed(runnable, NAVIGATION_DELAY_MS)
        }
    }

    fun moveLeft(): Boolean {
        // Returns false at the first card, leaving the key unconsumed. moveRight does the same at
        // the last card.
        return if (currentIndex > 0) {
            Log.d(TAG, "⬅️ moveLeft()")
            executeNavigationWithDelay(-1)
            true
        } else {
            false
        }
    }

    fun moveRight(): Boolean {
        return if (currentIndex < items.size - 1) {
            Log.d(TAG, "➡️ moveRight()")
            executeNavigationWithDelay(1)
            true
        } else {
            false
        }
    }

    /**
     * Unlike arrow navigation, this jumps without animation and calls onItemFocus immediately,
     * with no delay.
     */
    fun requestFocusOnCurrentCard() {
        if (cardViews.isEmpty() || items.isEmpty()) {
            Log.w(TAG, "❌ No hay items para dar foco")
            return
        }
        isStripActive = true
        selectorOverlay.visibility = View.VISIBLE
        scrollToCurrentIndex(animate = false)
        updateSelectedCardStyle()
        items.getOrNull(currentIndex)?.let { item ->
            Log.d(TAG, "✅ Foco en primer item: ${item.titulo}")
            onItemFocus?.invoke(item)
        }
    }

    /**
     * Keeps currentIndex, so focusing the strip again returns to the same card.
     */
    fun clearSelection() {
        isStripActive = false
        isNavigating = false
        cancelPendingNavigation()
        selectorOverlay.visibility = View.GONE
        updateSelectedCardStyle()
        Log.d(TAG, "🔲 clearSelection()")
    }

    fun getCurrentIndex(): Int = currentIndex

    /**
     * Cancels the queued focus runnable and the favorite animation, so neither continues on a view
     * that is no longer shown.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelPendingNavigation()
        favoriteAnimationView?.cancelAnimation()
        Log.d(TAG, "💀 onDetachedFromWindow()")
    }
}
