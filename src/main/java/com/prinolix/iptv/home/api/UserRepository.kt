/*
 * Sends the account's requests to the backend as blocking JSON POSTs, moved onto the IO dispatcher
 * by the suspend functions. updatePin and fetchUserInfo both go through postJson, which throws on
 * a non-200 answer. Each of them catches every exception and turns it into a failure value, so
 * their callers get a result instead of an exception. updateInterface works on its own, through
 * the top-level sender.
 */
package com.prinolix.iptv.home.api

import com.prinolix.iptv.logInterfaceUpdateResult
import com.prinolix.iptv.sendInterfaceUpdateToServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The account on the backend: its data for the settings rows, and updates of the adult PIN and
 * the interface version.
 */
class UserRepository {

    /**
     * Any failure (non-200, unreadable body, no connection) gives (false, message).
     */
    suspend fun updatePin(baseUrl: String, idUsuario: String, newPin: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            val json = postJson("${baseUrl}update_pin.php", JSONObject().put("id_usuario", idUsuario).put("pin", newPin))
            // An answer without "success" counts as a failure, and one without "message" gives "".
            json.optBoolean("success", false) to json.optString("message", "")
        } catch (e: Exception) {
            false to (e.message ?: "")
        }
    }

    /**
     * The account fields the settings rows read (usuario, contrasenia, fecha_registro,
     * fecha_vencimineto), or null on any failure.
     */
    suspend fun fetchUserInfo(baseUrl: String, idUsuario: String): JSONObject? = withContext(Dispatchers.IO) {
        try {
            // takeIf turns a parsed answer whose success is false into null, so null covers both a
            // refused request and a failed one.
            postJson("${baseUrl}get_user_info.php", JSONObject().put("id_usuario", idUsuario)).takeIf { it.optBoolean("success", false) }
        } catch (e: Exception) {
            null
        }
    }

    /** Blocking POST of a JSON body; a non-200 answer throws. */
    private fun postJson(url: String, body: JSONObject): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        // Kotlin's toByteArray encodes the body as UTF-8, and it is written before responseCode is
        // read.
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
        // A body that is not JSON throws a JSONException here, which both callers catch.
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    /**
     * The sender's result is returned unchanged once it has been logged.
     */
    suspend fun updateInterface(uniqueID: String, versionCode: String): Boolean =
        sendInterfaceUpdateToServer(uniqueID, versionCode).also { logInterfaceUpdateResult(it) }
}
