/*
 * Builds and drives a TV favorites screen inside a host FrameLayout. setup clears the container,
 * initializes FavoritesManager and builds a layered view tree. loadData then splits the stored
 * favorites by their tipo into a movies strip and a series strip. Which strip owns the remote is
 * tracked by currentFocusMode, not by Android's focus system, and handleKeyEvent routes D-pad, OK,
 * PLAY and BACK keys to the strip that mode names. Focusing a card updates the hero preview and
 * the backdrop, and selecting one starts ExoPlayerActivity with the item's extras. setup must run
 * before loadData, refresh or handleKeyEvent, because those touch lateinit views that createViews
 * assigns.
 */
package com.prinolix.iptv.home.native_

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.prinolix.iptv.ExoPlayerActivity
import com.prinolix.iptv.R
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.UiUtils

/**
 * NATIVE SECTION: FAVORITOS
 * 
 * Muestra dos tiras:
 * 1. Películas (tipo: movie)
 * 2. Series (tipo: serie)
 * 
 * Botones:
 * - PLAY (85 / 126): Borrar favorito del item con foco
 * - OK/Enter: Reproducir
 * - ATRÁS: Volver al menú de secciones
 */
class NativeFavoritesManager(
    private val context: Context,
    private val stateManager: HomeStateManager
) {
    /**
     * Order matters here: the views must exist before loadData writes into them, so createViews
     * runs first, and isSetup is set only after both return. A second call rebuilds everything
     * from scratch in the same container.
     */
    fun setup(container: FrameLayout) {
        this.rootContainer = container
        
        // Limpiar contenido anterior si es necesario
        if (container.childCount > 0) {
            // Every view is created fresh on each call, so removing the old children keeps a
            // second setup from stacking a duplicate tree over the first.
            container.removeAllViews()
        }

        // Inicializar manager de favoritos
        FavoritesManager.init(context)

        createViews()
        loadData()
        isSetup = true
    }

    /**
     * Assigned by setup before createViews runs, since every layer built there is added to this
     * container.
     */
    private lateinit var rootContainer: FrameLayout
    /**
     * Becomes true once setup has built the views and loaded the data.
     */
    private var isSetup = false

    // UI Components
    private lateinit var fullScreenBackground: ImageView
    /**
     * Preview area at the top: cards focused in either strip are shown here through showPreview,
     * and clicking it plays the item.
     */
    private lateinit var heroView: LazyHeroView
    private lateinit var moviesStrip: LazyContentStripView
    private lateinit var seriesStrip: LazyContentStripView
    /**
     * Centered overlay that replaces the hero, info row and strips when no favorites are stored.
     */
    private lateinit var emptyView: TextView
    private lateinit var stripsLayout: LinearLayout
    private lateinit var infoContainer: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var counterView: TextView
    private lateinit var logoView: ImageView
    private lateinit var moviesLabel: TextView
    private lateinit var seriesLabel: TextView

    // 0 = Hero, 1 = Movies Strip, 2 = Series Strip
    enum class FocusMode { HERO, MOVIES, SERIES }
    /**
     * Starts at MOVIES. loadData resets it to the first non-empty strip, and UP and DOWN switch it
     * between MOVIES and SERIES.
     */
    private var currentFocusMode = FocusMode.MOVIES

    // Callbacks
    var onNavigateToSections: (() -> Unit)? = null
    var onPlayVideo: ((MovieItem) -> Unit)? = null
    var onOpenSideMenu: (() -> Unit)? = null


    /**
     * Converts a design-size value to device pixels through UiUtils.scale; the margins, sizes and
     * most text sizes below use it so the layout follows the screen size.
     */
    private fun px(value: Int): Int = UiUtils.scale(context, value)

    /**
     * Adds layers in z-order: the backdrop image, a dark gradient over it, the logo, the main
     * vertical column, and last the empty-state text so it draws above the rest. The column stacks
     * the hero, the info row, the strips area and the footer hint.
     */
    private fun createViews() {
        // Fondo Full Screen
        fullScreenBackground = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.BLACK)
            // Half alpha over a black fill keeps the backdrop art dim, so the white text stays
            // readable on top of it.
            alpha = 0.5f
        }
        rootContainer.addView(fullScreenBackground)

        // Overlay Gradiente
        View(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            // Three translucent black stops, darkest at the bottom, shade the area behind the
            // strips and the hint more than the middle.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#AA000000"), Color.parseColor("#88000000"), Color.parseColor("#EE000000"))
            )
            // No field holds this layer, so it stays exactly as built here.
            rootContainer.addView(this)
        }

        // Logo
        logoView = ImageView(context).apply {
            val params = FrameLayout.LayoutParams(px(120), px(60))
            params.gravity = Gravity.TOP or Gravity.END
            params.topMargin = px(20)
            params.rightMargin = px(30)
            layoutParams = params
            setImageResource(R.mipmap.ic_banner_foreground)
            scaleType = ImageView.ScaleType.FIT_CENTER
            alpha = 0.9f
        }
        rootContainer.addView(logoView)

        // Contenedor Principal (Layout Vertical Clásico)
        val mainLayout = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            orientation = LinearLayout.VERTICAL
        }
        
        // 1. HERO VIEW
        heroView = LazyHeroView(context)
        // Clicking the hero plays the item the same way a strip card click does.
        heroView.onItemClick = { item -> playItem(item) }
        mainLayout.addView(heroView)

        // 2. FILA DE INFO (Título y Contador)
        infoContainer = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = px(10)
                leftMargin = px(80)
                rightMargin = px(80)
            }
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        titleView = TextView(context).apply {
            // Width 0 with weight 1 lets the title fill the row and pushes the counter to the
            // right edge.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            // Only the exact code "es" selects Spanish; any other language value gets the English
            // text.
            text = if (stateManager.currentLanguage == "es") "⭐ Mis Favoritos" else "⭐ My Favorites"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(24).toFloat())
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT_BOLD)
        }
        infoContainer.addView(titleView)

        counterView = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(14).toFloat())
            setTextColor(HomeConstants.PRIMARY_ORANGE)
            setTypeface(Typeface.DEFAULT_BOLD)
            background = GradientDrawable().apply {
                cornerRadius = px(8).toFloat()
                setColor(Color.parseColor("#40000000"))
            }
            setPadding(px(12), px(6), px(12), px(6))
        }
        infoContainer.addView(counterView)
        mainLayout.addView(infoContainer)

        // 3. CONTENEDOR DE TIRAS (Movies + Series)
        stripsLayout = LinearLayout(context).apply {
            // Height 0 with weight 1 gives the strips whatever height the hero, the info row and
            // the hint leave over.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                topMargin = px(10)
            }
            orientation = LinearLayout.VERTICAL
        }

        // Label Películas (OCULTO POR DEFECTO)
        moviesLabel = createSectionLabel(if (stateManager.currentLanguage == "es") "Películas" else "Movies")
        stripsLayout.addView(moviesLabel)

        // Strip Películas
        moviesStrip = LazyContentStripView(context).apply {
            // Left empty because the separate label above the strip shows the section name.
            setTitle("") // Sin título propio
            onItemClick = { item -> playItem(item) }
            // Focusing a card updates both the hero preview and the full-screen backdrop.
            onItemFocus = { item -> 
                heroView.showPreview(item)
                updateBackground(item)
            }
        }
        stripsLayout.addView(moviesStrip)

        // Label Series (OCULTO POR DEFECTO)
        seriesLabel = createSectionLabel(if (stateManager.currentLanguage == "es") "Series" else "Series") // "Series" is same
        stripsLayout.addView(seriesLabel)

        // Strip Series
        seriesStrip = LazyContentStripView(context).apply {
            setTitle("") // Sin título propio
            onItemClick = { item -> playItem(item) }
            onItemFocus = { item -> 
                heroView.showPreview(item)
                updateBackground(item)
            }
        }
        stripsLayout.addView(seriesStrip)

        mainLayout.addView(stripsLayout)
        
        // Footer Hint
        val hint = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.END
                rightMargin = px(15)
                bottomMargin = px(10)
            }
            text = if (stateManager.currentLanguage == "es") {
                "PLAY: Borrar Fav · OK: Reproducir · ↑/↓ Navegar · ATRÁS: Secciones"
            } else {
                "PLAY: Delete Fav · OK: Play · ↑/↓ Navigate · BACK: Sections"
            }
            // The plain textSize setter takes sp, unlike the px-based sizes elsewhere, so this
            // hint does not go through px scaling.
            textSize = 10f
            setTextColor(Color.parseColor("#99FFFFFF"))
        }
        mainLayout.addView(hint)

        // Added after the logo, so the column draws over the logo wherever the two overlap.
        rootContainer.addView(mainLayout)

        // Empty View (Absolute Overlay)
        emptyView = TextView(context).apply {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER
            layoutParams = params
            
            text = if (stateManager.currentLanguage == "es") "Sin Favoritos" else "No Favorites"
            setTextColor(Color.GRAY)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(24).toFloat())
            visibility = View.GONE
        }
        // Added last so that, when visible, it sits on top of the column.
        rootContainer.addView(emptyView)
    }

    /**
     * Shared style for the movies and series headers, indented by the same 80 margin as the info
     * row so that they line up.
     */
    private fun createSectionLabel(text: String): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = px(80)
                topMargin = px(5)
                bottomMargin = px(5)
            }
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(16).toFloat())
            setTextColor(Color.parseColor("#AAAAAA")) // Un poco más tenue por defecto
            setTypeface(Typeface.DEFAULT_BOLD)
            visibility = View.GONE // OCULTO POR DEFECTO
        }
    }

    /**
     * Reads every favorite on each call and refills both strips, which is why it also serves as
     * the refresh after a removal. With nothing stored it hides the content and shows emptyView;
     * otherwise it shows only the sections that have items.
     */
    fun loadData() {
        val allFavorites = FavoritesManager.getAllFavorites()
        val isEmpty = allFavorites.isEmpty()

        if (isEmpty) {
            heroView.visibility = View.GONE
            infoContainer.visibility = View.GONE
            stripsLayout.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            // Clearing the image keeps the last focused item's art from lingering behind the empty
            // message.
            fullScreenBackground.setImageDrawable(null)
            return
        }

        heroView.visibility = View.VISIBLE
        infoContainer.visibility = View.VISIBLE
        stripsLayout.visibility = View.VISIBLE
        emptyView.visibility = View.GONE

        // The match is exact, so an item whose tipo is neither movie nor serie goes into neither
        // strip but still counts toward the counter: for example, 3 movies, 2 series and 1 other
        // item show "6 Items".
        val movies = allFavorites.filter { it.tipo == "movie" }
        val series = allFavorites.filter { it.tipo == "serie" }

        // The word Items stays in English whatever the language setting.
        counterView.text = "${allFavorites.size} Items"

        // Películas
        if (movies.isNotEmpty()) {
            moviesLabel.visibility = View.VISIBLE
            moviesStrip.visibility = View.VISIBLE
            moviesStrip.setItems(movies)
        } else {
            moviesLabel.visibility = View.GONE
            moviesStrip.visibility = View.GONE
            // The hidden strip is still given an empty list, so it keeps no cards from the
            // previous load.
            moviesStrip.setItems(emptyList())
        }

        // Series
        if (series.isNotEmpty()) {
            seriesLabel.visibility = View.VISIBLE
            seriesStrip.visibility = View.VISIBLE
            seriesStrip.setItems(series)
        } else {
            seriesLabel.visibility = View.GONE
            seriesStrip.visibility = View.GONE
            seriesStrip.setItems(emptyList())
        }
        
        // Focus Inicial
        if (movies.isNotEmpty()) {
            currentFocusMode = FocusMode.MOVIES
            moviesStrip.post { moviesStrip.requestFocusOnCurrentCard() }
        } else if (series.isNotEmpty()) {
            currentFocusMode = FocusMode.SERIES
            seriesStrip.post { seriesStrip.requestFocusOnCurrentCard() }
        }
    }

    /**
     * Prefers fondo over poster. If both are empty the previous backdrop stays, and images are
     * requested at 1280 by 720.
     */
    private fun updateBackground(item: MovieItem) {
        val bg = if (item.fondo.isNotEmpty()) item.fondo else item.poster
        if (bg.isNotEmpty()) ImageLoader.load(bg, fullScreenBackground, 1280, 720)
    }

    /**
     * A non-empty urlVideo is required; without one only a short toast appears. The movie and
     * serie extras are added only when their JSON strings are non-empty, so the player gets those
     * keys only when there is data for them.
     */
    private fun playItem(item: MovieItem) {
        if (item.urlVideo.isNotEmpty()) {
            val intent = Intent(context, ExoPlayerActivity::class.java).apply {
                putExtra("url", item.urlVideo)
                putExtra("title", item.titulo)
                putExtra("poster", item.poster)
                putExtra("tipo", item.tipo)
                putExtra("id", item.contentId)
                if (item.recommendationsJson.isNotEmpty()) putExtra("movie", item.recommendationsJson)
                if (item.serieJson.isNotEmpty()) putExtra("serie", item.serieJson)
            }
            context.startActivity(intent)
        } else {
            Toast.makeText(context, "URL no disponible", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Remove current focused item from favorites
     */
    private fun removeCurrentFavorite() {
        // Reads the item from the strip named by currentFocusMode and skips a hidden strip; any
        // mode other than MOVIES falls through to the series strip.
        var itemToRemove: MovieItem? = null
        
        if (currentFocusMode == FocusMode.MOVIES) {
            if (moviesStrip.visibility == View.VISIBLE) itemToRemove = moviesStrip.getCurrentItem()
        } else if (seriesStrip.visibility == View.VISIBLE) {
            itemToRemove = seriesStrip.getCurrentItem()
        }
        
        if (itemToRemove != null) {
             // The UI reloads only when removeFavorite returns true; on false nothing changes and
             // no toast is shown. After the reload, focus goes back to the first non-empty strip.
             if (FavoritesManager.removeFavorite(itemToRemove)) {
                val lang = stateManager.currentLanguage
                val msg = if (lang == "es") "🗑️ Eliminado: ${itemToRemove.titulo}" else "🗑️ Removed: ${itemToRemove.titulo}"
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                loadData() // Refresh UI
             }
        }
    }

    /**
     * Acts only on ACTION_DOWN. Key-up events and a null event return false so the caller can
     * handle them, while every key listed here returns true on key down, even when nothing moved.
     */
    fun handleKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        if (event == null) return false
        
        if (event.action == KeyEvent.ACTION_DOWN) {
            // BOTÓN PLAY = BORRAR FAVORITO
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                removeCurrentFavorite()
                return true
            }

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // Play item using STRIP
                    if (currentFocusMode == FocusMode.MOVIES) {
                        // Playback goes through the strip's current card rather than the hero.
                        if (moviesStrip.visibility == View.VISIBLE) moviesStrip.selectCurrentItem()
                    } else if (seriesStrip.visibility == View.VISIBLE) seriesStrip.selectCurrentItem()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // From SERIES, UP moves to the movies strip if it is visible. With movies
                    // hidden, or when already on MOVIES, UP leaves the screen through
                    // onNavigateToSections.
                    if (currentFocusMode == FocusMode.SERIES) {
                        // Volver a Películas (Strip)
                        if (moviesStrip.visibility == View.VISIBLE) {
                            // The series selection is cleared first, so only one strip stays
                            // highlighted.
                            seriesStrip.clearSelection()
                            currentFocusMode = FocusMode.MOVIES
                            moviesStrip.requestFocusOnCurrentCard()
                        } else {
                             onNavigateToSections?.invoke()
                        }
                    } else {
                        // From Movies strip -> Navigate to sections
                        onNavigateToSections?.invoke()
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // DOWN only moves from movies to a visible series strip. On the series strip
                    // it does nothing, yet still consumes the key.
                    if (currentFocusMode == FocusMode.MOVIES) {
                        if (seriesStrip.visibility == View.VISIBLE) {
                            moviesStrip.clearSelection()
                            currentFocusMode = FocusMode.SERIES
                            seriesStrip.requestFocusOnCurrentCard()
                        }
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                     if (currentFocusMode == FocusMode.MOVIES) {
                         if (moviesStrip.visibility == View.VISIBLE) moviesStrip.moveLeft()
                     } else if (seriesStrip.visibility == View.VISIBLE) seriesStrip.moveLeft()
                     return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (currentFocusMode == FocusMode.MOVIES) {
                        if (moviesStrip.visibility == View.VISIBLE) moviesStrip.moveRight()
                    } else if (seriesStrip.visibility == View.VISIBLE) seriesStrip.moveRight()
                    return true
                }
                KeyEvent.KEYCODE_BACK -> {
                    // BACK is consumed here, so leaving the screen depends on the host having set
                    // onNavigateToSections.
                    onNavigateToSections?.invoke()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Drops the selection in both strips at once, without changing currentFocusMode.
     */
    private fun clearAllFocus() {
        moviesStrip.clearSelection()
        seriesStrip.clearSelection()
    }

    /**
     * Re-reads the favorites into the existing views without rebuilding them, so setup must
     * already have run.
     */
    fun refresh() {
        loadData()
    }
}
