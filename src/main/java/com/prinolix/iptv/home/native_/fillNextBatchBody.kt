/*
 * Appends the next batch of items to the "recent" or "estrenos" strip. It reads that section's
 * loaded count, then fetches the next batch on the IO dispatcher through fillNextBatchNewItems.
 * Back on the caller's context, it appends the batch, advances the count and refreshes the item
 * counter. Exceptions are only logged.
 */
package com.prinolix.iptv.home.native_

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cuerpo de fillNextBatch: obtener siguiente batch según sección, actualizar UI y contadores.
 */
suspend fun NativeHomeManager.fillNextBatchBody(section: String) {
    try {
        val currentCount: Int
        currentCount =
            if ("recent" == section) {
                recentLoadedCount
            } else if ("estrenos" == section) {
                estrenosLoadedCount
            } else {
                // Any section other than "recent" or "estrenos" returns here before any fetch.
                return
            }
        val newItems: List<MovieItem> =
            withContext(Dispatchers.IO) {
                fillNextBatchNewItems(section, currentCount)
            }
        // An empty batch leaves strips, counts and the counter unchanged.
        if (newItems.isEmpty()) return

        if ("recent" == section) {
            recentStrip.appendItems(newItems)
            // The count grows by the real batch size, so the next request starts after it: 20
            // loaded plus 10 new means the next call passes 30.
            recentLoadedCount += newItems.size
        } else if ("estrenos" == section) {
            estrenosStrip.appendItems(newItems)
            estrenosLoadedCount += newItems.size
        }
        updateItemCounter()
    } catch (e: Exception) {
        Log.e("NativeHomeManager", "❌ Error en fillNextBatch:  " + e.message)
    }
}
