/*
 * Fetches movie details for the item's id under the manager's current tipo.
 */
package com.prinolix.iptv.home.native_

internal class FetchVideoUrlResult(
    private val manager: NativeCategoryManager,
    private val item: MovieItem,
) {
    suspend fun execute() = manager.fetchMovieDetails(item.id, manager.currentTipo)
}
