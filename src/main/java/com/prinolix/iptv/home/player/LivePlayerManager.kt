package com.prinolix.iptv.home.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.prinolix.iptv.home.ui.ChannelInfoOverlay

class LivePlayerManager(private val context: Context) {

    private var player: ExoPlayer? = null
    lateinit var playerView: PlayerView
    private lateinit var channelInfoOverlay: ChannelInfoOverlay

    var isActive = false
        private set
    var currentChannelUrl = ""
        private set
    var currentChannelName = ""
        private set

    private var isSwitchingChannel = false
    
    // Auto-reconnection
    private val retryHandler = Handler(Looper.getMainLooper())
    private val retryDelayMs = 3000L

    // Callbacks
    var onChannelReady: ((String) -> Unit)? = null
    var onChannelError: ((String) -> Unit)? = null
    var onChannelStopped: (() -> Unit)? = null
    var onMenusHideRequired: (() -> Unit)? = null

    /**
     * Must run before play() or stop(), which use the lateinit playerView and overlay.
     */
    fun setup(rootContainer: FrameLayout) {
        playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            useController = false
            visibility = View.GONE
            keepScreenOn = true
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
        // Index 0 draws the video beneath the container's other children.
        rootContainer.addView(playerView, 0) // index 0 para estar atrás

        channelInfoOverlay = ChannelInfoOverlay(context)
        channelInfoOverlay.setup(rootContainer)
    }

    fun play(channelUrl: String, channelName: String, loadingMessage: String) {
        try {
            retryHandler.removeCallbacksAndMessages(null) // Cancelar retry si el usuario cambió manualmente
            
            // Si es el mismo canal, solo mostrar info
            if (currentChannelUrl == channelUrl && isActive) {
                Log.d("HomeActivity", "📺 El canal ya se está reproduciendo: $channelName")
                channelInfoOverlay.show(channelName)
                return
            }

            // Routes errors to onChannelError instead of a retry, and makes stop() a no-op until
            // READY or an error arrives.
            isSwitchingChannel = true

            // Limpiar player anterior si está activo
            if (isActive) {
                Log.d("HomeActivity", "🔄 Cambiando de $currentChannelName a $channelName")
                player?.stop()
            }

            // Guardar referencia al nuevo canal INMEDIATAMENTE
            currentChannelUrl = channelUrl
            currentChannelName = channelName

            // Crear player si no existe
            if (player == null) {
                player = ExoPlayer.Builder(context).build().apply {
                    addListener(object : Player.Listener {
                        override fun onPlayerError(error: PlaybackException) {
                            Log.e("HomeActivity", "❌ Error reproduciendo $currentChannelName: ${error.message}")
                            
                            // An error during a channel switch is reported through onChannelError
                            // and the player is torn down. An error after playback has started
                            // schedules a reconnection instead.
                            if (!isSwitchingChannel) {
                                // Si no estamos cambiando de canal activamente, intentar reconectar
                                attemptReconnection()
                            } else {
                                onChannelError?.invoke(currentChannelName)
                                isSwitchingChannel = false
                                this@LivePlayerManager.stop()
                            }
                        }

                        override fun onPlaybackStateChanged(playbackState: Int) {
                            when (playbackState) {
                                Player.STATE_IDLE -> {
                                    if (!isSwitchingChannel && isActive) {
                                        // En reposo no se hace nada
                                    }
                                }
                                Player.STATE_BUFFERING -> {
                                    // loadingMessage is captured from the play() call that built
                                    // the player. Later calls reuse that listener, so they never
                                    // change this text.
                                    channelInfoOverlay.show("$currentChannelName ($loadingMessage)")
                                }
                                Player.STATE_READY -> {
                                    Log.d("HomeActivity", "✅ Canal listo: $currentChannelName")
                                    // isActive becomes true only here. Before the first READY, the
                                    // same-channel shortcut, showChannelInfo() and resume() all do
                                    // nothing.
                                    isActive = true
                                    isSwitchingChannel = false
                                    retryHandler.removeCallbacksAndMessages(null) // Cancelar si funcionó
                                    
                                    // Mostrar el nombre del canal
                                    channelInfoOverlay.show(currentChannelName)
                                    
                                    onMenusHideRequired?.invoke()
                                    onChannelReady?.invoke(currentChannelName)
                                }
                                Player.STATE_ENDED -> {
                                    // For a live stream, reaching the end is treated as a dropped
                                    // connection.
                                    if (!isSwitchingChannel) {
                                        attemptReconnection()
                                    }
                                }
                            }
                        }
                    })

                    // Configuración de reproducción
                    playWhenReady = true
                    volume = 1f
                }
            }

            // Crear MediaSource
            val mediaSource = createMediaSource(channelUrl)

            // ARRANCAR TRANSMISIÓN INMEDIATA
            playerView.player = player
            playerView.visibility = View.VISIBLE
            
            // Iniciar prepare
            player?.apply {
                setMediaSource(mediaSource)
                prepare()
            }
        } catch (e: Exception) {
            // A failure while building or preparing also schedules a retry.
            Log.e("HomeActivity", "❌ Error iniciando canal $channelName: ${e.message}")
            attemptReconnection()
        }
    }

