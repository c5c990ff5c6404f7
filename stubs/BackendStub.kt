// Backend stand-in for tests and the start command: a local HTTPS server on 127.0.0.1:443 that answers
// the app's backend calls from the data files in stubs/data/ (read from the working directory).
// Key store and trust store: stubs/stub.p12 (password changeit), made with
//   keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 36500 -storetype PKCS12
//     -keystore stubs/stub.p12 -storepass changeit -dname CN=stub -ext SAN=dns:<every host in stubs/hosts>
// Every device is "inactive" until a test calls setDevice; no data file can make a device active.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object BackendStub {
    private class Device(val status: String, val usuario: String, var iface: String, val checklinkIface: String? = null)
    private class Reply(val code: Int, val type: String, val body: ByteArray)

    private var server: HttpsServer? = null
    private var data = Data()
    private val devices = ConcurrentHashMap<String, Device>()
    private val failures = mutableListOf<Pair<String, Int>>()
    private val bodies = mutableListOf<Pair<String, String>>()
    private val log = mutableListOf<String>()

    /** Log of "HOST PATH?QUERY" of every request received, in order. */
    val requests: List<String> get() = synchronized(log) { log.toList() }

    /** Loads the data files and starts the server, once (per JVM and class loader). */
    @Synchronized fun start() {
        if (server != null) return
        data = Data()
        val pass = "changeit".toCharArray()
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(KeyStore.getInstance(File("stubs/stub.p12"), pass), pass)
        // Default provider on purpose: inside Robolectric that is Conscrypt, because the JDK's own engine
        // (SunJSSE) fails to initialise there once Conscrypt is the first security provider.
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            createContext("/") { handle(it) }
            start()
        }
    }

    /** Reloads the data files and forgets devices, pending failures and the request log. */
    @Synchronized fun reset() {
        data = Data()
        devices.clear()
        synchronized(failures) { failures.clear(); bodies.clear() }
        synchronized(log) { log.clear() }
    }

    /**
     * TEST-ONLY: registers or changes a device; the only way a device gets a status other than "inactive".
     * [checklinkInterface], when given, is what checklink.php reports instead of the stored interface.
     */
    fun setDevice(uniqueId: String, status: String, usuario: String = "demo", interfaceVersion: String = "4", checklinkInterface: String? = null) {
        devices[uniqueId] = Device(status, usuario, interfaceVersion, checklinkInterface)
    }

    /** TEST-ONLY: the next request whose path contains [pathPart] answers HTTP [code]. */
    fun failNext(pathPart: String, code: Int) {
        synchronized(failures) { failures += pathPart to code }
    }

    /** TEST-ONLY: the next request whose path contains [pathPart] answers 200 with this JSON [body]. */
    fun answerNext(pathPart: String, body: String) {
        synchronized(failures) { bodies += pathPart to body }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val target = ex.requestURI.toString() // as sent, so "//v4/api/x.php" stays as it is
            val path = target.substringBefore('?')
            val query = target.substringAfter('?', "").ifEmpty { null }
            synchronized(log) { log += "$host $target" }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val forced = synchronized(failures) { failures.firstOrNull { path.contains(it.first) }?.also { failures.remove(it) } }
            val given = synchronized(failures) { bodies.firstOrNull { path.contains(it.first) }?.also { bodies.remove(it) } }
            if (forced != null) Reply(forced.second, "text/plain", "forced failure".toByteArray())
            else if (given != null) Reply(200, "application/json", given.second.toByteArray())
            else synchronized(this) { route(host, path, params(query), bodyParams(body)) }
        } catch (e: Exception) {
            Reply(500, "text/plain", e.toString().toByteArray())
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(host: String, path: String, q: Map<String, String>, b: Map<String, String>): Reply {
        val name = path.substringAfterLast('/')
        val ext = name.substringAfterLast('.', "").lowercase()
        return when {
            name == "checklink.php" -> checklink(b)
            name == "checkinterfaz.php" -> checkinterfaz(b)
            name == "update_pin.php" -> updatePin(b)
            name == "get_user_info.php" -> userInfo(b)
            name == "check_version.php" -> json(JSONObject().put("version", data.version).put("apk_url", "https://updates.example/update_${data.version}.apk"))
            name == "get_sections.php" -> sections(lang(q))
            name == "get_home.php" -> home()
            name == "vistamovie.php" -> details(q["cve"].orEmpty())
            name == "trailer.php" -> trailer(q["id"].orEmpty())
            name == "get_categories.php" -> json(JSONObject().put("categorias", JSONArray(data.categories
                .filter { it.optInt("tipo") == q["tipo"]?.toIntOrNull() }
                .map { JSONObject().put("cve", it.getString("cve")).put("categoria", it.getString(lang(q))) })))
            name == "get_content.php" -> content(q)
            name == "temporadas.php" -> seasons(q["cve"].orEmpty())
            name == "get_live.php" -> live(q)
            name == "search.php" -> search(q)
            ext in setOf("png", "jpg", "jpeg", "webp") -> Reply(200, "image/png", png)
            ext == "m3u8" -> Reply(200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n${name.removeSuffix(".m3u8")}-0.ts\n#EXT-X-ENDLIST\n".toByteArray())
            ext == "ts" -> Reply(200, "video/mp2t", byteArrayOf(0x47, 0x1F, 0xFF.toByte(), 0x10) + ByteArray(184) { -1 })
            ext == "mp4" -> Reply(200, "video/mp4", byteArrayOf(0, 0, 0, 16) + "ftypisom\u0000\u0000\u0002\u0000".toByteArray())
            name == "update_${data.version}.apk" -> Reply(200, "application/vnd.android.package-archive", "PK stub apk".toByteArray())
            path.contains("/api/") || path.contains("/v4/1/") || ext == "apk" -> Reply(404, "application/json", """{"error":"not found"}""".toByteArray())
            host == "portal.example" && name.contains("missing") -> html(404, host, path)
            else -> html(200, host, path)
        }
    }

    // ---- accounts and devices ------------------------------------------------------------

    private fun checklink(b: Map<String, String>): Reply {
        val dev = devices[b["uniqueID"].orEmpty()]
        val acct = dev?.let { data.accounts.optJSONObject(it.usuario) }
        return json(JSONObject()
            .put("status", dev?.status ?: "inactive")
            .put("usuario", dev?.usuario.orEmpty())
            .put("fecha_vencimiento", acct?.optString("fecha_vencimiento").orEmpty())
            .put("pin", acct?.optString("pin").orEmpty())
            .put("interface", dev?.checklinkIface ?: dev?.iface.orEmpty()))
    }

    private fun checkinterfaz(b: Map<String, String>): Reply {
        val dev = devices[b["uniqueID"].orEmpty()]
        return when (b["action"]) {
            "get_interface" -> json(JSONObject().put("interface", dev?.iface.orEmpty()))
            "update_interface" -> when {
                dev == null -> result(false, "Dispositivo no registrado")
                b["interface"].isNullOrBlank() -> result(false, "Interfaz vacía")
                else -> { dev.iface = b.getValue("interface"); result(true, "Interfaz actualizada") }
            }
            else -> json(JSONObject().put("success", false).put("message", "Acción desconocida"), 400)
        }
    }

    private fun updatePin(b: Map<String, String>): Reply {
        val acct = data.accounts.optJSONObject(b["id_usuario"].orEmpty()) ?: return result(false, "Usuario no encontrado")
        val pin = b["pin"].orEmpty()
        if (!pin.matches(Regex("\\d{4}"))) return result(false, "PIN inválido")
        acct.put("pin", pin)
        return result(true, "PIN actualizado")
    }

    /** The settings rows' account data, dates in the "yyyy-MM-dd HH:mm:ss" form the app formats. */
    private fun userInfo(b: Map<String, String>): Reply {
        val id = b["id_usuario"].orEmpty()
        val acct = data.accounts.optJSONObject(id) ?: return result(false, "Usuario no encontrado")
        return json(JSONObject().put("success", true).put("usuario", id).put("contrasenia", acct.optString("contrasenia"))
            .put("fecha_registro", acct.optString("fecha_registro") + " 00:00:00")
            .put("fecha_vencimineto", acct.optString("fecha_vencimiento") + " 00:00:00"))
    }

    // ---- sections and catalog ------------------------------------------------------------

    private fun sections(lang: String) = json(JSONObject().put("categorias", JSONArray(data.sections.map {
        JSONObject().put("cve", it.getString("cve")).put("name", it.getString(lang)).put("type", it.getString("type"))
            .put("api", it.getString("api")).put("pin", it.optString("pin", "0")).put("default", it.optString("default", "0"))
    })))

    private fun home(): Reply {
        val movies = data.items.filter { !it.serie }.sortedByDescending { it.fecha }
        return json(JSONObject()
            .put("hero", JSONArray(movies.filter { it.hero }.map { it.json() }))
            .put("recent", JSONArray(movies.map { it.json() }))
            .put("estrenos", JSONArray(movies.filter { it.estreno }.map { it.json() })))
    }

    private fun details(cve: String): Reply {
        val item = data.items.find { it.cve == cve } ?: return json(JSONObject().put("error", "Contenido no encontrado"), 404)
        val recs = data.items.filter { it !== item && it.tipo == item.tipo && it.cats.any { c -> c in item.cats } }
            .sortedByDescending { it.fecha }.take(10)
        return json(item.json().put("url_video", item.videoUrl()).put("recommendations", JSONArray(recs.map { it.json() }))
            .apply { if (item.serie) put("episodes", JSONArray(item.episodes().flatMap { it.second })) })
    }

    private fun trailer(id: String): Reply {
        val item = data.items.find { id.isNotEmpty() && it.bif == id && it.trailer }
        return if (item == null) Reply(200, "application/json", "false".toByteArray())
        else json(JSONObject().put("url", "https://media.example/videos/trailer-$id.mp4"))
    }

    private fun content(q: Map<String, String>): Reply {
        if (q["action"] != "categoria") return json(JSONObject().put("error", "Acción desconocida"), 400)
        val cat = data.categories.find { it.getString("cve") == q["id"] }
        val tipo = q["tipo"]?.toIntOrNull() ?: cat?.optInt("tipo")
        val ofTipo = data.items.filter { it.tipo == tipo }.sortedByDescending { it.fecha }
        val all = when (cat?.optString("rule")) {
            null -> emptyList()
            "recent" -> ofTipo
            "estreno" -> ofTipo.filter { it.estreno }
            else -> ofTipo.filter { cat.getString("cve") in it.cats }
        }
        val page = all.drop(q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0).take(q["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: all.size)
        return json(JSONObject().put("items", JSONArray(page.map { it.json() })).put("total", all.size))
    }

    private fun seasons(cve: String): Reply {
        val s = data.items.find { it.cve == cve && it.serie } ?: return json(JSONObject().put("error", "Serie no encontrada"))
        val serie = JSONObject().put("id", s.cve).put("titulo", s.titulo).put("sinopsis", s.sinopsis).put("poster", s.poster)
            .put("fondo", s.fondo).put("anio", s.anio).put("clasificacion", s.clasificacion)
        val seasons = JSONObject().apply { s.episodes().forEach { (n, eps) -> put(n.toString(), JSONArray(eps)) } }
        return json(JSONObject().put("serie", serie).put("seasons", seasons))
    }

    private fun search(q: Map<String, String>): Reply {
        val newest = data.items.sortedByDescending { it.fecha }
        val found = when (q["action"]) {
            "ultimas_agregadas" -> newest.take(20)
            "search" -> q["query"].orEmpty().trim().let { t -> if (t.isEmpty()) emptyList() else newest.filter { it.titulo.contains(t, ignoreCase = true) } }
            else -> return json(JSONObject().put("success", false).put("results", JSONArray()), 400)
        }
        return json(JSONObject().put("success", true).put("results", JSONArray(found.map { it.json() })))
    }

    // ---- live ------------------------------------------------------------------------------

    private fun live(q: Map<String, String>): Reply = when (q["action"]) {
        "categories_with_content" -> json(JSONObject().put("categories", JSONArray(
            data.live.objects(q["type"].orEmpty()).filter { it.getJSONArray("channels").length() > 0 }
                .map { JSONObject().put("cve", it.getString("cve")).put("nombre", it.getString(lang(q))) })))
        "channels_with_epg" -> {
            val zone = runCatching { ZoneId.of(q["timezone"]) }.getOrDefault(ZoneId.systemDefault())
            val cat = data.live.keys().asSequence().flatMap { data.live.objects(it) }.find { it.getString("cve") == q["category_id"] }
            json(JSONObject().put("channels", JSONArray((cat?.objects("channels") ?: emptyList()).map { channel(it, zone) })))
        }
        else -> json(JSONObject().put("error", "Acción desconocida"), 400)
    }

    private fun channel(c: JSONObject, zone: ZoneId): JSONObject {
        val cve = c.getString("cve")
        val shows = c.getJSONArray("shows")
        val slot = c.optLong("slot", 60) * 60_000
        val now = System.currentTimeMillis()
        val start = now - now % slot
        fun epg(k: Long): JSONObject {
            val from = start + k * slot
            val title = shows.getString(((from / slot) % shows.length()).toInt())
            val full = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone)
            val short = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
            return JSONObject().put("title", title).put("description", "$title en ${c.getString("nombre")}")
                .put("start", full.format(Instant.ofEpochMilli(from))).put("end", full.format(Instant.ofEpochMilli(from + slot)))
                .put("start_time", short.format(Instant.ofEpochMilli(from))).put("end_time", short.format(Instant.ofEpochMilli(from + slot)))
                .put("progress", if (k == 0L) ((now - from) * 100 / slot).toInt() else 0)
        }
        return JSONObject().put("cve", cve).put("nombre", c.getString("nombre"))
            .put("url_video", "https://livehost.example/streams/$cve.m3u8").put("poster", "$cve.png")
            .put("epg_now", epg(0)).put("epg_next", epg(1))
    }

    // ---- helpers ---------------------------------------------------------------------------

    private fun lang(q: Map<String, String>) = if (q["lang"] == "en") "en" else "es"

    private fun json(o: Any, code: Int = 200) = Reply(code, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun result(ok: Boolean, message: String) = json(JSONObject().put("success", ok).put("message", message))

    private fun html(code: Int, host: String, path: String) = Reply(code, "text/html; charset=utf-8",
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$path</title></head><body><h1>$host$path</h1></body></html>".toByteArray())

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** A JSON object body gives its fields as text; anything else is read as a form body. */
    private fun bodyParams(body: String): Map<String, String> =
        if (body.trim().startsWith("{")) JSONObject(body).let { o -> o.keys().asSequence().associateWith { o.optString(it) } }
        else params(body.trim())

    private val png: ByteArray by lazy {
        val img = BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 9) img.setRGB(x, y, 0x445566)
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
