package com.prinolix.iptv

/**
 * Estados de la pantalla de gestión de perfiles
 */
enum class ScreenState {
    /**
     * Entries keep declaration order, which their ordinal values follow.
     */
    PROFILE_LIST,
    CREATE_NAME,
    SELECT_AVATAR
}
