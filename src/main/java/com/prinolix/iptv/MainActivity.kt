/*
 * Shows the portal's web interface for the version and account passed in the intent, in a
 * full-screen WebView with JavaScript and DOM storage turned on. onCreate builds the page url,
 * focuses the web view and starts Actualizacion's updates. onDestroy stops the updates and then
 * destroys the web view. The MENU key does not reach the page; it opens the access check instead.
 */
package com.prinolix.iptv

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Interface v3: the portal's v3 pages for the account the access check gave. MENU asks the access
 * check for the interface selector.
 */
class MainActivity : AppCompatActivity() {

    private var webView: WebView? = null
    private var actualizacion: Actualizacion? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an "interface_version" extra the v3 pages load; the same value chooses both the
        // path and the interfaceVersion parameter.
        val version = intent.getStringExtra("interface_version") ?: "v3"
        val uniqueID = intent.getStringExtra("uniqueID").orEmpty()
        val usuario = intent.getStringExtra("usuario").orEmpty()
        webView = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            // Only uniqueID and usuario are url-encoded, and a missing extra sends its parameter
            // empty.
            loadUrl("https://portal.example/$version/?uniqueID=${Uri.encode(uniqueID)}&usuario=${Uri.encode(usuario)}&interfaceVersion=$version")
        }
        setContentView(webView)
        webView?.requestFocus()
        actualizacion = Actualizacion(this).also { it.startUpdates() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the key-down of MENU is taken here; its key-up still passes to super.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(Intent(this, CheckAccessActivity::class.java).putExtra("OPEN_INTERFACE_SELECTOR", true))
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        actualizacion?.stopUpdates()
        webView?.destroy()
        super.onDestroy()
    }
}
