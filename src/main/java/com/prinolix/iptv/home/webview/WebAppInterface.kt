/*
 * Links a WebView page to native callbacks: each annotated method forwards to its constructor
 * lambda. playLive and stopLive also record the channel name and playing flag, which the page
 * reads back. updateChannelState lets native code set that state too.
 */
package com.prinolix.iptv.home.webview

import android.webkit.JavascriptInterface

class WebAppInterface(
    private val onOpenSideMenu: () -> Unit,
    private val onFocusOnSections: () -> Unit,
    private val onPlayLive: (String, String) -> Unit,
    private val onStopLive: () -> Unit
) {
    private var isLivePlaying = false
    private var currentChannelName = ""

    /**
     * The WebView calls JavascriptInterface methods on a background thread, not the main thread,
     * so each callback must switch threads itself before touching views.
     */
    @JavascriptInterface
    fun openSideMenu() {
        onOpenSideMenu()
    }

    @JavascriptInterface
    fun focusOnSections() {
        onFocusOnSections()
    }

    @JavascriptInterface
    fun playLive(channelUrl: String, channelName: String) {
        currentChannelName = channelName
        isLivePlaying = true
        onPlayLive(channelUrl, channelName)
    }

    @JavascriptInterface
    fun stopLive() {
        isLivePlaying = false
        currentChannelName = ""
        onStopLive()
    }

    @JavascriptInterface
    fun getCurrentChannel(): String {
        return currentChannelName
    }

    @JavascriptInterface
    fun isLivePlaying(): Boolean {
        return isLivePlaying
    }

    // Método para actualizar el estado desde la app (no expuesto a JavaScript)
    fun updateChannelState(channelName: String, playing: Boolean) {
        currentChannelName = channelName
        isLivePlaying = playing
    }
}
