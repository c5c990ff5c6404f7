package com.prinolix.iptv

import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.Button
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class EventosActivityTest {
    private fun launch() = Robolectric.buildActivity(
        eventosActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), eventosActivity::class.java)
            .putExtra("id_usuario", "ana pérez").putExtra("id_perfil", "3").putExtra("categoria", 24),
    ).setup()

    @Test
    fun loadsTheEventsPageForTheExtrasOverThePlayer() {
        val activity = launch().get()
        assertEquals(1, activity.findAll(PlayerView::class.java).size)
        val url = shadowOf(activity.findAll(WebView::class.java).single()).lastLoadedUrl
        val base = activity.getString(R.string.base_url)
        assertTrue(url, url.startsWith("${base}livetv.php?tipo=24&idUsuario=ana+p%C3%A9rez&idPerfil=3"))
    }

    @Test
    fun backAsksBeforeClosing() {
        val activity = launch().get()
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(activity.isFinishing)
        val buttons = dialog.window!!.decorView.findAll(Button::class.java).associateBy { it.text.toString() }
        buttons.getValue("No").performClick()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        ShadowDialog.getLatestDialog().window!!.decorView.findAll(Button::class.java).first { it.text == "Sí" }.performClick()
        assertTrue(activity.isFinishing)
    }

    private fun waitUntil(what: String, ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) { idleFor(50); Thread.sleep(20) }
        assertTrue(what, cond())
    }

    @Test
    fun j11_bridgePlaysWithThePagesUserAgentAndReconnectsWithBackOff() {
        // The page's stream, served here to see its requests: an HLS playlist whose segment ExoPlayer cannot read.
        val seen = Collections.synchronizedList(mutableListOf<String>())
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { ex ->
                seen += "${ex.requestURI.path} ${ex.requestHeaders.getFirst("User-Agent")}"
                val body = if (ex.requestURI.path.endsWith(".m3u8")) "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nev-0.ts\n#EXT-X-ENDLIST\n".toByteArray()
                    else byteArrayOf(0x47, 0x1F, 0xFF.toByte(), 0x10) + ByteArray(184) { -1 }
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val activity = launch().get()
            val url = "http://localhost:${server.address.port}/ev/2401.m3u8"
            val bridge = shadowOf(activity.findAll(WebView::class.java).single()).getJavascriptInterface("AndroidBridge")
            bridge.javaClass.getMethod("playVideo", *Array(5) { String::class.java }).apply { isAccessible = true }
                .invoke(bridge, url, "2401.png", "Evento 1", "Concierto", "EventosTV/2.0")
            val player = activity.findAll(PlayerView::class.java).single().player!!
            assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
            // HLS: the playlist, then its segment, both with the page's user agent.
            waitUntil("playlist and segment") { seen.size >= 2 }
            assertEquals(listOf("/ev/2401.m3u8 EventosTV/2.0", "/ev/ev-0.ts EventosTV/2.0"), seen.take(2))

            // The error shows the first attempt and prepares the same URL again 2 s later (not within 1 s).
            waitUntil("first error") { activity.window.decorView.texts().contains("Reconectando... (Intento 1/5)") }
            assertTrue(player.playerError != null)
            idleFor(1000)
            assertTrue(player.playerError != null)
            waitUntil("retry") { seen.count { it.startsWith("/ev/2401.m3u8") } == 2 }

            // Every retry fails the same way: the sixth error in a row gives up.
            waitUntil("give-up", 60_000) {
                activity.window.decorView.texts().contains("No se puede reproducir el canal.\nIntente con otro canal.")
            }
            assertEquals(6, seen.count { it.startsWith("/ev/2401.m3u8") })
        } finally {
            server.stop(0)
        }
    }
}
