/*
 * Logs whether the server update succeeded and returns the Log call's result, the number of bytes
 * written.
 */
package com.prinolix.iptv

import android.util.Log

// LOGS - RESULTADOS DE ACTUALIZACIÓN
suspend fun logInterfaceUpdateResult(success: Boolean): Int {
    return if (success) {
        Log.i("VSA", "✅ Interfaz actualizada exitosamente en el servidor")
    } else {
        Log.w("VSA", "⚠️ No se pudo actualizar la interfaz en el servidor")
    }
}