    private fun attemptReconnection() {
        // An empty URL means nothing is playing, so there is nothing to reconnect.
        if (currentChannelUrl.isEmpty()) return
        
        // Integer division: 3000 ms is shown as 3.
        Log.w("HomeActivity", "🔄 Intentando reconectar $currentChannelName en ${retryDelayMs/1000}s...")
        channelInfoOverlay.show("$currentChannelName (Reconectando...)")
        
        // Keeps only one pending retry at a time.
        retryHandler.removeCallbacksAndMessages(null)
        retryHandler.postDelayed({
            // Checked again when the delay fires, because stop() clears the URL in the meantime.
            if (currentChannelUrl.isNotEmpty()) {
                Log.d("HomeActivity", "🚀 Ejecutando reconexión...")
                isActive = false // si no, el atajo de mismo canal de play() se tragaría la reconexión
                play(currentChannelUrl, currentChannelName, "Reconectando...")
            }
        }, retryDelayMs)
    }

    private fun createMediaSource(url: String): MediaSource {
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("HomeActivity-LiveTV-wontv")
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(10_000)
            .setAllowCrossProtocolRedirects(true)

        // Detectar si es HLS y usar configuraciones optimizadas
        return if (url.contains(".m3u8") || url.contains("m3u8")) {
            HlsMediaSource.Factory(httpFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
        } else {
            ProgressiveMediaSource.Factory(httpFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
        }
    }

    fun stop() {
        // While a switch is in progress this returns without tearing down. That is why the error
        // path clears isSwitchingChannel before calling stop(), and why release() clears it first.
        if (isSwitchingChannel) return // Si estamos cambiando, no detener
        
        retryHandler.removeCallbacksAndMessages(null) // Cancelar retry si se cierra manualmente
        channelInfoOverlay.cancelAutoHide()
        
        player?.apply {
            stop()
            release()
        }
        // Nulled so the next play() builds a fresh player with its listener attached.
        player = null

        isActive = false
        isSwitchingChannel = false
        playerView.visibility = View.GONE
        channelInfoOverlay.hide()

        // Invoked before the channel fields are cleared, so the callback can still read them.
        onChannelStopped?.invoke()

        currentChannelUrl = ""
        currentChannelName = ""

        Log.d("HomeActivity", "📺 Live TV detenida completamente")
    }

    fun togglePlayPause(): Boolean {
        return player?.let {
            // Returns the new state, or false when there is no player.
            it.playWhenReady = !it.playWhenReady
            it.playWhenReady
        } ?: false
    }

    fun showChannelInfo() {
        if (isActive) channelInfoOverlay.show(currentChannelName)
    }

    fun pause() {
        player?.playWhenReady = false
    }

    fun resume() {
        if (isActive) player?.playWhenReady = true
    }

    fun release() {
        retryHandler.removeCallbacksAndMessages(null)
        // Cleared so that stop() cannot return early.
        isSwitchingChannel = false // Forzar que se libere todo
        stop()
    }
}
