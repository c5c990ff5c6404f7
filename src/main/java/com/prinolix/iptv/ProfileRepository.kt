/*
 * Stores user profiles as one JSON array under a single key in private shared preferences. Each
 * save or delete reads the current list through getProfiles, changes it in memory and writes the
 * whole array back through saveList, so stored entries that fail isValid are dropped on that next
 * write. Unparseable JSON erases the stored key. Errors are logged rather than thrown, so callers
 * get no signal that a write failed.
 */
package com.prinolix.iptv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

class ProfileRepository(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("app_profiles", Context.MODE_PRIVATE)

    // GSON con serialización de nulos
    private val gson: Gson = GsonBuilder()
        .serializeNulls()
        .create()

    private val profilesKey = "saved_profiles"

    /**
     * Returns only entries that pass isValid; missing or blank data, a parse error or any other
     * exception all yield an empty list.
     */
    fun getProfiles(): List<UserProfile> {
        return try {
            val json = prefs.getString(profilesKey, null)

            // Validación de estado vacío
            if (json.isNullOrBlank()) {
                Log.d("PerfilesActivity", "ℹ️ Sin perfiles guardados")
                return emptyList()
            }

            // Deserialización segura
            val list = try {
                gson.fromJson<List<UserProfile>>(
                    json,
                    object : TypeToken<List<UserProfile>>() {}.type
                ) ?: emptyList()
            } catch (e: Exception) {
                Log.e("PerfilesActivity", "❌ Error GSON: ${e.message}")
                // Limpiar datos corruptos
                clearCorruptedData()
                emptyList()
            }

            // Filtrar perfiles válidos
            val validProfiles = list.filter { it.isValid() }
            Log.d("PerfilesActivity", "✅ Se cargaron ${validProfiles.size} perfiles")
            validProfiles

        } catch (e: Exception) {
            Log.e("PerfilesActivity", "❌ Error en getProfiles: ${e.message}")
            emptyList()
        }
    }

    /**
     * Upserts by id: with stored [A, B], a profile whose id matches B replaces it at index 1,
     * while an unknown id is appended at the end.
     */
    fun saveProfile(profile: UserProfile) {
        try {
            // Validación de perfil
            if (!profile.isValid()) {
                // Thrown only to reach the catch below, so an invalid profile is logged and
                // nothing is saved.
                throw IllegalArgumentException("Perfil inválido")
            }

            val currentList = getProfiles().toMutableList()
            val index = currentList.indexOfFirst { it.id == profile.id }

            if (index != -1) {
                currentList[index] = profile
            } else {
                currentList.add(profile)
            }

            saveList(currentList)
            Log.d("PerfilesActivity", "✅ Perfil guardado:  ${profile.name}")

        } catch (e: Exception) {
            Log.e("PerfilesActivity", "❌ Error al guardar:  ${e.message}")
        }
    }

    fun deleteProfile(profileId: String) {
        try {
            val currentList = getProfiles().toMutableList()
            // An unknown id removes nothing, yet the list is still rewritten.
            currentList.removeIf { it.id == profileId }
            saveList(currentList)
            Log.d("PerfilesActivity", "✅ Perfil eliminado")
        } catch (e: Exception) {
            Log.e("PerfilesActivity", "❌ Error al eliminar: ${e.message}")
        }
    }

    private fun saveList(profiles: List<UserProfile>) {
        try {
            val json = gson.toJson(profiles)
            // commit writes synchronously, so a following getProfiles reads this list.
            prefs.edit().putString(profilesKey, json).commit()
        } catch (e: Exception) {
            Log.e("PerfilesActivity", "❌ Error al guardar lista: ${e.message}")
        }
    }

    private fun clearCorruptedData() {
        try {
            prefs.edit().remove(profilesKey).commit()
        } catch (e:  Exception) {
            Log.e("PerfilesActivity", "❌ Error al limpiar:  ${e.message}")
        }
    }
}
