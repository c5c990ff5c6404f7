/*
 * Shows the next batch of a category's already-loaded items by copying a slice of allItems into
 * the visible items list, appending that slice to the category strip and then refreshing the
 * manager's counters.
 */
package com.prinolix.iptv.home.native_

import android.util.Log
import com.prinolix.iptv.home.native_.CategoryDataRepository.Category

internal class FillNextBatch(
    private val currentVisible: Int,
    private val manager: NativeCategoryManager,
    private val totalAvailable: Int,
    private val category: Category,
) {
    fun execute() {
        try {
            val start = currentVisible
            // end is capped at totalAvailable; e.g. start 20, BATCH_SIZE 20, total 30 gives items
            // 20 to 29.
            val end = minOf(start + manager.BATCH_SIZE, totalAvailable)
            // subList throws if start is past end or past the list size; the catch below logs
            // that.
            val nextBatch = category.allItems.subList(start, end)

            if (nextBatch.isNotEmpty()) {
                category.items.addAll(nextBatch)

                manager.categoryStrip.appendItems(nextBatch)

                manager.updateCounters()
            }
        } catch (e: Exception) {
            Log.e("NativeCategoryManager", "❌ Error en fillNextBatch: ${e.message}")
        }
    }
}
