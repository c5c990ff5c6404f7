/*
 * Fetches category lists and per-category content from a remote catalog over HTTP, keeping each
 * raw JSON reply as a file in the app cache directory for five hours. fetchCategories turns a
 * category reply into Category objects and returns a fixed built-in list whenever the download,
 * the parsing or the list itself comes up empty. loadFullCategory then fills one Category in
 * place: it stores every parsed item in allItems, exposes the first 150 in items, and sets
 * isLoaded so later calls return at once. Both methods share the downloadUrl helper and the same
 * cache freshness rule. A tipo of 2 or 45 yields series content, and any other tipo yields movies.
 */
package com.prinolix.iptv.home.native_

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * CategoryDataRepository
 * 
 * Lee categorías y contenido de la API y los guarda en caché local
 */
class CategoryDataRepository(private val context: Context) {

    companion object {
        private const val TAG = "CategoryDataRepository"
        private const val BASE_URL = "https://catalog.example/v4/api/"
        private const val API_CATEGORIES = "get_categories.php"
        private const val API_CONTENT = "get_content.php"
        private const val CACHE_DURATION_MS = 5 * 60 * 60 * 1000L // 5 horas
    }

    /**
     * Mutable holder filled in place by loadFullCategory: allItems keeps the whole parsed list,
     * while items holds the shorter visible window; currentIndex is never changed in this file.
     */
    data class Category(
        val id: String,
        val name: String,
        val icon: String = "📁",
        var allItems: List<MovieItem> = emptyList(),
        val items: MutableList<MovieItem> = mutableListOf(),
        var currentIndex: Int = 0,
        var isLoaded: Boolean = false
    )

    data class CategoryData(
        val categories: List<Category>,
        val contentType: String
    )

    /**
     * Descarga y parsea las categorías desde la API
     * CON CACHE LOCAL para evitar descargas repetidas
     */
    suspend fun fetchCategories(tipo: Int, language: String = "es"): CategoryData = withContext(Dispatchers.IO) {
        try {
            // 1. INTENTAR CARGAR DE CACHE PRIMERO (one file per tipo and language)
            val cacheFile = File(context.cacheDir, "cats_${tipo}_$language.json")
            var jsonStr: String? = null

            // A cache file counts as fresh only if it was modified less than CACHE_DURATION_MS
            // ago; for example, a file written 4 hours ago is read, while one written 6 hours ago
            // triggers a new download that overwrites it.
            if (cacheFile.exists() && (System.currentTimeMillis() - cacheFile.lastModified() < CACHE_DURATION_MS)) {
                try { jsonStr = cacheFile.readText() } catch(e: Exception){}
            }

            if (jsonStr.isNullOrEmpty()) {
                // 2. DOWNLOAD SI NO HAY CACHE O EXPIRÓ
                val urlStr = "$BASE_URL$API_CATEGORIES?tipo=$tipo&lang=$language"
                Log.d(TAG, "Descargando categorías: $urlStr")
                jsonStr = downloadUrl(urlStr)
                
                // Only a non-empty reply is written, so a failed download never replaces the cache
                // with nothing; write errors are ignored and the downloaded text is still parsed.
                if (!jsonStr.isNullOrEmpty()) {
                    try { cacheFile.writeText(jsonStr) } catch (e: Exception) {}
                }
            }

            if (jsonStr.isNullOrEmpty()) {
                return@withContext createFallbackCategories(tipo)
            }

            val json = JSONObject(jsonStr)
            // Accepts either key for the array, trying "categorias" first.
            var categoriesArray = json.optJSONArray("categorias")
            if (categoriesArray == null) {
                categoriesArray = json.optJSONArray("categories")
            }

            if (categoriesArray == null || categoriesArray.length() == 0) {
                return@withContext createFallbackCategories(tipo)
            }

            val categoryList = mutableListOf<Category>()
            for (i in 0 until categoriesArray.length()) {
                val catObj = categoriesArray.getJSONObject(i)
                // Each field falls back to an alternative key; the id default is empty, so entries
                // with neither key are dropped below, while a missing name becomes "Sin Nombre".
                val id = catObj.optString("cve", catObj.optString("id", ""))
                val name = catObj.optString("categoria", catObj.optString("name", "Sin Nombre"))
                
                if (id.isNotEmpty()) {
                    categoryList.add(Category(id = id, name = name, icon = getIconForCategory(name)))
                }
            }

            if (categoryList.isEmpty()) {
                return@withContext createFallbackCategories(tipo)
            }

            // A tipo of 2 or 45 maps to "serie" and every other value to "movie"; the same rule
            // appears again in loadFullCategory and createFallbackCategories.
            val contentType = if (tipo == 2 || tipo == 45) "serie" else "movie"
            CategoryData(categories = categoryList, contentType = contentType)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching categories: ${e.message}")
            createFallbackCategories(tipo)
        }
    }

