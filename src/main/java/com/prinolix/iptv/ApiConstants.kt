package com.prinolix.iptv

import android.util.Base64

/**
 * Configuración centralizada de endpoints API
 */
object ApiConstants {

    // Host codificado en Base64, dividido en partes
    private val part1 = "aHR0cHM6Ly8="
    private val part2 = "bXVsdGkud29udHYubmV0"
    private val part3 = "Lw=="

    /**
     * Built once on first access from the three decoded parts; a part that is not valid Base64
     * throws here.
     */
    private val HOST: String by lazy {
        decode64(part1) + decode64(part2) + decode64(part3)
    }

    /**
     * Decodes with NO_WRAP and reads the bytes as UTF-8 text.
     */
    private fun decode64(encoded: String): String {
        return String(Base64.decode(encoded, Base64.NO_WRAP), Charsets.UTF_8)
    }

    /**
     * Elimina las barras de más al inicio y al final de un String.
     */
    private fun String.trimSlashes() = this.trim('/')

    /**
     * Construye una URL limpia normalizando las barras.
     */
    private fun buildUrl(endpoint: String): String {
        // No slash is added between BASEURL and the endpoint, so the joining slash must come from
        // BASEURL. For example, "/tv/" becomes BASEURL + "tv/". A blank endpoint returns BASEURL
        // unchanged.
        return if (endpoint.isNotBlank()) {
            // Limpiamos el endpoint de barras extra y agregamos '/'
            "$BASEURL${endpoint.trimSlashes()}/"
        } else {
            BASEURL
        }
    }

    // URL BASE de la API
    val BASEURL: String by lazy { HOST }

    /**
     * Genera la URL correspondiente al endpoint de TV.
     */
    val TV_URL: String
        get() = buildUrl("tv")

    /**
     * Genera la URL correspondiente a las notificaciones.
     */
    val NOTIFICATIONS_URL: String
        get() = buildUrl("notifications")
}
