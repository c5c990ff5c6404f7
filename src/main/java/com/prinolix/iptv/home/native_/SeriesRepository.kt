/*
 * Fetches one series from a remote endpoint on the IO dispatcher and turns the JSON into a
 * SeriesFullData. Both the series info and every episode are stored as MovieItem. Seasons are read
 * from the keys of the "seasons" object and then ordered by number. Any failure yields null rather
 * than an exception.
 */
package com.prinolix.iptv.home.native_

import android.util.Log
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SeriesRepository {

    /**
     * Call from a coroutine, because the blocking read is moved onto Dispatchers.IO. An "error"
     * response and a thrown exception both give null, so callers cannot tell them apart.
     */
    suspend fun getSeriesDetails(serieId: String, userId: String, perfilId: String): SeriesFullData? = withContext(Dispatchers.IO) {
        try {
            val url = "https://api.vod-service.example/v4/api/temporadas.php?cve=$serieId&id_usuario=$userId&id_perfil=$perfilId"
            Log.d("SeriesRepo", "Fetching: $url")

            // This reads the whole body in one blocking call, and any network failure throws into
            // the catch below.
            val jsonString = URL(url).readText()
            val root = JSONObject(jsonString)

            // Any response with an "error" key counts as no data, even if other keys are present.
            if (root.has("error")) return@withContext null

            // 1. Parsear INFO GENERAL
            val serieObj = root.getJSONObject("serie")
            // Absent fields become empty strings through optString, while a missing "serie" object
            // throws.
            val info = MovieItem(
                id = serieObj.optString("id"),
                titulo = serieObj.optString("titulo"),
                sinopsis = serieObj.optString("sinopsis"),
                poster = serieObj.optString("poster"),
                fondo = serieObj.optString("fondo"),
                anio = serieObj.optString("anio"),
                clasificacion = serieObj.optString("clasificacion"),
                tipo = "serie"
            )

            // 2. Parsear TEMPORADAS Y EPISODIOS
            val seasonsObj = root.getJSONObject("seasons")
            val seasonsList = mutableListOf<SeasonData>()

            // Iteramos las keys "1", "2", "3"...
            val keys = seasonsObj.keys()
            // JSONObject gives no guaranteed key order, which is why the seasons are sorted
            // afterwards.
            while (keys.hasNext()) {
                val seasonNumStr = keys.next()
                val episodesArray = seasonsObj.getJSONArray(seasonNumStr)
                val episodesList = mutableListOf<MovieItem>()

                for (i in 0 until episodesArray.length()) {
                    val epObj = episodesArray.getJSONObject(i)

                    // Usamos MovieItem para cada episodio
                    val episode = MovieItem(
                        id = epObj.optString("id"),
                        titulo = epObj.optString("titulo"),
                        sinopsis = epObj.optString("sinopsis"),
                        urlVideo = epObj.optString("urlVideo"),
                        fondo = epObj.optString("fondo"),
                        temporada = epObj.optInt("temporada"),
                        capitulo = epObj.optInt("capitulo"),
                        cveSerie = serieId, // Guardamos el ID padre
                        tipo = "episode",
                        savedTime = epObj.optLong("savedTime", 0)
                    )
                    episodesList.add(episode)
                }

                // A key that is not numeric, such as "extra", gets season 0 and therefore sorts
                // first.
                seasonsList.add(SeasonData(seasonNumStr.toIntOrNull() ?: 0, episodesList))
            }

            // Ordenamos las temporadas (1, 2, 3...)
            if (seasonsList.size > 1) {
                // For example, keys "2" and "1" end up as seasons [1, 2].
                seasonsList.sortBy { it.seasonNumber }
            }

            return@withContext SeriesFullData(info, seasonsList)

        } catch (e: Exception) {
            // Missing keys raise JSONException here, and they are logged like network errors.
            Log.e("SeriesRepo", "Error: ${e.message}")
            return@withContext null
        }
    }

    // Clases de datos específicas para la respuesta del servidor remoto
    data class SeriesFullData(
        val info: MovieItem,
        val seasons: List<SeasonData>
    )

    data class SeasonData(
        val seasonNumber: Int,
        val episodes: List<MovieItem>
    )
}
