package com.prinolix.iptv

/**
 * Modelo de datos para perfil de usuario
 * Con validación y valores por defecto seguros
 */
data class UserProfile(
    val id: String = "",
    val name:  String = "",
    val photoUrl: String = ""
) {
    /**
     * Verifica si el perfil tiene datos válidos
     */
    fun isValid(): Boolean = id.isNotBlank() && name.isNotBlank() && photoUrl.isNotBlank()
}
