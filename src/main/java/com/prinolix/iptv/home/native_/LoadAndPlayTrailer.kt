/*
 * Looks up a movie's trailer URL on the IO dispatcher, then either plays it at once or stores it
 * on the manager. Playback starts only when the manager reports its surface ready and also holds a
 * trailer surface. Otherwise the URL goes into pendingTrailerUrl, and the texture view is made
 * visible but fully transparent. A null or empty URL is only logged, and other exceptions are
 * logged without being rethrown.
 */
package com.prinolix.iptv.home.native_

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadAndPlayTrailer(
    private val item: MovieItem,
    private val manager: NativeCategoryManager,
) {
    suspend fun execute() {
        try {
            Log.d("NativeCategoryManager", "🎬 Consultando trailer para:  ${item.bif}")

            // withContext switches back to the caller's context afterwards, so the checks and view
            // changes below run there.
            val trailerUrl = withContext(Dispatchers.IO) {
                TrailerUrlLoader(manager, item).execute()
            }

            if (!trailerUrl.isNullOrEmpty()) {
                Log.d("NativeCategoryManager", "✅ Trailer encontrado: $trailerUrl")

                if (manager.isSurfaceReady && manager.trailerSurface != null) {
                    manager.playTrailer(trailerUrl)
                } else {
                    Log.d("NativeCategoryManager", "⏳ Surface no listo, guardando URL pendiente")
                    manager.pendingTrailerUrl = trailerUrl
                    // The texture view is lateinit; skip it while it is not yet initialized
                    runCatching { manager.trailerTextureView }.getOrNull()?.let {
                        it.visibility = android.view.View.VISIBLE
                        // Alpha 0 keeps the view in layout without drawing anything.
                        it.alpha = 0f
                    }
                }
            } else {
                Log.d("NativeCategoryManager", "❌ No hay trailer disponible para: ${item.titulo}")
            }
        } catch (e: Exception) {
            // A cancelled lookup ends the caller's coroutine too, rather than counting as an error.
            if (e is CancellationException) throw e
            Log.e("NativeCategoryManager", "❌ Error cargando trailer: ${e.message}")
        }
    }
}
