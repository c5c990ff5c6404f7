/*
 * Keeps home-screen state in two tiers. The language, adult-content flag, PIN and PIN-lock values
 * are read and written through SharedPreferences on every access, while navigation, dialog and
 * section data live only in memory. Sections are copied into filteredSections according to the
 * adult-content flag, so the filter must be run again after allSections or that flag changes. PIN
 * changes are locked by storing an absolute epoch-millisecond deadline, which persists across
 * restarts.
 */
package com.prinolix.iptv.home

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Almacena todos los estados mutables de HomeActivity.
 */
class HomeStateManager(
    private val prefs: SharedPreferences
) {
    // --- Idioma y configuración ---
    var currentLanguage: String
        get() = prefs.getString("language", "en") ?: "en"
        set(value) = prefs.edit { putString("language", value) }

    /**
     * Defaults to true when nothing has been stored.
     */
    var adultContentEnabled: Boolean
        get() = prefs.getBoolean("adultContentEnabled", true)
        set(value) = prefs.edit { putBoolean("adultContentEnabled", value) }

    var adultPin: String
        get() = prefs.getString("adultPin", "0000") ?: "0000"
        set(value) = prefs.edit { putString("adultPin", value) }

    // --- Control Parental ---
    var pinChangeBlockedUntil: Long
        get() = prefs.getLong("pinChangeBlockedUntil", 0)
        set(value) = prefs.edit { putLong("pinChangeBlockedUntil", value) }

    // --- Navegación ---
    var currentNavIndex: Int = 0
    var navigationMode: NavigationMode = NavigationMode.TOP_NAV
    var sideMenuOpen: Boolean = false
    var isAnimating: Boolean = false

    // --- Flags ---
    var menuHiddenForLiveTV: Boolean = false
    var configDialogShown: Boolean = false

    // --- Dialog mode ---
    var navigationPaused: Boolean = false
    var dialogActive: Boolean = false

    // --- Data ---
    val allSections = mutableListOf<Section>()
    val filteredSections = mutableListOf<Section>()

    companion object {
        const val MAX_PIN_ATTEMPTS = 3
        const val BLOCK_DURATION_MINUTES = 30
    }

    /**
     * Rebuilds the list from scratch. When adult content is off, sections whose pin equals "1" are
     * dropped.
     */
    fun filterSectionsForAdultContent() {
        filteredSections.clear()
        if (adultContentEnabled) {
            filteredSections.addAll(allSections)
        } else {
            filteredSections.addAll(allSections.filter { it.pin != "1" })
        }
    }

    fun getString(key: String): String =
        Translations.getString(key, currentLanguage)

    fun resetNavigationState() {
        navigationMode = NavigationMode.TOP_NAV
        currentNavIndex = 0
        sideMenuOpen = false
        isAnimating = false
        menuHiddenForLiveTV = false
        configDialogShown = false
        navigationPaused = false
        dialogActive = false
    }

    // Métodos para control parental
    fun canChangePin(): Boolean {
        val now = System.currentTimeMillis()
        // True once the stored deadline has passed; when no deadline is stored, the default of 0
        // makes it true.
        return now >= pinChangeBlockedUntil
    }

    fun getPinBlockRemainingMinutes(): Int {
        val timeRemaining = pinChangeBlockedUntil - System.currentTimeMillis()
        // Integer division truncates. For example, 90 seconds left reports 1 minute, and 59
        // seconds reports 0 while the lock is still active.
        return if (timeRemaining > 0) {
            (timeRemaining / 1000 / 60).toInt()
        } else {
            0
        }
    }

    fun blockPinChange() {
        // Sets the deadline 30 × 60 × 1000 = 1,800,000 ms ahead of now; the product fits in an Int
        // before it is added to the Long.
        pinChangeBlockedUntil = System.currentTimeMillis() + (BLOCK_DURATION_MINUTES * 60 * 1000)
    }

    // Métodos para manejo de dialog mode
    fun isDialogBlocking(): Boolean {
        // configDialogShown also blocks navigation, but exitDialogMode leaves it set; only
        // resetNavigationState clears it.
        return dialogActive || configDialogShown || navigationPaused
    }

    fun enterDialogMode() {
        navigationPaused = true
        dialogActive = true
    }

    fun exitDialogMode() {
        navigationPaused = false
        dialogActive = false
    }
}
