/*
 * Looks up an item's trailer URL by its bif on the IO dispatcher. If the trailer surface is ready,
 * it plays the trailer at once. Otherwise it stores the URL in pendingTrailerUrl and shows the
 * texture view fully transparent. A missing trailer, and any exception, is only logged.
 */
package com.prinolix.iptv.home.native_

import android.util.Log
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cuerpo de loadAndPlayTrailer: fetch trailer, playTrailer o dejarlo pendiente.
 */
suspend fun NativeHomeManager.loadAndPlayTrailerBody(item: MovieItem) {
    try {
        Log.d("NativeHomeManager", "🎬 Consultando trailer para:  " + item.bif)
        val trailerUrl = withContext(Dispatchers.IO) {
            loadAndPlayTrailerTrailerUrl(item)
        }
        // Both null and empty URLs count as no trailer.
        if (trailerUrl != null && trailerUrl.isNotEmpty()) {
            Log.d("NativeHomeManager", "✅ Trailer encontrado: " + trailerUrl)
            // Reproducir directamente si el surface está listo
            if (isSurfaceReady && trailerSurface != null) {
                playTrailer(trailerUrl)
            } else {
                Log.d("NativeHomeManager", "⏳ Surface no listo, guardando URL pendiente")
                pendingTrailerUrl = trailerUrl
                // The view is made visible but left at alpha 0, so it is part of the layout while
                // showing nothing.
                trailerTextureView.visibility = View.VISIBLE
                trailerTextureView.alpha = 0f
            }
        } else {
            Log.d("NativeHomeManager", "❌ No hay trailer disponible para: " + item.titulo)
        }
    } catch (e: Exception) {
        Log.e("NativeHomeManager", "❌ Error cargando trailer: " + e.message)
    }
}