    /**
     * Descarga el contenido COMPLETO de UNA categoría
     * CON CACHE LOCAL
     */
    suspend fun loadFullCategory(category: Category, tipo: Int, language: String): Boolean {
        // Returns before switching threads; a category that is marked loaded but has no items is
        // fetched again, because failures set isLoaded while leaving allItems empty.
        if (category.isLoaded && category.allItems.isNotEmpty()) return true
        
        return withContext(Dispatchers.IO) {
            try {
                // The cache file is keyed by category id, tipo and language, so each has its own file.
                val cacheFile = File(context.cacheDir, "content_${category.id}_${tipo}_${language}_v2.json")
                var jsonStr: String? = null

                // ¿Tenemos esta categoría completa en disco?
                if (cacheFile.exists() && (System.currentTimeMillis() - cacheFile.lastModified() < CACHE_DURATION_MS)) {
                    try { jsonStr = cacheFile.readText() } catch(e: Exception){}
                }

                if (jsonStr.isNullOrEmpty()) {
                    // Descargar TODOS (hasta 3000)
                    val urlStr = "${BASE_URL}${API_CONTENT}?action=categoria&id=${category.id}&tipo=$tipo&limit=3000&lang=$language"
                    jsonStr = downloadUrl(urlStr)
                    
                    if (!jsonStr.isNullOrEmpty()) {
                        try { cacheFile.writeText(jsonStr) } catch (e: Exception) {}
                    }
                }

                // isLoaded is set even on failure so callers can stop waiting, but the false
                // result tells them that no content arrived.
                if (jsonStr.isNullOrEmpty()) {
                     category.isLoaded = true
                     return@withContext false
                }

                val json = JSONObject(jsonStr)
                val itemsArray = json.optJSONArray("items") ?: return@withContext false.also { category.isLoaded = true }
                
                val allItems = MovieItem.fromJsonArray(itemsArray)
                
                val correctTipo = if (tipo == 2 || tipo == 45) "serie" else "movie"
                // Forces every item's tipo to the value implied by the requested tipo, copying
                // only the items that differ.
                val fixedItems = allItems.map { item ->
                    if (item.tipo != correctTipo) item.copy(tipo = correctTipo) else item
                }

                // The three assignments happen under the category's lock, so other code that
                // synchronizes on the same object sees allItems, items and isLoaded change
                // together.
                synchronized(category) {
                    category.allItems = fixedItems
                    category.items.clear()
                    category.items.addAll(fixedItems.take(150)) // SOLO 150 al inicio
                    category.isLoaded = true
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error loading content: ${e.message}")
                category.isLoaded = true
                false
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────

    private fun downloadUrl(urlStr: String): String? {
        // Returns the body only on HTTP 200; any other status code, a connect or read timeout
        // after 8 seconds, or any exception gives null.
        return try {
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 8000

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Used whenever real data is unavailable; only contentType depends on tipo, and the four
     * categories are the same on every call.
     */
    private fun createFallbackCategories(tipo: Int): CategoryData {
        val categories = listOf(
            Category("524", "Agregadas Recientemente", "🆕"),
            Category("525", "Estrenos", "⭐"),
            Category("1", "Acción", "💥"),
            Category("2", "Comedia", "😂")
        )
        return CategoryData(
            categories = categories,
            contentType = if (tipo == 2 || tipo == 45) "serie" else "movie"
        )
    }

    /**
     * Matches a lowercase substring in the order listed, so the first matching rule wins; for
     * example, "Drama y Terror" contains "terror", which is checked before "drama", so it gets the
     * terror icon.
     */
    private fun getIconForCategory(name: String): String {
        val lower = name.lowercase()
        return when {
            lower.contains("accion") -> "💥"
            lower.contains("terror")  -> "👻"
            lower.contains("comedia") -> "😂"
            lower.contains("drama")   -> "🎭"
            lower.contains("infantil")-> "🧸"
            lower.contains("recient") -> "🆕"
            lower.contains("estreno") -> "⭐"
            else                      -> "📁"
        }
    }
}
