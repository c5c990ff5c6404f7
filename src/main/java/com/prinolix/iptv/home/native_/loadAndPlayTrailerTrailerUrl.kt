package com.prinolix.iptv.home.native_

/**
 * Obtiene la URL del trailer (background).
 */
suspend fun NativeHomeManager.loadAndPlayTrailerTrailerUrl(item: MovieItem): String? =
    fetchTrailerUrl(item.bif)
