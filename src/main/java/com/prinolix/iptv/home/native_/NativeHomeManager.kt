/*
 * Builds and drives a TV-style home screen inside a supplied FrameLayout, with a hero carousel,
 * three horizontal strips (history, recent, premieres), a full-screen backdrop and a trailer layer
 * at reduced volume. setup creates the views once, then either renders data that is already loaded
 * or starts preloadData. preloadData fetches home data, history and section totals in parallel on
 * IO threads, renders them on the main thread and, unless the cache passes its freshness check,
 * refreshes from the network. handleKeyEvent moves between the four HomeNavigationMode states and
 * along the visible strip; each move updates the backdrop and counter, cancels pending trailers
 * and may ask for the next page of items. A trailer starts 5 s after the hero requests it and
 * plays through MediaPlayer onto the TextureView's Surface, waiting for that Surface when it does
 * not exist yet.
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
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.toColorInt

import com.prinolix.iptv.ExoPlayerActivity
import com.prinolix.iptv.R
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.UiUtils

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * NativeHomeManager con ESTRENOS 🎬
 * Muestra el número de la posición actual (ej: "🎬 1/300")
 * Trailer autoplay con 5s de delay usando bif como key, volumen al 30%
 * Fondo cambia inmediatamente al mover cursor
 * Trailer inicia después de que cargue la Surface
 */
