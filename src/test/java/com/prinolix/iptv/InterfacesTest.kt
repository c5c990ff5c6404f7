/*
 * Tests the routes from the access check to the interface screens, and the update check those
 * screens run, under Robolectric with BackendStub. checkFor sets the device's Android id and the
 * account's interface, runs CheckAccessActivity and returns the intent it starts. open builds the
 * activity that intent names and keeps its controller in launched. tearDown waits for one toast
 * per MainActivity or vsaclient opened and then destroys every controller, so no update check
 * spills into the next test. versionName sets the installed version that the update check compares
 * against.
 */
package com.prinolix.iptv

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.KeyEvent
import android.webkit.WebView
import com.prinolix.iptv.AccessTestSupport.press
import com.prinolix.iptv.AccessTestSupport.unreachable
import com.prinolix.iptv.AccessTestSupport.waitFor
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class InterfacesTest {
    /**
     * Read once per test instance; JUnit makes a new instance for each test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Controllers of every activity opened, so tearDown can wait for their checks and then destroy
     * them.
     */
    private val launched = mutableListOf<ActivityController<*>>()

    /** The app is up to date unless a test says otherwise, so no update check leaves a download to the next test. */
    @Before fun setUp() { BackendStub.start(); BackendStub.reset(); versionName("1.10") }

    /**
     * Edits the package info that Robolectric's PackageManager returns, so the app reads this
     * versionName as its own.
     */
    private fun versionName(name: String) { shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = name }

    /** Each interface screen checks for updates once: its toast ends the check before the next test. */
    @After fun tearDown() {
        // Uses >= because one toast is expected per launched MainActivity or vsaclient, and other
        // toasts may also have been shown.
        waitUntil("the update checks") { ShadowToast.shownToastCount() >= launched.count { it.get() is MainActivity || it.get() is vsaclient } }
        // Activities that are already destroyed are skipped, so none goes through its lifecycle
        // twice.
        launched.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    /** The intent the access check starts for a device with this status and interface. */
    private fun checkFor(id: String, iface: String): Intent {
        // The Android id becomes the device id that BackendStub.setDevice registers as active,
        // with the given interface.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)
        BackendStub.setDevice(id, "active", "demo", iface)
        // The check starts with EXTRA_SKIP_INTRO set to true.
        return routeOf(Intent(app, CheckAccessActivity::class.java).putExtra(CheckAccessActivity.EXTRA_SKIP_INTRO, true))
    }

    private fun routeOf(check: Intent): Intent {
        val activity = open(check)
        // waitFor polls until the check has started its next activity, then returns that intent.
        return waitFor("the route") { shadowOf(activity).nextStartedActivity }
    }

    /**
     * Class.forName returns Class<*>, so an unchecked cast is needed before buildActivity. setup()
     * drives the activity to resumed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            .also { launched += it }.get()

    private val dm get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /** Ids of the downloads enqueued into this test's files (a former test's update check may still be finishing). */
    private fun downloads(): List<Long> {
        // Only downloads whose destination lies under this app's external downloads directory are
        // counted.
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path
        // Reads COLUMN_ID from every row until moveToNext returns false; use() closes the cursor.
        val ids = dm.query(DownloadManager.Query()).use { c -> generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.toList() }
        // Each id's request is looked up in the shadow DownloadManager so its destination path can
        // be checked.
        return ids.filter { shadowOf(shadowOf(dm).getRequest(it)).destination.path!!.startsWith(dir) }
    }

    /**
     * The screen must hold exactly one WebView, and this returns the URL last loaded into it.
     */
    private fun url(a: Activity) = shadowOf(a.findAll(WebView::class.java).single()).lastLoadedUrl

    /** MENU asks the access check for the selector, which it hands to vsaclient. */
    private fun menuOpensTheSelector(activity: Activity): Activity {
        press(activity, KeyEvent.KEYCODE_MENU)
        val check = shadowOf(activity).nextStartedActivity
        assertEquals(CheckAccessActivity::class.java.name, check.component!!.className)
        assertTrue(check.getBooleanExtra("OPEN_INTERFACE_SELECTOR", false))
        // Routing the MENU check gives the selector intent, which is then opened. Its texts must
        // be exactly the title and the four versions, in order.
        val selector = open(routeOf(check))
        assertEquals(listOf("Change Interface", "Version 1", "Version 2", "Version 3", "Version 4"), selector.window.decorView.texts())
        return selector
    }

    @Test
    fun vsaclientShowsTheAccountsInterfaceAndItsSelectorSendsThePickedOne() {
        val activity = open(checkFor("tv-2", "2"))
        // Interface "2" loads TV_URL with the device id, the user and interfaceVersion=v2.
        assertEquals("${ApiConstants.TV_URL}?uniqueID=tv-2&usuario=demo&interfaceVersion=v2", url(activity))
        val selector = menuOpensTheSelector(activity)
        // CENTER on the selector's first highlighted entry picks Version 1, which comes back as
        // "v1" below.
        press(selector, KeyEvent.KEYCODE_DPAD_CENTER)
        val check = waitFor("the access check again") { shadowOf(selector).nextStartedActivity }
        // Entries in the request log take the form host, space, path, so this checks that the pick
        // was sent to checkinterfaz.php.
        assertTrue(BackendStub.requests.contains("app.iptv-service.example /checkinterfaz.php"))
        assertEquals(CheckAccessActivity::class.java.name, check.component!!.className)
        assertTrue(check.getBooleanExtra(CheckAccessActivity.EXTRA_SKIP_INTRO, false))
        val next = routeOf(check)
        assertEquals(vsaclient::class.java.name, next.component!!.className)
        assertEquals("v1", next.getStringExtra("selected_interface"))
    }

    @Test
    fun mainActivityShowsTheV3InterfaceForTheAccount() {
        val activity = open(checkFor("tv-3", "3"))
        // Interface "3" loads the v3 page with interfaceVersion=v3.
        assertEquals("https://portal.example/v3/?uniqueID=tv-3&usuario=demo&interfaceVersion=v3", url(activity))
        menuOpensTheSelector(activity)
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        // Compared number by number, 10 > 9, so "1.10" is newer than "1.9", even though "1.10"
        // sorts before "1.9" as plain text.
        versionName("1.9") // 1.10 is the newer one, number by number
        open(checkFor("tv-up", "3"))
        // Enqueued, and its id and version kept by the app (they are set just after the enqueue).
        val kept = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        // Waits for exactly one download in this test's directory, and for "downloaded_version_id"
        // to equal "1.10". The app stores that value just after the enqueue.
        val id = waitFor("the download") { downloads().singleOrNull()?.takeIf { kept.getString("downloaded_version_id", null) == "1.10" } }
        val request = shadowOf(shadowOf(dm).getRequest(id))
        // The server's version decides the download URL, so version 1.10 gives update_1.10.apk.
        assertEquals("https://updates.example/update_1.10.apk", request.uri.toString())
        // The system's download service, which Robolectric lacks: fetch the file, then announce it.
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
        // Sends ACTION_DOWNLOAD_COMPLETE with this id, limited to the app's package, so the app's
        // receiver takes over.
        fun finished() = app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))

        // With installs not allowed, completion opens the unknown-sources settings for this
        // package instead of the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        finished()
        val ask = waitFor("the permission screen") { shadowOf(app).nextStartedActivity }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        assertEquals(Uri.parse("package:${app.packageName}"), ask.data)

        // Once installs are allowed, the same broadcast starts a VIEW intent with the APK MIME
        // type and a content URI under the "<package>.provider" authority.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        finished()
        val install = waitFor("the installer") { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://${app.packageName}.provider/downloads/update_1.10.apk", install.data.toString())
    }

    @Test
    fun sameVersionOrNoServerOnlyToasts() {
        // The server reports the same version, so the check only toasts that the app is current.
        val main = checkFor("tv-same", "3")
        open(main)
        waitFor("the up-to-date toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Tu aplicación está actualizada" } }
        // Inside unreachable, the second open can't reach the server and shows the error toast.
        unreachable {
            open(main)
            waitFor("the error toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Error al verificar actualizaciones" } }
        }
        // Neither case enqueued a download into this test's directory.
        assertEquals(emptyList<Long>(), downloads())
    }
}
