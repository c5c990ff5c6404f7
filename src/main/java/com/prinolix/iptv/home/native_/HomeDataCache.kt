package com.prinolix.iptv.home.native_

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * HomeDataCache - Caché FILE con carga por batches.
 *
 * ESTRATEGIA BATCHES:
 *   - Carga inicial: 150 items por sección
 *   - Scroll detectado: carga 150 más desde el mismo JSON
 *   - Sin límite de total: sirve todos los datos guardados
 */
object HomeDataCache {

    private const val TAG = "HomeDataCache"
    private const val CACHE_FILE = "home_data_cache.json"
    private const val BATCH_SIZE = 150

    /**
     * Guardar en caché (solo escritura al disco).
     */
    fun saveCache(context: Context, homeData: HomeData) {
        // Any failure while building or writing the file is only logged, so the caller cannot tell
        // whether the save happened.
        try {
            val json = JSONObject().apply {
                put("hero", MovieItem.toJsonArray(homeData.heroItems))
                put("recent", MovieItem.toJsonArray(homeData.recentItems))
                put("estrenos", MovieItem.toJsonArray(homeData.estrenosItems))
                // Nothing in this object reads this field; isCacheValid judges age by the file's
                // modification time instead.
                put("timestamp", System.currentTimeMillis())
            }
            // writeText replaces the whole file, so each save fully overwrites the previous
            // sections.
            File(context.cacheDir, CACHE_FILE).writeText(json.toString())
            Log.d(TAG, "💾 Cache guardado: hero=${homeData.heroItems.size}, recent=${homeData.recentItems.size}, estrenos=${homeData.estrenosItems.size}")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error guardando cache: ${e.message}")
        }
    }

    /**
     * Cargar caché (solo lectura).
     * Retorna el primer batch por cada sección (hasta BATCH_SIZE items).
     */
    fun loadCache(context: Context): HomeData? {
        val file = File(context.cacheDir, CACHE_FILE)
        if (!file.exists()) return null
        return try {
            val content = file.readText()
            // A zero-length file counts as no cache, the same as a missing file.
            if (content.isEmpty()) return null

            val json = JSONObject(content)
            val heroArray = json.optJSONArray("hero") ?: JSONArray()
            val recentArray = json.optJSONArray("recent") ?: JSONArray()
            val estrenosArray = json.optJSONArray("estrenos") ?: JSONArray()

            val heroItems = MovieItem.fromJsonArray(heroArray)
            val allRecent = MovieItem.fromJsonArray(recentArray)
            val allEstrenos = MovieItem.fromJsonArray(estrenosArray)

            // Only the first batch is returned. For example, 400 stored recent items give 150
            // here, and the rest come from getNextBatch with currentCount 150 and then 300.
            val recentItems = allRecent.take(BATCH_SIZE)
            val estrenosItems = allEstrenos.take(BATCH_SIZE)

            // An empty hero list makes the whole cache count as absent, even when recent or
            // estrenos hold items.
            if (heroItems.isEmpty()) return null

            Log.d(TAG, "📂 Cache cargado (batch inicial): hero=${heroItems.size}, recent=${recentItems.size}/${allRecent.size}, estrenos=${estrenosItems.size}/${allEstrenos.size}")
            HomeData(heroItems, recentItems, estrenosItems)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error leyendo cache: ${e.message}")
            null
        }
    }

    /**
     * Cargar una sección COMPLETA desde el JSON guardado.
     * Sin límite de items, sirve todos los datos.
     */
    fun loadFullSection(context: Context, section: String): List<MovieItem> {
        val file = File(context.cacheDir, CACHE_FILE)
        if (!file.exists()) return emptyList()
        return try {
            val content = file.readText()
            if (content.isEmpty()) return emptyList()

            val json = JSONObject(content)
            // An unknown section name gives an empty list, the same result as a missing file or a
            // parse failure.
            val items = when (section) {
                "hero" -> MovieItem.fromJsonArray(json.optJSONArray("hero") ?: JSONArray())
                "recent" -> MovieItem.fromJsonArray(json.optJSONArray("recent") ?: JSONArray())
                "estrenos" -> MovieItem.fromJsonArray(json.optJSONArray("estrenos") ?: JSONArray())
                else -> emptyList()
            }
            Log.d(TAG, "📂 Sección '$section' cargada completa: ${items.size} items")
            items
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error cargando sección:  ${e.message}")
            emptyList()
        }
    }

    /**
     * BATCHES: Obtener el siguiente batch de N items desde el JSON guardado.
     *
     * @param section  "recent", "estrenos" o "hero"
     * @param currentCount  Items ya mostrados (empezar desde esta posición)
     * @return  Siguiente batch (hasta BATCH_SIZE items), o vacío si ya no hay más
     */
    fun getNextBatch(context: Context, section: String, currentCount: Int): List<MovieItem> {
        // Every batch rereads and reparses the whole file, so batches always follow the latest
        // save.
        val allItems = loadFullSection(context, section)
        // currentCount must not be negative, because subList would throw. Counts at or past the
        // end give an empty list.
        if (currentCount >= allItems.size) return emptyList() // ya no hay más

        // For example, with 400 items and currentCount 300, end is 400 and the batch holds 100
        // items.
        val end = minOf(currentCount + BATCH_SIZE, allItems.size)
        val batch = allItems.subList(currentCount, end)
        Log.d(TAG, "📦 Batch '$section':  $currentCount → $end (${batch.size} items)")
        return batch
    }

    /**
     * Obtener conteo total de una sección en el JSON guardado.
     */
    fun getTotalCount(context: Context, section: String): Int {
        val file = File(context.cacheDir, CACHE_FILE)
        if (!file.exists()) return 0
        return try {
            val content = file.readText()
            if (content.isEmpty()) return 0
            val json = JSONObject(content)
            val array = when (section) {
                "hero" -> json.optJSONArray("hero")
                "recent" -> json.optJSONArray("recent")
                "estrenos" -> json.optJSONArray("estrenos")
                else -> null
            }
            // Unknown sections, missing keys and unreadable files all count as 0.
            array?.length() ?: 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Verificar si el caché es válido por antigüedad del archivo.
     */
    fun isCacheValid(context: Context, hours: Int): Boolean {
        val file = File(context.cacheDir, CACHE_FILE)
        if (!file.exists()) return false
        return try {
            val ageMs = System.currentTimeMillis() - file.lastModified()
            // The 1000L makes the product a Long. For example, 6 hours is a limit of 21,600,000
            // ms.
            val isValid = ageMs < (hours * 60 * 60 * 1000L)
            Log.d(TAG, "⏰ Cache tiene ${ageMs / 1000 / 60} minutos. Válido (< $hours h): $isValid")
            isValid
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Verificar si existe caché (sin importar si es válido).
     */
    fun hasCache(context: Context): Boolean {
        val file = File(context.cacheDir, CACHE_FILE)
        // This only checks for a non-empty file; it says nothing about age or whether the JSON
        // parses.
        return file.exists() && file.length() > 0
    }

}
