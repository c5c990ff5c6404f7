package com.prinolix.iptv

import android.content.Intent
import android.view.KeyEvent
import com.prinolix.iptv.home.native_.MovieItem
import com.prinolix.iptv.home.native_.PlaybackManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExoPlayerActivityTest {

    @Before
    fun setUp() {
        PlaybackManager.init(RuntimeEnvironment.getApplication())
        stubs.BackendStub.start()
        stubs.BackendStub.reset()
    }

    private fun urls(activity: ExoPlayerActivity) = activity.player.let { p -> (0 until p.mediaItemCount).map { p.getMediaItemAt(it).localConfiguration!!.uri.toString() } }

    @Test
    fun playsTheUrlFromSavedTimeThenTheQueueAndKeepsProgressAndHistoryOfThePlayingOne() {
        val v = "https://media.example/videos"
        val url = "$v/1001.m3u8" // the stand-in's playlist: one 4 s segment
        PlaybackManager.saveProgress("3", "1001", 60_000, 120_000) // kept by an earlier session
        val intent = Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity::class.java)
            .putExtra("url", url).putExtra("title", "La Mansión").putExtra("poster", "p.jpg").putExtra("tipo", "movie")
            .putExtra("id", "1001").putExtra("savedTime", "3900").putExtra("sinopsis", "S").putExtra("id_usuario", "demo")
            .putExtra("id_perfil", "3").putExtra("background", "f.jpg")
            .putExtra("serie", """[{"id":"1000","url_video":"$v/1000.m3u8"},{"id":"1001","url_video":"$url"},{"id":"1003"},{"id":"1002","url_video":"$v/1002.m3u8"}]""")
            .putExtra("movie", """[{"id":"2000","url_video":"$v/2000.m3u8"}]""")
        // Without episodes, the recommendations with a url follow.
        assertEquals(listOf(url, "$v/2000.m3u8"), urls(Robolectric.buildActivity(ExoPlayerActivity::class.java, Intent(intent).apply { removeExtra("serie") }).setup().get()))
        val controller = Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup()
        val activity = controller.get()
        val player = activity.player
        // The episodes after this one that have a url.
        assertEquals(listOf(url, "$v/1002.m3u8"), urls(activity))
        assertEquals(3_900L, player.currentPosition)
        val deadline = System.currentTimeMillis() + 10_000
        while (player.duration <= 0 && System.currentTimeMillis() < deadline) { idleFor(50); Thread.sleep(20) }
        assertEquals(4_000L, player.duration) // read from the HLS playlist
        assertTrue(stubs.BackendStub.requests.contains("media.example /videos/1001.m3u8"))

        controller.pause()
        // 3.9 s of 4 s is past 95 %: saveProgress, given the player's position and duration, clears it.
        assertEquals(0L, PlaybackManager.getProgress("3", "1001"))
        val first = PlaybackManager.getHistory("3").first()
        assertEquals(MovieItem(id = "1001", titulo = "La Mansión", sinopsis = "S", poster = "p.jpg", fondo = "f.jpg", urlVideo = url, tipo = "movie"), first)

        controller.resume()
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_MEDIA_NEXT)) }
        assertEquals(1, player.currentMediaItemIndex)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
        assertEquals("1002", PlaybackManager.getHistory("3").first().id)
    }

    @Test
    fun progressIsKeptOnlyPastFiveSecondsAndBeforeNinetyFivePercent() {
        fun keep(position: Long): Long {
            PlaybackManager.saveProgress("1", "m1", position, 100_000)
            return PlaybackManager.getProgress("1", "m1")
        }
        assertEquals(0L, keep(5_000))
        assertEquals(6_000L, keep(6_000))
        assertEquals(6_000L, keep(3_000)) // too early to keep: the last kept value stays
        assertEquals(0L, keep(95_000)) // watched to the end: cleared
        assertEquals(0L, PlaybackManager.getProgress("2", "m1")) // per profile
    }

    @Test
    fun historyIsNewestFirstOnePerIdAndAtMostFifty() {
        (1..52).forEach { PlaybackManager.addToHistory("1", MovieItem(id = "m$it", titulo = "T$it")) }
        PlaybackManager.addToHistory("1", MovieItem(id = "m10", titulo = "T10 again"))
        val history = PlaybackManager.getHistory("1")
        assertEquals(50, history.size)
        assertEquals(listOf("m10", "m52", "m51"), history.take(3).map { it.id })
        assertEquals("T10 again", history[0].titulo)
        assertEquals(1, history.count { it.id == "m10" })
        assertEquals("m3", history.last().id) // m1 and m2 dropped
        assertEquals(emptyList<MovieItem>(), PlaybackManager.getHistory("2"))
    }

    @Test
    fun movieItemFromJsonTakesTheFirstNonEmptyUrlAndBuildsTheEpisodeContentId() {
        fun item(json: String) = MovieItem.fromJson(JSONObject(json))
        assertEquals("a", item("""{"url_movie":"a","urlVideo":"b","url":"c"}""").urlVideo)
        assertEquals("v", item("""{"url_video":"","video_url":"v"}""").urlVideo)
        assertEquals("s", item("""{"stream":"s","url":"c"}""").urlVideo)
        assertEquals("x", item("""{"url":["x","y"]}""").urlVideo)
        assertEquals("", item("""{"url":[]}""").urlVideo)
        assertEquals("", item("""{"url":5}""").urlVideo)

        assertEquals("7-3", item("""{"id":"9","tipo":"2","cveSerie":"7","cveCapitulo":"3"}""").contentId)
        assertEquals("9", item("""{"id":"9","tipo":"serie","cveSerie":"7"}""").contentId)
        assertEquals("9", item("""{"id":"9","tipo":"movie","cveSerie":"7","cveCapitulo":"3"}""").contentId)
        assertEquals("12", item("""{"cve":"12"}""").contentId)
    }
}
