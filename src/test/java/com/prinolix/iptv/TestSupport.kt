/*
 * Gives Robolectric tests shared helpers: a depth-first view search, visible texts, fake-time runs
 * of the main looper, polling for a condition, a prepared HomeActivity and remote-style key
 * presses. idleFor is the base that waitUntil and press build on.
 */
package com.prinolix.iptv

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prinolix.iptv.home.HomeActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Every view of the given type under a root, depth first. */
fun <T> View.findAll(type: Class<T>): List<T> {
    val out = mutableListOf<T>()
    fun walk(v: View) {
        // isInstance also matches subclasses, so a TextView search returns Buttons too; the root
        // itself is included.
        if (type.isInstance(v)) out += type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out
}

fun <T> Activity.findAll(type: Class<T>): List<T> = window.decorView.findAll(type)

/** The texts of the visible TextViews (buttons included) under a root. */
fun View.texts(): List<String> = findAll(TextView::class.java).filter { it.isShown }.map { it.text.toString() }

/** Runs the main looper for the given time. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Polls the main looper until the condition holds, for up to 10 s. */
fun waitUntil(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // Each round advances the looper 50 ms and sleeps 20 ms in real time, with a 10 s wall-clock
    // deadline.
    while (!cond() && System.currentTimeMillis() < end) { idleFor(50); Thread.sleep(20) }
    // The condition is checked once more, so success in the last round passes; otherwise the
    // assertion fails with `what` as its message.
    assertTrue(what, cond())
}

/** HomeActivity with the extras PerfilesActivity gives for profile "Ana" (id 1) of account "demo". */
fun launchHome(expirationDate: String = "2026-12-31"): HomeActivity = Robolectric.buildActivity(
    HomeActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java)
        .putExtra("usuario", "Ana").putExtra("userName", "demo").putExtra("id_usuario", "demo")
        .putExtra("url_foto", "https://media.example/avatars/ana.png").putExtra("id_perfil", "1")
        .putExtra("cve_cliente", "demo-1").putExtra("expirationDate", expirationDate)
        .putExtra("serverPin", "1234").putExtra("uniqueID", "dev-1"),
).setup().get()

/** Keys as a remote sends them: down and up, then the main looper runs for [idle] ms. */
fun press(a: Activity, vararg codes: Int, idle: Long = 300) = codes.forEach {
    // ACTION_DOWN then ACTION_UP for each key; the looper runs after every key, so press(a, DOWN,
    // DOWN) idles 300 ms twice.
    a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
    a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    idleFor(idle)
}
