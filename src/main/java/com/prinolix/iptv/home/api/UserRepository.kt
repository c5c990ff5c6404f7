package com.prinolix.iptv.home.api

import com.prinolix.iptv.logInterfaceUpdateResult
import com.prinolix.iptv.sendInterfaceUpdateToServer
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
            val connection = URL("${baseUrl}update_pin.php").openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            val body = JSONObject().put("id_usuario", idUsuario).put("pin", newPin).toString()
            connection.outputStream.use { it.write(body.toByteArray()) }
            if (connection.responseCode != 200) return@withContext false to "HTTP ${connection.responseCode}"
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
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
            val connection = URL("${baseUrl}get_user_info.php").openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { it.write(JSONObject().put("id_usuario", idUsuario).toString().toByteArray()) }
            if (connection.responseCode != 200) return@withContext null
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).takeIf { it.optBoolean("success", false) }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun updateInterface(uniqueID: String, versionCode: String): Boolean =
        sendInterfaceUpdateToServer(uniqueID, versionCode).also { logInterfaceUpdateResult(it) }
}
