/*
 * Stores playback state per profile in a private SharedPreferences file: partial positions, the
 * last episode of each series, and a watch history list. Every key includes the profile id, so
 * each profile's entries are stored apart. init must run before any other call, because prefs is
 * lateinit and throws if read unassigned. The history is saved as JSON without progress, and
 * getHistory adds each item's progress back from its own key when reading.
 */
package com.prinolix.iptv.home.native_

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object PlaybackManager {

    private const val PREFS_NAME = "playback_progress"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // --- Guardar progreso temporal (tiempo parcial) ---

    /**
     * Guarda el tiempo actual de reproducción del usuario.
     * Se usa para "Seguir viendo".
     * Solo guarda si la posición es > 5 segundos y < 95% de la duración total.
     */
    fun saveProgress(profileId: String, contentId: String, positionMs: Long, durationMs: Long) {
        val key = "progress_${profileId}_${contentId}"

        // Regla de negocio: Guardar solo si es relevante para "Seguir viendo"
        if (positionMs > 5000 && positionMs < durationMs * 0.95) {
            // With durationMs 100000 the cutoff is 95000: a position of 30000 is stored and 96000
            // clears the entry. A position of 3000 writes nothing and leaves any earlier value in
            // place. A durationMs of 0 clears on every call.
            prefs.edit().putLong(key, positionMs).apply()
        } else if (positionMs >= durationMs * 0.95) {
            // Si terminó de ver (>95%), borramos el progreso parcial
            clearProgress(profileId, contentId)
        }
    }

    fun getProgress(profileId: String, contentId: String): Long {
        val key = "progress_${profileId}_${contentId}"
        // Returns 0 when nothing is stored, which is also how cleared or finished items read.
        return prefs.getLong(key, 0L)
    }

    fun clearProgress(profileId: String, contentId: String) {
        val key = "progress_${profileId}_${contentId}"
        prefs.edit().remove(key).apply()
    }

    // --- Último episodio visto por serie ---

    fun saveLastWatchedEpisode(profileId: String, serieId: String, episodeId: String) {
        val key = "last_episode_${profileId}_${serieId}"
        prefs.edit().putString(key, episodeId).apply()
    }

    fun getLastWatchedEpisode(profileId: String, serieId: String): String? {
        val key = "last_episode_${profileId}_${serieId}"
        // Null means no episode has been recorded for this profile and series.
        return prefs.getString(key, null)
    }

    // --- Historial (al leerlo se le añade el progreso parcial) ---
    private fun getHistoryKey(profileId: String) = "watch_history_$profileId"

    fun addToHistory(profileId: String, item: MovieItem) {
        // Reads through getHistory, so a corrupt stored string is replaced by whatever items
        // parsed before the failure.
        val currentList = getHistory(profileId).toMutableList()
        // Any entry with the same id is dropped first, so watching an item again moves it to the
        // front instead of duplicating it.
        currentList.removeAll { it.id == item.id }
        currentList.add(0, item)

        // Keeps the 50 most recent items. Clearing the subList view trims the backing list in
        // place, so a 51st item pushes out the oldest.
        if (currentList.size > 50) {
            currentList.subList(50, currentList.size).clear()
        }
        saveHistoryList(profileId, currentList)
    }

    fun getHistory(profileId: String): List<MovieItem> {
        // A missing key falls back to an empty JSON array, giving an empty list.
        val jsonString = prefs.getString(getHistoryKey(profileId), "[]") ?: "[]"
        val list = ArrayList<MovieItem>()
        try {
            val jsonArray = JSONArray(jsonString)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)

                // optString yields an empty string for absent fields, so missing values become
                // empty strings rather than null.
                val id = obj.optString("id")

                val titulo = obj.optString("titulo")
                val poster = obj.optString("poster")
                val fondo = obj.optString("fondo")
                val tipo = obj.optString("tipo")
                val urlVideo = obj.optString("urlVideo")
                val cveSerie = obj.optString("cveSerie")
                val sinopsis = obj.optString("sinopsis")

                // Leemos el progreso guardado por separado
                val progress = getProgress(profileId, obj.optString("id"))

                list.add(
                    MovieItem(
                        id = id,
                        titulo = titulo,
                        sinopsis = sinopsis,
                        poster = poster,
                        fondo = fondo,
                        urlVideo = urlVideo,
                        tipo = tipo,
                        cveSerie = cveSerie,
                        savedTime = progress
                    )
                )
            }
        } catch (e: Exception) {
            // A malformed entry stops parsing, and the items read before it are still returned.
            e.printStackTrace()
        }
        return list
    }

    /**
     * savedTime is not written, because progress lives only under its own key and stays current
     * without rewriting the history.
     */
    private fun saveHistoryList(profileId: String, list: List<MovieItem>) {
        val jsonArray = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("titulo", item.titulo)
            obj.put("poster", item.poster)
            obj.put("fondo", item.fondo)
            obj.put("tipo", item.tipo)
            obj.put("urlVideo", item.urlVideo)
            obj.put("cveSerie", item.cveSerie)
            obj.put("sinopsis", item.sinopsis)
            jsonArray.put(obj)
        }
        // apply updates the in-memory preferences at once, so a following getHistory sees the new
        // list.
        prefs.edit().putString(getHistoryKey(profileId), jsonArray.toString()).apply()
    }
}
