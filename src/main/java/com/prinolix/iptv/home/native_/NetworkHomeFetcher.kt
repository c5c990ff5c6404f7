package com.prinolix.iptv.home.native_

/**
 * Fetches home data from the repository for the state manager's current language.
 */
internal suspend fun NativeHomeManager.fetchNetworkHomeData(): HomeData {
    return repository.fetchHomeData(stateManager.currentLanguage)
}
