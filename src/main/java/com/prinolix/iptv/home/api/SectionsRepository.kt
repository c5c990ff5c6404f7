/*
 * Loads the home screen's section list over HTTP and turns the JSON reply into Section objects,
 * with a fixed list kept as a backup. fetchSections runs on the IO dispatcher and builds the
 * request URL. On HTTP 200 it reads the whole body, logs it in chunks through printLongLog, then
 * passes it to parseResponseAny, which picks the array to walk and hands it to parseSectionsArray.
 * Callers get null for connection or HTTP failures, and an empty or partial list for bad JSON.
 * They can call getFallbackSections when they need a fixed list.
 */
package com.prinolix.iptv.home.api

import android.util.Log
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class SectionsRepository {

    // HTTP client integrado - NO Retrofit, solo HttpURLConnection
    
    /**
     * Fetch sections from API using HttpURLConnection.
     * Devuelve null si la petición falla.
     */
    suspend fun fetchSections(
        baseUrl: String,
        language: String = "es",
        userData: JSONObject? = null
    ): List<Section>? = withContext(Dispatchers.IO) {
        try {
            // Any language other than "es" maps to "en", so "fr" gives lang=en.
            val lang = if (language == "es") "es" else "en"
            // baseUrl is used as given, so a trailing slash on it produces a double slash in the
            // path.
            val url = URL("$baseUrl/v4/api/get_sections.php?lang=$lang")

            Log.d(TAG, "📡 Fetching from: $url")

            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = HomeConstants.API_TIMEOUT
            connection.readTimeout = HomeConstants.API_TIMEOUT

            // Reading responseCode sends the request. A connect or read timeout throws here and
            // ends in the catch below, which returns null.
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Lee toda la respuesta de una vez
                val response = connection.inputStream.bufferedReader().use { it.readText() }

                // Log para depuración del JSON completo
                printLongLog(response)

                // Detectar si es Array [...] o Objeto {...}
                parseResponseAny(response)

            } else {
                Log.e(TAG, "❌ HTTP Error: $responseCode")
                // A non-200 reply returns null, which keeps request failure distinct from a
                // successful but empty list.
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error general: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    // Logcat trunca mensajes largos, así que se imprime en bloques
    private fun printLongLog(text: String) {
        val maxLogSize = 3000
        Log.d(TAG, "⬇️ --- RESPUESTA JSON COMPLETA (Inicio) --- ⬇️")
        // A 7000-character body prints as slices 0-3000, 3000-6000 and 6000-7000, with the last
        // end clamped to text.length.
        for (start in 0 until text.length step maxLogSize) {
            var end = start + maxLogSize
            end = if (end > text.length) text.length else end
            Log.d(TAG, text.substring(start, end))
        }
        Log.d(TAG, "⬆️ --- RESPUESTA JSON COMPLETA (Fin) --- ⬆️")
    }

    private fun parseResponseAny(response: String): List<Section> {
        try {
            // Limpiar espacios en blanco iniciales/finales
            val cleanResponse = response.trim()

            // Caso 1: Es un Array [...]
            if (cleanResponse.startsWith("[")) {
                // Trimming first lets a body with leading whitespace still be detected as an
                // array.
                return parseSectionsArray(JSONArray(cleanResponse))
            }

            // Caso 2: Es un Objeto {...}
            // Buscamos "categorias" o "sections"
            val jsonObject = JSONObject(cleanResponse)
            // "categorias" wins when both keys exist. "sections" is consulted only when the first
            // is missing or is not an array.
            val jsonArray = jsonObject.optJSONArray("categorias")
                ?: jsonObject.optJSONArray("sections")

            if (jsonArray != null) {
                return parseSectionsArray(jsonArray)
            } else {
                Log.e(TAG, "⚠️ JSON válido pero sin llave 'categorias' o 'sections'")
                return emptyList()
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ Error parseando JSON: ${e.message}")
            // Malformed JSON yields an empty list rather than null, so fetchSections returns it
            // like a successful reply with no sections.
            return emptyList()
        }
    }

    private fun parseSectionsArray(jsonArray: JSONArray): List<Section> {
        val sections = mutableListOf<Section>()

        try {
            Log.d(TAG, "📋 Procesando ${jsonArray.length()} secciones...")

            for (i in 0 until jsonArray.length()) {
                // getJSONObject throws on a non-object element, which stops the loop. Sections
                // collected before that element are kept and returned.
                val item = jsonArray.getJSONObject(i)

                val section = Section(
                    item.optString("cve", ""),
                    item.optString("name", ""),
                    item.optString("type", ""),
                    item.optString("api", ""),
                    item.optString("pin", "0"),
                    item.optString("default", "0")
                )

                // Entries without a cve or type are dropped without any log.
                if (section.cve.isNotEmpty() && section.type.isNotEmpty()) {
                    sections.add(section)

                    // LOG ESPECIAL PARA LIVE TV
                    if (section.type == "live") {
                        Log.d(TAG, "  📺 LIVE TV DETECTADO: ${section.name} -> ID Menú: ${section.cve}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error en loop de secciones: ${e.message}")
        }

        return sections
    }

    /**
     * Home is the only entry with default "1", and only "Live Adultos" has pin "1".
     */
    fun getFallbackSections(): List<Section> {
        return listOf(
            Section("0", "Home", "home", "home.php", "0", "1"),
            Section("1", "Películas en Español", "movie", "movies.php?tipo=1", "0", "0"),
            Section("10032", "Películas en Inglés", "movie", "movies.php?tipo=15", "0", "0"),
            Section("2", "Series (Español)", "serie", "series.php?tipo=2", "0", "0"),
            Section("10036", "Series (Inglés)", "serie", "series.php?tipo=45", "0", "0"),
            Section("13", "Canales Latino", "live", "livetv.php", "0", "0"),
            Section("14", "Canales en Inglés", "live", "livetv.php", "0", "0"),
            Section("24", "Eventos", "live", "livetv.php", "0", "0"),
            Section("19", "Live Adultos", "live", "livetv.php", "1", "0")
        )
    }

    companion object {
        private const val TAG = "SectionsRepository"
    }
}
