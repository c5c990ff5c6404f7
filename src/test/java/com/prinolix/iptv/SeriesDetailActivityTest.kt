/*
 * Tests the series detail screen and SeriesRepository against the seasons answer BackendStub
 * serves for one series. open launches SeriesDetailActivity out of touch mode, with the extras its
 * caller passes, and polls until the seasons row has entries. seasons reads the single horizontal
 * row and episodes reads the single vertical list. PlaybackManager is initialised before each test
 * because the screen reads saved progress and remembers the last watched episode, and the reopen
 * check depends on both.
 */
package com.prinolix.iptv

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.prinolix.iptv.home.native_.MovieItem
import com.prinolix.iptv.home.native_.PlaybackManager
import com.prinolix.iptv.home.native_.SeriesDetailActivity
import com.prinolix.iptv.home.native_.SeriesRepository
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeriesDetailActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        stubs.BackendStub.start()
        stubs.BackendStub.reset()
        // This must run before the test saves progress and before the activity reads it.
        PlaybackManager.init(app)
    }

    /** Extras as NativeCategoryManager.openSeriesDetail gives them. */
    private fun open(): Activity {
        // A TV has no touch screen: out of touch mode, as a remote keeps it, the entries take the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val intent = Intent(app, SeriesDetailActivity::class.java).putExtra("SERIE_ID", "2001")
            .putExtra("SERIE_TITULO", "Mañana Será Otro Día").putExtra("SERIE_POSTER", "https://media.example/posters/2001.jpg")
            .putExtra("SERIE_BACKGROUND", "https://media.example/backdrops/2001.jpg").putExtra("ID_USUARIO", "demo").putExtra("ID_PERFIL", "3")
        val activity = Robolectric.buildActivity(SeriesDetailActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // Seasons load asynchronously. The loop polls for up to 10 s and returns whatever is shown
        // on timeout.
        while (activity.seasons().isEmpty() && System.currentTimeMillis() < deadline) { idleFor(50); Thread.sleep(20) }
        return activity
    }
    private fun Activity.seasons() = findAll(HorizontalScrollView::class.java).single().texts()
    private fun Activity.episodes() = findAll(ScrollView::class.java).single().texts()
    /**
     * Only key-down events are dispatched, each followed by 50 ms of idle.
     */
    private fun Activity.press(vararg codes: Int) = codes.forEach { dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)); idleFor(50) }

    @Test
    fun listsSeasonsAndEpisodesPlaysAnEpisodeAndReopensOnIt() {
        // The stand-in's own answer: seasons by number, each with its episodes.
        val answer = JSONObject(URL("https://api.vod-service.example/v4/api/temporadas.php?cve=2001").readText()).getJSONObject("seasons")
        // The season keys are strings. Converting them to Int before sorting puts 10 after 9
        // instead of after 1.
        val numbers = answer.keys().asSequence().map { it.toInt() }.sorted().toList()
        // Entries read as the one-based position, a dot and a space, then the title. The first
        // episode is "1. " followed by its title.
        fun titles(n: Int) = answer.getJSONArray("$n").let { a -> (0 until a.length()).map { "${it + 1}. " + a.getJSONObject(it).getString("titulo") } }
        // Records 42 s of 100 s watched on episode 2 of season 2 for profile 3. It returns later
        // as savedTime "42000".
        PlaybackManager.saveProgress("3", "2001-2-2", 42_000, 100_000)

        val activity = open()
        assertTrue(activity.window.decorView.texts().contains("Mañana Será Otro Día"))
        assertEquals(numbers.map { "Season $it" }, activity.seasons())
        // Saved progress alone does not choose the opening season: the first season is shown until
        // an episode has been played from this screen.
        assertEquals(titles(numbers[0]), activity.episodes())

        // UP from the first episode reaches the seasons; RIGHT opens season 2; DOWN twice: its episode 2.
        activity.press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(titles(numbers[1]), activity.episodes())
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, started.component!!.className)
        assertEquals("https://media.example/videos/2001-2-2.m3u8", started.getStringExtra("url"))
        assertEquals("2001-2-2", started.getStringExtra("id"))
        assertEquals("serie", started.getStringExtra("tipo"))
        // savedTime is passed as a string of milliseconds taken from the saved progress.
        assertEquals("42000", started.getStringExtra("savedTime"))
        assertEquals("3", started.getStringExtra("id_perfil"))
        // The season's episodes, for the player to go on to the next.
        assertEquals(listOf("2001-2-1", "2001-2-2"), MovieItem.fromJsonArray(JSONArray(started.getStringExtra("serie"))).map { it.contentId })
        // Playing records the episode as the last one watched for this profile and series.
        assertEquals("2001-2-2", PlaybackManager.getLastWatchedEpisode("3", "2001"))

        activity.press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)

        val again = open()
        assertEquals(titles(numbers[1]), again.episodes())
        // Reopening shows the last watched episode's season and gives that episode the focus.
        assertEquals(titles(numbers[1])[1], again.findAll(TextView::class.java).single { it.isFocused }.text.toString())
    }

    @Test
    fun seriesRepositoryGivesSeasonsInOrderAndNullOnAnErrorAnswer() = runBlocking {
        val repo = SeriesRepository()
        // The stand-in's answer with its seasons written out of order.
        val answer = JSONObject(URL("https://api.vod-service.example/v4/api/temporadas.php?cve=2001").readText())
        val seasons = answer.getJSONObject("seasons")
        // Rebuilds the answer with season 2 inserted before season 1, so the order must come from
        // the repository and not from the JSON.
        stubs.BackendStub.answerNext("temporadas.php", answer.put("seasons", JSONObject().put("2", seasons.get("2")).put("1", seasons.get("1"))).toString())
        val data = repo.getSeriesDetails("2001", "demo", "3")!!
        assertEquals("Mañana Será Otro Día", data.info.titulo)
        assertEquals(listOf(1, 2), data.seasons.map { it.seasonNumber })
        // Season 1 has 3 episodes and season 2 has 2.
        assertEquals(listOf(3, 2), data.seasons.map { it.episodes.size })
        // contentId joins the series, season and episode numbers with hyphens.
        assertEquals("2001-1-2", data.seasons[0].episodes[1].contentId)
        // An answer carrying an error field gives null.
        assertNull(repo.getSeriesDetails("9999", "demo", "3")) // {"error": ...}
        stubs.BackendStub.failNext("temporadas.php", 500)
        // A 500 status also gives null instead of throwing.
        assertNull(repo.getSeriesDetails("2001", "demo", "3"))
    }
}
