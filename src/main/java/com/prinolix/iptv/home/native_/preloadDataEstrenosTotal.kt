package com.prinolix.iptv.home.native_

/**
 * Total de estrenos (usado por preloadData).
 */
suspend fun NativeHomeManager.preloadDataEstrenosTotal(): Int =
    HomeDataCache.getTotalCount(context, "estrenos")
