package com.prinolix.iptv.home.native_

import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class SearchActivity : AppCompatActivity() {
    suspend fun fetchFromApi(params: String): JSONObject = TODO(params)
    suspend fun fetchMovieVideoUrl(cve: String): String? = TODO(cve)
}
