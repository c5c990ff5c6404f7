/*
 * Reformats a timestamp string in the "yyyy-MM-dd HH:mm:ss" pattern into a short display date. It
 * uses Spanish day-month-year order when the language is "es" and English month-first order
 * otherwise. It returns the input unchanged whenever parsing fails.
 */
package com.prinolix.iptv.home.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {

    fun format(dateStr: String, language: String): String {
        return try {
            // Both formats are built on each call, so no SimpleDateFormat instance is shared
            // between callers.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val outputFormat = if (language == "es") {
                // Español: día, mes abreviado y año
                SimpleDateFormat("dd MMM, yyyy", Locale("es", "ES"))
            } else {
                // Inglés: Jan 19, 2026
                SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
            }

            val date: Date? = inputFormat.parse(dateStr)
            outputFormat.format(date ?: return dateStr)
        } catch (e: Exception) {

            dateStr
        }
    }

}