class NativeHomeManager(
    internal val context: Context,
    internal val stateManager: HomeStateManager
) {

    companion object {
        private const val TAG = "NativeHomeManager"
        /**
         * fetchMovieDetails appends the movie id directly to this prefix, with no encoding step.
         */
        private const val MOVIE_DETAIL_URL = "https://media.example/v4/api/vistamovie.php?cve="
    }

    // ==================================================================================
    // 🟢 ESTADOS DE NAVEGACIÓN
    // ==================================================================================
    enum class HomeNavigationMode {
        /**
         * HERO is the starting mode: the carousel auto-scrolls and the top menu is shown. Each
         * other mode shows exactly one strip and hides the top menu. The down arrow walks HERO,
         * CONTINUE_WATCHING (skipped when empty), RECENT, ESTRENOS, and the up arrow walks back.
         */
        HERO,
        CONTINUE_WATCHING,
        RECENT,
        ESTRENOS
    }

    /**
     * The delay is in milliseconds and is posted on hideHandler, so selecting another item within
     * 5000 ms cancels it before any network call is made.
     */
    private val TRAILER_DELAY = 5000L
    private val TRAILER_API_URL = "https://media.example/v4/1/trailer.php?id="
    /**
     * The value applies separately to the connect timeout and the read timeout in fetchTrailerUrl;
     * it is in milliseconds.
     */
    private val TRAILER_TIMEOUT = 5000

    internal val repository = HomeDataRepository()
    private lateinit var rootContainer: FrameLayout
    /**
     * Drives getCurrentStrip, the counter, lazy loading and key handling. Only navigateToMode
     * assigns it.
     */
    private var currentMode = HomeNavigationMode.HERO
    /**
     * Set by setup and preloadData. refresh reuses it, and openExoPlayer sends it as the
     * "id_perfil" extra.
     */
    internal var currentProfileId: String = ""

    // ==================================================================================
    // 🔥 PAGINACIÓN - Puntero al catálogo completo
    // ==================================================================================
    private val BATCH_SIZE = 150
    /**
     * BATCH_SIZE caps how many recent and premiere items a network fetch renders at first.
     * checkLazyLoad asks for more once focus is within PRELOAD_THRESHOLD of the loaded end. For
     * example, with 150 items loaded, index 120 triggers a request and index 119 does not.
     */
    private val PRELOAD_THRESHOLD = 30

    /**
     * Totals are full catalog sizes and loaded counts are how many items the strips hold. Paging
     * runs only while loaded is below total, and the counter shows the total when it is above
     * zero. A total of 0 therefore turns paging off and makes the counter fall back to the strip's
     * own count. refresh resets all four values to 0.
     */
    private var recentTotalCount = 0
    private var estrenosTotalCount = 0
    internal var recentLoadedCount = 0
    internal var estrenosLoadedCount = 0

    // ==================================================================================
    // COMPONENTES UI
    // ==================================================================================
    private lateinit var fullScreenBackground: ImageView
    /**
     * These lateinit views, like fullScreenBackground above, are assigned only in createViews.
     * Reading any of them before setup has built the views throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var logoView: ImageView
    private lateinit var heroView: LazyHeroView
    private lateinit var continueWatchingStrip: LazyContentStripView
    internal lateinit var recentStrip: LazyContentStripView
    internal lateinit var estrenosStrip: LazyContentStripView
    private lateinit var loadingOverlay: FrameLayout
    private lateinit var itemCounterView: TextView
    private lateinit var sectionInfoContainer: LinearLayout
    private lateinit var sectionTitleView: TextView

    // TRAILER COMPONENTES
    internal lateinit var trailerTextureView: TextureView
    /**
     * At most one player exists at a time: playTrailer releases the previous player before it
     * builds a new one, and releaseMediaPlayer sets this back to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Wraps the TextureView's SurfaceTexture. It is created in onSurfaceTextureAvailable and
     * released in onSurfaceTextureDestroyed or destroy.
     */
    internal var trailerSurface: Surface? = null
    /**
     * True only between the available and destroyed callbacks. playTrailer requires it together
     * with a non-null trailerSurface.
     */
    internal var isSurfaceReady = false
    /**
     * Set only in the prepared listener, so it stays false while prepareAsync is buffering.
     * stopTrailer uses it to choose between a fade-out and an immediate hide.
     */
    private var isTrailerPlaying = false
    /**
     * Holds at most one URL that was requested before the Surface existed. A newer request
     * overwrites it, and cancelTrailerLoad clears it.
     */
    internal var pendingTrailerUrl: String? = null

    /**
     * Invoked only for items whose tipo is "serie"; movies are opened from this class directly.
     */
    var onPlayVideo: ((MovieItem) -> Unit)? = null
    /**
     * Receives the showError message, after the loading overlay has been hidden.
     */
    var onError: ((String) -> Unit)? = null

    // DATOS
    private var homeData: HomeData? = null
    /**
     * cachedHomeData is the data waiting to be rendered. homeData becomes non-null only when
     * renderDataToViews pushes data into the views, and updateFromNetwork checks homeData == null
     * to decide whether network data still needs rendering.
     */
    private var cachedHomeData: HomeData? = null
    /**
     * History from the preload. A null or empty list leaves continueWatchingStrip untouched during
     * rendering.
     */
    private var cachedHistory: List<MovieItem>? = null

    // CALLBACKS
    var onShowTopMenu: (() -> Unit)? = null
    /**
     * These callbacks fire only when isTopMenuVisible actually changes, so repeated show or hide
     * calls invoke them once.
     */
    var onHideTopMenu: (() -> Unit)? = null
    /**
     * Fired by BACK from any strip mode. onOpenSideMenu below is fired by BACK in HERO mode.
     */
    var onNavigateToSections: (() -> Unit)? = null
    var onOpenSideMenu: (() -> Unit)? = null

    /**
     * Main-looper handler shared by the top-menu auto-hide and the trailer delay. Each
     * removeCallbacks targets a specific Runnable, so cancelling one never drops the other.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    /**
     * DELAY_INITIAL applies after setup and on each return to HERO. DELAY_NAVIGATION applies after
     * each left or right move inside HERO.
     */
    private val DELAY_INITIAL = 8000L
    private val DELAY_NAVIGATION = 4000L
    /**
     * Starts true, so the first hideTopMenu fires onHideTopMenu and the first showTopMenu does
     * nothing.
     */
    private var isTopMenuVisible = true

    /**
     * Every size and margin in createViews passes through UiUtils.scale, so layout values are
     * design units rather than raw pixels.
     */
    private fun px(value: Int): Int = UiUtils.scale(context, value)

    // ==================================================================================
    // TRAILER FUNCTIONS CON DELAY DE 5 SEGUNDOS
    // ==================================================================================

    private fun scheduleAutoHide(delay: Long) {
        // Removing the pending hide first leaves at most one queued, so each call restarts the
        // countdown instead of stacking hides.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, delay)
    }

    private fun cancelAutoHide() {
        hideHandler.removeCallbacks(hideRunnable)
    }

    /**
     * All property initializers run during construction, and scheduleAutoHide can only be called
     * afterwards, so this Runnable is always set before it is posted.
     */
    private val hideRunnable = Runnable { hideTopMenu() }

    private fun hideTopMenu() {
        if (isTopMenuVisible) {
            isTopMenuVisible = false
            onHideTopMenu?.invoke()
        }
    }

    private fun showTopMenu() {
        if (!isTopMenuVisible) {
            isTopMenuVisible = true
            onShowTopMenu?.invoke()
        }
    }

    /**
     * The coroutine started once the delay expires. cancelTrailerLoad cancels it together with the
     * delayed Runnable, so only the most recent item can lead to playback.
     */
    private var trailerJob: Job? = null
    private var trailerDelayRunnable: Runnable? = null

    private fun scheduleTrailerLoad(item: MovieItem) {
        // Cancelling first means any request, even one for an item without a trailer, stops the
        // current trailer and discards older pending ones.
        cancelTrailerLoad()

        // An empty value, "0" and the literal text "null" all mean no trailer. Nothing is
        // scheduled, but the previous trailer was already stopped above.
        if (item.bif.isEmpty() || item.bif == "0" || item.bif == "null") {
            Log.d(TAG, "⏭️ Item sin BIF, no hay trailer:  ${item.titulo}")
            return
        }

        Log.d(TAG, "⏰ Programando trailer para '${item.titulo}' en ${TRAILER_DELAY / 1000}s (bif: ${item.bif})")

        // The reference is kept so cancelTrailerLoad can remove exactly this Runnable from the
        // shared handler.
        trailerDelayRunnable = Runnable { loadAndPlayTrailer(item) }
        hideHandler.postDelayed(trailerDelayRunnable!!, TRAILER_DELAY)
    }

    /**
     * The pending delay, the running job and the parked URL are all cleared before the stop.
     * Clearing pendingTrailerUrl keeps a later onSurfaceTextureAvailable from starting an outdated
     * trailer.
     */
    private fun cancelTrailerLoad() {
        trailerDelayRunnable?.let {
            hideHandler.removeCallbacks(it)
        }
        trailerDelayRunnable = null

        trailerJob?.cancel()
        trailerJob = null

        pendingTrailerUrl = null
        stopTrailer()
    }

    private fun loadAndPlayTrailer(item: MovieItem) {
        // A new main-thread scope is used, and its job is stored so the next cancelTrailerLoad can
        // cancel it.
        trailerJob = CoroutineScope(Dispatchers.Main).launch { loadAndPlayTrailerBody(item) }
    }

    /**
     * Consulta el endpoint de trailer usando el código BIF del contenido.
     * Respuesta: JSON con "url" o false
     */
    internal suspend fun fetchTrailerUrl(imdbId: String): String? = withContext(Dispatchers.IO) {
        // The result is null on a non-200 status, an empty or "false" body, a body that is not a
        // JSON object, a missing or unusable "url", or any exception. The finally block
        // disconnects in every case.
        var connection: HttpURLConnection? = null
        try {
            val url = URL(TRAILER_API_URL + imdbId)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = TRAILER_TIMEOUT
            connection.readTimeout = TRAILER_TIMEOUT

            // Reading responseCode performs the request. Any status other than 200, redirects
            // included, yields null without reading the body.
            if (connection.responseCode != 200) return@withContext null

            val response = connection.inputStream.bufferedReader().use { it.readText() }
            Log.d(TAG, "📡 Respuesta trailer API: $response")

            // La API retorna "false" cuando no hay trailer
            if (response.trim() == "false" || response.trim().isEmpty()) return@withContext null

            // JSONObject throws on a body that is not an object, for example an array; the catch
            // below turns that into null.
            val json = JSONObject(response)
            val trailerUrl = json.optString("url", "")
            // optString returns the text "null" for a JSON null value, so that case is rejected
            // here along with the empty default.
            if (trailerUrl.isNotEmpty() && trailerUrl != "null") trailerUrl else null
        } catch (e: Exception) {
            Log.e(TAG, "❌ fetchTrailerUrl error:  ${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Reproduce el trailer usando MediaPlayer + TextureView.
     * Solo inicia si la Surface está lista; si no, guarda la URL pendiente
     * para reproducir cuando onSurfaceTextureAvailable se dispare.
     */
    internal fun playTrailer(url: String) {
        // When the Surface is missing, the URL is parked, and onSurfaceTextureAvailable later
        // calls this method again with it.
        if (!isSurfaceReady || trailerSurface == null) {
            // La Surface aún no está creada: guardar URL y reproducir cuando esté lista
            pendingTrailerUrl = url
            return
        }

        try {
            // The previous player is released before the new one is created, so two players never
            // draw into the same Surface.
            releaseMediaPlayer()

            Log.d(TAG, "🎬 Creando MediaPlayer para:  $url")

            val player = MediaPlayer().apply {
                setDataSource(url)
                setSurface(trailerSurface)
                isLooping = false
                // The arguments are per-channel volume scalars from 0.0 to 1.0, so both channels
                // play at 30%.
                setVolume(0.3f, 0.3f) // Al 30%

                // The visual swap waits until the player is prepared, so the backdrop stays in
                // view while the stream buffers. The backdrop and the texture cross-fade over 500
                // ms.
                setOnPreparedListener { mp ->
                    Log.d(TAG, "▶️ MediaPlayer preparado, iniciando reproducción")
                    isTrailerPlaying = true

                    fullScreenBackground.animate()
                        .alpha(0f)
                        .setDuration(500)
                        .start()

                    trailerTextureView.visibility = View.VISIBLE
                    trailerTextureView.alpha = 0f
                    trailerTextureView.animate()
                        .alpha(1f)
                        .setDuration(500)
                        .start()

                    mp.start()
                }

                // Natural completion goes through stopTrailer, which fades back to the backdrop at
                // its 0.5 baseline.
                setOnCompletionListener {
                    Log.d(TAG, "⏹️ Trailer terminado")
                    stopTrailer()
                }

                setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "❌ Error MediaPlayer: what=$what, extra=$extra")
                    stopTrailer()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }

                // prepareAsync returns at once and the prepared listener starts playback.
                // Exceptions thrown synchronously by setDataSource or setSurface land in the catch
                // below.
                prepareAsync()
            }

            mediaPlayer = player
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error reproduciendo trailer:  ${e.message}")
            stopTrailer()
        }
    }

    /**
     * When a trailer is playing, the texture fades out over 300 ms, the player is released at the
     * end of the fade, and the backdrop returns to 0.5 alpha. Otherwise the texture is hidden at
     * once and the player, possibly still preparing, is released immediately.
     */
    private fun stopTrailer() {
        if (isTrailerPlaying) {
            Log.d(TAG, "⏹️ Deteniendo trailer")

            trailerTextureView.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    trailerTextureView.visibility = View.INVISIBLE
                    releaseMediaPlayer()
                }
                .start()

            fullScreenBackground.animate()
                .alpha(0.5f)
                .setDuration(300)
                .start()

            // The flag is cleared now, not at the end of the fade, so a second call during the
            // fade takes the else branch and releases at once.
            isTrailerPlaying = false
        } else {
            trailerTextureView.alpha = 0f
            trailerTextureView.visibility = View.INVISIBLE
            releaseMediaPlayer()
        }
    }

    /**
     * The player is stopped only if playing, then reset and released. Any exception is logged and
     * mediaPlayer is still set to null, so a repeated call with no player does nothing.
     */
    private fun releaseMediaPlayer() {
        try {
            mediaPlayer?.apply {
                if (isPlaying) stop()
                reset()
                release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Error releasing MediaPlayer: ${e.message}")
        }
        mediaPlayer = null
    }

    // ==================================================================================
    // LÓGICA DE CARGA Y RED
    // ==================================================================================
    private var isDataReady = false
    /**
     * isDataReady turns true once cachedHomeData holds data; together with isSetup it decides
     * whether setup renders, fetches or only refreshes history. preloadJob and fillJob are kept so
     * refresh and destroy can cancel them, and fillJob also blocks overlapping page requests.
     */
    private var preloadJob: Job? = null
    private var fillJob: Job? = null
    /**
     * Becomes true after createViews. destroy resets it, so the next setup builds the views again.
     */
    private var isSetup = false

    fun preloadData(profileId: String) {
        // The early return, when data is ready or a preload is active, keeps repeated setup calls
        // from starting parallel fetches.
        if (isDataReady || (preloadJob?.isActive == true)) return
        currentProfileId = profileId
        PlaybackManager.init(context)

        Log.d(TAG, "🚀 Iniciando PRE-CARGA de datos...")

        preloadJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                // The four loads run concurrently on IO threads; awaiting them in sequence only
                // collects the results.
                val dataDeferred = async(Dispatchers.IO) { preloadDataDataDeferred() }
                val historyDeferred = async(Dispatchers.IO) { preloadDataHistoryDeferred() }
                val totalRecentDeferred = async(Dispatchers.IO) { preloadDataRecentTotal() }
                val totalEstrenosDeferred = async(Dispatchers.IO) { preloadDataEstrenosTotal() }

                cachedHomeData = dataDeferred.await()
                cachedHistory = historyDeferred.await()
                recentTotalCount = totalRecentDeferred.await()
                estrenosTotalCount = totalEstrenosDeferred.await()

                // If this check passes and cached data exists, the launch returns and the network
                // refresh is skipped.
                val isFresh = HomeDataCache.isCacheValid(context, 5)

                // When no cached data is found, control falls through to updateFromNetwork, which
                // renders once network data arrives.
                if (cachedHomeData != null) {
                    isDataReady = true
                    recentLoadedCount = cachedHomeData?.recentItems?.size ?: 0
                    estrenosLoadedCount = cachedHomeData?.estrenosItems?.size ?: 0
                    // Rendering happens only if the views exist. Otherwise setup renders later,
                    // because isDataReady is now true.
                    if (isSetup) renderDataToViews()
                    if (isFresh) return@launch
                }
                updateFromNetwork()

            } catch (e: Exception) {
                Log.e(TAG, "❌ Error en Preload: ${e.message}")
                // Nothing was rendered: the loading overlay gives way to the error.
                if (isSetup) showError("No data available")
            }
        }
    }

    /**
     * The totals become the full list sizes, while only the first BATCH_SIZE items are rendered.
     * For example, 420 recent items give recentTotalCount 420, a 150-item strip and
     * recentLoadedCount 150, so the next page starts at 150. When cached data is already on
     * screen, the network result only refreshes the cache file and the totals.
     */
    private fun updateFromNetwork() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A failed fetch throws: the catch below keeps the current views, or reports the
                // error when nothing has been rendered yet.
                val networkData = withContext(Dispatchers.IO) { fetchNetworkHomeData() }
                // The cache file is rewritten with the full, uncut lists.
                withContext(Dispatchers.IO) { saveNetworkCache(networkData) }
                recentTotalCount = networkData.recentItems.size
                estrenosTotalCount = networkData.estrenosItems.size

                // homeData is still null when nothing has been rendered yet, which is the only
                // case in which the trimmed network data replaces cachedHomeData and is drawn.
                if (homeData == null) {
                    cachedHomeData = HomeData(
                        heroItems = networkData.heroItems,
                        recentItems = networkData.recentItems.take(BATCH_SIZE),
                        estrenosItems = networkData.estrenosItems.take(BATCH_SIZE)
                    )
                    recentLoadedCount = cachedHomeData?.recentItems?.size ?: 0
                    estrenosLoadedCount = cachedHomeData?.estrenosItems?.size ?: 0
                    isDataReady = true
                    if (isSetup) renderDataToViews()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error Red: ${e.message}")
                if (isSetup && homeData == null) showError("No data available")
            }
        }
    }

    /**
     * setup takes one of three paths. A built and loaded screen is only shown again, with its
     * history refreshed. Missing views are created once. The data is then either rendered at once
     * or requested through preloadData.
     */
    fun setup(container: FrameLayout, profileId: String) {
        PlaybackManager.init(context)
        currentProfileId = profileId
        rootContainer = container

        // On this path the views and data are kept, and only the history strip is reloaded. The
        // user's position in the strips is kept too.
        if (isSetup && isDataReady) {
            container.visibility = View.VISIBLE
            refreshHistoryOnly()
            scheduleAutoHide(DELAY_INITIAL)
            return
        }

        // isSetup is set after createViews, so a second call never adds a duplicate view tree to
        // the container.
        if (!isSetup) {
            FavoritesManager.init(context)
            createViews()
            isSetup = true
        }
        // While data is not ready, the loading overlay from createViews covers the screen until
        // preloadData renders or reports an error.
        if (isDataReady) {
            renderDataToViews()
        } else {
            preloadData(profileId)
        }
        scheduleAutoHide(DELAY_INITIAL)
    }

    /**
     * If the loaded history is empty, the strip keeps its previous items and visibility.
     */
    private fun refreshHistoryOnly() {
        CoroutineScope(Dispatchers.Main).launch {
            val historyItems = withContext(Dispatchers.IO) { loadHistory() }
            if (historyItems.isNotEmpty()) {
                continueWatchingStrip.setItems(historyItems)
                continueWatchingStrip.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Children are added in drawing order: backdrop, trailer texture, gradient, logo, content,
     * then the loading overlay. The trailer therefore sits above the backdrop but beneath the
     * gradient and all content.
     */
    private fun createViews() {
        fullScreenBackground = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.BLACK)
            // 0.5 is the baseline alpha that stopTrailer restores after a trailer.
            alpha = 0.5f
        }
        rootContainer.addView(fullScreenBackground)

        // TEXTURE VIEW PARA EL TRAILER
        trailerTextureView = TextureView(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            // The texture starts invisible and fully transparent; the prepared listener fades it
            // in.
            visibility = View.INVISIBLE
            alpha = 0f
        }
        rootContainer.addView(trailerTextureView)

        // LISTENER PARA LA SURFACE DEL TEXTURE VIEW
        trailerTextureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // The Surface is wrapped here, and a URL parked by playTrailer is replayed right away.
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                Log.d(TAG, "✅ Surface disponible:  ${width}x${height}")
                trailerSurface = Surface(surface)
                isSurfaceReady = true

                // Si hay un trailer pendiente, reproducirlo ahora
                pendingTrailerUrl?.let { url ->
                    Log.d(TAG, "▶️ Reproduciendo trailer pendiente")
                    // The parked URL is cleared before the replay, so playTrailer does not park it
                    // again.
                    pendingTrailerUrl = null
                    playTrailer(url)
                }
            }

            // The player is released before the Surface it draws into. Returning true lets the
            // TextureView release its SurfaceTexture.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                isSurfaceReady = false
                releaseMediaPlayer()
                trailerSurface?.release()
                trailerSurface = null
                return true
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }

        // A top-to-bottom gradient of translucent blacks darkens the backdrop and the trailer so
        // the text above stays legible.
        val overlay = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    "#AA000000".toColorInt(),
                    "#88000000".toColorInt(),
                    "#EE000000".toColorInt()
                )
            )
        }
        rootContainer.addView(overlay)

        // The logo is 120 by 60 scaled units, pinned to the top-right corner.
        logoView = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(px(120), px(60)).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = px(20)
                rightMargin = px(30)
            }
            setImageResource(R.mipmap.ic_banner_foreground)
            scaleType = ImageView.ScaleType.FIT_CENTER
            alpha = 0.9f
        }
        rootContainer.addView(logoView)

        val contentContainer = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
        }

        // The hero's item changes redraw the backdrop, and its trailer request and cancel
        // callbacks feed the delayed trailer logic.
        heroView = LazyHeroView(context).apply {
            onItemChanged = { item ->
                updateBackground(item)
            }
            onItemClick = { item ->
                playItem(item)
            }
            onRequestTrailer = { item ->
                scheduleTrailerLoad(item)
            }
            onCancelTrailer = { cancelTrailerLoad() }
        }
        contentContainer.addView(heroView)

        // Hidden in HERO. In the strip modes it shows the section title and the position counter.
        sectionInfoContainer = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = px(10)
                leftMargin = px(80)
                rightMargin = px(80)
            }
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
        }

        sectionTitleView = TextView(context).apply {
            // A zero width with weight 1 lets the title take the remaining row width and pushes
            // the counter to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(20).toFloat())
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(4f, 2f, 2f, Color.BLACK)
        }
        sectionInfoContainer.addView(sectionTitleView)

        itemCounterView = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(14).toFloat())
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT
            background = GradientDrawable().apply {
                cornerRadius = px(8).toFloat()
                setColor("#40FF6A00".toColorInt())
            }
            setPadding(px(12), px(6), px(12), px(6))
        }
        sectionInfoContainer.addView(itemCounterView)

        contentContainer.addView(sectionInfoContainer)

        val stripsContainer = FrameLayout(context).apply {
            // A zero height with weight 1 gives the strips all the height left after the hero, the
            // info row and the instructions. The strips are stacked in one FrameLayout, and
            // navigateToMode shows one at a time.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply {
                topMargin = px(10)
            }
        }

        // Focus in the history strip does not call checkLazyLoad, because history is never paged.
        continueWatchingStrip = LazyContentStripView(context).apply {
            setTitle("")
            visibility = View.GONE
            onItemClick = { item -> playItem(item) }
            onItemFocus = { item ->
                heroView.showPreview(item)
                updateBackground(item)
                updateItemCounter()
            }
            onFavoriteAdded = { item ->
                showFavoriteToast(item, true)
            }
            onFavoriteRemoved = { item ->
                showFavoriteToast(item, false)
            }
        }
        stripsContainer.addView(continueWatchingStrip)

        recentStrip = LazyContentStripView(context).apply {
            setTitle("")
            visibility = View.VISIBLE
            onItemClick = { item -> playItem(item) }
            // Unlike the history strip, each focus change here can trigger the next page load.
            onItemFocus = { item ->
                heroView.showPreview(item)
                updateBackground(item)
                updateItemCounter()
                checkLazyLoad()
            }
            onFavoriteAdded = { item ->
                showFavoriteToast(item, true)
            }
            onFavoriteRemoved = { item ->
                showFavoriteToast(item, false)
            }
        }
        stripsContainer.addView(recentStrip)

        estrenosStrip = LazyContentStripView(context).apply {
            setTitle("")
            visibility = View.GONE
            onItemClick = { item -> playItem(item) }
            onItemFocus = { item ->
                heroView.showPreview(item)
                updateBackground(item)
                updateItemCounter()
                checkLazyLoad()
            }
            onFavoriteAdded = { item ->
                showFavoriteToast(item, true)
            }
            onFavoriteRemoved = { item ->
                showFavoriteToast(item, false)
            }
        }
        stripsContainer.addView(estrenosStrip)

        contentContainer.addView(stripsContainer)

        val instructions = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.END
                rightMargin = px(15)
                bottomMargin = px(10)
            }

            // The language is read once while the views are built, so this hint text does not
            // follow later language changes.
            val isEs = stateManager.currentLanguage == "es"
            text = if (isEs)
                "←/→ mover · OK reproducir · ↑/↓ sección · PLAY favorito"
            else
                "←/→ move · OK play · ↑/↓ section · PLAY favorite"

            textSize = 10f
            setTextColor(Color.parseColor("#99FFFFFF"))
        }
        contentContainer.addView(instructions)

        rootContainer.addView(contentContainer)
        // The loading overlay is added last and raised to elevation 100, so it covers every other
        // child until showLoading(false) is called.
        createLoadingOverlay()
    }

    private fun createLoadingOverlay() {
        loadingOverlay = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setBackgroundColor("#EE000000".toColorInt())
            elevation = 100f
            ProgressBar(context).apply {
                layoutParams = FrameLayout.LayoutParams(px(60), px(60)).apply { gravity = Gravity.CENTER }
                indeterminateDrawable.setTint(HomeConstants.PRIMARY_ORANGE)
                addView(this)
            }
        }
        rootContainer.addView(loadingOverlay)
    }

    /**
     * The backdrop URL is fondo, or poster when fondo is empty. When both are empty, the previous
     * image stays in place.
     */
    private fun updateBackground(item: MovieItem) {
        val bgUrl = item.fondo.ifEmpty { item.poster }
        if (bgUrl.isNotEmpty()) {
            ImageLoader.load(bgUrl, fullScreenBackground, 1280, 720)
        }
    }

    private fun showFavoriteToast(item: MovieItem, added: Boolean) {
        val isEs = stateManager.currentLanguage == "es"
        val message = if (added) {
            if (isEs) "⭐ ${item.titulo} agregado a favoritos"
            else "⭐ ${item.titulo} added to favorites"
        } else {
            if (isEs) "❌ ${item.titulo} eliminado de favoritos"
            else "❌ ${item.titulo} removed from favorites"
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * GONE takes the overlay out of layout and drawing, so it no longer blocks the content.
     */
    private fun showLoading(show: Boolean) { loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE }
    /**
     * The overlay is hidden before the callback, so the host's error display is not covered.
     */
    private fun showError(message: String) {
        showLoading(false)
        onError?.invoke(message)
    }
    /**
     * Auto-hide and trailer are stopped first. A "serie" goes to onPlayVideo. A "movie" with a URL
     * opens at once, one with an id other than empty or "0" fetches details first, and any other
     * movie shows a toast. Any other tipo shows an unsupported-type toast.
     */
    private fun playItem(item: MovieItem) {
        Log.d(TAG, "▶️ Reproduciendo: ${item.titulo}")
        cancelAutoHide()
        cancelTrailerLoad()

        when(item.tipo) {
            "serie" -> onPlayVideo?.invoke(item)
            "movie" -> if (item.urlVideo.isNotEmpty()) openExoPlayer(item) else if (item.id.isNotEmpty() && item.id != "0") fetchVideoUrlAndPlay(item) else Toast.makeText(context, if (stateManager.currentLanguage=="es") "Video no disponible" else "Video not available", Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(context, "Tipo no soportado", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The counter is 1-based. For example, index 0 in RECENT with a total of 420 shows "🎬 1/420".
     * In HERO there is no strip, so the text is left unchanged.
     */
    internal fun updateItemCounter() {
        val currentStrip = getCurrentStrip() ?: return
        val currentIndex = currentStrip.getCurrentIndex()
        val currentPosition = currentIndex + 1
        val totalCount = when (currentMode) {
            HomeNavigationMode.RECENT -> if (recentTotalCount > 0) recentTotalCount else currentStrip.getItemCount()
            HomeNavigationMode.ESTRENOS -> if (estrenosTotalCount > 0) estrenosTotalCount else currentStrip.getItemCount()
            else -> currentStrip.getItemCount()
        }
        itemCounterView.text = "🎬 $currentPosition/$totalCount"
    }

    /**
     * Null means HERO mode, and every caller treats null as nothing to do.
     */
    private fun getCurrentStrip(): LazyContentStripView? {
        return when (currentMode) {
            HomeNavigationMode.RECENT -> recentStrip
            HomeNavigationMode.ESTRENOS -> estrenosStrip
            HomeNavigationMode.CONTINUE_WATCHING -> continueWatchingStrip
            else -> null
        }
    }

    /**
     * Each strip mode sets its localized title and refreshes the counter; HERO only hides the row.
     */
    private fun updateSectionInfo() {
        when (currentMode) {
            HomeNavigationMode.RECENT -> {
                sectionTitleView.text = if (stateManager.currentLanguage == "es") "🆕 Últimas Agregadas" else "🆕 Recently Added"
                sectionInfoContainer.visibility = View.VISIBLE
                updateItemCounter()
            }
            HomeNavigationMode.ESTRENOS -> {
                sectionTitleView.text = if (stateManager.currentLanguage == "es") "⭐ Estrenos" else "⭐ Premieres"
                sectionInfoContainer.visibility = View.VISIBLE
                updateItemCounter()
            }
            HomeNavigationMode.CONTINUE_WATCHING -> {
                sectionTitleView.text = if (stateManager.currentLanguage == "es") "▶ Continuar Viendo" else "▶ Continue Watching"
                sectionInfoContainer.visibility = View.VISIBLE
                updateItemCounter()
            }
            HomeNavigationMode.HERO -> {
                sectionInfoContainer.visibility = View.GONE
            }
        }
    }

    // ==================================================================================
    // NAVEGACIÓN Y EVENTOS
    // ==================================================================================
    private fun renderDataToViews() {
        // Rendering consumes cachedHomeData into homeData, fills every view, hides the loader and
        // always resets to HERO mode. A null cache shows the error instead.
        val data = cachedHomeData
        val hist = cachedHistory ?: emptyList()
        if (data != null) {
            homeData = data
            heroView.setItems(data.heroItems)
            // With empty history the strip stays empty, so navigation skips CONTINUE_WATCHING.
            if (hist.isNotEmpty()) continueWatchingStrip.setItems(hist)
            recentStrip.setItems(data.recentItems)
            estrenosStrip.setItems(data.estrenosItems)
            showLoading(false)
            navigateToMode(HomeNavigationMode.HERO)
        } else {
            showError("No data available")
        }
    }

    /**
     * For example, a strip of 150 items triggers a page at index 120 or later, but only while
     * loaded stays below total. With a total of 0, no page is ever requested.
     */
    private fun checkLazyLoad() {
        val currentStrip = getCurrentStrip() ?: return
        val currentIndex = currentStrip.getCurrentIndex()
        val currentItemCount = currentStrip.getItemCount()
        when (currentMode) {
            HomeNavigationMode.RECENT -> if (recentLoadedCount < recentTotalCount && currentIndex >= currentItemCount - PRELOAD_THRESHOLD) fillNextBatch("recent")
            HomeNavigationMode.ESTRENOS -> if (estrenosLoadedCount < estrenosTotalCount && currentIndex >= currentItemCount - PRELOAD_THRESHOLD) fillNextBatch("estrenos")
            else -> {}
        }
    }

    private fun fillNextBatch(section: String) {
        // Only one page loads at a time. Triggers that arrive while a page is loading are dropped,
        // and the next focus move checks again.
        if (fillJob?.isActive == true) return
        // Each page continues at the count already loaded; an empty page changes nothing.
        fillJob = CoroutineScope(Dispatchers.Main).launch { fillNextBatchBody(section) }
    }

    /**
     * An empty history redirects CONTINUE_WATCHING: to RECENT when coming from HERO, otherwise
     * back to HERO. Otherwise the trailer is cancelled, the mode is set, hero auto-scroll is
     * enabled only in HERO, and all strips are hidden and cleared before the chosen one is shown.
     */
    private fun navigateToMode(mode: HomeNavigationMode) {
        if (mode == HomeNavigationMode.CONTINUE_WATCHING && continueWatchingStrip.getItemCount() == 0) {
            if (currentMode == HomeNavigationMode.HERO) {
                navigateToMode(HomeNavigationMode.RECENT)
            } else {
                navigateToMode(HomeNavigationMode.HERO)
            }
            return
        }

        cancelTrailerLoad()
        currentMode = mode
        heroView.enableAutoScroll(mode == HomeNavigationMode.HERO)

        continueWatchingStrip.visibility = View.GONE
        recentStrip.visibility = View.GONE
        estrenosStrip.visibility = View.GONE

        continueWatchingStrip.clearSelection()
        recentStrip.clearSelection()
        estrenosStrip.clearSelection()

        when (mode) {
            HomeNavigationMode.RECENT -> {
                recentStrip.visibility = View.VISIBLE
                // Posting delays the focus request until the strip, now visible, has been laid
                // out.
                recentStrip.post { recentStrip.requestFocusOnCurrentCard() }
                hideTopMenu()
            }
            HomeNavigationMode.ESTRENOS -> {
                estrenosStrip.visibility = View.VISIBLE
                estrenosStrip.post { estrenosStrip.requestFocusOnCurrentCard() }
                hideTopMenu()
            }
            HomeNavigationMode.CONTINUE_WATCHING -> {
                continueWatchingStrip.visibility = View.VISIBLE
                continueWatchingStrip.post { continueWatchingStrip.requestFocusOnCurrentCard() }
                hideTopMenu()
            }
            HomeNavigationMode.HERO -> {
                // HERO reloads the hero items and redraws the backdrop from the current item.
                // Below the hero it shows the history strip, or the recent strip when history is
                // empty, as a preview with no selection.
                homeData?.let {
                    heroView.setItems(it.heroItems)
                    heroView.getCurrentItem()?.let { item -> updateBackground(item) }
                }
                if (continueWatchingStrip.getItemCount() > 0) {
                    continueWatchingStrip.visibility = View.VISIBLE
                } else {
                    recentStrip.visibility = View.VISIBLE
                }
                showTopMenu()
                scheduleAutoHide(DELAY_INITIAL)
            }
        }

        // Called last, so the title and counter reflect the mode that was just applied.
        updateSectionInfo()
    }

    /**
     * Only ACTION_DOWN events are handled, and true means the key was consumed. UP in HERO returns
     * false, leaving the event to the host after the top menu is shown.
     */
    fun handleKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        if (event == null || event.action != KeyEvent.ACTION_DOWN) return false
        val currentStrip = getCurrentStrip()

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                when (currentMode) {
                    HomeNavigationMode.HERO -> {
                        if (continueWatchingStrip.getItemCount() > 0) navigateToMode(HomeNavigationMode.CONTINUE_WATCHING)
                        else navigateToMode(HomeNavigationMode.RECENT)
                    }
                    HomeNavigationMode.CONTINUE_WATCHING -> navigateToMode(HomeNavigationMode.RECENT)
                    HomeNavigationMode.RECENT -> navigateToMode(HomeNavigationMode.ESTRENOS)
                    HomeNavigationMode.ESTRENOS -> {}
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                when (currentMode) {
                    HomeNavigationMode.ESTRENOS -> navigateToMode(HomeNavigationMode.RECENT)
                    HomeNavigationMode.RECENT -> {
                        if (continueWatchingStrip.getItemCount() > 0) navigateToMode(HomeNavigationMode.CONTINUE_WATCHING)
                        else navigateToMode(HomeNavigationMode.HERO)
                    }
                    HomeNavigationMode.CONTINUE_WATCHING -> navigateToMode(HomeNavigationMode.HERO)
                    HomeNavigationMode.HERO -> { showTopMenu(); cancelAutoHide(); return false }
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (currentMode == HomeNavigationMode.HERO) {
                    heroView.moveLeft()
                    scheduleAutoHide(DELAY_NAVIGATION)
                } else {
                    // currentStrip is null only in HERO, and that case is handled by the branch
                    // above.
                    currentStrip?.moveLeft()
                    updateItemCounter()
                    checkLazyLoad()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (currentMode == HomeNavigationMode.HERO) {
                    heroView.moveRight()
                    scheduleAutoHide(DELAY_NAVIGATION)
                } else {
                    currentStrip?.moveRight()
                    updateItemCounter()
                    checkLazyLoad()
                }
                return true
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (currentMode == HomeNavigationMode.HERO) heroView.getCurrentItem()?.let { playItem(it) }
                else currentStrip?.selectCurrentItem()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY -> {
                // In HERO currentStrip is null, so the key is consumed without any effect.
                currentStrip?.onPlayPressed()
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                // BACK from a strip returns to HERO and notifies onNavigateToSections. BACK in
                // HERO opens the side menu. Both keep the top menu shown, with no auto-hide.
                if (currentMode != HomeNavigationMode.HERO) {
                    navigateToMode(HomeNavigationMode.HERO)
                    showTopMenu()
                    cancelAutoHide()
                    onNavigateToSections?.invoke()
                } else {
                    showTopMenu()
                    cancelAutoHide()
                    onOpenSideMenu?.invoke()
                }
                return true
            }
        }
        return false
    }
    // ==================================================================================
    // FUNCIÓN PARA OBTENER DETALLES DE LA PELÍCULA
    // ==================================================================================

    /**
     * Estructura para almacenar los detalles de la película
     */
    data class MovieDetails(
        val videoUrl: String,
        val recommendationsJson: String?,
        val episodesJson: String?
    )

    /**
     * Obtiene la URL del video desde la API de vistamovie
     */
    private fun fetchVideoUrlAndPlay(item: MovieItem) {
        /**
         * The loading overlay covers the screen during the fetch and is hidden on success, on
         * failure and in the catch.
         */
        showLoading(true)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val details = withContext(Dispatchers.IO) {
                    fetchVideoUrlAndPlayResult(item)
                }
                showLoading(false)
                if (details != null && details.videoUrl.isNotEmpty()) {
                    // The copy carries the fetched URL, so openExoPlayer sends it as "url".
                    // Recommendations and episodes pass through as raw JSON strings.
                    openExoPlayer(item.copy(urlVideo = details.videoUrl), details.recommendationsJson, details.episodesJson)
                } else {
                    Toast.makeText(
                        context,
                        if (stateManager.currentLanguage == "es") "Video no disponible" else "Video not available",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                showLoading(false)
            }
        }
    }
    /**
     * The network call blocks and must run off the main thread. It returns null on a non-200
     * status or any exception, including malformed JSON. A missing "url_video" gives an empty
     * string, which the caller treats as unavailable, and missing arrays give null, so those
     * extras are left out.
     */
    internal fun fetchMovieDetails(movieId: String): MovieDetails? {
        return try {
            val url = URL(MOVIE_DETAIL_URL + movieId)
            val connection = url.openConnection() as HttpURLConnection

            // The connect and read timeouts are 5000 ms each, applied separately.
            connection.connectTimeout = 5000 // 5 segundos
            connection.readTimeout = 5000

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }

                val json = JSONObject(response)

                // 1. Extraemos la URL del video
                val videoUrl = json.optString("url_video", "")

                // 2. Extraemos las recomendaciones (si existen en el JSON)
                val recommendationsArray = json.optJSONArray("recommendations")
                val recommendationsJson = recommendationsArray?.toString()

                // 3. Extraemos los episodios (si la API envía la clave "episodes")
                val episodesArray = json.optJSONArray("episodes")
                val episodesJson = episodesArray?.toString()

                // Empaquetamos todo y lo devolvemos
                MovieDetails(videoUrl, recommendationsJson, episodesJson)
            } else null
        } catch (e: Exception) {
            null
        }
    }


    /**
     * The item's fields go into the player activity as string extras; savedTime is converted to
     * text and "id_usuario" is always "0".
     */
    private fun openExoPlayer(item: MovieItem, recommendationsJson: String? = null, episodesJson: String? = null) {
        val intent = Intent(context, ExoPlayerActivity::class.java).apply {
            putExtra("url", item.urlVideo)
            putExtra("title", item.titulo)
            putExtra("poster", item.poster)
            putExtra("tipo", item.tipo)
            putExtra("id", item.contentId)
            putExtra("savedTime", item.savedTime.toString())
            putExtra("sinopsis", item.sinopsis)
            putExtra("id_usuario", "0")
            putExtra("id_perfil", currentProfileId)

            // The recommendations JSON travels under the "movie" key and the episodes JSON under
            // "serie"; each is added only when non-null.
            if (recommendationsJson != null) {
                putExtra("movie", recommendationsJson)
            }

            // Guardamos el JSON de los episodios en el Intent
            if (episodesJson != null) {
                putExtra("serie", episodesJson)
            }
        }
        context.startActivity(intent)
    }
    // ==================================================================================
    // FUNCIONES públicas
    // ==================================================================================
    fun refresh() {
        // Readiness and all four counts are reset. preloadJob is cancelled before preloadData is
        // called, so its guard sees an inactive job and starts a new load. The app's whole cache
        // directory is deleted first, so the next load cannot reuse cached files.
        isDataReady = false
        recentLoadedCount = 0
        estrenosLoadedCount = 0
        recentTotalCount = 0
        estrenosTotalCount = 0
        context.cacheDir.deleteRecursively()
        preloadJob?.cancel()
        fillJob?.cancel()
        cancelTrailerLoad()
        preloadData(currentProfileId)
    }

    /**
     * Jobs, timers, the trailer, the player and the Surface are all shut down and the image cache
     * is cleared. isSetup becomes false while isDataReady is kept, so the next setup rebuilds the
     * views and renders the kept data without fetching.
     */
    fun destroy() {
        preloadJob?.cancel()
        fillJob?.cancel()
        cancelAutoHide()
        cancelTrailerLoad()
        releaseMediaPlayer()
        trailerSurface?.release()
        ImageLoader.clearCache()
        isSetup = false
    }
}
