/*
 * Turns intent extras into an ordered queue of MovieItem entries and plays them back to back in
 * one full-screen ExoPlayer. onCreate builds the queue, maps each entry to an HLS or progressive
 * source, and starts the first entry at the saved position. Queue indexes match the player's media
 * item indexes throughout. Leaving by BACK or by pausing calls keepProgress, which uses the
 * current index to find the entry to report. onDestroy releases the player last.
 */
package com.prinolix.iptv

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.prinolix.iptv.home.native_.MovieItem
import com.prinolix.iptv.home.native_.PlaybackManager
import org.json.JSONArray

/**
 * Plays "url" from "savedTime", then goes on through the episodes after it ("serie") or else the
 * recommendations ("movie") that have a url. On leaving, hands PlaybackManager the progress and the
 * history entry of the playing video for profile "id_perfil" ("0" when the caller gives none).
 */
class ExoPlayerActivity : AppCompatActivity() {

    internal lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    /**
     * Entry i is media item i in the player, and keepProgress looks up the playing entry by that
     * index.
     */
    private lateinit var queue: List<MovieItem>
    private lateinit var profileId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        PlaybackManager.init(this)

        val url = intent.getStringExtra("url") ?: ""
        profileId = intent.getStringExtra("id_perfil") ?: "0"
        val item = MovieItem(
            id = intent.getStringExtra("id") ?: "",
            titulo = intent.getStringExtra("title") ?: "",
            sinopsis = intent.getStringExtra("sinopsis") ?: "",
            poster = intent.getStringExtra("poster") ?: "",
            fondo = intent.getStringExtra("background") ?: "",
            urlVideo = url,
            tipo = intent.getStringExtra("tipo") ?: "movie"
        )
        val episodes = intent.getStringExtra("serie")?.let { MovieItem.fromJsonArray(JSONArray(it)) }
        // With episodes A, B, C and the opened id B, indexOfFirst gives 1 and drop(2) leaves [C].
        // An id not in the list gives -1 + 1 = 0, so every episode follows. Without "serie" the
        // "movie" list is used, and with neither the queue holds only the opened item.
        val next = episodes?.drop(episodes.indexOfFirst { it.contentId == item.id } + 1)
            ?: intent.getStringExtra("movie")?.let { MovieItem.fromJsonArray(JSONArray(it)) }.orEmpty()
        // The opened item stays first whether or not it passes hasVideo, so it is always media
        // item 0 and savedTime applies to it.
        queue = listOf(item) + next.filter { it.hasVideo() }

        player = ExoPlayer.Builder(this).build()
        playerView = PlayerView(this).apply {
            player = this@ExoPlayerActivity.player
            setBackgroundColor(Color.BLACK)
            keepScreenOn = true
            isFocusable = true
        }
        setContentView(playerView)
        playerView.requestFocus()

        val dataSourceFactory = DefaultHttpDataSource.Factory()
        val mediaSources = queue.map { entry ->
            val mediaItem = MediaItem.fromUri(entry.urlVideo)
            // A url holding ".m3u8" in any case, such as one ending in "index.M3U8", gets an HLS
            // source; every other url is read as a progressive file.
            if (entry.urlVideo.contains(".m3u8", ignoreCase = true)) {
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            } else {
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }
        }
        // savedTime arrives as a String of milliseconds; anything unreadable starts from 0.
        player.setMediaSources(mediaSources, 0, intent.getStringExtra("savedTime")?.toLongOrNull() ?: 0L)
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * saveProgress decides (past 5 s and before 95 % kept, after 95 % cleared); an unknown duration
     * leaves the kept progress as it was.
     */
    private fun keepProgress() {
        val item = queue[player.currentMediaItemIndex]
        if (player.duration > 0) {
            PlaybackManager.saveProgress(profileId, item.id, player.currentPosition, player.duration)
        }
        PlaybackManager.addToHistory(profileId, item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Progress is kept first; finish() makes isFinishing true, so the onPause that follows
            // does not keep it a second time.
            keepProgress()
            player.stop()
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Skipped while finishing, because the BACK path has already kept the progress and the
        // history entry.
        if (!isFinishing) keepProgress()
        player.pause()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
