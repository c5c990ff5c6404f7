package com.prinolix.iptv.home.native_

import org.json.JSONObject

/**
 * Fetches the API's ultimas_agregadas action result as a JSONObject.
 */
internal suspend fun SearchActivity.loadLatestResult(): JSONObject {
    return fetchFromApi("action=ultimas_agregadas")
}
