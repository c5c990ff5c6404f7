package com.prinolix.iptv.home.api

import com.prinolix.iptv.logInterfaceUpdateResult
import com.prinolix.iptv.sendInterfaceUpdateToServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Account updates sent to the backend: the adult PIN and the interface version.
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

    suspend fun updateInterface(uniqueID: String, versionCode: String): Boolean =
        sendInterfaceUpdateToServer(uniqueID, versionCode).also { logInterfaceUpdateResult(it) }
}
