/*
 * Fetches the home section's hero, recent and estrenos lists in one GET and parses them into a
 * HomeData. The request runs on the calling thread. The connection is closed in finally, whether
 * parsing succeeds or throws.
 */
package com.prinolix.iptv.home.native_

import com.prinolix.iptv.home.HomeConstants
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Network side of the home section: the whole hero, recent and estrenos lists, in the shape
 * HomeDataCache stores.
 */
class HomeDataRepository {

    /**
     * Blocking; call it off the main thread. A non-200 answer throws.
     */
    fun fetchHomeData(language: String): HomeData {
        // The language is appended as given, so "es" gives "?lang=es".
        val connection = URL("$HOME_API?lang=$language").openConnection() as HttpURLConnection
        try {
            // Connecting may take at most 10 s, while the read limit comes from HomeConstants.
            connection.connectTimeout = 10000
            connection.readTimeout = HomeConstants.API_TIMEOUT
            // Reading responseCode is the step that sends the GET and waits for the status.
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // A missing key becomes an empty array, so a HomeData always holds three lists, each
            // possibly empty.
            return HomeData(
                heroItems = MovieItem.fromJsonArray(json.optJSONArray("hero") ?: JSONArray()),
                recentItems = MovieItem.fromJsonArray(json.optJSONArray("recent") ?: JSONArray()),
                estrenosItems = MovieItem.fromJsonArray(json.optJSONArray("estrenos") ?: JSONArray())
            )
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val HOME_API = "https://media.example/v4/api/get_home.php"
    }
}
