package com.prinolix.iptv.home

import android.content.Context

object UiUtils {
    private const val BASE_HEIGHT = 720f // Altura base
    private const val BASE_WIDTH = 1280f // Ancho base

    /**
     * Escala un valor en píxeles basado en la altura de la pantalla.
     */
    fun scale(context: Context, pixels: Int): Int {
        // The factor is screen height over 720, so a 1080-pixel-high screen gives 1.5 and 20
        // becomes 30.
        val metrics = context.resources.displayMetrics
        val screenHeight = metrics.heightPixels
        val scaleFactor = screenHeight / BASE_HEIGHT
        // toInt truncates toward zero, dropping any fraction.
        return (pixels * scaleFactor).toInt()
    }

    /**
     * Escala un valor en píxeles basado en el ancho de la pantalla.
     */
    fun scaleW(context: Context, pixels: Int): Int {
        val metrics = context.resources.displayMetrics
        val screenWidth = metrics.widthPixels
        // The factor is width over 1280, so 1920 wide gives 1.5.
        val scaleFactor = screenWidth / BASE_WIDTH
        return (pixels * scaleFactor).toInt()
    }
}
