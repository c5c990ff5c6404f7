/*
 * Holds home-screen configuration values and a color palette. Most colors are kept both as a hex
 * string and as a parsed ARGB int.
 */
package com.prinolix.iptv.home

import android.graphics.Color

object HomeConstants {
    // --- Configuración ---
    const val PRIMARY_BASE_URL = "https://multi.iptv-service.example/"
    const val API_TIMEOUT = 15000
    const val TAG = "HomeActivity"
    const val CURRENT_USER = "streamuser"
    const val API_VERSION = "v4"
    const val BUILD_VERSION = "2025-10-03 01:06:38"

    // --- Colores ---
    const val PRIMARY_ORANGE_HEX = "#FF4500"
    const val SELECTED_ORANGE_HEX = "#FF6B35"
    const val BACKGROUND_DARK_HEX = "#000000"
    const val TEXT_SECONDARY_HEX = "#BBBBBB"
    const val MENU_BACKGROUND_HEX = "#1A1A1A"

    /**
     * These are parsed once, when the object is first accessed. Color.parseColor throws
     * IllegalArgumentException on a malformed string, which would make the object fail to
     * initialize.
     */
    val PRIMARY_ORANGE = Color.parseColor(PRIMARY_ORANGE_HEX)
    val SELECTED_ORANGE = Color.parseColor(SELECTED_ORANGE_HEX)
    val BACKGROUND_DARK = Color.parseColor(BACKGROUND_DARK_HEX)
    val TEXT_PRIMARY = Color.parseColor("#FFFFFF")
    val TEXT_SECONDARY = Color.parseColor(TEXT_SECONDARY_HEX)
    val MENU_BACKGROUND = Color.parseColor(MENU_BACKGROUND_HEX)
    val SURFACE_DARK = Color.parseColor("#1E1E1E")
}
