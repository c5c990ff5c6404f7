package com.prinolix.iptv.home.native_

import java.net.URLEncoder
import org.json.JSONObject

internal suspend fun SearchActivity.searchResult(query: String): JSONObject {
    // URL-encodes the query as UTF-8 so spaces and symbols reach the API intact.
    return fetchFromApi("action=search&query=${URLEncoder.encode(query, "UTF-8")}")
}
