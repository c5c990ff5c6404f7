/*
 * Loads up to three categories after the first, skipping any already loaded, one after another
 * within the calling coroutine.
 */
package com.prinolix.iptv.home.native_

import com.prinolix.iptv.home.native_.CategoryDataRepository.Category

internal class PreloadRemainingCategories(
    private val categories: List<Category>,
    private val manager: NativeCategoryManager,
) {
    suspend fun execute() {
        // Precargar las siguientes 3 categorías
        categories.drop(1).take(3).forEach { cat: Category ->
            if (!cat.isLoaded) {
                manager.repository.loadFullCategory(cat, manager.currentTipo, manager.stateManager.currentLanguage)
            }
        }
    }
}
