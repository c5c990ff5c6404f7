package com.prinolix.iptv

import com.prinolix.iptv.home.native_.MovieItem
import com.prinolix.iptv.home.native_.PlaybackManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExoPlayerActivityTest {

    @Before
    fun setUp() {
        PlaybackManager.init(RuntimeEnvironment.getApplication())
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
        assertEquals(94_000L, keep(94_000))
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
