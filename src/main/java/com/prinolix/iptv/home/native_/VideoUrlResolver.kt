package com.prinolix.iptv.home.native_

/**
 * Obtiene la URL del video de una película.
 */
internal suspend fun SearchActivity.resolveVideoUrl(item: SearchItem): String? {
    // Looks up by item.cve. The result is null when no URL is obtained.
    return fetchMovieVideoUrl(item.cve)
}
