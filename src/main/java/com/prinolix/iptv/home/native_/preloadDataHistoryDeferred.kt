package com.prinolix.iptv.home.native_

/**
 * Carga el historial de reproducción (perfil o 0).
 */
suspend fun NativeHomeManager.preloadDataHistoryDeferred(): List<MovieItem> =
    try {
        val history = PlaybackManager.getHistory(currentProfileId)
        // An empty profile history falls back to profile "0".
        if (history.isEmpty()) PlaybackManager.getHistory("0") else history
    } catch (e: Exception) {
        // Any failure yields an empty history.
        emptyList()
    }
