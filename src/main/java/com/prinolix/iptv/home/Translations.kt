/*
 * Holds the fixed interface text for English ("en") and Spanish ("es") and returns it by key
 * through one lookup function. Callers pass a string key and a language code, and the function
 * picks the matching text. If that language has no entry for the key, it uses the English text,
 * and if English has none either, it returns the key itself. The maps are read-only and built
 * once, so the object keeps no other state and its lookups do not depend on call order.
 */
package com.prinolix.iptv.home

object Translations {
    /**
     * The outer map is keyed by language code and each inner map by string key. Both inner maps
     * currently carry the same 43 keys. A key added to only one language still resolves in the
     * other language, but to English text or to the raw key.
     */
    private val translations = mapOf(
        "en" to mapOf(
            "system_settings" to "SYSTEM SETTINGS",
            "close" to "CLOSE",
            "language" to "Language",
            "english" to "English",
            "spanish" to "Spanish",
            "scan_to_access" to "Scan to access",
            "loading_info" to "Loading information...",
            "version" to "Version",
            "change_interface" to "Change Interface",
            "change_adult_pin" to "Change Adult PIN",
            "adult_content" to "Adult Content",
            "enabled" to "Enabled",
            "disabled" to "Disabled",
            "device_id" to "Device ID",
            "username" to "Username",
            "password" to "Password",
            "profile" to "Profile",
            "registered" to "Registered",
            "expires" to "Expires",
            "search" to "Search",
            "main_menu" to "Main Menu",
            "my_space" to "My Favorites",
            "settings" to "Settings",
            "exit" to "Exit",
            "home" to "Home",
            "movies" to "Movies",
            "series" to "Series",
            "sports" to "Sports",
            "live" to "Live TV",
            "loading" to "Loading...",
            "loading_profiles" to "Loading Profiles...",
            "error_loading" to "Error loading",
            "content_not_found" to "Content not found",
            "access_denied" to "Access denied",
            "server_error" to "Server error",
            "service_unavailable" to "Service unavailable",
            "return" to "RETURN",
            "content_unavailable" to "The requested content is not available",
            "no_permissions" to "You don't have permissions to access this content",
            "premium_unavailable" to "Premium content not available",
            "technical_problems" to "We are experiencing technical problems",
            "enter_pin" to "Enter PIN",
            "incorrect_pin" to "Incorrect PIN"
        ),
        "es" to mapOf(
            "system_settings" to "CONFIGURACIÓN DEL SISTEMA",
            "close" to "CERRAR",
            "language" to "Idioma",
            "english" to "Inglés",
            "spanish" to "Español",
            "scan_to_access" to "Escanea para acceder",
            "loading_info" to "Cargando información...",
            "version" to "Versión",
            "change_interface" to "Cambiar Interfaz",
            "change_adult_pin" to "Cambiar PIN Adultos",
            "adult_content" to "Contenido Adultos",
            "enabled" to "Activado",
            "disabled" to "Desactivado",
            "device_id" to "ID Dispositivo",
            "username" to "Usuario",
            "password" to "Contraseña",
            "profile" to "Perfil",
            "registered" to "Registrado",
            "expires" to "Expira",
            "search" to "Buscar",
            "main_menu" to "Menú Principal",
            "my_space" to "Mis Favoritos",
            "settings" to "Configuración",
            "exit" to "Salir",
            "home" to "Inicio",
            "movies" to "Películas",
            "series" to "Series",
            "sports" to "Deportes",
            "live" to "En Directo",
            "loading" to "Cargando...",
            "loading_profiles" to "Cargando Perfiles...",
            "error_loading" to "Error al cargar",
            "content_not_found" to "Contenido no encontrado",
            "access_denied" to "Acceso denegado",
            "server_error" to "Error del servidor",
            "service_unavailable" to "Servicio no disponible",
            "return" to "REGRESAR",
            "content_unavailable" to "El contenido solicitado no está disponible",
            "no_permissions" to "No tienes permisos para acceder a este contenido",
            "premium_unavailable" to "Contenido premium no disponible",
            "technical_problems" to "Estamos experimentando problemas técnicos",
            "enter_pin" to "Ingrese PIN",
            "incorrect_pin" to "PIN incorrecto"
        )
    )

    /**
     * For example, ("movies", "es") gives "Películas". ("movies", "fr") gives "Movies" because
     * there is no "fr" map. ("foo", "es") gives "foo". The language match is exact, so "ES" also
     * falls back to English. The result is never null.
     */
    fun getString(key: String, language: String): String {
        // Each step uses the elvis operator. A missing language map or a missing key yields null,
        // which moves the lookup on to the English map and then to the key itself.
        return translations[language]?.get(key) ?: translations["en"]?.get(key) ?: key
    }
}
