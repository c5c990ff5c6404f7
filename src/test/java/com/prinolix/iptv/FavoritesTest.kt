/*
 * Drives HomeActivity under Robolectric on a 960×540 dp screen to check favorites from end to end,
 * and also tests FavoritesManager's storage rules directly. The first test moves focus with remote
 * key codes and toggles favorites with the media PLAY/PAUSE key. It then reads back the toasts,
 * the visible star glyphs and each strip's current item. The second test writes a raw JSON list
 * into the "favorites_prefs" preferences, then calls init, toggleFavorite and isFavorite. Each
 * step in a test depends on where the earlier keys left the focus, so the steps can't be
 * reordered.
 */
package com.prinolix.iptv

import android.content.Context
import android.view.KeyEvent
import android.widget.TextView
import com.prinolix.iptv.home.HomeActivity
import com.prinolix.iptv.home.native_.FavoritesManager
import com.prinolix.iptv.home.native_.LazyContentStripView
import com.prinolix.iptv.home.native_.MovieItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class FavoritesTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the running test rather
     * than one captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts and then resets BackendStub before every test, so state left by an earlier test is
     * cleared before this one launches the activity.
     */
    @Before
    fun stub() {
        stubs.BackendStub.start()
        stubs.BackendStub.reset()
    }


    /** PLAY as the remote sends it, then the fill (1.5 s), the pop (2 × 150 ms) and the fade. */
    private fun play(a: HomeActivity) = press(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, idle = 2500)

    /**
     * Collects texts from the window's whole decor view, not just the content area.
     */
    private fun texts(a: HomeActivity) = a.window.decorView.texts()
    /**
     * Only strips that are shown count, so strips that stay in the hierarchy while hidden are left
     * out of the counts and the current-item lists.
     */
    private fun strips(a: HomeActivity) = a.findAll(LazyContentStripView::class.java).filter { it.isShown }
    /**
     * Counts TextViews whose text is exactly the star glyph inside visible strips, so adding a
     * card gives 1 and toggling it again gives 0.
     */
    private fun stars(a: HomeActivity) = strips(a).flatMap { it.findAll(TextView::class.java) }.count { it.text == "⭐" && it.isShown }

    /** Top bar → BACK opens the side menu on "main menu"; DOWN, ENTER: "my-space". */
    private fun openMySpace(a: HomeActivity) {
        // The 600 ms idle gives the menu and my-space time to open. The assertion then takes the
        // "PLAY: Delete Fav" hint as the sign that my-space is showing, and prints every text if
        // it fails.
        press(a, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER, idle = 600)
        assertTrue(texts(a).toString(), texts(a).any { it.startsWith("PLAY: Delete Fav") })
    }

    @Test
    fun j13_toggleOnStripsAndMySpace() {
        val a = launchHome()
        // Waits for both the first title and a strip of 150 items, so the keys below land on
        // loaded Home content and not on an empty layout.
        waitUntil("home") { "La Mansión" in texts(a) && strips(a).any { it.getItemCount() == 150 } }
        // None yet: my-space shows the empty message. UP goes back to the top bar, CENTER reopens Home.
        press(a, KeyEvent.KEYCODE_DPAD_UP)
        openMySpace(a)
        assertTrue(texts(a).contains("No Favorites"))
        // UP returns to the top bar and CENTER reopens the focused section. The wait for the
        // 150-item strip makes sure the strips are back before DOWN reaches the first card.
        press(a, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil("home again") { strips(a).any { it.getItemCount() == 150 } }

        // PLAY on the first recent card (La Mansión): star and toast; again: removed; a third time: back.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        // Add, remove, add: after the third PLAY, La Mansión stays a favorite for the my-space
        // checks below.
        play(a)
        assertEquals("⭐ La Mansión added to favorites", ShadowToast.getTextOfLatestToast())
        assertEquals(1, stars(a))
        play(a)
        assertEquals("❌ La Mansión removed from favorites", ShadowToast.getTextOfLatestToast())
        assertEquals(0, stars(a))
        play(a)

        // A series from the Spanish Series category strip.
        press(a, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil("series category") { "Mañana Será Otro Día" in texts(a) }
        play(a)
        assertEquals("⭐ Mañana Será Otro Día added to favorites", ShadowToast.getTextOfLatestToast())

        // my-space shown again lists both, each in its strip, with the count.
        press(a, KeyEvent.KEYCODE_DPAD_UP)
        openMySpace(a)
        val shown = texts(a)
        // "2 Items" is the count label, and the "Movies" and "Series" headings show that the two
        // favorites are split by kind into separate strips.
        assertTrue(shown.toString(), shown.containsAll(listOf("⭐ My Favorites", "2 Items", "Movies", "Series", "La Mansión", "Mañana Será Otro Día")))
        // One current item is read per visible strip, so the list follows the strip order: the
        // movies strip first, then the series strip.
        assertEquals(listOf("La Mansión", "Mañana Será Otro Día"), strips(a).map { it.getCurrentItem()!!.titulo })

        // ENTER plays the focused favorite (the movies strip's) with its url.
        press(a, KeyEvent.KEYCODE_ENTER)
        // nextStartedActivity returns the intent the activity started: here, the player launched
        // for the focused movie favorite.
        val player = shadowOf(a).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, player.component!!.className)
        assertEquals("https://media.example/videos/1001.m3u8", player.getStringExtra("url"))

        // PLAY removes the focused one and the list updates; with none left, the empty message.
        press(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // Inside my-space, PLAY removes the item with a different toast from the one shown on the
        // Home strips.
        assertEquals("🗑️ Removed: La Mansión", ShadowToast.getTextOfLatestToast())
        assertTrue(texts(a).contains("1 Items"))
        assertEquals(listOf("Mañana Será Otro Día"), strips(a).map { it.getCurrentItem()!!.titulo })
        press(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(texts(a).contains("No Favorites"))
        // Also checks the manager's count, so the removals reached FavoritesManager and not only
        // the views.
        assertEquals(0, FavoritesManager.getFavoritesCount())
    }

    @Test
    fun favoritesManagerRules() {
        // The same preferences file and key that the manager loads. commit() writes synchronously,
        // so the init below reads this list.
        val prefs = app.getSharedPreferences("favorites_prefs", Context.MODE_PRIVATE)
        // Entries without an id are dropped on load.
        prefs.edit().putString("favorites_list", """[{"id":"","titulo":"No id"},{"id":"7","titulo":"Kept"}]""").commit()
        // The entry whose id is an empty string is dropped on load, leaving only "Kept".
        FavoritesManager.init(app)
        assertEquals(listOf("Kept"), FavoritesManager.getAllFavorites().map { it.titulo })

        // Keys by contentId: episodes of one series by serie-episode, a movie by its id.
        val ep1 = MovieItem(id = "2001", titulo = "E1", tipo = "serie", cveSerie = "2001", cveCapitulo = "11")
        val ep2 = ep1.copy(titulo = "E2", cveCapitulo = "12")
        // toggleFavorite returns true when it adds the item.
        assertTrue(FavoritesManager.toggleFavorite(ep1))
        assertTrue(FavoritesManager.toggleFavorite(ep2))
        // Matches the stored entry with id 7 even though the title differs, so a movie is matched
        // by its id alone.
        assertTrue(FavoritesManager.isFavorite(MovieItem(id = "7", titulo = "same id")))
        // A bare item with id 2001 matches neither episode, because their keys are "2001-11" and
        // "2001-12", not "2001".
        assertFalse(FavoritesManager.isFavorite(MovieItem(id = "2001")))
        // ep2 was added last and comes first, so the list is newest first.
        assertEquals("2001-12", FavoritesManager.getAllFavorites().first().contentId)

        // They survive a new init, newest first.
        FavoritesManager.init(app)
        assertEquals(listOf("E2", "E1", "Kept"), FavoritesManager.getAllFavorites().map { it.titulo })
        // Toggling an existing favorite removes it and returns false.
        assertFalse(FavoritesManager.toggleFavorite(ep1))
        // Re-initialising again shows that the removal was saved too.
        FavoritesManager.init(app)
        assertEquals(listOf("E2", "Kept"), FavoritesManager.getAllFavorites().map { it.titulo })
    }
}
