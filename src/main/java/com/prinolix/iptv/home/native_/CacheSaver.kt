package com.prinolix.iptv.home.native_

/**
 * Saves freshly fetched home data through HomeDataCache using the manager's context.
 */
internal suspend fun NativeHomeManager.saveNetworkCache(networkData: HomeData) {
    HomeDataCache.saveCache(context, networkData)
}
