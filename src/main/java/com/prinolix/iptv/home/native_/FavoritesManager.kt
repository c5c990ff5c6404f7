/*
 * Keeps a process-wide set of favourite items keyed by contentId, held in memory and persisted as
 * one JSON array in private SharedPreferences. init must run before any add or remove, because it
 * assigns the lateinit prefs that saveFavorites writes to. It also loads the stored array.
 * favoritesSet answers membership tests and favoritesData holds the full items; load, add and
 * remove change both together so they stay in step. Every change rewrites the whole array.
 */
package com.prinolix.iptv.home.native_

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gestor central de Favoritos con caché local en SharedPreferences
 * Guarda toda la información del item
 */
object FavoritesManager {
    private const val TAG = "FavoritesManager"
    private const val PREFS_NAME = "favorites_prefs"
    private const val KEY_FAVORITES = "favorites_list"
    
    private lateinit var prefs: SharedPreferences
    private val favoritesSet = mutableSetOf<String>() // contentId para búsqueda rápida
    /**
     * mutableMapOf keeps insertion order, which saveFavorites writes out oldest first and
     * getAllFavorites reverses.
     */
    private val favoritesData = mutableMapOf<String, MovieItem>() // cache completo
    
    /**
     * Inicializar el manager
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadFavorites()
        Log.d(TAG, "✅ FavoritesManager initialized with ${favoritesSet.size} favorites")
    }
    
    private fun loadFavorites() {
        try {
            // A missing key yields an empty array, so a first run loads nothing.
            val jsonString = prefs.getString(KEY_FAVORITES, "[]") ?: "[]"
            val jsonArray = JSONArray(jsonString)
            // Clearing happens only after the text parses as an array, so unparseable stored text
            // leaves the cache as it was; a failure inside the loop keeps the items read so far.
            favoritesSet.clear()
            favoritesData.clear()
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                val item = MovieItem.fromJson(json)
                // Entries with an empty contentId are skipped, so they disappear at the next save.
                if (item.contentId.isNotEmpty()) {
                    favoritesSet.add(item.contentId)
                    favoritesData[item.contentId] = item
                }
            }
            Log.d(TAG, "📂 Loaded ${favoritesSet.size} favorites from cache")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error loading favorites: ${e.message}")
        }
    }
    
    private fun saveFavorites() {
        try {
            val jsonArray = JSONArray()
            // loadFavorites rebuilds each item from this object through MovieItem.fromJson, so
            // these keys are the stored format.
            for (item in favoritesData.values) {
                jsonArray.put(JSONObject().apply {
                    put("id", item.id)
                    put("titulo", item.titulo)
                    put("sinopsis", item.sinopsis)
                    put("poster", item.poster)
                    put("fondo", item.fondo)
                    put("urlVideo", item.urlVideo)
                    put("anio", item.anio)
                    put("clasificacion", item.clasificacion)
                    put("tipo", item.tipo)
                    put("savedTime", item.savedTime)
                    put("bif", item.bif)
                    put("temporada", item.temporada)
                    put("capitulo", item.capitulo)
                    put("cveSerie", item.cveSerie)
                    put("cveCapitulo", item.cveCapitulo)
                    put("recommendations", item.recommendationsJson)
                    put("episodes", item.serieJson)
                })
            }
            // apply updates the in-memory preferences now and writes to disk in the background.
            prefs.edit().putString(KEY_FAVORITES, jsonArray.toString()).apply()
            Log.d(TAG, "💾 Saved ${favoritesSet.size} favorites full data")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error saving favorites: ${e.message}")
        }
    }
    
    fun isFavorite(item: MovieItem): Boolean {
        return favoritesSet.contains(item.contentId)
    }
    
    fun addFavorite(item: MovieItem): Boolean {
        val contentId = item.contentId
        // A duplicate contentId returns false without saving, and the item stored first is kept.
        if (favoritesSet.contains(contentId)) return false
        favoritesSet.add(contentId)
        favoritesData[contentId] = item
        saveFavorites()
        return true
    }
    
    fun removeFavorite(item: MovieItem): Boolean {
        val contentId = item.contentId
        // Matching is by contentId only, so any item with the same key removes the stored one.
        if (!favoritesSet.contains(contentId)) return false
        favoritesSet.remove(contentId)
        favoritesData.remove(contentId)
        saveFavorites()
        return true
    }
    
    /**
     * Returns the new state: true when the item was added, false when it was removed.
     */
    fun toggleFavorite(item: MovieItem): Boolean {
        return if (isFavorite(item)) {
            removeFavorite(item)
            false
        } else {
            addFavorite(item)
            true
        }
    }
    
    /**
     * Obtener todos los favoritos
     */
    fun getAllFavorites(): List<MovieItem> {
        // With insertion order kept, adding A, B and C returns C, B, A.
        return favoritesData.values.toList().reversed() // Reversed para que el más nuevo esté primero
    }

    /**
     * Obtener cantidad de favoritos
     */
    fun getFavoritesCount(): Int = favoritesSet.size
}
