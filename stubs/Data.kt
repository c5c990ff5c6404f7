// Backend stand-in for tests and the start command: the data files of stubs/data/ loaded into memory
// (accounts, sections, catalog with its generated filler movies, live channels, latest version).
package stubs

import java.io.File
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

internal class Data {
    val accounts = JSONObject(read("accounts.json"))
    val sections = JSONArray(read("sections.json")).objects()
    val live = JSONObject(read("live.json"))
    val version: String = JSONObject(read("version.json")).getString("version")
    val categories: List<JSONObject>
    val items: List<Item>

    init {
        val catalog = JSONObject(read("catalog.json"))
        categories = catalog.objects("categories")
        val filler = catalog.getJSONObject("filler")
        val cats = filler.getJSONArray("cats")
        val first = LocalDate.parse(filler.getString("fecha"))
        items = catalog.objects("items").map { Item(it) } + (1..filler.getInt("count")).map { i ->
            val fecha = first.minusDays(i - 1L)
            Item(JSONObject().put("cve", (9000 + i).toString()).put("titulo", "Movie %03d".format(i)).put("tipo", filler.getInt("tipo"))
                .put("cats", JSONArray().put(cats.getString((i - 1) % cats.length()))).put("fecha", fecha.toString()).put("anio", fecha.year.toString()))
        }
    }

    /** Data file text without its leading "//" comment lines. */
    private fun read(name: String) = File("stubs/data/$name").readLines().filterNot { it.trimStart().startsWith("//") }.joinToString("\n")
}

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
internal fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key)?.objects() ?: emptyList()

/** One catalog entry: a movie, or a series when it has "seasons" (episode counts per season). */
internal class Item(j: JSONObject) {
    val cve: String = j.getString("cve")
    val titulo: String = j.getString("titulo")
    val tipo = j.getInt("tipo")
    val cats = j.getJSONArray("cats").let { a -> (0 until a.length()).map { a.getString(it) } }
    val fecha: String = j.getString("fecha")
    val anio: String = j.optString("anio")
    val sinopsis: String = j.optString("sinopsis", "Sinopsis de $titulo.")
    val clasificacion: String = j.optString("clasificacion", "B")
    val bif: String = j.optString("bif")
    val trailer = j.optBoolean("trailer")
    val hero = j.optBoolean("hero")
    val estreno = j.optBoolean("estreno")
    val video: String = j.optString("video")
    val seasons = j.optJSONArray("seasons")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList()
    val serie get() = seasons.isNotEmpty()
    val poster get() = "https://media.example/posters/$cve.jpg"
    val fondo get() = "https://media.example/backdrops/$cve.jpg"

    /** The stream vistamovie.php gives: the movie's own, a series' first episode, or none. */
    fun videoUrl() = when {
        video == "none" -> ""
        serie -> "https://media.example/videos/$cve-1-1.m3u8"
        else -> "https://media.example/videos/$cve.m3u8"
    }

    /** The item as list endpoints give it; url_video only for movies whose video is not "detail"/"none". */
    fun json(): JSONObject = JSONObject().put("id", cve).put("cve", cve).put("titulo", titulo).put("sinopsis", sinopsis)
        .put("poster", poster).put("fondo", fondo).put("url_video", if (serie || video.isNotEmpty()) "" else videoUrl())
        .put("anio", anio).put("clasificacion", clasificacion).put("tipo", if (serie) "serie" else "movie")
        .put("bif", bif).put("fecha", fecha).put("cve_cat_tipo_contenido", tipo)

    /** Season number to its episodes, with the fields temporadas.php and vistamovie.php callers read. */
    fun episodes(): List<Pair<Int, List<JSONObject>>> = seasons.mapIndexed { si, count ->
        si + 1 to (1..count).map { e ->
            val url = "https://media.example/videos/$cve-${si + 1}-$e.m3u8"
            JSONObject().put("id", "$cve-${si + 1}-$e").put("titulo", "Episodio $e").put("sinopsis", "$titulo, temporada ${si + 1}, episodio $e.")
                .put("fondo", fondo).put("poster", poster).put("temporada", si + 1).put("capitulo", e)
                .put("cveSerie", cve).put("cveCapitulo", "${si + 1}-$e").put("tipo", "serie").put("url_video", url).put("urlVideo", url)
        }
    }
}
