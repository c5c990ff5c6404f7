/*
 * Walks the settings screen of HomeActivity with remote-style keys. The tests cover account
 * details and language switching, the adult PIN change with its attempt limit and block, the
 * interface change that restarts through CheckAccessActivity, and the adult toggle. Plain checks
 * cover the date and translation helpers. openSettings waits for the English top bar and then goes
 * through the side menu to settings. The later key sequences depend on where it leaves the focus.
 * topBar, texts and focused read the UI back, and prefs wraps the same preference file to check
 * what was stored.
 */
package com.prinolix.iptv

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.prinolix.iptv.home.HomeActivity
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.Translations
import com.prinolix.iptv.home.utils.DateFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun stub() {
        stubs.BackendStub.start()
        stubs.BackendStub.reset()
    }


    private fun topBar(a: HomeActivity): List<String> {
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The top bar is the scroll view whose grandparent is the content root's first child. Its
        // row children are TextViews in display order.
        val row = a.findAll(HorizontalScrollView::class.java).single { it.parent?.parent === root }.getChildAt(0) as LinearLayout
        return (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    }

    /** Keys as a remote sends them (through the window, which moves the focus when no view takes a key). */
    private fun press(a: HomeActivity, vararg codes: Int) = codes.forEach {
        AccessTestSupport.press(a, it)
        idleFor(200)
    }

    private fun texts(a: HomeActivity) = a.window.decorView.texts()

    /**
     * Null when nothing has focus or the focused view is not a TextView.
     */
    private fun focused(a: HomeActivity) = (a.window.decorView.findFocus() as? TextView)?.text?.toString()

    /** Waits for the sections, then side menu → settings (the section has the focus after loading). */
    private fun openSettings(a: HomeActivity): HomeActivity {
        waitUntil("top bar") { topBar(a).firstOrNull() == "Home" }
        // UP reaches the top bar, BACK opens the side menu, two DOWNs reach settings and CENTER
        // opens it. The 400 ms idle lets the panel build.
        press(a, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_CENTER)
        idleFor(400)
        return a
    }

    /**
     * Builds a new HomeStateManager on each call, so every read reflects what has been committed.
     */
    private fun prefs() = HomeStateManager(app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE))

    @Test
    fun j14_settingsShowTheAccountAndSpanishStays() {
        val a = openSettings(launchHome("2030-12-31"))
        // Dates are formatted for the current language. The last one comes from the expirationDate
        // passed to launchHome.
        waitUntil("account rows") { texts(a).containsAll(listOf("dev-1", "demo", "demo123", "Ana", "Jan 15, 2024", "Dec 31, 2030")) }
        assertTrue(texts(a).containsAll(listOf("⚙ SYSTEM SETTINGS", "Version: 1.0")))
        val url = a.findAll(TextView::class.java).single { it.text.toString() == "https://portal.example/" }
        val qr = (url.parent as ViewGroup).findAll(ImageView::class.java).single()
        // The QR next to the portal address must be shown and hold a real bitmap.
        assertTrue(qr.isShown && (qr.drawable as BitmapDrawable).bitmap != null)

        // RIGHT then CENTER choose the Spanish option.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil("Spanish top bar") { topBar(a).firstOrNull() == "Inicio" }
        // The message argument prints every text on screen if the check fails.
        assertTrue(texts(a).toString(), texts(a).containsAll(listOf("⚙ CONFIGURACIÓN DEL SISTEMA", "🔧 ID Dispositivo:", "15 ene, 2024", "Versión: 1.0")))
        assertTrue(a.findAll(TextView::class.java).map { it.text.toString() }.containsAll(listOf("Buscar", "Configuración", "Salir")))
        assertEquals("Español", focused(a)) // the top bar's rebuild leaves the focus in the dialog
        // The language is stored as "es", which the next launch picks up.
        assertEquals("es", prefs().currentLanguage)

        val next = launchHome("2030-12-31")
        waitUntil("Spanish on the next launch") { topBar(next).firstOrNull() == "Inicio" }
        assertTrue(next.findAll(TextView::class.java).map { it.text.toString() }.contains("Mis Favoritos"))
    }

    /**
     * KEYCODE_0 to KEYCODE_9 are consecutive, so '7' maps to KEYCODE_0 + 7.
     */
    private fun type(a: HomeActivity, digits: String) = digits.forEach { press(a, KeyEvent.KEYCODE_0 + (it - '0')) }

    private fun keys(a: HomeActivity, code: Int, times: Int) = press(a, *IntArray(times) { code })

    @Test
    fun j15_changeThePin() {
        val a = openSettings(launchHome("2030-12-31"))
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        idleFor(300)
        // Fields 0-2 (current, new, confirm), then CANCEL and CHANGE PIN. An empty field costs no try.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, 4)
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(texts(a).contains("⚠ Fill all fields"))
        assertFalse(texts(a).any { it.startsWith("Attempts") })
        keys(a, KeyEvent.KEYCODE_DPAD_UP, 4)
        // The current PIN 1111 is wrong, while the new PIN and its confirmation are both 1234.
        type(a, "1111"); press(a, KeyEvent.KEYCODE_DPAD_DOWN); type(a, "1234"); press(a, KeyEvent.KEYCODE_DPAD_DOWN); type(a, "1234")
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        // One of three tries is used, so 2 remain.
        assertTrue(texts(a).containsAll(listOf("❌ Wrong PIN", "Attempts: 2")))
        // A 3-digit new PIN, then a mismatched confirmation, are refused; the right one is sent.
        type(a, "0000"); press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DEL)
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, 3)
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        // From field 1, three DOWNs reach CHANGE PIN. A 3-digit new PIN is rejected without using
        // a try.
        assertTrue(texts(a).contains("⚠ 4 digits"))
        keys(a, KeyEvent.KEYCODE_DPAD_UP, 3)
        // Appending 5 makes the new PIN 1235, while the confirmation is still 1234.
        type(a, "5")
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, 3)
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(texts(a).contains("❌ Don't match"))
        // Two UPs from CHANGE PIN reach the confirm field. DEL then 5 turns 1234 into 1235.
        press(a, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DEL); type(a, "5")
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        // The change is stored asynchronously, after the update request.
        waitUntil("PIN sent") { "1235" == prefs().adultPin }
        assertTrue(stubs.BackendStub.requests.contains("backend.example /update_pin.php"))

        idleFor(2000)
        // After the success message the dialog closes and focus goes back to the entry that opened
        // it.
        assertEquals("🔒 Change Adult PIN", focused(a))

        // Three wrong current PINs block changes for 30 minutes, even with the dialog closed between them.
        val b = openSettings(launchHome("2030-12-31"))
        fun wrongTry() {
            type(b, "9999"); press(b, KeyEvent.KEYCODE_DPAD_DOWN); type(b, "1111"); press(b, KeyEvent.KEYCODE_DPAD_DOWN); type(b, "1111")
            press(b, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        }
        press(b, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        idleFor(300)
        wrongTry()
        // BACK closes the dialog and CENTER reopens it. The count of 2 shows that the tries
        // survive a close.
        press(b, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER)
        idleFor(300)
        assertTrue(texts(b).contains("Attempts: 2"))
        wrongTry()
        // The third wrong try locks the change for 30 minutes.
        type(b, "9999"); keys(b, KeyEvent.KEYCODE_DPAD_DOWN, 4); press(b, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(texts(b).contains("⛔ Blocked 30min"))
        // Waits for the blocked dialog to close.
        idleFor(2500)
        press(b, KeyEvent.KEYCODE_DPAD_CENTER)
        // Only seconds have passed, yet the toast already reads 29 min, so the minutes left are
        // not rounded up.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("🔒 29 min"))
        // While blocked, the dialog does not open again.
        assertFalse(texts(b).contains("🔐 Change Adult PIN"))
        // The PIN set earlier is unchanged.
        assertEquals("1235", prefs().adultPin)
    }

    @Test
    fun j16_changeTheInterface() {
        // The device id must match the one BackendStub holds as active for the interface change to
        // go through.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        stubs.BackendStub.setDevice("dev-1", "active")
        val a = openSettings(launchHome("2030-12-31"))
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        idleFor(300)
        // The dialog opens with focus on the first version option.
        assertEquals("Version 1", focused(a))
        // BACK, then Cancel, close it and change nothing.
        press(a, KeyEvent.KEYCODE_BACK)
        idleFor(300)
        assertEquals("🎨 Change Interface", focused(a))
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        idleFor(300)
        // Three DOWNs from Version 1 reach Cancel.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, 3)
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        idleFor(300)
        assertEquals("🎨 Change Interface", focused(a))
        assertFalse(stubs.BackendStub.requests.any { "checkinterfaz.php" in it })
        // Neither BACK nor Cancel contacts checkinterfaz or starts an activity.
        assertNull(shadowOf(a).nextStartedActivity)

        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        idleFor(300)
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Version 3", focused(a))
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil("access check started") { shadowOf(a).peekNextStartedActivity() != null }
        assertTrue(stubs.BackendStub.requests.contains("app.iptv-service.example /checkinterfaz.php"))
        val check = shadowOf(a).nextStartedActivity
        assertEquals(CheckAccessActivity::class.java.name, check.component!!.className)
        // The restart skips the intro, and the old home is finishing.
        assertTrue(check.getBooleanExtra(CheckAccessActivity.EXTRA_SKIP_INTRO, false))
        assertTrue(a.isFinishing)
        // Running CheckAccessActivity with that same intent goes on to MainActivity.
        val c = Robolectric.buildActivity(CheckAccessActivity::class.java, check).setup().get()
        waitUntil("MainActivity") { shadowOf(c).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun j12_adultToggleInSettings() {
        val a = openSettings(launchHome("2030-12-31"))
        // Three DOWNs from the top of settings reach the adult toggle.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, 3)
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(texts(a).contains("Enter PIN"))
        type(a, "0000")
        idleFor(1500)
        assertFalse(topBar(a).contains("Adult Live"))
        // The PIN is asked for to turn the toggle off as well, and afterwards Adult Live is gone
        // from the top bar.
        assertTrue(texts(a).containsAll(listOf("OFF", "Disabled")))
        // The focus is back on the toggle: turning it on asks the PIN first.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(texts(a).contains("Enter PIN"))
        assertFalse(topBar(a).contains("Adult Live"))
        type(a, "0000")
        idleFor(1500)
        // Turning the toggle on adds Adult Live to the top bar without a relaunch.
        assertTrue(topBar(a).contains("Adult Live"))
        assertTrue(texts(a).containsAll(listOf("ON", "Enabled")))
    }

    @Test
    fun datesAndTranslations() {
        // A date-time string becomes "Mon d, yyyy" in English and "d mon, yyyy" in Spanish. A date
        // without a time, or text that is not a date, comes back unchanged.
        assertEquals("Jan 19, 2026", DateFormatter.format("2026-01-19 14:30:00", "en"))
        assertEquals("19 ene, 2026", DateFormatter.format("2026-01-19 14:30:00", "es"))
        assertEquals("2026-01-19", DateFormatter.format("2026-01-19", "es"))
        assertEquals("not a date", DateFormatter.format("not a date", "en"))

        assertEquals("Contenido Adultos", Translations.getString("adult_content", "es"))
        // An unknown language falls back to English. Language codes are case-sensitive, so "ES"
        // gets English as well. An unknown key returns the key itself.
        assertEquals("Adult Content", Translations.getString("adult_content", "fr"))
        assertEquals("Adult Content", Translations.getString("adult_content", "ES"))
        assertEquals("no_such_key", Translations.getString("no_such_key", "es"))
    }
}
