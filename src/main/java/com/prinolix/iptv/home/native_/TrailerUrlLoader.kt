/*
 * Asks the manager for a trailer URL keyed by the item's bif value.
 */
package com.prinolix.iptv.home.native_

internal class TrailerUrlLoader(
    private val manager: NativeCategoryManager,
    private val item: MovieItem,
) {
    suspend fun execute() = manager.fetchTrailerUrl(item.bif)
}
