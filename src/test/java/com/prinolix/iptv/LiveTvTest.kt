/*
 * Tests live TV in three ways: the native live section inside HomeActivity, LivePlayerManager on a
 * bare activity, and NativeLiveManager's EPG parsing. The file's own key and press send DOWN and
 * UP events, and press also idles 300 ms after each key. reportReady pushes STATE_READY into the
 * player's listeners by reflection. BackendStub.failNext makes the stream URLs answer 503, so the
 * error and reconnect paths run. The tests read the PlayerView's player, its media item URI, its
 * error and its state, along with the visible texts.
 */
package com.prinolix.iptv

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.common.util.ListenerSet
import androidx.media3.ui.PlayerView
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.native_.EpgProgram
import com.prinolix.iptv.home.native_.NativeLiveManager
import com.prinolix.iptv.home.player.LivePlayerManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class LiveTvTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun stub() {
        stubs.BackendStub.start()
        stubs.BackendStub.reset()
    }


    /**
     * Sends both DOWN and UP, so handlers acting on either event see a full press.
     */
    private fun key(a: Activity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Idles 300 ms after each key. Calling key alone skips the idle, for checks that must run
     * before pending timers fire.
     */
    private fun press(a: Activity, vararg codes: Int) = codes.forEach { key(a, it); idleFor(300) }

    /**
     * Builds a channel's stream URL from its cve: "1301" gives .../streams/1301.m3u8.
     */
    private fun stream(cve: String) = "https://livehost.example/streams/$cve.m3u8"

    /**
     * Returns null at the first missing link: no player, no current item or no local
     * configuration.
     */
    private fun uri(p: Player?) = p?.currentMediaItem?.localConfiguration?.uri?.toString()

    /**
     * Reports READY to the player's listeners through its own listener set, as ExoPlayer does once
     * a stream plays: the stand-in's streams (one empty TS packet) never get there under Robolectric.
     */
    private fun reportReady(p: Player) {
        // Reads the player's private "listeners" field by reflection. sendEvent then calls
        // onPlaybackStateChanged(STATE_READY) on each registered listener.
        @Suppress("UNCHECKED_CAST")
        val listeners = p.javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(p) as ListenerSet<Player.Listener>
        listeners.sendEvent(Player.EVENT_PLAYBACK_STATE_CHANGED) { it.onPlaybackStateChanged(Player.STATE_READY) }
    }

    @Test
    fun j10_liveSectionPlaysSwitchesReconnectsAndStopsOnLeaving() {
        // The streams answer 503: ExoPlayer retries each playlist 3 times (0 + 1 + 2 s), then reports the error.
        repeat(12) { stubs.BackendStub.failNext("/streams/", 503) }
        val a = launchHome()
        waitUntil("top bar") { a.window.decorView.texts().contains("Latin Channels") }
        // UP, then five RIGHTs from Home reach index 5, "Latin Channels", and CENTER opens it.
        press(a, KeyEvent.KEYCODE_DPAD_UP, *IntArray(5) { KeyEvent.KEYCODE_DPAD_RIGHT }, KeyEvent.KEYCODE_DPAD_CENTER)

        // The first channel plays under the list, which then hides with the top bar.
        val view = a.findAll(PlayerView::class.java).single()
        // Opening the section prepares the first channel, cve 1301, without any further key.
        waitUntil("first channel prepared") { uri(view.player) == stream("1301") }
        val player = view.player!!
        reportReady(player)
        assertEquals(View.VISIBLE, view.visibility)
        idleFor(400)
        // After 400 ms in the ready state, the top bar's labels are no longer shown.
        assertFalse(a.window.decorView.texts().contains("Latin Channels"))

        // A key brings both back: categories in the sidebar, channels with now/next EPG.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        val texts = a.window.decorView.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Latin Channels", "News", "Sports", "Noticias 24", "Canal Clima", "Deportes Latino")))
        // Three channels, each with a now slot and a next slot, give 3 "Now", 3 "Next" and 6
        // "hh:mm - hh:mm" ranges.
        assertEquals(listOf(3, 3, 6), listOf(texts.count { it == "Now" }, texts.count { it == "Next" },
            texts.count { it.matches(Regex("\\d\\d:\\d\\d - \\d\\d:\\d\\d")) }))
        assertTrue(texts.any { it in setOf("Noticiero Matutino", "Mesa de Análisis", "Noticiero Nocturno") })

        // DOWN + OK switches the same player to the next channel.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        // Dispatched without idling. The same player object then carries the 1302 stream, so a
        // switch replaces the item and not the player.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertSame(player, view.player)
        assertEquals(stream("1302"), uri(player))
        reportReady(player)

        // The player's error prepares the same channel again 3 s later (not within 2 s: the clock jumps a little
        // while ExoPlayer's threads run).
        waitUntil("reconnecting") { a.window.decorView.texts().contains("Canal Clima (Reconectando...)") }
        assertTrue(player.playerError != null)
        // INFO shows the channel's name again; PLAY/PAUSE pauses it and plays it again (keys without idling).
        assertFalse(a.window.decorView.texts().contains("Canal Clima"))
        // The plain channel name is hidden until INFO shows it again.
        key(a, KeyEvent.KEYCODE_INFO)
        assertTrue(a.window.decorView.texts().contains("Canal Clima"))
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(player.playWhenReady)
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(player.playWhenReady)
        // After 2 s the error is still set, so the retry has not run yet.
        idleFor(2000)
        assertTrue(player.playerError != null)
        waitUntil("reconnected") { player.playerError == null }
        // The retry prepares the same stream URL again, which puts the player back into BUFFERING.
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
        assertEquals(stream("1302"), uri(player))
        reportReady(player)

        // BACK shows the list, BACK goes to the categories, BACK to the top bar; the last section (Kids, a web
        // page) is opened.
        press(a, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, *IntArray(9) { KeyEvent.KEYCODE_DPAD_RIGHT },
            KeyEvent.KEYCODE_DPAD_CENTER)
        // Three BACKs step from the channel list to the categories and then to the top bar. Nine
        // RIGHTs reach Kids, and its WebView is shown.
        assertTrue(a.findAll(WebView::class.java).single().isShown)
        assertEquals(View.GONE, view.visibility)
        // Leaving the section hides the view and stops the player, which returns to STATE_IDLE.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        idleFor(4000) // no reconnect is left pending
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun livePlayerSameChannelShortcutAndSwitch() {
        // A bare Activity with a FrameLayout root runs LivePlayerManager outside HomeActivity.
        // setup(root) must come before play.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity).also { activity.setContentView(it) }
        val live = LivePlayerManager(activity).apply { setup(root) }
        var failed = ""
        // Records the channel name passed to onChannelError, so the test can check which channel
        // was reported.
        live.onChannelError = { failed = it }

        // Until the channel is ready a switch is under way, and stop() does nothing.
        live.play(stream("1301"), "Noticias 24", "Loading")
        val player = live.playerView.player!!
        live.stop()
        // The view is still visible and the URL is kept, so stop() returned without tearing down.
        assertEquals(View.VISIBLE, live.playerView.visibility)
        assertEquals(stream("1301"), live.currentChannelUrl)
        reportReady(player)

        // Once it plays, the same channel again only shows its name.
        val item = player.currentMediaItem
        // Playing the URL that is already ready keeps the same MediaItem instance; the player is
        // not prepared again.
        live.play(stream("1301"), "Noticias 24", "Loading")
        assertSame(item, player.currentMediaItem)
        assertTrue(root.texts().contains("Noticias 24"))

        // Another channel: an error before it is ready (the stand-in's stream) is reported and tears the player down.
        live.play(stream("1302"), "Canal Clima", "Loading")
        // The new channel fails before it is ready: the view hides, failed receives its name and
        // currentChannelUrl becomes empty.
        waitUntil("torn down") { live.playerView.visibility == View.GONE }
        assertEquals("Canal Clima", failed)
        assertEquals("", live.currentChannelUrl)
        live.release()
    }

    @Test
    fun epgParsingWithMissingFields() {
        // Built directly with a HomeStateManager over "app_preferences"; no activity is needed to
        // parse.
        val manager = NativeLiveManager(app, HomeStateManager(app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)))
        // parseEpgFromJson is private, so it is looked up by its JSONObject parameter and made
        // accessible.
        val parse = NativeLiveManager::class.java.getDeclaredMethod("parseEpgFromJson", JSONObject::class.java)
            .apply { isAccessible = true }
        // Null JSON gives null.
        assertNull(parse.invoke(manager, null))
        // A JSON object with only a title gives a program equal to one built from that title
        // alone, with every other field left at its default.
        assertEquals(EpgProgram(title = "Solo título"), parse.invoke(manager, JSONObject("""{"title":"Solo título"}""")))
    }
}
