/*
 * Tests HomeActivity's sections on a TV-sized screen, together with the data classes behind them.
 * The UI tests cover the home strips with paging, the trailer lookup and playback, the cache
 * reuse, the no-data error, and a movie section's category navigation and back handling. Direct
 * checks cover HomeDataCache, NativeCategoryManager.fetchMovieDetails and CategoryDataRepository.
 * The UI tests go through home(), which launches and waits for the hero and a first page of 150
 * recent items before sending keys. BackendStub is reset before each test, so request assertions
 * and the failNext and answerNext overrides only affect the current test.
 */
package com.prinolix.iptv

import android.content.Context
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.prinolix.iptv.home.HomeActivity
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.native_.CategoryDataRepository
import com.prinolix.iptv.home.native_.HomeData
import com.prinolix.iptv.home.native_.HomeDataCache
import com.prinolix.iptv.home.native_.LazyContentStripView
import com.prinolix.iptv.home.native_.MovieItem
import com.prinolix.iptv.home.native_.NativeCategoryManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class SectionsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun stub() {
        stubs.BackendStub.start()
        stubs.BackendStub.reset()
    }


    private fun texts(a: HomeActivity) = a.window.decorView.texts()
    /**
     * Several strips can exist at once, so only the visible one is taken. single throws if none or
     * more than one is shown.
     */
    private fun strip(a: HomeActivity) = a.findAll(LazyContentStripView::class.java).single { it.isShown }
    private fun navItems(a: HomeActivity): List<TextView> {
        // The top navigation row is identified as the scroll view whose grandparent is the content
        // root's first child. Its LinearLayout children are the nav TextViews in order.
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val row = a.findAll(HorizontalScrollView::class.java).single { it.parent?.parent === root }.getChildAt(0) as LinearLayout
        return (0 until row.childCount).map { row.getChildAt(it) as TextView }
    }

    /** The home section (default) loaded: the hero shows the first hero item, the recent strip its first page. */
    private fun home(): HomeActivity {
        val a = launchHome()
        // 150 is the size of the first recent page that the cache keeps, as homeDataCacheRules
        // shows.
        waitUntil("hero and strips") { "La Mansión" in texts(a) && strip(a).getItemCount() == 150 }
        return a
    }

    @Test
    fun j7_homeStripsPagingTrailerAndPlay() {
        val a = home()
        // The first load uses the default language, so get_home is asked for with lang=en.
        assertTrue(stubs.BackendStub.requests.any { it.startsWith("media.example /v4/api/get_home.php?lang=en") })
        // DOWN: hero → recent (no history, so continue watching is skipped) → premieres, and back.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        // The counter shows the focused position over the full total, 190, although only 150 items
        // are loaded at this point.
        assertTrue(texts(a).containsAll(listOf("🆕 Recently Added", "🎬 1/190")))
        // The focused card held 5 s asks for its trailer by bif.
        idleFor(5500)
        waitUntil("trailer request") { stubs.BackendStub.requests.any { "trailer.php?id=tt1000001" in it } }
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(texts(a).contains("⭐ Premieres"))
        // The premieres strip holds 5 items.
        assertEquals(5, strip(a).getItemCount())
        press(a, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(texts(a).contains("🆕 Recently Added"))

        // The 4th recent item (Summer Lights) has no url in the list: ENTER fetches its details and plays.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER)
        waitUntil("player started") { shadowOf(a).peekNextStartedActivity() != null }
        assertTrue(stubs.BackendStub.requests.any { "vistamovie.php?cve=1502" in it })
        val player = shadowOf(a).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, player.component!!.className)
        assertEquals("https://media.example/videos/1502.m3u8", player.getStringExtra("url"))

        // Moving right to 30 from the end of the 150 loaded (index 120) loads the next page.
        press(a, *IntArray(117) { KeyEvent.KEYCODE_DPAD_RIGHT }, idle = 5)
        waitUntil("next page") { strip(a).getItemCount() == 190 }
        assertTrue(texts(a).contains("🎬 121/190"))
    }

    @Test
    fun j7_secondStartWithin5hUsesTheCache() {
        // The first launch writes the cache. After finishing it and clearing the recorded
        // requests, the second home() must load without any get_home request.
        home().finish()
        stubs.BackendStub.reset()
        home()
        assertFalse(stubs.BackendStub.requests.any { "get_home.php" in it })
    }

    @Test
    fun j7_homeWithNoDataReportsIt() {
        // failNext makes the next matching request answer with status 500.
        stubs.BackendStub.failNext("get_home.php", 500)
        val a = launchHome()
        waitUntil("error toast") { ShadowToast.showedToast("No data available") } // the update check may toast after it
        // A failed load still removes the loading overlay.
        assertTrue(a.findAll(ProgressBar::class.java).none { it.isShown }) // the loading overlay is gone
    }

    @Test
    fun j8_movieSection() {
        val a = home()
        // The top bar opens Spanish Movies (tipo 1): its first category, Recently Added, shows.
        press(a, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        // The folder counter is the category position over the category count, and the film
        // counter is the item position over the item total.
        waitUntil("first category") { "📂 1/5" in texts(a) && "🎬 1/186" in texts(a) }
        assertTrue(texts(a).contains("La Mansión"))
        // DOWN/UP change category; DOWN on the last wraps round to the first.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        waitUntil("second category") { "📂 2/5" in texts(a) }
        press(a, KeyEvent.KEYCODE_DPAD_UP)
        waitUntil("first category") { "📂 1/5" in texts(a) }
        // Four DOWNs go from category 1 to 5 of 5, and the next DOWN wraps back to 1.
        press(a, *IntArray(4) { KeyEvent.KEYCODE_DPAD_DOWN })
        waitUntil("last category") { "📂 5/5" in texts(a) }
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        waitUntil("first category again") { "📂 1/5" in texts(a) && "🎬 1/186" in texts(a) }

        // RIGHT moves the item and the counter; Cinema del Barrio (4th) has no url: ENTER fetches it.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(texts(a).contains("🎬 4/186"))
        press(a, KeyEvent.KEYCODE_ENTER)
        waitUntil("player started") { shadowOf(a).peekNextStartedActivity() != null }
        assertTrue(stubs.BackendStub.requests.any { "vistamovie.php?cve=1004" in it })
        val player = shadowOf(a).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, player.component!!.className)
        assertEquals("https://media.example/videos/1004.m3u8", player.getStringExtra("url"))
        // Items from a movie section are started with tipo "movie".
        assertEquals("movie", player.getStringExtra("tipo"))

        // UP on the first category gives the key back to the top bar.
        press(a, KeyEvent.KEYCODE_DPAD_UP)
        // Index 1 is the second nav item, the section that was just opened.
        assertTrue(navItems(a)[1].isFocused)
        // BACK twice: the sections, then the side menu.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BACK)
        assertTrue(navItems(a)[1].isFocused)
        press(a, KeyEvent.KEYCODE_BACK)
        assertTrue(texts(a).containsAll(listOf("Ana", "Exit")))
    }

    @Test
    fun homeDataCacheRules() {
        // 400 movies with ids "1" to "400".
        val movies = (1..400).map { MovieItem(id = "$it", titulo = "M$it") }
        HomeDataCache.saveCache(app, HomeData(emptyList(), movies, movies))
        // Full lists with an empty hero still load as no cache at all.
        assertNull(HomeDataCache.loadCache(app)) // an empty hero counts as no cache

        HomeDataCache.saveCache(app, HomeData(movies.take(1), movies, movies.take(10)))
        val first = HomeDataCache.loadCache(app)!!
        // loadCache trims the recent list to 150 but keeps all 10 premieres.
        assertEquals(150, first.recentItems.size)
        assertEquals(10, first.estrenosItems.size)
        // getNextBatch serves from the full saved list. From offset 300 it returns ids 301 to 400,
        // which is the last 100. At offset 400 the list is used up and the batch is empty.
        assertEquals(listOf("301", "400"), HomeDataCache.getNextBatch(app, "recent", 300).let { listOf(it.first().id, it.last().id) })
        assertTrue(HomeDataCache.getNextBatch(app, "recent", 400).isEmpty())
        // The total reports all 400 saved items, not the 150 that loadCache returns.
        assertEquals(400, HomeDataCache.getTotalCount(app, "recent"))

        assertTrue(HomeDataCache.isCacheValid(app, 5))
        // Backdating the cache file by six hours makes a 5-hour check fail, so validity goes by
        // the file's modification time.
        File(app.cacheDir, "home_data_cache.json").setLastModified(System.currentTimeMillis() - 6 * 3600_000L)
        assertFalse(HomeDataCache.isCacheValid(app, 5))
    }

    @Test
    fun movieDetailsAndCategoryRules() {
        // NativeCategoryManager reads state through a HomeStateManager over the app_preferences
        // file.
        val m = NativeCategoryManager(app, HomeStateManager(app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)))
        // url_video when there is no "url"; episodes only for a tipo other than 1.
        val series = m.fetchMovieDetails("2001", 2)!!
        assertEquals("https://media.example/videos/2001-1-1.m3u8", series.videoUrl)
        assertNotNull(series.episodesJson)
        assertNull(m.fetchMovieDetails("2001", 1)!!.episodesJson)
        // An id the backend does not know gives null.
        assertNull(m.fetchMovieDetails("nope", 1)) // 404
        // A "url" array gives its first element, a "url" string itself, both before url_video.
        stubs.BackendStub.answerNext("vistamovie.php", """{"url":["https://a.example/1.m3u8","https://a.example/2.m3u8"],"url_video":"x"}""")
        assertEquals("https://a.example/1.m3u8", m.fetchMovieDetails("1001", 1)!!.videoUrl)
        stubs.BackendStub.answerNext("vistamovie.php", """{"url":"https://a.example/s.m3u8","url_video":"x"}""")
        assertEquals("https://a.example/s.m3u8", m.fetchMovieDetails("1001", 1)!!.videoUrl)

        val repo = CategoryDataRepository(app)
        // Every item gets the section's tipo, whatever the (here cached) answer says.
        runBlocking {
            val cats = repo.fetchCategories(2, "en").categories
            assertEquals(listOf("Drama", "Comedy"), cats.map { it.name })
            // Plants a cached item list under the file name the repository uses for this category,
            // tipo and language, so loadFullCategory reads it.
            File(app.cacheDir, "content_201_2_en_v2.json").writeText("""{"items":[{"id":"7","cve":"7","titulo":"X","tipo":"movie"}]}""")
            assertTrue(repo.loadFullCategory(cats[0], 2, "en"))
            // The cached tipo "movie" is overwritten with "serie" because the section is tipo 2.
            assertEquals(listOf("serie"), cats[0].allItems.map { it.tipo })
            // The cache is kept per language: after the English ones, the Spanish categories are asked for.
            repo.fetchCategories(2, "es")
            assertTrue(stubs.BackendStub.requests.any { "get_categories.php?tipo=2&lang=es" in it })
        }
        // A failing server gives the fixed fallback categories.
        stubs.BackendStub.failNext("get_categories.php", 500)
        val fallback = runBlocking { repo.fetchCategories(15, "en") }
        assertEquals(listOf("524", "525", "1", "2"), fallback.categories.map { it.id })
        // The fallback set for tipo 15 is fixed and reports the movie content type.
        assertEquals("movie", fallback.contentType)
    }
}
