/*
 * Posts a JSON "update_interface" request to a fixed endpoint on the IO dispatcher. The request
 * carries the ID, the chosen interface and the current time, and the function reports whether the
 * server accepted it. The connection is configured, the body is written and closed, and then the
 * status code is read. Only a 200 response whose JSON has "success" true returns true. Non-200
 * codes, unparsable bodies and exceptions inside the try all return false, and the connection is
 * disconnected in those cases.
 */
package com.prinolix.iptv

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sendInterfaceUpdateToServer(uniqueID: String, selectedInterface: String): Boolean = withContext(Dispatchers.IO) {
    val updateUrl = "https://app.iptv-service.example/checkinterfaz.php"
    Log.i("VSA", "🔗 Enviando actualización a: $updateUrl")

    // Creating the URL and opening the connection happen outside the try, so an exception here
    // reaches the caller instead of becoming false.
    val connection = URL(updateUrl).openConnection() as HttpURLConnection

    try {
        connection.apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "vsaClient/2.1.7 (Media3)")
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            doInput = true
        }

        val jsonRequest = JSONObject().apply {
            put("uniqueID", uniqueID)
            put("action", "update_interface")
            put("interface", selectedInterface)
            put("timestamp", System.currentTimeMillis())
        }

        val jsonString = jsonRequest.toString()
        Log.i("VSA", "📤 JSON de actualización: $jsonString")

        // Enviar JSON
        OutputStreamWriter(connection.outputStream).use { osw ->
            osw.write(jsonString)
            osw.flush()
        }

        // Reading responseCode sends the request and waits for the server, so the writer must
        // already be closed for the body to be complete.
        val responseCode = connection.responseCode
        Log.i("VSA", "📥 Código de respuesta: $responseCode")

        if (responseCode == 200) {
            val response = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            Log.i("VSA", "📥 Respuesta: $response")

            try {
                val jsonResponse = JSONObject(response)
                // A missing or non-boolean "success" field counts as failure.
                val success = jsonResponse.optBoolean("success", false)
                val message = jsonResponse.optString("message", "")

                if (success) {
                    Log.i("VSA", "✅ Actualización exitosa: $message")
                    true
                } else {
                    Log.i("VSA", "⚠️ Actualización fallida: $message")
                    false
                }
            } catch (e: Exception) {
                Log.e("VSA", "❌ Error parseando respuesta: ${e.message}")
                false
            }
        } else {
            Log.e("VSA", "❌ Error HTTP: $responseCode")
            false
        }
    } catch (e: Exception) {
        Log.e("VSA", "❌ Excepción: ${e.message}")
        false
    } finally {
        // Runs on success, failure and caught exceptions alike and releases the connection.
        connection.disconnect()
    }
}
