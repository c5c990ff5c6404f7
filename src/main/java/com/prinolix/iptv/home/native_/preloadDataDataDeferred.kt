package com.prinolix.iptv.home.native_

/**
 * Carga el caché de home en background.
 */
suspend fun NativeHomeManager.preloadDataDataDeferred(): HomeData? =
    HomeDataCache.loadCache(context)
