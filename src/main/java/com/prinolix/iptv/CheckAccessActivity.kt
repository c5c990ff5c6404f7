/*
 * Decides which screen the device reaches by asking a server about its access state. onCreate
 * builds a black root container and then opens the interface selector, runs the access check at
 * once, or plays a bundled intro video whose end or failure runs the check. checkAccessState posts
 * the device ID to checklink.php on a worker thread, may refine the interface version with a
 * second request, and then, on the UI thread, launches one of three activities or shows a web page
 * and starts polling. Two Handler loops on the main looper share the device ID and the isDestroyed
 * flag: a 5-second poll while access is blocked, and a 2-hour poll started at launch.
 */
package com.prinolix.iptv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Fields are written from worker threads and the UI thread; userName, expirationDate, serverPin
 * and interfaceVersion are filled by checkAccessState and then read by launchTargetInterface to
 * build the outgoing extras.
 */
class CheckAccessActivity : AppCompatActivity() {

    /**
     * Stays null when the intro is skipped, so the safe calls in onStart, onStop and onDestroy
     * then do nothing.
     */
    private var player: ExoPlayer? = null
    /**
     * Only assigned in setupPlayerView, which onCreate calls just before initializePlayer; reading
     * it on the skip-intro path would throw.
     */
    private lateinit var playerView: PlayerView
    /**
     * The single content view; each screen of this activity is shown by replacing or adding its
     * children.
     */
    private var rootContainer: FrameLayout? = null
    private var statusCheckHandler: Handler? = null
    private var statusCheckRunnable: Runnable? = null
    /**
     * Lets startStatusMonitoring return early so a second call while the loop runs does not start
     * a second handler chain.
     */
    private var isMonitoring = false
    /**
     * Filled first in onCreate, then sent in every checklink request and passed on to the next
     * activity.
     */
    private var currentUniqueID = ""
    private var backgroundCheckHandler: Handler? = null
    private var backgroundCheckRunnable: Runnable? = null
    private var userName = ""
    private var expirationDate = ""
    private var serverPin = ""
    private var interfaceVersion = "v4"
    /**
     * Set in onDestroy and checked by checkAccessState and both polling runnables, so no new
     * request or repost starts after destruction.
     */
    private var isDestroyed = false

    companion object {
        private const val TAG = "CheckAccessActivity"
        /**
         * Delay in milliseconds between checklink polls while access is blocked.
         */
        private const val STATUS_CHECK_INTERVAL = 5000L
        private const val BACKGROUND_CHECK_INTERVAL = 2 * 60 * 60 * 1000L // 2 horas
        
        const val EXTRA_SKIP_INTRO = "skip_intro"
        private const val URL_CHECK_INTERFAZ = "https://app.streamhub.example/checkinterfaz.php"
    }

    /**
     * Requests append "checklink.php" straight to this value, so the string resource must end with
     * a slash for the path to form.
     */
    private val baseUrl: String
        get() = getString(R.string.base_url)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            Log.i(TAG, "🎬 === CheckAccessActivity INICIADA ===")

            // Inicializar variables básicas
            currentUniqueID = getOrGenerateUniqueId()

