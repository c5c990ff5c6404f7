/*
 * Drives the profile picker under Robolectric on a 960x540dp TV-sized screen. Each test seeds
 * profiles through ProfileRepository, then steers the Compose UI with D-pad key events or with
 * semantics actions. launch builds the activity with account extras. The semantics helpers flatten
 * the Compose tree to read its texts and to run click or set-text actions on it. BackendStub
 * starts before each test so that photo requests are recorded. The assertions check the repository
 * contents, the visible texts, the intent that was started and the requests the backend saw.
 */
package com.prinolix.iptv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry
import com.prinolix.iptv.home.HomeActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class PerfilesActivityTest {
    /**
     * Both are getters, so repo builds a fresh ProfileRepository on every access and no repository
     * instance carries state between calls inside a test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val repo get() = ProfileRepository(app)
    private fun avatar(n: Int) = "https://media.example/avatars/avatar$n.png"

    private fun launch(): Activity {
        // A TV has no touch screen: out of touch mode, as a remote keeps it, the cards take the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // These extras act as the account being handed on: the first test checks that userName,
        // expirationDate, serverPin and uniqueID come back unchanged in the HomeActivity intent.
        val intent = Intent(app, PerfilesActivity::class.java).putExtra("interface_version", "v4")
            .putExtra("usuario", "demo").putExtra("userName", "demo").putExtra("expirationDate", "2030-12-31")
            .putExtra("serverPin", "1234").putExtra("uniqueID", "dev-1")
        // setup() runs create, start and resume. The 500 ms idle lets the first composition and
        // the initial focus settle before any key is sent.
        return Robolectric.buildActivity(PerfilesActivity::class.java, intent).setup().get().also { idleFor(500) }
    }

    private fun View.semantics(): List<SemanticsNode> {
        // Walks the tree depth first with each parent before its children, so a later first{}
        // returns the earliest match in that order.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // single() demands exactly one Compose root under this view, so every helper throws if
        // there are two compose hosts or none.
        return all(findAll(ViewRootForTest::class.java).single().semanticsOwner.rootSemanticsNode)
    }
    /**
     * Collects every Text value from every node. Nodes without a Text property add nothing because
     * of orEmpty().
     */
    private fun View.composeTexts() = semantics().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    private fun View.click(label: String) {
        // The label must match a text exactly. The action!! throws if the matched node carries no
        // click action.
        semantics().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idleFor(200)
    }
    private fun Activity.typeName(name: String) {
        // Takes the first node that accepts SetText, which assumes the name field is the only
        // editable field on screen.
        window.decorView.semantics().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(name))
        idleFor(200)
    }
    /**
     * Each code is sent as a down and up pair, followed by 200 ms of idle so recomposition and
     * focus moves finish before the next key.
     */
    private fun Activity.press(vararg codes: Int) = codes.forEach {
        window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        idleFor(200)
    }
    /**
     * The confirmation dialog has its own window and Compose tree, so texts and clicks for it go
     * through the latest dialog's decor view.
     */
    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    @Before
    fun startBackend() {
        // Starting and then resetting empties the recorded requests, so request assertions only
        // see this test's traffic.
        stubs.BackendStub.start()
        stubs.BackendStub.reset()
    }

    @Test
    fun choosingAProfileEntersHomeWithAccountAndProfileExtras() {
        repo.saveProfile(UserProfile("1", "Ana", avatar(1)))
        repo.saveProfile(UserProfile("2", "Bruno", avatar(2)))
        val activity = launch()
        assertTrue(activity.window.decorView.composeTexts().containsAll(listOf("Ana", "Bruno")))
        // the cards' photos load from their URLs
        val photos = activity.findAll(ImageView::class.java)
        // Photos may load off the main thread. The loop polls for up to 10 s, idling the main
        // looper and sleeping between checks, and falls through to the count assertion on timeout.
        val deadline = System.currentTimeMillis() + 10_000
        while (photos.any { it.drawable == null } && System.currentTimeMillis() < deadline) { idleFor(50); Thread.sleep(20) }
        assertEquals(2, photos.count { it.drawable != null })
        // Recorded requests are written as the host, a space, then the path.
        assertTrue(stubs.BackendStub.requests.containsAll(listOf("media.example /avatars/avatar1.png", "media.example /avatars/avatar2.png")))

        // Focus starts on the first card, so RIGHT and then CENTER choose the second profile.
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, started.component!!.className)
        val extras = started.extras!!
        // The profile name becomes usuario, while the account name moves to userName and
        // id_usuario. cve_cliente joins the account and the profile id: "demo" and "2" give
        // "demo-2". Comparing the whole map also proves that no other extras are added.
        assertEquals(
            mapOf("usuario" to "Bruno", "userName" to "demo", "id_usuario" to "demo", "url_foto" to avatar(2), "id_perfil" to "2",
                "cve_cliente" to "demo-2", "expirationDate" to "2030-12-31", "serverPin" to "1234", "uniqueID" to "dev-1"),
            extras.keySet().associateWith { extras.getString(it) },
        )
        // Choosing a profile finishes the picker, so going back from home does not land on it
        // again.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun createEditAndDeleteAProfile() {
        repo.saveProfile(UserProfile("1", "Ana", avatar(1)))
        val activity = launch()
        val screen = activity.window.decorView

        // add → an empty name is refused → name → avatar 2 → saved and listed
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        // Pressing Siguiente while the name is still empty shows the validation text and stays on
        // the name step.
        screen.click("Siguiente")
        assertTrue(screen.composeTexts().contains("El nombre no puede estar vacío"))
        activity.typeName("Carla")
        screen.click("Siguiente")
        // These keys step through the avatar picker. The assertion below shows that avatar 2 was
        // chosen and that the new profile is appended after the existing one.
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        // Kept so that the edit step can prove this profile is left exactly equal, id included.
        val carla = repo.getProfiles()[1]
        assertEquals(listOf("Ana" to avatar(1), "Carla" to avatar(2)), repo.getProfiles().map { it.name to it.photoUrl })
        assertTrue(screen.composeTexts().containsAll(listOf("Ana", "Carla")))

        // edit the first card: same id, same place, new name
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        activity.typeName("Ana María")
        screen.click("Siguiente")
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        // An edit replaces the profile in place: it keeps its id, photo and position, and the
        // other profile stays unchanged.
        assertEquals(listOf(UserProfile("1", "Ana María", avatar(1)), carla), repo.getProfiles())

        // delete Carla: "No" keeps her, "Sí" removes her
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        // The confirmation text is built from the profile's name.
        assertTrue(dialogView().composeTexts().contains("¿Eliminar el perfil Carla?"))
        dialogView().click("No")
        assertEquals(2, repo.getProfiles().size)
        // Focus is still on the delete control after "No", so CENTER opens the same confirmation
        // again.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        dialogView().click("Sí")
        assertEquals(listOf(UserProfile("1", "Ana María", avatar(1))), repo.getProfiles())
        assertFalse(screen.composeTexts().contains("Carla"))
    }

    @Test
    fun repositoryClearsCorruptJsonAndKeepsNoBlankProfile() {
        // Opens the same preference file and key the repository reads, so the test can plant raw
        // JSON directly.
        val prefs = app.getSharedPreferences("app_profiles", Context.MODE_PRIVATE)
        // Truncated JSON: getProfiles returns an empty list and removes the key, so later reads do
        // not meet the broken value again.
        prefs.edit().putString("saved_profiles", "[{\"id\":").commit()
        assertEquals(emptyList<UserProfile>(), repo.getProfiles())
        assertFalse(prefs.contains("saved_profiles"))

        prefs.edit().putString("saved_profiles", """[{"id":"1","name":"Ana","photoUrl":"${avatar(1)}"},{"id":"2","name":"Bruno","photoUrl":""}]""").commit()
        repo.saveProfile(UserProfile("3", "Carla", avatar(3)))
        repo.saveProfile(UserProfile("4", " ", avatar(4)))
        // Only entries with a non-blank name and a non-blank photo remain, in insertion order. The
        // stored entry with an empty photoUrl and the saved one whose name is a single space are
        // both gone.
        assertEquals(listOf(UserProfile("1", "Ana", avatar(1)), UserProfile("3", "Carla", avatar(3))), repo.getProfiles())
    }
}
