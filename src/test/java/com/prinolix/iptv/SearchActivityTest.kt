/*
 * Tests the search screen from end to end. The expected latest-added titles and the catalog are
 * read from the same data the backend serves. The test then opens SearchActivity with user and
 * profile extras and types on the on-screen D-pad keyboard. It checks the results row, the
 * requests sent, and the intents started for a movie and for a series. press sends key-down events
 * only, row reads the single horizontal results row, and waitFor polls because results arrive from
 * network calls.
 */
package com.prinolix.iptv

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.widget.HorizontalScrollView
import com.prinolix.iptv.home.native_.SearchActivity
import com.prinolix.iptv.home.native_.SeriesDetailActivity
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    private val up = KeyEvent.KEYCODE_DPAD_UP
    private val down = KeyEvent.KEYCODE_DPAD_DOWN
    private val left = KeyEvent.KEYCODE_DPAD_LEFT
    private val right = KeyEvent.KEYCODE_DPAD_RIGHT
    private val ok = KeyEvent.KEYCODE_DPAD_CENTER

    @Before
    fun setUp() {
        stubs.BackendStub.start()
        stubs.BackendStub.reset()
    }

    /**
     * Only ACTION_DOWN is dispatched, so the screen must act on key-down. The 50 ms idle lets each
     * focus move settle.
     */
    private fun Activity.press(vararg codes: Int) = codes.forEach { dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)); idleFor(50) }
    /**
     * single() fails if the screen ever holds more than one horizontal scroll view.
     */
    private fun Activity.row() = findAll(HorizontalScrollView::class.java).single().texts()
    /**
     * Polls for up to 10 s, idling the looper and sleeping so background fetches can post their
     * results. On timeout it returns silently and leaves the following assertion to fail.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) { idleFor(50); Thread.sleep(20) }
    }

    @Test
    fun latestOnOpenTypedSearchAndPlayingAMovieOrOpeningASeries() {
        // The expected opening row is fetched from the same endpoint the activity calls, so the
        // test follows the data instead of fixed titles.
        val latest = JSONObject(URL("https://catalog.example/v4/api/search.php?action=ultimas_agregadas").readText()).getJSONArray("results")
        // The catalog's titles containing "ma" (its generated filler movies are "Movie NNN"), and which are series or have no url in lists.
        val catalog = JSONObject(File("stubs/data/catalog.json").readLines().filterNot { it.trimStart().startsWith("//") }.joinToString("\n"))
        val items = catalog.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // The expected results are every catalog title containing "ma" in any letter case.
        val withMa = items.filter { it.getString("titulo").contains("ma", ignoreCase = true) }
        // A movie has no seasons. A video value of "detail" marks a movie whose playable url must
        // be fetched before it can play.
        val movieWithoutUrl = withMa.first { !it.has("seasons") && it.optString("video") == "detail" }
        val serie = withMa.first { it.has("seasons") }

        val intent = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java).putExtra("id_usuario", "demo").putExtra("id_perfil", "3")
        val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        waitFor { activity.row().isNotEmpty() }
        // This check is ordered: the row must list the latest titles exactly in the order of the
        // answer.
        assertEquals((0 until latest.length()).map { latest.getJSONObject(it).getString("titulo") }, activity.row())

        // Keyboard rows of six from A; the last row is space, delete, Search. An empty query searches nothing.
        activity.press(down, down, down, down, down, down, right, right, ok)
        assertTrue(activity.window.decorView.texts().contains("Type something to search"))
        assertFalse(stubs.BackendStub.requests.any { "action=search" in it })

        activity.press(up, up, up, up, up, up, down, down, left, left, ok, up, up, ok) // M, A
        activity.press(down, down, down, down, down, down, right, right, ok)
        // Waits for both the size and the set of titles, because a partial row could pass a size
        // check alone.
        waitFor { activity.row().size == withMa.size && activity.row().toSet() == withMa.map { it.getString("titulo") }.toSet() }
        // The comparison is sorted, so the order of search results is not asserted.
        assertEquals(withMa.map { it.getString("titulo") }.sorted(), activity.row().sorted())
        assertTrue(stubs.BackendStub.requests.contains("catalog.example /v4/api/search.php?action=search&query=ma"))

        // DOWN reaches the results; ENTER on the movie without url resolves it first.
        activity.press(down, *IntArray(activity.row().indexOf(movieWithoutUrl.getString("titulo"))) { right }, ok)
        // The player intent appears only after the detail request returns, so the test polls for
        // it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, player.component!!.className)
        val cve = movieWithoutUrl.getString("cve")
        assertTrue(stubs.BackendStub.requests.contains("media.example /v4/api/vistamovie.php?cve=$cve"))
        // The player url is built from the detail answer for that cve.
        assertEquals("https://media.example/videos/$cve.m3u8", player.getStringExtra("url"))
        assertEquals(cve, player.getStringExtra("id"))
        assertEquals("3", player.getStringExtra("id_perfil"))

        // steps is the signed distance from the movie card to the series card. For example,
        // indexes 5 and 2 give -3, which becomes three LEFT presses.
        val steps = activity.row().indexOf(serie.getString("titulo")) - activity.row().indexOf(movieWithoutUrl.getString("titulo"))
        activity.press(*IntArray(kotlin.math.abs(steps)) { if (steps < 0) left else right }, ok)
        // A series opens its detail screen at once, with no detail request first, so no wait is
        // needed.
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, detail.component!!.className)
        // The detail screen's extras use upper-case keys, while the player's use lower-case keys
        // such as id_perfil.
        assertEquals(serie.getString("cve"), detail.getStringExtra("SERIE_ID"))
        assertEquals("3", detail.getStringExtra("ID_PERFIL"))
    }
}
