/*
 * MovieItem turns catalog entries from JSON that use varied key names into one immutable model,
 * and writes lists back out under one fixed set of keys. For each field, fromJson takes the first
 * usable value from an ordered list of alternative keys, or a default when none is usable.
 * fromJsonArray runs fromJson on each element and skips the ones that fail. toJsonArray writes the
 * keys that fromJson checks first, but it leaves out recommendationsJson and serieJson, so both
 * come back empty after a write and re-read.
 */
package com.prinolix.iptv.home.native_

import org.json.JSONArray
import org.json.JSONObject

/**
 * Plain data class for a movie or episode entry
 */
data class MovieItem(
    val id: String = "",
    val titulo: String = "",
    val sinopsis: String = "",
    val poster: String = "",
    val fondo: String = "",
    val urlVideo: String = "",
    val anio: String = "",
    val clasificacion: String = "",
    val tipo: String = "movie",      // "movie" or "serie"
    val savedTime: Long = 0,
    val bif: String = "",
    // Fields for series
    val temporada: Int = 0,
    val capitulo: Int = 0,
    val cveSerie: String = "",
    val cveCapitulo: String = "",
    val recommendationsJson: String = "", // Raw "recommendations" value
    val serieJson: String = ""            // Raw "episodes" value
) {
    // Aliases for anio and clasificacion
    fun getYear(): String = anio
    fun getRating(): String = clasificacion
    
    /**
     * This is false only when fromJson found no stream key with a usable value, because urlVideo
     * then defaults to an empty string.
     */
    fun hasVideo(): Boolean = urlVideo.isNotEmpty()
    
    // Per-episode ID for series, otherwise the item id
    val contentId: String get() = if (tipo == "serie" && cveSerie.isNotEmpty() && cveCapitulo.isNotEmpty()) "$cveSerie-$cveCapitulo" else id

    /**
     * Background image, falling back to the poster
     */
    val bestBackground: String get() = if (fondo.isEmpty()) poster else fondo
    
    /**
     * The parsers here are stateless and build a new item for each object.
     */
    companion object {
        /**
         * Convert JSONObject to MovieItem with fallbacks for all property names
         */
        fun fromJson(json: JSONObject): MovieItem {
            // Resolve stream URL from different possible sources
            val url = when {
                // The branches are checked in order, and the first non-empty value wins. For
                // example, {"url_video":"", "stream":"s"} gives "s", because the empty url_video
                // is passed over.
                json.has("url_video") && json.optString("url_video").isNotEmpty() -> json.optString("url_video", "")
                json.has("url_movie") && json.optString("url_movie").isNotEmpty() -> json.optString("url_movie", "")
                json.has("urlVideo") && json.optString("urlVideo").isNotEmpty() -> json.optString("urlVideo", "")
                json.has("video_url") && json.optString("video_url").isNotEmpty() -> json.optString("video_url", "")
                json.has("stream") && json.optString("stream").isNotEmpty() -> json.optString("stream", "")
                // Unlike the keys above, "url" wins whenever it is present, even if empty. An
                // array yields its first element, a plain string is used as is, and any other type
                // yields "".
                json.has("url") -> {
                    val u = json.opt("url")
                    if (u is JSONArray) if (u.length() > 0) u.optString(0, "") else "" else u as? String ?: ""
                }
                else -> ""
            }
            
            // Resolve title from different possible fields
            val titulo = when {
                // Every branch needs a non-empty value, so titulo is never empty; it falls back to
                // the placeholder text.
                json.has("titulo_latino") && json.optString("titulo_latino").isNotEmpty() -> json.optString("titulo_latino", "")
                json.has("titulo") && json.optString("titulo").isNotEmpty() -> json.optString("titulo", "")
                json.has("title") && json.optString("title").isNotEmpty() -> json.optString("title", "")
                json.has("name") && json.optString("name").isNotEmpty() -> json.optString("name", "")
                else -> "Sin título"
            }
            
            // Resolve description
            val sinopsis = when {
                // Like titulo, sinopsis always ends up non-empty through the placeholder.
                json.has("sinopsis") && json.optString("sinopsis").isNotEmpty() -> json.optString("sinopsis", "")
                json.has("descripcion") && json.optString("descripcion").isNotEmpty() -> json.optString("descripcion", "")
                json.has("overview") && json.optString("overview").isNotEmpty() -> json.optString("overview", "")
                json.has("description") && json.optString("description").isNotEmpty() -> json.optString("description", "")
                else -> "Sin sinopsis disponible."
            }
            
            // Resolve poster
            val poster = when {
                // Poster and background both default to empty; bestBackground later falls back
                // from fondo to this poster.
                json.has("poster") && json.optString("poster").isNotEmpty() -> json.optString("poster", "")
                json.has("image") && json.optString("image").isNotEmpty() -> json.optString("image", "")
                json.has("imagen") && json.optString("imagen").isNotEmpty() -> json.optString("imagen", "")
                json.has("poster_path") && json.optString("poster_path").isNotEmpty() -> json.optString("poster_path", "")
                else -> ""
            }
            
            // Resolve background
            val fondo = when {
                json.has("fondo") && json.optString("fondo").isNotEmpty() -> json.optString("fondo", "")
                json.has("backdrop") && json.optString("backdrop").isNotEmpty() -> json.optString("backdrop", "")
                json.has("background") && json.optString("background").isNotEmpty() -> json.optString("background", "")
                json.has("backdrop_path") && json.optString("backdrop_path").isNotEmpty() -> json.optString("backdrop_path", "")
                else -> ""
            }

            // Resolve ID
            val id = when {
                // Presence alone decides here, so an "id" holding "" still wins over "cve".
                // Numeric ids become strings, so {"id": 42} gives "42".
                json.has("id") -> json.optString("id", "0")
                json.has("cve") -> json.optString("cve", "0")
                json.has("cveMovie") -> json.optString("cveMovie", "0")
                json.has("movie_id") -> json.optString("movie_id", "0")
                else -> "0"
            }

            // Extract BIF, falling back to IMDb id fields
            val bif = when {
                // The first non-empty of bif or the three IMDb id keys fills bif.
                json.has("bif") && json.optString("bif").isNotEmpty() -> json.optString("bif", "")
                json.has("imdb_id") && json.optString("imdb_id").isNotEmpty() -> json.optString("imdb_id", "")
                json.has("imdbId") && json.optString("imdbId").isNotEmpty() -> json.optString("imdbId", "")
                json.has("imdb") && json.optString("imdb").isNotEmpty() -> json.optString("imdb", "")
                else -> ""
            }
            
            // Saved position, accepting several value types
            var savedTime = 0L
            // Only "savedTime" gets explicit type handling. "1500" gives 1500, "abc" gives 0, and
            // 12.9 gives 12. The other keys are read through optLong, which converts numbers and
            // numeric strings.
            if (json.has("savedTime")) {
                val raw = json.opt("savedTime")
                savedTime = when (raw) {
                    is Long -> raw
                    is Int -> raw.toLong()
                    is String -> raw.toLongOrNull() ?: 0L
                    is Double -> raw.toLong()
                    else -> 0L
                }
            } else if (json.has("saved_time")) savedTime = json.optLong("saved_time", 0)
            else if (json.has("currentTime")) savedTime = json.optLong("currentTime", 0)
            else if (json.has("current_time")) savedTime = json.optLong("current_time", 0)
            
            // Try to determine content type
            var tipo = json.optString("tipo", json.optString("type", "movie"))
            // "tipo" takes precedence over "type" whenever it is present. The values "series", "2"
            // and "45" all collapse to "serie", which is the value contentId checks.
            if (tipo == "series" || tipo == "serie" || tipo == "2" || tipo == "45") tipo = "serie"
            
            // Promote to serie when an episode list is present
            if (tipo != "serie" && (json.has("episodes") || json.has("cveSerie")) && json.optString("episodes").length > 5) {
                // The raw "episodes" text must be longer than five characters. An empty array "[]"
                // does not promote, and neither does cveSerie alone, since the missing episodes
                // value reads as "".
                tipo = "serie"
            }
            
            // Resolve year and rating variations
            val anio = json.optString("anio", json.optString("year", json.optString("ano", "")))
            // When none of the three keys is present, the rating defaults to "NR".
            val clasificacion = json.optString("clasificacion", json.optString("rating", json.optString("rated", "NR")))
            
            // Episode info
            val temporada = json.optInt("temporada", json.optInt("season", 0))
            // Season and episode stay 0 when absent, while contentId relies on cveSerie and
            // cveCapitulo instead.
            val capitulo = json.optInt("capitulo", json.optInt("episode", 0))
            val cveSerie = json.optString("cveSerie", json.optString("serie_id", ""))
            val cveCapitulo = json.optString("cveCapitulo", json.optString("episode_id", ""))
            
            // Recommendations and Series data
            val recommendationsJson = json.optString("recommendations", "")
            // The raw "episodes" value is kept as JSON text for later parsing; an array is stored
            // as its serialized form.
            val serieJson = json.optString("episodes", "")
                
            return MovieItem(
                id = id,
                titulo = titulo,
                sinopsis = sinopsis,
                poster = poster,
                fondo = fondo,
                urlVideo = url,
                anio = anio,
                clasificacion = clasificacion,
                tipo = tipo,
                savedTime = savedTime,
                bif = bif,
                temporada = temporada,
                capitulo = capitulo,
                cveSerie = cveSerie,
                cveCapitulo = cveCapitulo,
                recommendationsJson = recommendationsJson,
                serieJson = serieJson
            )
        }

        /**
         * Convert entire JSONArray to List<MovieItem>
         */
        fun fromJsonArray(jsonArray: JSONArray): List<MovieItem> {
            // Element order is preserved except for the entries that are dropped.
            val list = mutableListOf<MovieItem>()
            for (i in 0 until jsonArray.length()) {
                try {
                    // getJSONObject throws for non-object elements such as a bare string, so the
                    // catch below skips them along with any other element that fails to parse.
                    list.add(fromJson(jsonArray.getJSONObject(i)))
                } catch (e: Exception) {
                    // Ignore corrupt elements
                }
            }
            return list
        }

        /**
         * Convert List<MovieItem> to JSONArray
         */
        fun toJsonArray(items: List<MovieItem>): JSONArray {
            // The keys written here are the first alternatives fromJson checks, so a re-read item
            // keeps these values.
            val jsonArray = JSONArray()
            items.forEach { item ->
                val obj = JSONObject().apply {
                    put("id", item.id)
                    put("titulo", item.titulo)
                    put("poster", item.poster)
                    put("fondo", item.fondo)
                    put("url_video", item.urlVideo)
                    put("anio", item.anio)
                    put("clasificacion", item.clasificacion)
                    put("sinopsis", item.sinopsis)
                    put("tipo", item.tipo)
                    put("bif", item.bif)
                    // savedTime is stored as a number, which the type handling in fromJson reads
                    // back.
                    put("savedTime", item.savedTime)
                    put("temporada", item.temporada)
                    put("capitulo", item.capitulo)
                    put("cveSerie", item.cveSerie)
                    put("cveCapitulo", item.cveCapitulo)
                }
                jsonArray.put(obj)
            }
            return jsonArray
        }
    }
}
