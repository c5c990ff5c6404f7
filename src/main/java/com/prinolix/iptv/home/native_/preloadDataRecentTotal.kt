package com.prinolix.iptv.home.native_

/**
 * Total de recién agregadas (usado por preloadData).
 */
suspend fun NativeHomeManager.preloadDataRecentTotal(): Int =
    HomeDataCache.getTotalCount(context, "recent")
