/*
 * Shows a full-screen landscape screen where a transparent web page sits over an ExoPlayer view;
 * the page is loaded from the configured base URL with the user, profile and category in cookies
 * and the query. The page starts playback through the AndroidBridge JavaScript object, which hands
 * a stream URL and user agent to playVideo on the main thread. Playback errors go through
 * startReconnection, which replays the last URL after growing delays on a main-thread Handler
 * until five attempts fail. A centered text view reports retry progress. Pausing cancels a pending
 * retry and resuming replays it, and Back or Escape asks before closing.
 */
package com.prinolix.iptv

import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.net.URLEncoder
import kotlin.math.pow

class eventosActivity : AppCompatActivity() {

    private lateinit var root: FrameLayout
    private lateinit var mainPlayer: ExoPlayer
    private lateinit var mainPlayerView: PlayerView
    private lateinit var webView: WebView

    private var exitDialog: AlertDialog? = null
    private var idUsuario: String = ""
    private var idPerfil: String = ""
    private var categoria: String = ""
    private lateinit var baseUrl: String

    // Reconexión
    private var currentUrl: String = ""
    /**
     * Default user agent. playVideo also falls back to it when given a blank one, and retries
     * reuse whatever value was last stored here.
     */
    private var currentUserAgent: String = "Budtv-v7"
    private var reconnectionRunnable: Runnable? = null
    /**
     * Counts attempts already scheduled in the current burst and sets the exponent of the delay.
     * It is reset by the JS bridge or after 30 seconds without errors.
     */
    private var retryCount = 0
    private val maxRetries = 5
    private val initialRetryDelay = 2000L
    private var retryDelayMultiplier = 1.5f
    /**
     * Time of the previous error in epoch milliseconds. It is null before the first error, which
     * startReconnection reads as 0, so the first error always resets the count.
     */
    private var lastErrorTime: Long? = null
    /** A retry queued when the screen paused, run again when it resumes. */
    private var retryOnResume = false
    /**
     * Bound to the main looper so retry runnables run on the thread that owns the player and
     * views.
     */
    private val reconnectionHandler = Handler(Looper.getMainLooper())
    private var errorMessageView: TextView? = null

    private val TAG = "eventosActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseUrl = getString(R.string.base_url)
        idUsuario = intent.getStringExtra("id_usuario") ?: ""
        idPerfil = intent.getStringExtra("id_perfil") ?: ""
        // La categoría llega como Int y se guarda como String
        categoria = intent.getIntExtra("categoria", -1).toString()
        Log.e(TAG, "Categoría recibida (como Int): ${intent.getIntExtra("categoria", -1)}")
        Log.e(TAG, "Categoría como String: $categoria")

