/*
 * Loads the current profile's watch history and falls back to profile "0" when that is empty; any
 * exception returns an empty list.
 */
package com.prinolix.iptv.home.native_

import kotlin.collections.emptyList

internal suspend fun NativeHomeManager.loadHistory(): List<MovieItem> {
    return try {
        val history = PlaybackManager.getHistory(currentProfileId)
        if (history.isEmpty()) PlaybackManager.getHistory("0") else history
    } catch (e: Exception) {
        emptyList()
    }
}
