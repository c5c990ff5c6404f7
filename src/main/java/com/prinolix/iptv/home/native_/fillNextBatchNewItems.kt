package com.prinolix.iptv.home.native_

/**
 * Obtiene el siguiente lote de ítems (recent o estrenos) desde caché. Usado por fillNextBatch en background.
 */
suspend fun NativeHomeManager.fillNextBatchNewItems(section: String, currentCount: Int): List<MovieItem> =
    HomeDataCache.getNextBatch(context, section, currentCount)
