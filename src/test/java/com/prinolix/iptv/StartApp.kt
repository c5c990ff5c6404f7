/*
 * Runs the app under Robolectric as a scripted session driven by system properties: it starts the
 * backend, builds an intent with typed extras, opens the activity, then sends each key and lets
 * the app settle after every step. `current` is the shared state that ties these steps together.
 * `open` sets it, `settle` moves it to each newly started activity, key presses go to it, and
 * `show` names screenshots after it. Every screen is printed as its view and Compose texts,
 * allowed web pages and any new toast, and is saved as a PNG numbered in one sequence.
 */
package com.prinolix.iptv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub

/**
 * The start command (README "Start"), not a test: kept out of the default run by its name.
 *   mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
 *       [-Dstart=PerfilesActivity] [-Dextras=usuario=demo,flag=true,categoria:int=24] [-Dkeys=DOWN,DOWN,ENTER]
 * Starts the backend stand-in, launches the activity (class name under com.prinolix.iptv; default the launcher,
 * CheckAccessActivity), follows every activity the app starts, sends each key (KeyEvent.KEYCODE_ name without
 * the prefix; UP/DOWN/LEFT/RIGHT/CENTER
 * stand for the DPAD_ ones) as a remote does, and for each screen prints its visible texts and saves target/start/N-Name.png
 * (a dialog in its own window, which then takes the keys, as N-Name-dialog.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The directory is wiped and recreated when the instance is built, so each run starts with an
     * empty target/start.
     */
    private val out = File("target/start").apply { deleteRecursively(); mkdirs() }
    /**
     * Incremented before each file name, so the first screenshot is 1-Name.png; activity and
     * dialog shots share this one count.
     */
    private var shots = 0
    /**
     * Set only by open; keys are sent to whichever activity was opened last.
     */
    private lateinit var current: Activity
    /**
     * Compared by identity, so a toast is printed on the first screen after it appears and not
     * again on later screens.
     */
    private var lastToast: Toast? = null

    @Test
    fun start() {
        BackendStub.start()
        // A missing or blank property falls back to the launcher; the value is a simple class
        // name, prefixed with the package on the next line.
        val name = System.getProperty("start").orEmpty().ifBlank { "CheckAccessActivity" }
        val intent = Intent().setClassName(app, "com.prinolix.iptv.$name")
        // Entries without '=' are dropped, so an empty property gives no extras; values cannot
        // hold commas because of the split.
        for (extra in System.getProperty("extras").orEmpty().split(',').filter { '=' in it }) {
            // With limit 2, any further '=' stays in the value: "q=a=b" gives key q and value
            // "a=b".
            val (key, value) = extra.split('=', limit = 2)
            when {
                // "categoria:int=24" puts Int 24 under "categoria"; a non-numeric value throws
                // NumberFormatException. Only exactly "true" or "false" become Booleans.
                key.endsWith(":int") -> intent.putExtra(key.removeSuffix(":int"), value.toInt())
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        open(intent)
        settle()
        // Names are trimmed and empty ones dropped, so "DOWN, ,ENTER" sends two keys.
        for (key in System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            // The plain name is tried first: ENTER gives KEYCODE_ENTER, while UP is unknown as
            // KEYCODE_UP and falls through to KEYCODE_DPAD_UP.
            val code = KeyEvent.keyCodeFromString("KEYCODE_$key").takeIf { it != KeyEvent.KEYCODE_UNKNOWN }
                ?: KeyEvent.keyCodeFromString("KEYCODE_DPAD_$key") // UP, DOWN, LEFT, RIGHT, CENTER
            // An unknown name stops the run here, and the keys after it are not sent.
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $key" }
            println("== key $key")
            AccessTestSupport.press(current, code)
            settle()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        // Needs an explicit component; settle only calls open for intents that have one. The cast
        // is unchecked, hence the suppression.
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        current = Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Lets the app's threads and loopers run for ~3 s, following each activity it starts, then shows the screen. */
    private fun settle() {
        // 40 rounds of 50 ms looper time plus 25 ms real sleep give about 2 s of looper time and 1
        // s of wall time, so work on background threads can finish and post back.
        repeat(40) {
            idleFor(50)
            Thread.sleep(25)
            while (true) {
                // Reading nextStartedActivity consumes it, so this inner loop drains every start
                // queued during the round.
                val next = shadowOf(app).nextStartedActivity ?: break
                println("== started ${next.component?.className ?: next}")
                // The outgoing screen is captured before switching; an intent without a component
                // is only printed.
                if (next.component != null) { show(); open(next) }
            }
        }
        show()
    }

    /** The screen, and a dialog showing in its own window over it (which the keys then go to). */
    private fun show() {
        show(current.window.decorView, current.javaClass.simpleName)
        // Only the most recently created dialog is checked, and only while it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { show(it.window!!.decorView, "${current.javaClass.simpleName}-dialog") }
    }

    private fun show(root: View, name: String) {
        // Walks the unmerged semantics tree of each Compose root, so texts merged into a parent
        // still appear one by one.
        val composeTexts = root.findAll(ViewRootForTest::class.java).flatMap { semanticsTexts(it.semanticsOwner.unmergedRootSemanticsNode) }
        val file = File(out, "${++shots}-$name.png")
        println("== screen $shots: ${current.javaClass.name}${if (name.endsWith("-dialog")) " (dialog)" else ""} -> $file")
        (root.texts() + composeTexts).filter { it.isNotBlank() }.forEach { println("   $it") }
        // Only pages on the stand-in's hosts: a URL the app builds from its hidden parts is not shown.
        val hosts = java.io.File("stubs/hosts").readText()
        root.findAll(WebView::class.java).mapNotNull { shadowOf(it).lastLoadedUrl }
            .filter { android.net.Uri.parse(it).host?.let(hosts::contains) == true }
            .forEach { println("   [web page] $it") }
        ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let { lastToast = it; println("   [toast] ${ShadowToast.getTextOfLatestToast()}") }
        // A view that is not laid out has zero size, which createBitmap rejects, so at least 1×1
        // is used.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Real pixels come from the NATIVE graphics mode set on the class.
        root.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Collects the node's Text entries, then its EditableText, then its children recursively, with
     * the parent before its children.
     */
    private fun semanticsTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap { semanticsTexts(it) }
}