        // Configurar orientación horizontal
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // Configurar pantalla completa
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)

        // ROOT
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }
        setContentView(root)

        // PLAYER PRINCIPAL
        mainPlayer = ExoPlayer.Builder(this).build()
        // The player view fills the screen without controls and fits the video inside it. It is
        // added first, so later views stack above it.
        mainPlayerView = PlayerView(this).apply {
            player = mainPlayer
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        root.addView(mainPlayerView)

        // Both need root and mainPlayer to exist, so they run only after the player is built and
        // the content view is set.
        setupErrorMessageView()
        setupPlayerErrorListener()

        // WEBVIEW
        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The WebView is transparent and layered over the video, so the page acts as an
            // overlay UI.
            setBackgroundColor(Color.TRANSPARENT)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                loadWithOverviewMode = true
                useWideViewPort = true
            }
            addJavascriptInterface(WebAppInterface(), "AndroidBridge")
            webViewClient = object : WebViewClient() {
                // Clearing the body and root element backgrounds after each load lets the video
                // under the page show through.
                override fun onPageFinished(view: WebView?, url: String?) {
                    view?.evaluateJavascript(
                        "(function(){document.body.style.background='transparent';document.documentElement.style.background='transparent';})();",
                        null
                    )
                }
            }
        }
        root.addView(webView)
        webView.bringToFront()

        // Configurar cookies
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setCookie(baseUrl, "idUsuario=$idUsuario; Path=/")
            setCookie(baseUrl, "idPerfil=$idPerfil; Path=/")
            flush()
        }

        // URL de eventos
        val encodedUsuario = URLEncoder.encode(idUsuario, "UTF-8")
        val encodedPerfil = URLEncoder.encode(idPerfil, "UTF-8")
        Log.e("iptvActivity", "Extras: idUsuario=$idUsuario, idPerfil=$idPerfil, categoria=$categoria")
        webView.loadUrl("${baseUrl}livetv.php?tipo=$categoria&idUsuario=$encodedUsuario&idPerfil=$encodedPerfil&idPerfil=$encodedPerfil")
    }

    private fun setupErrorMessageView() {
        errorMessageView = TextView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            // A semi-transparent black box with rounded corners keeps the white text readable over
            // any video frame.
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.parseColor("#CC000000"))
                cornerRadius = 16f
            }
            setPadding(40, 20, 40, 20)
            textSize = 18f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        root.addView(errorMessageView)
    }

    private fun setupPlayerErrorListener() {
        mainPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Player error: ${error.message}")
                // Without a stored URL there is nothing to replay, so errors before the first
                // playVideo call are only logged.
                if (currentUrl.isNotEmpty()) startReconnection()
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // Reaching READY ends any pending retry and hides the message, but leaves
                    // retryCount unchanged. A stream that keeps failing within 30 seconds
                    // therefore still runs out of attempts.
                    cancelReconnection()
                    hideErrorMessage()
                }
            }
        })
    }

    private fun showErrorMessage(message: String) {
        errorMessageView?.apply {
            text = message
            visibility = View.VISIBLE
            // Brought to the front so it shows above the WebView, which playVideo raises after
            // each start.
            bringToFront()
        }
    }

    private fun hideErrorMessage() {
        errorMessageView?.visibility = View.GONE
    }

    private fun startReconnection() {
        // Cancelling first keeps at most one retry queued, even when several errors arrive in a
        // row.
        cancelReconnection()
        val now = System.currentTimeMillis()
        // Errors more than 30 seconds apart start a fresh burst of five attempts.
        if (now - (lastErrorTime ?: 0L) > 30000L) retryCount = 0
        lastErrorTime = now
        if (retryCount >= maxRetries) {
            showErrorMessage("No se puede reproducir el canal.\nIntente con otro canal.")
            Log.e(TAG, "Max retries ($maxRetries) exceeded for URL: $currentUrl")
            return
        }
        // Exponential backoff of 2000 ms times 1.5 to the power of retryCount, giving 2000, 3000,
        // 4500, 6750 and 10125 ms for attempts 1 to 5.
        val delay = (initialRetryDelay * retryDelayMultiplier.toDouble().pow(retryCount)).toLong()
        showErrorMessage("Reconectando... (Intento ${retryCount + 1}/$maxRetries)")
        reconnectionRunnable = Runnable {
            Log.d(TAG, "Attempting reconnection #$retryCount for URL: $currentUrl")
            playVideo(currentUrl, currentUserAgent)
        }.also {
            reconnectionHandler.postDelayed(it, delay)
            // The count rises when the retry is queued, not when it runs, so the log inside the
            // runnable prints the already incremented number.
            retryCount++
        }
    }

    private fun cancelReconnection() {
        reconnectionRunnable?.let {
            reconnectionHandler.removeCallbacks(it)
            reconnectionRunnable = null
        }
    }

    private fun playVideo(url: String, userAgent: String) {
        Log.d(TAG, "Playing video: $url with UA: $userAgent")
        // The URL and user agent are stored before anything can fail, so a retry triggered below
        // replays this same stream.
        currentUrl = url
        currentUserAgent = userAgent.ifBlank { "Budtv-v7" }

        try {
            mainPlayerView.visibility = View.VISIBLE
            // Stopping and clearing first drops the previous stream, so the new source replaces
            // it.
            mainPlayer.stop()
            mainPlayer.clearMediaItems()

            // A new factory on each call makes the current user agent and the 15-second connect
            // and read timeouts apply to this stream.
            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent(currentUserAgent)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)

            val mediaItem = MediaItem.fromUri(url)
            // Any URL containing .m3u8 anywhere, e.g. one ending in live.m3u8?token=1, is played
            // as HLS. All others go through the progressive source.
            val mediaSource = if (url.contains(".m3u8", ignoreCase = true)) {
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            } else {
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }

            mainPlayer.setMediaSource(mediaSource)
            mainPlayer.prepare()
            mainPlayer.play()
            mainPlayer.volume = 1f

            // This only means the source was handed to the player. Load and decode failures arrive
            // later through onPlayerError.
            Log.d(TAG, "Playback started successfully")
            webView.visibility = View.VISIBLE
            // Keeps the page above the video once playback begins.
            webView.bringToFront()

        } catch (e: Exception) {
            Log.e(TAG, "Error playing URL: $url", e)
            // Synchronous failures while setting up the source take the same retry path as player
            // errors.
            startReconnection()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                showExitDialog()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    private fun showExitDialog() {
        // Repeated Back presses while the dialog is open do not stack new dialogs.
        if (exitDialog?.isShowing == true) return
        // Converts dp to pixels with the screen density, e.g. 24 dp at density 2.0 gives 48 px.
        val dp = { dp: Int -> (dp * resources.displayMetrics.density).toInt() }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.parseColor("#444444"))
                cornerRadius = dp(12).toFloat()
            }
        }
        val title = TextView(this).apply {
            text = "¿Salir de la aplicación?"
            setTextColor(Color.WHITE)
            textSize = 20f
            gravity = Gravity.CENTER
        }
        val cancelBtn = Button(this).apply {
            text = "No"
            setOnClickListener { exitDialog?.dismiss() }
        }
        val exitBtn = Button(this).apply {
            text = "Sí"
            setOnClickListener { finish() }
        }
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(cancelBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(exitBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        layout.addView(title)
        layout.addView(buttons)
        exitDialog = AlertDialog.Builder(this)
            .setView(layout)
            .create()
        exitDialog?.show()
    }

    override fun onPause() {
        super.onPause()
        // Cancels any queued retry too, so nothing reconnects while the screen is paused; onResume
        // runs it then.
        if (mainPlayer.isPlaying) mainPlayer.pause()
        // Read before cancelReconnection, which clears the runnable and would hide that a retry
        // was pending.
        retryOnResume = reconnectionRunnable != null
        cancelReconnection()
    }

    override fun onResume() {
        super.onResume()
        if (retryOnResume) {
            retryOnResume = false
            // Replays at once with the stored URL and user agent instead of waiting out the
            // remaining delay.
            playVideo(currentUrl, currentUserAgent)
        }
    }

    override fun onDestroy() {
        // Pending retries are removed before release, so no queued runnable reaches the released
        // player.
        cancelReconnection()
        mainPlayer.release()
        exitDialog?.dismiss()
        super.onDestroy()
    }

    /** Puente JS; recibe también el userAgent */
    private inner class WebAppInterface {
        /**
         * JavaScript calls arrive on a WebView background thread, so the work is posted to the UI
         * thread where the player and views live.
         */
        @JavascriptInterface
        fun playVideo(url: String, img: String, name: String, epg: String, ua: String) {
            runOnUiThread {
                // A channel chosen by the page starts a fresh set of retries and clears any old
                // message.
                retryCount = 0
                hideErrorMessage()
                this@eventosActivity.playVideo(url, ua.ifBlank { "Budtv-v7" })
            }
        }

        @JavascriptInterface
        fun playFirstChannel() {
            runOnUiThread {
                Log.d(TAG, "playFirstChannel: Solicitando reproducción del primer canal desde JS")
            }
        }
    }
}