            // Built and set before any branch, so the loading text and the unavailable screen
            // always have a parent, even on early exits.
            rootContainer = FrameLayout(this).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.BLACK)
            }
            setContentView(rootContainer)

            // The selector flag wins over skip_intro: when both are true, only the selector opens.
            val openInterfaceSelector = intent.getBooleanExtra("OPEN_INTERFACE_SELECTOR", false)
            val skipIntro = intent.getBooleanExtra(EXTRA_SKIP_INTRO, false)

            if (openInterfaceSelector) {
                openInterfaceSelector()
                return
            }

            if (skipIntro) {
                checkAccessState()
            } else {
                setupPlayerView()
                initializePlayer()
            }

        } catch (e: Exception) {
            // Any exception during setup ends on the unavailable screen instead of crashing the
            // activity.
            Log.e(TAG, "❌ Error crítico: ${e.message}", e)
            showServiceUnavailable("Error al iniciar: ${e.message}")
        }
    }

    /**
     * Resolves the ID in order: the value saved in app_config, then ANDROID_ID, then a random
     * UUID; the chosen ANDROID_ID or UUID is saved so later launches return the same ID.
     */
    private fun getOrGenerateUniqueId(): String {
        return try {
            val sharedPrefs = getSharedPreferences("app_config", Context.MODE_PRIVATE)
            val savedId = sharedPrefs.getString("unique_device_id", null)
            
            if (!savedId.isNullOrBlank()) {
                return savedId
            }

            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            // A blank ANDROID_ID, or one equal to the fixed value compared here, is not used and
            // falls through to a UUID.
            if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
                sharedPrefs.edit().putString("unique_device_id", androidId).apply()
                return androidId
            }

            val uuid = UUID.randomUUID().toString()
            sharedPrefs.edit().putString("unique_device_id", uuid).apply()
            uuid
        } catch (e: Exception) {
            // This fallback is not saved, so a failure here yields a different ID on the next
            // launch.
            UUID.randomUUID().toString()
        }
    }

    /**
     * Controls are hidden so the intro plays without user interaction; any earlier children of the
     * root are removed first.
     */
    private fun setupPlayerView() {
        playerView = PlayerView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            useController = false
        }
        rootContainer?.removeAllViews()
        rootContainer?.addView(playerView)
    }

    /**
     * Safe to call from the worker threads because the view work is posted to the UI thread; it
     * replaces everything in the root, including the player or loading text.
     */
    private fun showServiceUnavailable(message: String) {
        runOnUiThread {
            val container = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setBackgroundColor(Color.BLACK)
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            val text = TextView(this).apply {
                setText("SERVICIO NO DISPONIBLE\n$message")
                textSize = 18f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            }

            container.addView(text)
            rootContainer?.removeAllViews()
            rootContainer?.addView(container)
        }
    }
    /**
     * NEW_TASK with CLEAR_TASK empties the existing task, and finish ends this activity, so back
     * does not return here.
     */
    private fun openInterfaceSelector() {
        val intent = Intent(this, vsaclient::class.java).apply {
            putExtra("show_interface_selector", true)
            putExtra("unique_device_id", currentUniqueID)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun initializePlayer() {
        try {
            // Buffers: at least 5000 ms and at most 50000 ms; playback starts after 2500 ms, or
            // after 5000 ms following a rebuffer.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(5000, 50000, 2500, 5000)
                .build()

            val exoPlayer = ExoPlayer.Builder(this).setLoadControl(loadControl).build()
            playerView.player = exoPlayer

            // getIdentifier returns 0 when no raw resource named intro exists; the check then runs
            // at once with an empty player.
            val introResId = resources.getIdentifier("intro", "raw", packageName)
            if (introResId != 0) {
                exoPlayer.apply {
                    setMediaItem(MediaItem.fromUri(
                        Uri.parse("android.resource://$packageName/$introResId")
                    ))
                    prepare()
                    playWhenReady = true
                    // Both the end of the video and a playback error hand control to
                    // checkAccessState, so a broken intro still reaches the check.
                    addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(state: Int) {
                            if (state == Player.STATE_ENDED) checkAccessState()
                        }
                        override fun onPlayerError(error: PlaybackException) {
                            checkAccessState()
                        }
                    })
                }
            } else {
                checkAccessState()
            }
            player = exoPlayer
        } catch (e: Exception) {
            // Any failure while building the player also falls through to the access check.
            checkAccessState()
        }
    }

    /**
     * Lowercases, trims and strips spaces before matching; for example " Version 3 " becomes
     * "version3" and maps to v3, while "5" or "" maps to v4.
     */
    private fun normalizeVersion(raw: String): String {
        val v = raw.lowercase().trim().replace(" ", "")
        return when (v) {
            "version1", "1", "v1" -> "v1"
            "version2", "2", "v2" -> "v2"
            "version3", "3", "v3" -> "v3"
            else -> "v4"
        }
    }

    // ========================================================================
    // CHECKLINK CON CHECKINTERFAZ INTEGRADO
    // ========================================================================
    
    private fun checkAccessState() {
        // Guards against a listener or poll firing after onDestroy.
        if (isDestroyed) return

        // The loading text is added on top of the existing children, so the intro's player view
        // stays underneath it.
        rootContainer?.setBackgroundColor(Color.BLACK)
        val loadingText = TextView(this).apply {
            setText("Conectando...")
            textSize = 16f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER
            )
        }
        rootContainer?.addView(loadingText)

        // Network work runs off the main thread; every UI change from here goes through
        // runOnUiThread or showServiceUnavailable.
        thread {
            try {
                val url = URL("${baseUrl}checklink.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    doOutput = true
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                }

                val jsonBody = """{"uniqueID": "$currentUniqueID"}"""
                connection.outputStream.write(jsonBody.toByteArray())

                val responseCode = connection.responseCode

                // A non-200 reply ends the check with a message; no polling is started on this
                // path.
                if (responseCode != 200) {
                    showServiceUnavailable("Error servidor: $responseCode")
                    return@thread
                }

                val response = connection.inputStream.bufferedReader().use { it.readText() }
                connection.disconnect()

                val jsonResponse = JSONObject(response)
                // A missing status gives "", which falls to the else branch below.
                var status = jsonResponse.optString("status", "")
                // Tries usuario, then username, then name; when all are empty the fallback
                // "Usuario" is used, so userName is never empty after this line.
                userName = jsonResponse.optString("usuario").ifEmpty { 
                    jsonResponse.optString("username").ifEmpty { 
                        jsonResponse.optString("name").ifEmpty { "Usuario" }
                    }
                }
                // Missing keys leave these as "", and they are passed on as such.
                expirationDate = jsonResponse.optString("fecha_vencimiento", "")
                serverPin = jsonResponse.optString("pin", "")
                // The checklink value is used unless checkinterfaz supplies a non-empty one; when
                // the key is absent, "v4" is used.
                var version = normalizeVersion(jsonResponse.optString("interface", "v4"))

                // SI ESTÁ ACTIVO: Consultar checkinterfaz
                if (status == "active") {
                    // The second request runs only for an active status; if it throws, the error
                    // is logged and the checklink version stands.
                    try {
                        val interfazUrl = URL(URL_CHECK_INTERFAZ)
                        val interfazConn = interfazUrl.openConnection() as HttpURLConnection
                        interfazConn.apply {
                            doOutput = true
                            requestMethod = "POST"
                            setRequestProperty("Content-Type", "application/json")
                        }

                        val interfazBody = """{"uniqueID": "$currentUniqueID", "action": "get_interface"}"""
                        interfazConn.outputStream.write(interfazBody.toByteArray())

                        // Only a 200 reply with a non-empty interface overrides; for example,
                        // checklink "v2" and checkinterfaz "3" give v3.
                        if (interfazConn.responseCode == 200) {
                            val interfazResponse = interfazConn.inputStream.bufferedReader().use { it.readText() }
                            val interfazJson = JSONObject(interfazResponse)
                            val interfazValue = interfazJson.optString("interface", "")
                            if (interfazValue.isNotEmpty()) {
                                version = normalizeVersion(interfazValue)
                            }
                        }
                        interfazConn.disconnect()
                    } catch (e: Exception) {
                        Log.w(TAG, "Error checkinterfaz: ${e.message}")
                    }
                }

                // Guardar variables finales
                interfaceVersion = version

                runOnUiThread {
                    // Removes only the loading text; other children stay until the next screen
                    // replaces them.
                    rootContainer?.removeView(loadingText)
                    
                    when (status) {
                        "active" -> {
                            // This path is also reached from the 5-second poll, so the poll is
                            // stopped before launching.
                            stopStatusMonitoring()
                            launchTargetInterface(currentUniqueID, interfaceVersion)
                        }
                        "suspended", "expired", "inactive" -> {
                            // Suspended and expired share one page; inactive goes to the link
                            // page.
                            val redirectUrl = when (status) {
                                "suspended", "expired" -> "https://multi.streamhub.example/expired.php?id=$currentUniqueID"
                                "inactive" -> "https://multi.streamhub.example/link.php?id=$currentUniqueID"
                                else -> "https://multi.streamhub.example/expired.php?id=$currentUniqueID"
                            }
                            showWebViewPage(redirectUrl)
                            // The page stays up while the poll runs; an active reply reruns this
                            // whole check.
                            startStatusMonitoring()
                        }
                        else -> {
                            // Since userName is not empty at this point, an unrecognized or
                            // missing status still launches the interface.
                            if (userName.isNotEmpty()) {
                                launchTargetInterface(currentUniqueID, interfaceVersion)
                            } else {
                                showServiceUnavailable("Estado: $status")
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                showServiceUnavailable("Error conexión: ${e.message}")
            }
        }
    }

    /**
     * Starts the 2-hour check, then maps the version: v1 and v2 go to vsaclient with
     * selected_interface, v3 goes to MainActivity, and v4 or anything else goes to
     * PerfilesActivity.
     */
    private fun launchTargetInterface(uniqueID: String, version: String) {
        Log.i(TAG, "🚀 Lanzando versión: $version para usuario: $userName")
        startBackgroundStatusCheck(uniqueID)

        val intent = when (version) {
            "v1", "v2" -> {
                // This branch passes the ID under unique_device_id, while the other branches use
                // uniqueID; the user name goes under both usuario and userName.
                Intent(this, vsaclient::class.java).apply {
                    putExtra("selected_interface", version)
                    putExtra("unique_device_id", uniqueID)
                    putExtra("usuario", userName)
                    putExtra("userName", userName)
                    putExtra("expirationDate", expirationDate)
                    putExtra("serverPin", serverPin)
                }
            }
            "v3" -> {
                Intent(this, MainActivity::class.java).apply {
                    putExtra("interface_version", "v3")
                    putExtra("usuario", userName)
                    putExtra("userName", userName)
                    putExtra("expirationDate", expirationDate)
                    putExtra("serverPin", serverPin)
                    putExtra("uniqueID", uniqueID)
                }
            }
            "v4" -> {
                Intent(this, PerfilesActivity::class.java).apply {
                    putExtra("interface_version", "v4")
                    putExtra("usuario", userName)
                    putExtra("userName", userName)
                    putExtra("expirationDate", expirationDate)
                    putExtra("serverPin", serverPin)
                    putExtra("uniqueID", uniqueID)
                }
            }
            else -> {
                Intent(this, PerfilesActivity::class.java).apply {
                    putExtra("interface_version", "v4")
                    putExtra("usuario", userName)
                    putExtra("userName", userName)
                    putExtra("expirationDate", expirationDate)
                    putExtra("serverPin", serverPin)
                    putExtra("uniqueID", uniqueID)
                }
            }
        }

        // This activity finishes 1000 ms after the launch; its onDestroy then removes the
        // background check's callbacks, so that check only runs while the activity still exists.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 1000)
    }

    /**
     * Replaces every child of the root; setInitialScale(1) with wide viewport and overview mode
     * lets the page fit the screen.
     */
    private fun showWebViewPage(url: String) {
        rootContainer?.removeAllViews()

        val webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                builtInZoomControls = true
                displayZoomControls = false
            }
            setInitialScale(1)
            // A plain WebViewClient keeps link navigation inside this WebView instead of opening
            // another app.
            webViewClient = WebViewClient()
        }

        rootContainer?.addView(webView)
        webView.loadUrl(url)
    }

    /**
     * The first run is posted at once; each run starts a request and reschedules itself, and an
     * active reply hands control back to checkAccessState, which stops this loop.
     */
    private fun startStatusMonitoring() {
        if (isMonitoring) return
        isMonitoring = true
        statusCheckHandler = Handler(Looper.getMainLooper())
        statusCheckRunnable = object : Runnable {
            override fun run() {
                if (!isDestroyed) {
                    thread {
                        try {
                            val url = URL(baseUrl + "checklink.php")
                            val connection = url.openConnection() as HttpURLConnection
                            connection.apply {
                                doOutput = true
                                requestMethod = "POST"
                            }
                            connection.outputStream.write("""{"uniqueID": "$currentUniqueID"}""".toByteArray())

                            if (connection.responseCode == 200) {
                                val response = connection.inputStream.bufferedReader().use { it.readText() }
                                val status = JSONObject(response).optString("status")
                                if (status == "active") {
                                    runOnUiThread { checkAccessState() }
                                    return@thread
                                }
                            }
                            connection.disconnect()
                        } catch (e: Exception) {}
                    }
                    // Rescheduling happens right after the thread starts, without waiting for its
                    // reply.
                    statusCheckHandler?.postDelayed(this, STATUS_CHECK_INTERVAL)
                }
            }
        }
        statusCheckHandler?.post(statusCheckRunnable!!)
    }

    private fun stopStatusMonitoring() {
        // Returns early when no runnable was ever created; isMonitoring is already false in that
        // case.
        statusCheckHandler?.removeCallbacks(statusCheckRunnable ?: return)
        isMonitoring = false
    }

    /**
     * The first run comes after the full 2-hour delay and then repeats every 2 hours; each call
     * replaces the stored handler and runnable.
     */
    private fun startBackgroundStatusCheck(uniqueID: String) {
        backgroundCheckHandler = Handler(Looper.getMainLooper())
        backgroundCheckRunnable = object : Runnable {
            override fun run() {
                if (!isDestroyed) {
                    thread {
                        try {
                            val url = URL(baseUrl + "checklink.php")
                            val connection = url.openConnection() as HttpURLConnection
                            connection.apply {
                                doOutput = true
                                requestMethod = "POST"
                            }
                            connection.outputStream.write("""{"uniqueID": "$uniqueID"}""".toByteArray())

                            if (connection.responseCode == 200) {
                                val response = connection.inputStream.bufferedReader().use { it.readText() }
                                val status = JSONObject(response).optString("status")
                                // Only expired or suspended react: the loop stops, the expired
                                // page is shown, and the 5-second poll takes over; inactive and
                                // other statuses are ignored.
                                if (status == "expired" || status == "suspended") {
                                    runOnUiThread {
                                        stopBackgroundStatusCheck()
                                        showWebViewPage("https://multi.streamhub.example/expired.php?id=$uniqueID")
                                        startStatusMonitoring()
                                    }
                                }
                            }
                            connection.disconnect()
                        } catch (e: Exception) {}
                    }
                    backgroundCheckHandler?.postDelayed(this, BACKGROUND_CHECK_INTERVAL)
                }
            }
        }
        backgroundCheckHandler?.postDelayed(backgroundCheckRunnable!!, BACKGROUND_CHECK_INTERVAL)
    }

    private fun stopBackgroundStatusCheck() {
        backgroundCheckHandler?.removeCallbacks(backgroundCheckRunnable ?: return)
    }

    override fun onStart() {
        super.onStart()
        // Resumes the intro after onStop paused it; does nothing when no player exists.
        player?.play()
    }

    override fun onStop() {
        super.onStop()
        // Paused, not released: on return the intro goes on, and its end still runs the access
        // check. onDestroy releases it.
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued runnables are removed next; runs already in progress see this flag and neither
        // post again nor start requests.
        isDestroyed = true
        stopStatusMonitoring()
        stopBackgroundStatusCheck()
        // Releases the player that onStop only paused.
        player?.release()
    }
}
