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
}
