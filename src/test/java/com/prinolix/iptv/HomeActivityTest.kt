/*
 * Tests HomeActivity's top bar, side menu, PIN-gated adult section and web section against
 * BackendStub, and checks HomeStateManager and SectionsRepository directly. Each UI test first
 * waits until the top bar's labels exactly match an expected list. It then sends remote keys and
 * checks focus, text colors, started intents, visible texts and the request URLs BackendStub
 * recorded. Preferences written through HomeStateManager before launchHome change which sections
 * the bar shows. sectionsParsing starts a real local HTTP server for each call, so fetchSections
 * parses exactly the given body and status.
 */
package com.prinolix.iptv

import android.content.Context
import android.net.Uri
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.prinolix.iptv.home.HomeActivity
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.NavigationMode
import com.prinolix.iptv.home.Section
import com.prinolix.iptv.home.api.SectionsRepository
import com.prinolix.iptv.home.native_.SearchActivity
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class HomeActivityTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The expected top bar labels in order. The number of RIGHT presses from Home equals an item's
     * index here: 8 reach "Adult Live" and 9 reach "Kids".
     */
    private val english = listOf("Home", "Spanish Movies", "English Movies", "Spanish Series", "English Series",
        "Latin Channels", "English Channels", "Events", "Adult Live", "Kids")

    @Before
    fun stub() {
        stubs.BackendStub.start()
        stubs.BackendStub.reset()
    }


    /**
     * Finds the top bar as the one HorizontalScrollView whose grandparent is the content root's
     * first child. Strips nested deeper in the tree don't match. It then returns the bar's
     * TextViews by position.
     */
    private fun navItems(a: HomeActivity): List<TextView> {
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // single() throws on zero or several matches, so a second scroll view at that depth fails
        // the test instead of picking one.
        val row = a.findAll(HorizontalScrollView::class.java).single { it.parent?.parent === root }.getChildAt(0) as LinearLayout
        return (0 until row.childCount).map { row.getChildAt(it) as TextView }
    }

    private fun loaded(a: HomeActivity, names: List<String> = english): HomeActivity {
        // Requires exact list equality, so a missing section, an extra one or a different order
        // keeps waiting until waitUntil gives up.
        waitUntil("top bar") { navItems(a).map { it.text.toString() } == names }
        return a
    }

    /**
     * Builds a new HomeStateManager over "app_preferences" on each call. j12 uses it to set the
     * adult flag before launching.
     */
    private fun prefs() = HomeStateManager(app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE))

    @Test
    fun j6_topBarSectionsAndSideMenu() {
        val a = loaded(launchHome())
        // The default section (Home) is open; UP leaves it for the top bar, RIGHT + OK opens the next one.
        press(a, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        // Index 1 is "Spanish Movies". Its PRIMARY_ORANGE text color shows it is now the selected
        // section.
        assertEquals(HomeConstants.PRIMARY_ORANGE, navItems(a)[1].currentTextColor)
        // Opening that section requests categories with tipo=1, which shows up in BackendStub's
        // request log.
        waitUntil("movie categories") { stubs.BackendStub.requests.any { "get_categories.php" in it && "tipo=1" in it } }

        // BACK from the top bar opens the side menu with the profile name; search starts SearchActivity.
        press(a, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BACK)
        // "Ana" is the profile name shown in the side menu header.
        assertTrue(a.window.decorView.texts().contains("Ana"))
        press(a, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(SearchActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Settings opens the settings dialog.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        // Idles 400 ms so the settings dialog is shown before its texts are read.
        idleFor(400)
        assertTrue(a.window.decorView.texts().contains("⚙ SYSTEM SETTINGS"))
        // BACK closes it; exit finishes; the profile header goes back to the profiles with the account.
        press(a, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(a.window.decorView.texts().contains("⚙ SYSTEM SETTINGS"))
        // isFinishing becomes true once the Exit entry is chosen.
        assertTrue(a.isFinishing)
        // The spread inserts five UP codes, which move from Exit to the profile header before
        // CENTER.
        press(a, *IntArray(5) { KeyEvent.KEYCODE_DPAD_UP }, KeyEvent.KEYCODE_DPAD_CENTER)
        val profiles = shadowOf(a).nextStartedActivity
        assertEquals(PerfilesActivity::class.java.name, profiles.component!!.className)
        // The profiles intent carries the user and device id, the same values that appear in the
        // Kids URL in j18.
        assertEquals("demo", profiles.getStringExtra("userName"))
        assertEquals("dev-1", profiles.getStringExtra("uniqueID"))
    }

    @Test
    fun j12_adultSectionHiddenWhenDisabledAndBehindThePin() {
        // With adult content disabled before launch, the bar must equal english without "Adult
        // Live", which leaves nine labels.
        prefs().adultContentEnabled = false
        loaded(launchHome(), english - "Adult Live")

        prefs().adultContentEnabled = true
        val a = loaded(launchHome())
        // UP reaches the top bar, and eight RIGHTs from Home reach "Adult Live", which asks for a
        // PIN instead of opening.
        press(a, KeyEvent.KEYCODE_DPAD_UP, *IntArray(8) { KeyEvent.KEYCODE_DPAD_RIGHT }, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(a.window.decorView.texts().contains("Enter PIN"))
        // With the highlight on OK, OK pressed before the automatic check verifies the wrong PIN only once.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
        // Four 1s and then OK give exactly one failed check, shown as attempt 1 of 3.
        press(a, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(a.window.decorView.texts().contains("Wrong PIN (1/3)"))
        idleFor(2000)
        assertTrue(a.window.decorView.texts().contains("Enter PIN")) // a wrong PIN keeps it closed
        // No get_live.php request was made, so a wrong PIN never loads the section's content.
        assertFalse(stubs.BackendStub.requests.any { "get_live.php" in it })
        // Typed without OK. After a 1 s idle the dialog is gone, so the fourth digit alone starts
        // the check, and this PIN is accepted.
        press(a, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0)
        idleFor(1000)
        assertFalse(a.window.decorView.texts().contains("Enter PIN"))
        // The section's content is then requested, with type=19 in the query.
        waitUntil("adult live categories") { stubs.BackendStub.requests.any { "get_live.php" in it && "type=19" in it } }
    }

    @Test
    fun j18_webSectionErrorScreenAndBridge() {
        val a = loaded(launchHome())
        // Nine RIGHTs from Home reach index 9, "Kids", a web section shown in a WebView.
        press(a, KeyEvent.KEYCODE_DPAD_UP, *IntArray(9) { KeyEvent.KEYCODE_DPAD_RIGHT }, KeyEvent.KEYCODE_DPAD_CENTER)
        val web = a.findAll(WebView::class.java).single()
        val url = shadowOf(web).lastLoadedUrl
        // The page URL carries the device, user, profile and client values as query parameters,
        // followed by the section's cve, name and type.
        assertTrue(url, url.startsWith("https://portal.example/v4/kids.php?uniqueID=dev-1&idUsuario=demo&idPerfil=1&usuario=Ana&cveCliente=demo-1"))
        assertTrue(url, url.contains("&section=30&sectionName=Kids&sectionType=web"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode) // no plain-HTTP script

        // An HTTP 404 on the page, as the WebView reports it, shows the error screen; RETURN goes back.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Calls the WebViewClient's onReceivedHttpError directly with a main-frame request and a
        // 404 response, as WebView would for a missing page.
        shadowOf(web).webViewClient.onReceivedHttpError(web, request,
            WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        idleFor(100)
        assertTrue(a.window.decorView.texts().containsAll(listOf("Content not found", "RETURN")))
        // The remote's arrows leave the focus on RETURN, not on the side menu beneath the error screen.
        val back = a.findAll(TextView::class.java).single { it.text.toString() == "RETURN" }
        AccessTestSupport.press(a, KeyEvent.KEYCODE_DPAD_LEFT)
        // After a LEFT, focus stays on RETURN instead of moving into the views beneath the error
        // screen.
        assertTrue(back.isFocused)
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(a.window.decorView.texts().contains("Content not found"))
        // After RETURN, focus goes back to the Kids item, index 9, in the top bar.
        assertTrue(navItems(a)[9].isFocused)

        // The page's bridge opens the side menu.
        val bridge = shadowOf(web).getJavascriptInterface("android")
        // getJavascriptInterface("android") returns the object registered under that name.
        // Reflection calls its openSideMenu the way the page's script would, and isAccessible
        // avoids failing when the class is not public.
        bridge.javaClass.getMethod("openSideMenu").apply { isAccessible = true }.invoke(bridge)
        idleFor(400)
        assertTrue(a.window.decorView.texts().containsAll(listOf("Ana", "Settings", "Exit")))
    }

    @Test
    fun fallbackSectionsWhenTheServerFails() {
        // The sections request answers 500, so the bar must show the fallback sections' names in
        // their order.
        stubs.BackendStub.failNext("get_sections.php", 500)
        loaded(launchHome(), SectionsRepository().getFallbackSections().map { it.name })
    }

    @Test
    fun stateRules() {
        val s = prefs()
        assertFalse(s.isDialogBlocking())
        s.configDialogShown = true
        s.enterDialogMode()
        s.exitDialogMode()
        // isDialogBlocking stays true after enterDialogMode/exitDialogMode because
        // configDialogShown is still set.
        assertTrue(s.isDialogBlocking()) // exitDialogMode leaves the settings flag
        s.navigationMode = NavigationMode.SIDE_MENU
        s.currentNavIndex = 4
        s.sideMenuOpen = true
        // resetNavigationState also clears configDialogShown, and resets the mode, the index and
        // the side menu flag checked below.
        s.resetNavigationState()
        assertFalse(s.isDialogBlocking())
        assertEquals(NavigationMode.TOP_NAV, s.navigationMode)
        assertEquals(0, s.currentNavIndex)
        assertFalse(s.sideMenuOpen)
    }

    /** fetchSections against a local server answering [body] with [code]. */
    private fun fetch(body: String, code: Int = 200): List<Section>? {
        // Port 0 lets the system pick a free port, which is read back from server.address.port.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            // The length sent is the byte count, not the character count, so non-ASCII bodies
            // still match. Headers must be sent before the body is written.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            // runBlocking holds this thread until fetchSections returns.
            return runBlocking { SectionsRepository().fetchSections("http://localhost:${server.address.port}/", "es") }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun sectionsParsing() {
        val item = """{"cve":"1","name":"A","type":"movie","api":"movies.php?tipo=1"}"""
        // A bare JSON array is read as the section list. The two fields the item lacks come out as
        // "0" and "0".
        assertEquals(listOf(Section("1", "A", "movie", "movies.php?tipo=1", "0", "0")), fetch("[$item]"))
        // When both "categorias" and "sections" are present, only "categorias" is used: cve 1 is
        // kept and cve 2 is ignored.
        val both = fetch("""{"categorias":[$item],"sections":[{"cve":"2","name":"B","type":"web"}]}""")
        assertEquals(listOf("1"), both!!.map { it.cve })
        // An entry needs cve and type: cve 3 with no name is kept, while the entry without a cve
        // and cve 4 without a type are dropped.
        assertEquals(listOf("3"), fetch("""{"sections":[{"cve":"3","type":"web"},{"name":"no cve","type":"web"},{"cve":"4"}]}""")!!.map { it.cve })
        // A 503 status gives null, not an empty list.
        assertNull(fetch("[$item]", 503))
    }
}
