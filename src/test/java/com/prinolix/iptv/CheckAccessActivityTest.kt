package com.prinolix.iptv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.webkit.WebView
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import com.prinolix.iptv.AccessTestSupport.unreachable
import com.prinolix.iptv.AccessTestSupport.waitFor
import stubs.BackendStub

object AccessTestSupport {
    /** Polls the main looper and the app's threads until [value] gives non-null, or fails after 10 s. */
    fun <T> waitFor(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            value()?.let { return it }
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            idleFor(50)
            Thread.sleep(20)
        }
    }

    /** Runs [block] with every connection of this JVM sent to a closed port: the servers cannot be reached. */
    fun <T> unreachable(block: () -> T): T {
        val closed = InetSocketAddress("localhost", ServerSocket(0).use { it.localPort })
        val old = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, closed))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
        })
        try { return block() } finally { ProxySelector.setDefault(old) }
    }

    /** A remote key press (down, up) as the system delivers it: to the focused window, with focus navigation. */
    fun press(activity: Activity, code: Int) {
        val root = (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: activity.window).decorView
        val now = SystemClock.uptimeMillis()
        root.viewRootImpl.apply {
            if (!root.hasWindowFocus()) windowFocusChanged(true)
            dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
            dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        }
        idleFor(100)
    }
}

@RunWith(RobolectricTestRunner::class)
class CheckAccessActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launched = mutableListOf<ActivityController<CheckAccessActivity>>()

    @Before fun setUp() { BackendStub.start(); BackendStub.reset() }

    @After fun tearDown() = launched.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    private fun device(id: String, status: String, iface: String = "4", usuario: String = "demo") {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)
        BackendStub.setDevice(id, status, usuario, iface)
    }

    private fun launch(extra: String = CheckAccessActivity.EXTRA_SKIP_INTRO) = Robolectric.buildActivity(
        CheckAccessActivity::class.java, Intent(app, CheckAccessActivity::class.java).putExtra(extra, true),
    ).setup().also { launched += it }.get()

    private fun started(a: CheckAccessActivity): Intent = waitFor("an activity start") { shadowOf(a).nextStartedActivity }

    private fun pageUrl(a: CheckAccessActivity): String =
        waitFor("a web page") { a.findAll(WebView::class.java).firstOrNull()?.let { shadowOf(it).lastLoadedUrl } }

    private fun shownText(a: CheckAccessActivity): String =
        waitFor("the unavailable screen") { a.window.decorView.texts().firstOrNull { it.startsWith("SERVICIO NO DISPONIBLE") } }

    @Test
    fun activeV4DeviceOpensTheProfilesWithTheAccount() {
        device("tv-4", "active")
        val intent = started(launch())
        assertEquals(PerfilesActivity::class.java.name, intent.component!!.className)
        assertEquals("demo", intent.getStringExtra("usuario"))
        assertEquals("demo", intent.getStringExtra("userName"))
        assertEquals("2030-12-31", intent.getStringExtra("expirationDate"))
        assertEquals("1234", intent.getStringExtra("serverPin"))
        assertEquals("tv-4", intent.getStringExtra("uniqueID"))
        assertEquals("v4", intent.getStringExtra("interface_version"))
    }

    @Test
    fun eachInterfaceSpellingRoutesToItsActivity() {
        val cases = listOf(
            "3" to "MainActivity/v3", "1" to "vsaclient/v1", "Version 2" to "vsaclient/v2", "" to "PerfilesActivity/v4",
        )
        cases.forEachIndexed { i, (iface, expected) ->
            device("tv-route-$i", "active", iface)
            val intent = started(launch())
            val version = intent.getStringExtra("selected_interface") ?: intent.getStringExtra("interface_version")
            assertEquals("interface \"$iface\"", expected, "${intent.component!!.shortClassName.removePrefix(".")}/$version")
            app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    @Test
    fun checkinterfazWinsAndChecklinkServesWhenItFails() {
        device("tv-both", "active", "3")
        BackendStub.setDevice("tv-both", "active", interfaceVersion = "3", checklinkInterface = "1")
        assertEquals(MainActivity::class.java.name, started(launch()).component!!.className)
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().clear().commit()
        device("tv-3", "active", "3")
        BackendStub.failNext("checkinterfaz.php", 500)
        assertEquals(MainActivity::class.java.name, started(launch()).component!!.className)
        assertTrue(BackendStub.requests.any { it.endsWith("/checkinterfaz.php") })
    }

    @Test
    fun deviceIdIsKeptAndReusedOnTheNextLaunch() {
        device("tv-first", "active")
        assertEquals("tv-first", started(launch()).getStringExtra("uniqueID"))
        assertEquals("tv-first", app.getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("unique_device_id", null))
        device("tv-second", "active")
        assertEquals("tv-first", started(launch()).getStringExtra("uniqueID"))
    }

    @Test
    fun interfaceSelectorRequestOpensTheSelector() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "tv-sel")
        val activity = launch("OPEN_INTERFACE_SELECTOR")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(vsaclient::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("show_interface_selector", false))
        assertEquals("tv-sel", intent.getStringExtra("unique_device_id"))
        assertTrue(activity.isFinishing)
        assertTrue(BackendStub.requests.isEmpty())
    }

    @Test
    fun blockedAccountsShowTheirPage() {
        for ((status, page) in listOf("expired" to "expired", "inactive" to "link")) {
            device("tv-$status", status)
            assertEquals("https://multi.streamhub.example/$page.php?id=tv-$status", pageUrl(launch()))
            app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    @Test
    fun linkPagePollsEveryFiveSecondsAndGoesOnOnceActive() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "tv-new")
        val activity = launch()
        assertEquals("https://multi.streamhub.example/link.php?id=tv-new", pageUrl(activity))
        fun checks() = BackendStub.requests.count { it.endsWith("/checklink.php") }
        waitFor("the first poll") { checks().takeIf { it >= 2 } }
        idleFor(3_500)
        val before = checks()
        Thread.sleep(300)
        assertEquals("no poll before 5 s", before, checks())
        waitFor("the next poll") { checks().takeIf { it > before } }
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        BackendStub.setDevice("tv-new", "active", "demo", "2")
        val intent = started(activity)
        assertEquals(vsaclient::class.java.name, intent.component!!.className)
        assertEquals("v2", intent.getStringExtra("selected_interface"))
    }

    @Test
    fun serverErrorOrNoConnectionShowsServiceUnavailable() {
        device("tv-err", "active")
        BackendStub.failNext("checklink.php", 503)
        assertEquals("SERVICIO NO DISPONIBLE\nError servidor: 503", shownText(launch()))
        val text = unreachable { shownText(launch()) }
        assertTrue(text, text.startsWith("SERVICIO NO DISPONIBLE\nError conexión: ") && text.contains("refused"))
    }
}
