/*
 * Builds and runs a TV browsing screen for one content type inside a host FrameLayout. The screen
 * stacks a backdrop image, a muted trailer layer, a hero preview, a category header with counters
 * and a horizontal item strip. Data arrives in stages: preloadData can fetch categories early on
 * IO, setup either shows that data at once or calls loadInitialData, and later categories and item
 * batches are filled in the background as the user moves. handleKeyEvent receives D-pad keys from
 * the host and moves the strip, switches categories, and drives the top-menu auto-hide and the
 * back-key flow through callbacks. Strip focus schedules a delayed trailer on a TextureView, and
 * selecting an item opens either a series detail screen or the video player with intent extras.
 * setup must run before key handling does anything, and destroy stops the jobs and releases the
 * player.
 */
package com.prinolix.iptv.home.native_

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.prinolix.iptv.ExoPlayerActivity
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.UiUtils

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the state for one container at a time. setup can be called again with a new container: it
 * clears that container and rebuilds every view, and keeps already loaded data while tipo is
 * unchanged.
 */
class NativeCategoryManager(
        private val context: Context,
        internal val stateManager: HomeStateManager
) {
    companion object {
        /**
         * fetchMovieDetails appends the movie id directly to this query prefix, with no encoding.
         */
        private const val MOVIE_DETAIL_URL = "https://api.vodstream.example/v4/api/vistamovie.php?cve="
        /**
         * Caps how many leading categories preloadData fully loads before it publishes the data.
         * With 12 categories, indexes 0 to 4 are loaded there, and 5 to 11 wait for showCategory
         * or a later preload.
         */
        private const val PRELOAD_CATEGORIES_COUNT = 5
        private const val TAG = "NativeCategoryManager"
    }

    /**
     * Every category-list fetch and full-category load in this class goes through this repository,
     * and each call passes a tipo and stateManager.currentLanguage.
     */
    internal val repository = CategoryDataRepository(context)
    /**
     * Volatile because preloadData writes it from an IO coroutine while main-thread code reads it.
     * It stays null until a non-empty category list is published, and every reader returns early
     * on null.
     */
    @Volatile private var categoryData: CategoryDataRepository.CategoryData? = null

    // Solo rastreamos el tipo actual, NO el profileId
    internal var currentTipo = 1

    // Estos se mantienen internamente para pasarlos a ExoPlayerActivity
    private var currentProfileId = "0"
    private var currentUserId = "0"

    /**
     * Index into categoryData.categories of the category shown in the strip. showCategory sets it
     * on every switch, and loadCategoryInBackground compares against it to drop results that
     * arrive late.
     */
    private var currentCategoryIndex = 0
    /**
     * Tracks the back-key sequence. It is true after a BACK press that sent the user to the
     * sections, so a second BACK on the first category opens the side menu instead. Every D-pad
     * move clears it.
     */
    private var isAtFirstCategoryFromBack = false
    internal val BATCH_SIZE = 150
    /**
     * A further batch is requested once the strip position comes within this many items of the end
     * of the loaded items; checkLazyLoad has a worked case.
     */
    private val PRELOAD_THRESHOLD = 30

    private var isSetup = false
    /**
     * Together with categoryData, lets setup skip the loading overlay and show category 0 at once.
     * preloadData sets it only after the leading categories are loaded.
     */
    @Volatile private var isDataReady = false

    /**
     * Only these two jobs are kept. preloadData and fillNextBatch check them so they do not start
     * a duplicate while one is active, and refresh and destroy cancel them.
     */
    private var preloadJob: Job? = null
    private var fillJob: Job? = null

    private lateinit var rootContainer: FrameLayout
    private lateinit var fullScreenBackground: ImageView
    private lateinit var logoView: ImageView
    private lateinit var heroView: LazyHeroView
    internal lateinit var categoryStrip: LazyContentStripView
    private lateinit var categoryTitleView: TextView
    private lateinit var categoryCounterView: TextView
    private lateinit var itemCounterView: TextView
    private lateinit var categoryInfoContainer: LinearLayout
    private lateinit var loadingOverlay: FrameLayout

    /**
     * Bound to the main looper, so both the top-menu hide and the delayed trailer start run on the
     * UI thread. Runnables are removed by identity, so cancelling one never removes the other.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hideTopMenu() }
    private val DELAY_INITIAL = 5000L
    private val DELAY_NAVIGATION = 3000L
    /**
     * Starts true because setup shows the screen with the menu up. hideTopMenu and showTopMenu
     * fire their callbacks only when this value flips.
     */
    private var isTopMenuVisible = true

    private fun px(value: Int): Int {
        return UiUtils.scale(context, value)
    }

    internal lateinit var trailerTextureView: TextureView
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Wraps the TextureView's SurfaceTexture. It is created in onSurfaceTextureAvailable and
     * released when the texture is destroyed or in destroy.
     */
    internal var trailerSurface: Surface? = null
    internal var isSurfaceReady = false
    private var trailerJob: Job? = null
    private var trailerDelayRunnable: Runnable? = null
    private val TRAILER_DELAY = 5000L
    private val TRAILER_API_URL = "https://api.vodstream.example/v4/1/trailer.php?id="
    /**
     * Used as both the connect and the read timeout in milliseconds, so each phase of the trailer
     * request gives up after 5 s.
     */
    private val TRAILER_TIMEOUT = 5000
    /**
     * Holds a trailer URL that arrived before the surface existed. onSurfaceTextureAvailable plays
     * it, and cancelTrailerLoad drops it.
     */
    internal var pendingTrailerUrl: String? = null
    /**
     * True only from onPrepared until stopTrailer. It decides whether stopTrailer fades the
     * trailer layer out or hides it at once.
     */
    private var isTrailerPlaying = false

    /**
     * Host hooks set by the caller. Each is null-checked where it is invoked, so unset hooks are
     * skipped.
     */
    var onPlayVideo: ((MovieItem) -> Unit)? = null
    var onNavigateToSections: (() -> Unit)? = null
    var onOpenSideMenu: (() -> Unit)? = null
    var onShowTopMenu: (() -> Unit)? = null
    var onHideTopMenu: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    // ═══════════════════════════════════════════════════════════════
    // MENU SUPERIOR (AUTO-HIDE)
    // ═══════════════════════════════════════════════════════════════

    private fun scheduleAutoHide(delay: Long) {
        // Removing first keeps at most one hide pending, so each call restarts the countdown
        // instead of queuing a second one.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, delay)
    }

    private fun cancelAutoHide() {
        hideHandler.removeCallbacks(hideRunnable)
    }

    private fun hideTopMenu() {
        // The guard makes repeated calls harmless: onHideTopMenu fires once per change from
        // visible to hidden.
        if (!isTopMenuVisible) return
        isTopMenuVisible = false
        onHideTopMenu?.invoke()
        Log.d("NativeCategoryManager", "🙈 Menu superior oculto")
    }

    private fun showTopMenu() {
        if (isTopMenuVisible) return
        isTopMenuVisible = true
        onShowTopMenu?.invoke()
        Log.d("NativeCategoryManager", "👁️ Menu superior visible")
    }

    // ═══════════════════════════════════════════════════════════════
    // TRAILER (API REST)
    // ═══════════════════════════════════════════════════════════════

    private fun scheduleTrailerLoad(item: MovieItem) {
        // Clears any earlier pending or playing trailer first, so fast focus moves never leave two
        // trailers queued.
        cancelTrailerLoad()

        // Items whose bif is empty, "0" or the literal text "null" get no trailer. The cancel
        // above has already stopped whatever was playing.
        if (item.bif.isEmpty() || item.bif == "0" || item.bif == "null") {
            Log.d("NativeCategoryManager", "⏭️ Item sin BIF, no hay trailer:  ${item.titulo}")
            return
        }

        Log.d(
                "NativeCategoryManager",
                "⏰ Programando trailer para '${item.titulo}' en ${TRAILER_DELAY / 1000}s (bif: ${item.bif})"
        )

        // The item is captured in the runnable. If focus moves within the 5000 ms, the next
        // scheduleTrailerLoad or cancelTrailerLoad removes the runnable before it runs.
        trailerDelayRunnable = Runnable { loadAndPlayTrailer(item) }
        hideHandler.postDelayed(trailerDelayRunnable!!, TRAILER_DELAY)
    }

    private fun cancelTrailerLoad() {
        trailerDelayRunnable?.let { hideHandler.removeCallbacks(it) }
        trailerDelayRunnable = null
        trailerJob?.cancel()
        trailerJob = null
        pendingTrailerUrl = null
        // stopTrailer runs even when nothing was playing, which also resets the texture layer to
        // hidden.
        stopTrailer()
    }

    /**
     * The job is kept in trailerJob, so cancelTrailerLoad can stop the request if focus moves
     * while it is in flight.
     */
    private fun loadAndPlayTrailer(item: MovieItem) {
        // Runs on the main thread because playTrailer touches views; LoadAndPlayTrailer switches
        // to IO for the request.
        trailerJob = CoroutineScope(Dispatchers.Main).launch { LoadAndPlayTrailer(item, this@NativeCategoryManager).execute() }
    }

    /**
     * Returns the trailer URL for an id, or null in these cases: the response is not HTTP 200, the
     * body is blank or the bare word false, the JSON has no usable url, or any exception is
     * thrown. For example, a body that is not a JSON object fails in JSONObject and ends in the
     * catch as null.
     */
    internal suspend fun fetchTrailerUrl(imdbId: String): String? {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("$TRAILER_API_URL$imdbId")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = TRAILER_TIMEOUT
                connection.readTimeout = TRAILER_TIMEOUT

                // A non-200 answer counts as "no trailer", not as an error, so it returns null
                // without an error log.
                if (connection.responseCode != 200) {
                    connection.disconnect()
                    return@withContext null
                }

                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                Log.d("NativeCategoryManager", "📡 Respuesta trailer API: $responseText")

                // A bare false or a blank body is handled before parsing, since JSONObject would
                // throw on either and end in the catch.
                if (responseText.trim() == "false" || responseText.trim().isEmpty()) {
                    connection.disconnect()
                    return@withContext null
                }

                val json = JSONObject(responseText)
                val urlTrailer = json.optString("url", "")

                connection.disconnect()
                // Both an empty value and the text "null" mean there is no trailer.
                if (urlTrailer.isNotEmpty() && urlTrailer != "null") urlTrailer else null
            } catch (e: Exception) {
                Log.e("NativeCategoryManager", "❌ fetchTrailerUrl error:  ${e.message}")
                connection?.disconnect()
                null
            }
        }
    }

    /**
     * Plays a trailer at volume 0.3 on both channels onto the TextureView surface. If the surface
     * is not ready yet, the URL is kept in pendingTrailerUrl, and onSurfaceTextureAvailable calls
     * this method again once the surface exists.
     */
    internal fun playTrailer(url: String) {
        if (!isSurfaceReady || trailerSurface == null) {
            pendingTrailerUrl = url
            return
        }

        try {
            // Releases any previous player first, so a new trailer never shares the surface with
            // an old MediaPlayer.
            releaseMediaPlayer()

            Log.d("NativeCategoryManager", "🎬 Creando MediaPlayer para:  $url")

            mediaPlayer =
                    MediaPlayer().apply {
                        setDataSource(url)
                        setSurface(trailerSurface)
                        isLooping = false
                        setVolume(0.3f, 0.3f)

                        // The fades run here, not before prepareAsync, so the backdrop stays
                        // visible until playback can start. isTrailerPlaying is set before start
                        // so that stopTrailer fades back.
                        setOnPreparedListener { mp ->
                            Log.d("NativeCategoryManager", "▶️ MediaPlayer preparado, iniciando reproducción")
                            isTrailerPlaying = true

                            // Fade: background desaparece, TextureView aparece
                            if (::fullScreenBackground.isInitialized) {
                                fullScreenBackground.animate().alpha(0f).setDuration(500).start()
                            }
                            if (::trailerTextureView.isInitialized) {
                                trailerTextureView.visibility = View.VISIBLE
                                trailerTextureView.alpha = 0f
                                trailerTextureView.animate()
                                        .alpha(1f)
                                        .setDuration(500)
                                        .start()
                            }

                            mp.start()
                        }

                        // Both a natural end and a playback error go through stopTrailer, which
                        // fades back to the backdrop and releases the player.
                        setOnCompletionListener {
                            Log.d("NativeCategoryManager", "⏹️ Trailer terminado")
                            stopTrailer()
                        }

                        setOnErrorListener { _, what, extra ->
                            Log.e("NativeCategoryManager", "❌ Error MediaPlayer: what=$what, extra=$extra")
                            stopTrailer()
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            true
                        }

                        // prepareAsync keeps buffering off the main thread. setDataSource above
                        // can still throw, and the catch turns that into stopTrailer.
                        prepareAsync()
                    }
        } catch (e: Exception) {
            Log.e("NativeCategoryManager", "❌ Error reproduciendo trailer: ${e.message}")
            stopTrailer()
        }
    }

    private fun stopTrailer() {
        // Before createViews has run there is no texture layer to animate, so only the player is
        // released.
        if (!::trailerTextureView.isInitialized) {
            releaseMediaPlayer()
            isTrailerPlaying = false
            return
        }

        // While playing, the player is released only in the fade's end action, so the last frame
        // stays on screen as it fades. The backdrop returns to alpha 0.5, the same value
        // createViews gives it.
        if (isTrailerPlaying) {
            Log.d("NativeCategoryManager", "⏹️ Deteniendo trailer")

            // Fade:  TextureView desaparece, background aparece
            trailerTextureView.animate().alpha(0f).setDuration(300).withEndAction {
                trailerTextureView.visibility = View.INVISIBLE
                releaseMediaPlayer()
            }.start()

            if (::fullScreenBackground.isInitialized) {
                fullScreenBackground.animate().alpha(0.5f).setDuration(300).start()
            }

            // Cleared at once, not in the end action, so a second stopTrailer during the fade
            // takes the immediate branch.
            isTrailerPlaying = false
        } else {
            // Not playing: a player may still be preparing, so the layer is hidden instantly and
            // that player is released.
            trailerTextureView.alpha = 0f
            trailerTextureView.visibility = View.INVISIBLE
            releaseMediaPlayer()
        }
    }

    private fun releaseMediaPlayer() {
        // stop, reset or release can throw if the player's state rejects the call. The catch only
        // logs, and mediaPlayer is set to null either way.
        try {
            mediaPlayer?.apply {
                if (isPlaying) stop()
                reset()
                release()
            }
        } catch (e: Exception) {
            Log.w("NativeCategoryManager", "⚠️ Error releasing MediaPlayer: ${e.message}")
        }
        mediaPlayer = null
    }

    // ═══════════════════════════════════════════════════════════════
    // DATA LOADING
    // ═══════════════════════════════════════════════════════════════

    fun preloadData(tipo: Int) {
        // A second call for the same tipo while a preload is still running returns early. Any
        // other call replaces preloadJob with a new job.
        if (preloadJob?.isActive == true && currentTipo == tipo) return

        currentTipo = tipo
        // Cleared before the job starts, so a setup that runs meanwhile takes the loadInitialData
        // path, which waits for this job.
        isDataReady = false

        preloadJob =
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val data = repository.fetchCategories(tipo, stateManager.currentLanguage)

                        // An empty result leaves categoryData and isDataReady untouched, so setup
                        // falls back to loadInitialData and reports the empty list there.
                        if (data.categories.isNotEmpty()) {
                            // Loads categories one after another on this IO coroutine. With only 3
                            // categories, take returns all 3.
                            for (category in data.categories.take(PRELOAD_CATEGORIES_COUNT)) {
                                if (!category.isLoaded) {
                                    repository.loadFullCategory(category, tipo, stateManager.currentLanguage)
                                }
                            }
                            // Published only after the leading loads have finished, so setup never
                            // picks up data whose first categories are still loading.
                            categoryData = data
                            isDataReady = true
                            Log.d(
                                    "NativeCategoryManager",
                                    "✅ Preload completado para tipo=$tipo (${stateManager.currentLanguage}) con ${data.categories.size} categorías"
                            )
                        }
                    } catch (e: Exception) {
                        Log.e("NativeCategoryManager", "❌ Pre-load error: ${e.message}")
                    }
                }
    }

    /**
     * Binds the manager to a container; it must run before handleKeyEvent does anything. profileId
     * and userId are only stored here and later forwarded as intent extras. A changed tipo
     * discards cached data and the category index. The same tipo keeps them, so returning to the
     * screen can show preloaded data without the loading overlay.
     */
    fun setup(container: FrameLayout, tipo: Int, profileId: String = "0", userId: String = "0") {
        // Aseguramos que profileId y userId lleguen correctamente
        currentProfileId = profileId
        currentUserId = userId

        // LOG DE VERIFICACIÓN
        Log.e("NativeCategoryManager", "═══════════════════════════════════════")
        Log.e("NativeCategoryManager", "🔐 Setup NativeCategoryManager:")
        Log.e("NativeCategoryManager", "   - tipo: $tipo")
        Log.e("NativeCategoryManager", "   - profileId:  '$currentProfileId'")
        Log.e("NativeCategoryManager", "   - userId:  '$currentUserId'")
        Log.e("NativeCategoryManager", "═══════════════════════════════════════")

        rootContainer = container
        // FavoritesManager.init runs on every setup, before createViews builds the strip that
        // reports favorite changes.
        FavoritesManager.init(context)

        // Cancelling here stops a preload for the old tipo from later writing its categories into
        // categoryData.
        if (currentTipo != tipo) {
            currentTipo = tipo
            currentCategoryIndex = 0
            isDataReady = false
            categoryData = null
            preloadJob?.cancel()
        }

        // Views from a previous setup are removed first, so the stacking order that createViews
        // builds always starts from an empty container.
        if (container.childCount > 0) {
            container.removeAllViews()
        }

        createViews()

        // Preloaded path: category 0 is shown directly. Otherwise loadInitialData shows the
        // overlay and fetches the data.
        if (isDataReady && categoryData != null) {
            showLoading(false)
            showCategory(0)
        } else {
            loadInitialData()
        }

        isSetup = true
        isAtFirstCategoryFromBack = false
        // The top menu starts visible and hides after DELAY_INITIAL (5000 ms), unless a key hides
        // it sooner or an UP or BACK path cancels the countdown.
        scheduleAutoHide(DELAY_INITIAL)
    }

    /**
     * Adds the layers in stacking order: backdrop, trailer surface, dark gradient, logo, the
     * content column (hero, info row, strip, hint), and the loading overlay on top. The trailer
     * sits above the backdrop but below the gradient, so both are darkened the same way.
     */
    private fun createViews() {
        // FONDO
        fullScreenBackground =
                ImageView(context).apply {
                    layoutParams =
                            FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            )
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(Color.BLACK)
                    // stopTrailer restores this same 0.5 after a trailer, so the two values must
                    // match.
                    alpha = 0.5f
                }
        rootContainer.addView(fullScreenBackground)

        // TRAILER TEXTURE VIEW
        trailerTextureView =
                TextureView(context).apply {
                    layoutParams =
                            FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            )
                    visibility = View.INVISIBLE
                    alpha = 0f
                }
        rootContainer.addView(trailerTextureView)

        trailerTextureView.surfaceTextureListener =
                object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        Log.d("NativeCategoryManager", "✅ Surface disponible:  ${width}x$height")
                        trailerSurface = Surface(surface)
                        isSurfaceReady = true

                        pendingTrailerUrl?.let { url ->
                            Log.d("NativeCategoryManager", "▶️ Reproduciendo trailer pendiente")
                            // pendingTrailerUrl is cleared before playTrailer runs. The call then
                            // sees a ready surface and plays, and the same URL is not replayed on
                            // a later surface.
                            pendingTrailerUrl = null
                            playTrailer(url)
                        }
                    }

                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

                    // The player is released before the Surface wrapper, so it stops drawing into
                    // a surface that is going away. Returning true tells the TextureView to
                    // release the SurfaceTexture itself.
                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        isSurfaceReady = false
                        releaseMediaPlayer()
                        trailerSurface?.release()
                        trailerSurface = null
                        return true
                    }

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                }

        // GRADIENTE OSCURO
        val gradientOverlay =
                View(context).apply {
                    layoutParams =
                            FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            )
                    background =
                            GradientDrawable(
                                    GradientDrawable.Orientation.TOP_BOTTOM,
                                    intArrayOf(
                                            Color.parseColor("#AA000000"),
                                            Color.parseColor("#88000000"),
                                            Color.parseColor("#EE000000")
                                    )
                            )
                }
        rootContainer.addView(gradientOverlay)

        // LOGO
        logoView =
                ImageView(context).apply {
                    layoutParams =
                            FrameLayout.LayoutParams(px(120), px(60)).apply {
                                gravity = Gravity.TOP or Gravity.END
                                topMargin = px(20)
                                rightMargin = px(30)
                            }
                    setImageResource(com.prinolix.iptv.R.mipmap.ic_banner_foreground)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    alpha = 0.9f
                }
        rootContainer.addView(logoView)

        // CONTENIDO PRINCIPAL
        val contentContainer =
                LinearLayout(context).apply {
                    layoutParams =
                            FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            )
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(Color.TRANSPARENT)
                }

        // HERO VIEW
        heroView =
                LazyHeroView(context).apply {
                    // Hero auto-scroll is off from the start, and showCategory and the category
                    // moves switch it off again on each change.
                    enableAutoScroll(false)
                    onItemClick = { item -> playItem(item) }
                    // The hero requests and cancels trailers through these hooks, so all trailer
                    // scheduling stays in this manager.
                    onRequestTrailer = { item -> scheduleTrailerLoad(item) }
                    onCancelTrailer = { cancelTrailerLoad() }
                }
        contentContainer.addView(heroView)

        // CONTENEDOR DE INFO
        categoryInfoContainer =
                LinearLayout(context).apply {
                    layoutParams =
                            LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            .apply {
                                topMargin = px(10)
                                leftMargin = px(80)
                                rightMargin = px(80)
                            }
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    visibility = View.VISIBLE
                }

        categoryTitleView =
                TextView(context).apply {
                    layoutParams =
                            LinearLayout.LayoutParams(
                                    0,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    1f
                            )
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, px(20).toFloat())
                    setTextColor(Color.WHITE)
                    typeface = Typeface.DEFAULT_BOLD
                    setShadowLayer(4f, 2f, 2f, Color.BLACK)
                    text = ""
                }
        categoryInfoContainer.addView(categoryTitleView)

        categoryCounterView =
                TextView(context).apply {
                    layoutParams =
                            LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            .apply { rightMargin = px(15) }
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, px(14).toFloat())
                    setTextColor(HomeConstants.PRIMARY_ORANGE)
                    typeface = Typeface.DEFAULT_BOLD
                    background =
                            GradientDrawable().apply {
                                cornerRadius = px(8).toFloat()
                                setColor(Color.parseColor("#40000000"))
                            }
                    setPadding(px(12), px(6), px(12), px(6))
                }
        categoryInfoContainer.addView(categoryCounterView)

        itemCounterView =
                TextView(context).apply {
                    layoutParams =
                            LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, px(14).toFloat())
                    setTextColor(Color.WHITE)
                    typeface = Typeface.DEFAULT
                    background =
                            GradientDrawable().apply {
                                cornerRadius = px(8).toFloat()
                                setColor(Color.parseColor("#40FF6A00"))
                            }
                    setPadding(px(12), px(6), px(12), px(6))
                }
        categoryInfoContainer.addView(itemCounterView)

        contentContainer.addView(categoryInfoContainer)

        // STRIP DE CONTENIDO
        val stripWrapper =
                FrameLayout(context).apply {
                    layoutParams =
                            LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    0,
                                    1f
                            )
                            .apply { topMargin = px(10) }
                }

        categoryStrip =
                LazyContentStripView(context).apply {
                    setTitle("")
                    visibility = View.VISIBLE

                    // setCategoryMode is looked up by reflection and passed currentTipo, which
                    // setup has already updated. If the strip has no such method, the exception is
                    // swallowed.
                    try {
                        val method = javaClass.getMethod("setCategoryMode", Int::class.javaPrimitiveType)
                        method.invoke(this, currentTipo)
                    } catch (e: Exception) {}

                    onItemClick = { item ->
                        Log.d("NativeCategoryManager", "📺 onItemClick triggered para: ${item.titulo} (tipo: ${item.tipo})")
                        playItem(item)
                    }

                    // Applies the same updates as the left and right key handlers, so focus
                    // changes made inside the strip also refresh the hero, backdrop, counters and
                    // batch filling.
                    onItemFocus = { item ->
                        heroView.showPreview(item)
                        updateBackground(item)
                        updateCounters()
                        checkLazyLoad()
                    }

                    onFavoriteAdded = { item -> showFavoriteToast(item, true) }
                    onFavoriteRemoved = { item -> showFavoriteToast(item, false) }
                }
        stripWrapper.addView(categoryStrip)
        contentContainer.addView(stripWrapper)

        // HINT
        val hintText =
                TextView(context).apply {
                    layoutParams =
                            LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            .apply {
                                gravity = Gravity.END
                                rightMargin = px(15)
                                bottomMargin = px(10)
                            }
                    // The language is read once, when the views are built, so the hint and the
                    // loading text change only when setup runs again.
                    text =
                            if (stateManager.currentLanguage == "es")
                                    "←/→ mover · OK reproducir · ↑/↓ categoría · PLAY favorito"
                            else "←/→ move · OK play · ↑/↓ category · PLAY favorite"
                    textSize = 10f
                    setTextColor(Color.parseColor("#99FFFFFF"))
                }
        contentContainer.addView(hintText)

        rootContainer.addView(contentContainer)

        createLoadingOverlay()
    }

    // ═══════════════════════════════════════════════════════════════
    // LAZY LOADING
    // ═══════════════════════════════════════════════════════════════

    private fun checkLazyLoad() {
        // items holds what has been loaded so far and allItems holds the whole category. Example:
        // with 150 of 400 loaded and a threshold of 30, a fill starts once the strip position
        // reaches 120. At position 119, or once all 400 are loaded, nothing happens.
        val data = categoryData ?: return
        val category = data.categories.getOrNull(currentCategoryIndex) ?: return
        val currentIndex = categoryStrip.getCurrentIndex()
        val visibleCount = category.items.size
        val totalCount = category.allItems.size

        if (visibleCount < totalCount && currentIndex >= visibleCount - PRELOAD_THRESHOLD) {
            fillNextBatch(category, visibleCount, totalCount)
        }
    }

    private fun fillNextBatch(category: CategoryDataRepository.Category, currentVisible: Int, totalAvailable: Int) {
        // Only one fill runs at a time. A focus event during a fill is dropped, and the next move
        // after the fill finishes checks again.
        if (fillJob?.isActive == true) return

        // Launched on Main. FillNextBatch receives the counts captured when the fill was
        // requested.
        fillJob = CoroutineScope(Dispatchers.Main).launch {
            FillNextBatch(currentVisible, this@NativeCategoryManager, totalAvailable, category).execute()
        }
    }

    private fun createLoadingOverlay() {
        loadingOverlay =
                FrameLayout(context).apply {
                    layoutParams =
                            FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            )
                    setBackgroundColor(Color.parseColor("#EE000000"))
                    // The high elevation keeps the overlay above its siblings in addition to being
                    // added last.
                    elevation = 100f
                    visibility = View.GONE

                    addView(
                            ProgressBar(context).apply {
                                layoutParams =
                                        FrameLayout.LayoutParams(px(60), px(60)).apply {
                                            gravity = Gravity.CENTER
                                        }
                                indeterminateDrawable.setTint(HomeConstants.PRIMARY_ORANGE)
                            }
                    )
                    addView(
                            TextView(context).apply {
                                layoutParams =
                                        FrameLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT
                                        )
                                .apply {
                                    gravity = Gravity.CENTER
                                    topMargin = px(80)
                                }
                                text = if (stateManager.currentLanguage == "es") "Cargando..." else "Loading..."
                                setTextColor(Color.WHITE)
                                setTextSize(14f)
                            }
                    )
                }
        rootContainer.addView(loadingOverlay)
    }

    private fun updateBackground(item: MovieItem) {
        // Uses item.fondo, falling back to item.poster when it is empty. Nothing loads if both are
        // empty or before createViews has built the backdrop.
        val imageUrl = item.fondo.ifEmpty { item.poster }
        if (imageUrl.isNotEmpty() && ::fullScreenBackground.isInitialized) {
            ImageLoader.load(imageUrl, fullScreenBackground, 1280, 720)
        }
    }

    internal fun updateCounters() {
        val data = categoryData ?: return
        val totalCategories = data.categories.size
        // Shown one-based: the third of 12 categories reads 📂 3/12.
        categoryCounterView.text = "📂 ${currentCategoryIndex + 1}/$totalCategories"
        updateItemCounter()
    }

    private fun updateItemCounter() {
        val data = categoryData ?: return
        val category = data.categories.getOrNull(currentCategoryIndex) ?: return
        // The total comes from allItems, so it shows the full category size even when only part of
        // it is loaded. Position 0 of a 400-item category reads 🎬 1/400.
        val totalInCategory = category.allItems.size
        val selectedIndex = categoryStrip.getCurrentIndex() + 1
        itemCounterView.text = "🎬 $selectedIndex/$totalInCategory"
    }

    private fun showFavoriteToast(item: MovieItem, isAdded: Boolean) {
        val message =
                if (isAdded) {
                    if (stateManager.currentLanguage == "es") "⭐ ${item.titulo} agregado a favoritos"
                    else "⭐ ${item.titulo} added to favorites"
                } else {
                    if (stateManager.currentLanguage == "es") "❌ ${item.titulo} eliminado de favoritos"
                    else "❌ ${item.titulo} removed from favorites"
                }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs on Main and first waits for any preload job, so a running preload finishes before this
     * fetch starts. It then fetches the category list again and fully loads only the first
     * category before hiding the overlay. An empty list, a failed first load or an exception goes
     * to showError. Categories after the first are filled afterwards by
     * preloadRemainingCategories.
     */
    private fun loadInitialData() {
        showLoading(true)

        CoroutineScope(Dispatchers.Main).launch {
            try {
                preloadJob?.join()

                val data = repository.fetchCategories(currentTipo, stateManager.currentLanguage)
                if (data.categories.isEmpty()) {
                    showError(
                            if (stateManager.currentLanguage == "es") "No se encontraron categorías"
                            else "No categories found"
                    )
                    return@launch
                }

                categoryData = data
                currentCategoryIndex = 0

                val firstCategory = data.categories.first()
                val success = withContext(Dispatchers.IO) { repository.loadFullCategory(firstCategory, currentTipo, stateManager.currentLanguage) }

                // Set even when the first category failed to load, so a later setup with the same
                // tipo shows category 0 directly.
                isDataReady = true
                showLoading(false)

                if (success) showCategory(0) else showError("Error cargando contenido")
                preloadRemainingCategories()
            } catch (e: Exception) {
                Log.e("NativeCategoryManager", "❌ loadInitialData: ${e.message}")
                showError("Error:  ${e.message}")
            }
        }
    }

    /**
     * Walks the category list captured at launch, starting at index 1 because loadInitialData has
     * already loaded index 0. It skips loaded categories and pauses 300 ms between steps.
     */
    private fun preloadRemainingCategories() {
        val data = categoryData ?: return
        val categories = data.categories
        CoroutineScope(Dispatchers.IO).launch {
            for (i in 1 until categories.size) {
                val category = categories[i]
                if (!category.isLoaded) repository.loadFullCategory(category, currentTipo, stateManager.currentLanguage)
                kotlinx.coroutines.delay(300)
            }
        }
    }

    /**
     * Ignores out-of-range indexes. A loaded, non-empty category is shown at once and the next one
     * is loaded ahead on IO. Otherwise the category is loaded first. Example with 5 categories:
     * showing 2 prefetches 3 if it is not loaded yet, and showing 4 prefetches nothing.
     */
    private fun showCategory(index: Int) {
        val data = categoryData ?: return
        val categories = data.categories
        if (index < 0 || index >= categories.size) return

        // Every category switch stops the current trailer, since the focused item is about to
        // change.
        cancelTrailerLoad()
        currentCategoryIndex = index
        val category = categories[index]

        if (::categoryTitleView.isInitialized) categoryTitleView.text = "${category.icon} ${category.name}"
        if (::heroView.isInitialized) heroView.enableAutoScroll(false)

        if (category.isLoaded && category.items.isNotEmpty()) {
            displayCategoryContent(category)
            CoroutineScope(Dispatchers.IO).launch {
                val nextIndex = index + 1
                if (nextIndex < categories.size && !categories[nextIndex].isLoaded) {
                    repository.loadFullCategory(categories[nextIndex], currentTipo, stateManager.currentLanguage)
                }
            }
        } else {
            loadCategoryInBackground(category, index)
        }
    }

    /**
     * Replaces the strip contents, then restores the saved position or focuses the current card.
     * After that it syncs the counters, hero and backdrop to the selected item.
     */
    private fun displayCategoryContent(category: CategoryDataRepository.Category) {
        if (!::categoryStrip.isInitialized) return

        categoryStrip.setItems(category.items)

        // A saved position is applied after layout through post, by reflection on setSelection or
        // setCurrentPosition, whichever the strip class exposes first. Failures are ignored.
        if (category.currentIndex > 0) {
            categoryStrip.post {
                try {
                    val setSelectionMethod = categoryStrip.javaClass.methods.find { it.name == "setSelection" || it.name == "setCurrentPosition" }
                    setSelectionMethod?.invoke(categoryStrip, category.currentIndex)
                } catch (e: Exception) {}
            }
        } else {
            categoryStrip.requestFocusOnCurrentCard()
        }

        updateCounters()

        // Falls back to the first item when the strip index is outside the new list.
        val selectedItem = category.items.getOrNull(categoryStrip.getCurrentIndex()) ?: category.items.firstOrNull()
        if (::heroView.isInitialized && selectedItem != null) {
            heroView.showPreview(selectedItem)
            updateBackground(selectedItem)
        }
    }

    private fun loadCategoryInBackground(category: CategoryDataRepository.Category, index: Int) {
        if (::categoryTitleView.isInitialized) categoryTitleView.text = "${category.icon} ${category.name} ⏳"

        CoroutineScope(Dispatchers.Main).launch {
            val success = withContext(Dispatchers.IO) { repository.loadFullCategory(category, currentTipo, stateManager.currentLanguage) }

            // Drops the result if the user switched categories while it loaded. Example: while
            // index 3 is loading the user presses DOWN to index 4, so this returns early and
            // showCategory(4) decides what is displayed.
            if (currentCategoryIndex != index) return@launch
            if (::categoryTitleView.isInitialized) categoryTitleView.text = "${category.icon} ${category.name}"

            // A failed load and a loaded but empty category show the same short toast.
            if (success && category.items.isNotEmpty()) displayCategoryContent(category)
            else Toast.makeText(context, if (stateManager.currentLanguage == "es") "Categoría vacía" else "Empty category", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Saves the strip position of the category being left, then wraps backward: from index 0 of 5
     * categories it goes to index 4.
     */
    private fun previousCategory() {
        val data = categoryData ?: return
        val categories = data.categories
        if (categories.isEmpty()) return
        saveCurrentCategoryIndex()
        val newIndex = if (currentCategoryIndex > 0) currentCategoryIndex - 1 else categories.size - 1
        if (::heroView.isInitialized) heroView.enableAutoScroll(false)
        showCategory(newIndex)
    }

    /**
     * Wraps forward: DOWN from the last of 5 categories (index 4) returns to index 0.
     */
    private fun nextCategory() {
        val data = categoryData ?: return
        val categories = data.categories
        if (categories.isEmpty()) return
        saveCurrentCategoryIndex()
        val newIndex = if (currentCategoryIndex < categories.size - 1) currentCategoryIndex + 1 else 0
        if (::heroView.isInitialized) heroView.enableAutoScroll(false)
        showCategory(newIndex)
    }

    /**
     * Stores the strip position in the category object, so displayCategoryContent can restore it
     * when the user comes back.
     */
    private fun saveCurrentCategoryIndex() {
        val data = categoryData ?: return
        val category = data.categories.getOrNull(currentCategoryIndex) ?: return
        if (::categoryStrip.isInitialized) category.currentIndex = categoryStrip.getCurrentIndex()
    }

    /**
     * Opening any item stops the auto-hide countdown and the trailer first. item.tipo picks the
     * path. "serie" opens the series detail screen. "movie" plays urlVideo directly, or fetches
     * the URL when urlVideo is empty and the id is neither empty nor "0". Anything else shows a
     * toast.
     */
    private fun playItem(item: MovieItem) {
        Log.e("NativeCategoryManager", "▶️ Reproduciendo: ${item.titulo} (tipo: ${item.tipo})")
        cancelAutoHide()
        cancelTrailerLoad()

        when (item.tipo) {
            "serie" -> openSeriesDetail(item)
            "movie" -> when {
                item.urlVideo.isNotEmpty() -> openExoPlayer(item, null, null)
                item.id.isNotEmpty() && item.id != "0" -> fetchVideoUrlAndPlay(item)
                else -> Toast.makeText(context, if (stateManager.currentLanguage == "es") "Video no disponible" else "Video not available", Toast.LENGTH_SHORT).show()
            }
            else -> Toast.makeText(context, "Tipo de contenido no soportado", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The extras carry the series id, title and images, plus the user and profile ids passed to
     * setup.
     */
    private fun openSeriesDetail(item: MovieItem) {
        val intent = Intent(context, SeriesDetailActivity::class.java).apply {
            putExtra("SERIE_ID", item.id)
            putExtra("SERIE_TITULO", item.titulo)
            putExtra("SERIE_POSTER", item.poster)
            putExtra("SERIE_BACKGROUND", item.fondo)
            putExtra("ID_USUARIO", currentUserId)
            putExtra("ID_PERFIL", currentProfileId)
        }
        context.startActivity(intent)
    }

    /**
     * Shows the overlay, runs the blocking fetchMovieDetails on IO, and hides the overlay on every
     * path before acting on the result. A non-empty URL opens the player with a copy of the item
     * carrying that URL. An empty URL or a null result shows a toast.
     */
    private fun fetchVideoUrlAndPlay(item: MovieItem) {
        showLoading(true)

        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = withContext(Dispatchers.IO) { fetchMovieDetails(item.id, currentTipo) }

                showLoading(false)

                if (result != null) {
                    if (result.videoUrl.isNotEmpty()) {
                        openExoPlayer(item.copy(urlVideo = result.videoUrl), result.recommendationsJson, result.episodesJson)
                    } else {
                        Toast.makeText(context, if (stateManager.currentLanguage == "es") "Video no disponible" else "Video not available", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, if (stateManager.currentLanguage == "es") "Error al cargar video" else "Error loading video", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                showLoading(false)
                Toast.makeText(context, if (stateManager.currentLanguage == "es") "Error al cargar video" else "Error loading video", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // FETCH DETALLES
    // ═══════════════════════════════════════════════════════════════

    internal data class MovieDetails(
            val videoUrl: String,
            val recommendationsJson: String?,
            val episodesJson: String?
    )

    /**
     * Blocking HTTP call, so callers run it on IO. It returns null on a non-200 answer or any
     * exception, including unparsable JSON.
     */
    internal fun fetchMovieDetails(movieId: String, tipo: Int): MovieDetails? {
        var connection: HttpURLConnection? = null

        return try {
            val urlString = "$MOVIE_DETAIL_URL$movieId"

            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("X-Requested-With", "fetch")
            connection.connectTimeout = 10000 // 10 seconds
            connection.readTimeout = 10000 // 10 seconds

            if (connection.responseCode != 200) {
                connection.disconnect()
                return null
            }

            // Read response
            val responseStr = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(responseStr)

            // "url" takes priority over "url_video"; when "url" is an array, its first entry is
            // used. Example: ["a","b"] gives a, an empty array gives an empty string, and a
            // numeric url also gives an empty string without falling back to url_video.
            val videoUrl =
                    when {
                        json.has("url") -> {
                            val urlValue = json.opt("url")
                            when (urlValue) {
                                is JSONArray -> if (urlValue.length() > 0) urlValue.optString(0, "") else ""
                                is String -> urlValue
                                else -> ""
                            }
                        }
                        json.has("url_video") -> json.optString("url_video", "")
                        else -> ""
                    }

            // Episodes are kept only when tipo is not 1. Recommendations are kept for every tipo
            // and are null when the field is missing or is not an array.
            val episodesJson = if (tipo != 1) json.optJSONArray("episodes")?.toString() else null
            val recomendationsJson = json.optJSONArray("recommendations")?.toString()

            connection.disconnect()
            MovieDetails(videoUrl, recomendationsJson, episodesJson)
        } catch (e: Exception) {
            connection?.disconnect()
            null
        }
    }

    /**
     * The tipo extra follows currentTipo, not item.tipo. Tipo 1 sends movie. Any other value sends
     * series, plus the episodes JSON under serie when present. Recommendations go under the movie
     * key whenever present, and savedTime is sent as a string.
     */
    private fun openExoPlayer(item: MovieItem, recommendationsJson: String?, episodesJson: String?) {
        val intent = Intent(context, ExoPlayerActivity::class.java).apply {
            putExtra("url", item.urlVideo)
            putExtra("title", item.titulo)
            putExtra("poster", item.poster)
            putExtra("id", item.contentId)
            putExtra("savedTime", item.savedTime.toString())
            putExtra("sinopsis", item.sinopsis)
            putExtra("id_usuario", currentUserId)
            putExtra("id_perfil", currentProfileId)
            putExtra("background", item.fondo)
            if (currentTipo == 1) {
                putExtra("tipo", "movie")
            } else {
                putExtra("tipo", "series")
                episodesJson?.let { putExtra("serie", it) }
            }
            recommendationsJson?.let { putExtra("movie", it) }
        }
        context.startActivity(intent)
    }

    // ═══════════════════════════════════════════════════════════════
    // UTILIDADES
    // ═══════════════════════════════════════════════════════════════

    private fun showLoading(show: Boolean) {
        // Does nothing before createViews has built the overlay.
        if (::loadingOverlay.isInitialized) loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Hides the overlay first so the error is not left behind it, then passes the message to
     * onError if one is set.
     */
    private fun showError(message: String) {
        showLoading(false)
        Log.e("NativeCategoryManager", "❌ Error: $message")
        onError?.invoke(message)
    }

    /**
     * Handles only ACTION_DOWN, and returns false for every key until setup has built the strip. A
     * false return leaves the key to the caller. LEFT and RIGHT move within the strip and hide the
     * menu. UP on category 0 shows the menu and returns false; elsewhere it goes back one
     * category. DOWN goes forward with wrap. OK and ENTER select the current item.
     */
    fun handleKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        if (event == null || event.action != KeyEvent.ACTION_DOWN) return false
        if (!::categoryStrip.isInitialized) return false

        return when (keyCode) {
            // Returns the result of onPlayPressed unchanged, so the strip decides whether PLAY was
            // consumed.
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->
                    categoryStrip.onPlayPressed()
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                categoryStrip.moveLeft()
                updateCounters()
                checkLazyLoad()
                hideTopMenu()
                isAtFirstCategoryFromBack = false
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                categoryStrip.moveRight()
                updateCounters()
                checkLazyLoad()
                hideTopMenu()
                isAtFirstCategoryFromBack = false
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                // On the first category UP is not consumed. The menu is shown and kept up by
                // cancelling auto-hide, and the caller can move focus upward.
                if (currentCategoryIndex == 0) {
                    showTopMenu()
                    cancelAutoHide()
                    isAtFirstCategoryFromBack = false
                    false
                } else {
                    previousCategory()
                    hideTopMenu()
                    isAtFirstCategoryFromBack = false
                    true
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                nextCategory()
                hideTopMenu()
                isAtFirstCategoryFromBack = false
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                categoryStrip.selectCurrentItem()
                true
            }
            // BACK flow. From any other category it jumps to category 0, shows the sections and
            // sets the flag. On category 0 with the flag set, it opens the side menu and clears
            // the flag. On category 0 without the flag, it shows the sections and sets the flag.
            // Example: on category 3, BACK then BACK gives the sections, then the side menu.
            KeyEvent.KEYCODE_BACK -> {
                if (currentCategoryIndex != 0) {
                    showCategory(0)
                    showTopMenu()
                    cancelAutoHide()
                    onNavigateToSections?.invoke()
                    isAtFirstCategoryFromBack = true
                    true
                } else {
                    if (isAtFirstCategoryFromBack) {
                        showTopMenu()
                        cancelAutoHide()
                        onOpenSideMenu?.invoke()
                        isAtFirstCategoryFromBack = false
                        true
                    } else {
                        showTopMenu()
                        cancelAutoHide()
                        onNavigateToSections?.invoke()
                        isAtFirstCategoryFromBack = true
                        true
                    }
                }
            }
            else -> false
        }
    }

    /**
     * Drops the cached data and the image cache, stops the fill, trailer and preload jobs, then
     * reloads from scratch behind the overlay. The current tipo and views are kept.
     */
    fun refresh() {
        isDataReady = false
        categoryData = null
        fillJob?.cancel()
        cancelTrailerLoad()
        ImageLoader.clearCache()
        preloadJob?.cancel()
        loadInitialData()
    }

    /**
     * Stops the tracked jobs, the auto-hide timer and the trailer, releases the player and the
     * surface, and cancels and clears image loading. The views stay in the container, and setup
     * must run again before the manager is used.
     */
    fun destroy() {
        fillJob?.cancel()
        preloadJob?.cancel()
        cancelAutoHide()
        cancelTrailerLoad()
        releaseMediaPlayer()
        trailerSurface?.release()
        ImageLoader.cancelAll()
        ImageLoader.clearCache()
        isSetup = false
        isDataReady = false
    }
}
