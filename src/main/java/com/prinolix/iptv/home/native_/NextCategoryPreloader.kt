/*
 * Loads the category right after index, but only if one exists and it is not yet loaded.
 */
package com.prinolix.iptv.home.native_

import com.prinolix.iptv.home.native_.CategoryDataRepository.Category

internal class NextCategoryPreloader(
    private val categories: List<Category>,
    private val index: Int,
    private val manager: NativeCategoryManager,
) {
    suspend fun execute() {
        // getOrNull gives null past the end, so with 5 categories an index of 4 loads nothing.
        val nextCat = categories.getOrNull(index + 1)
        if (nextCat != null && !nextCat.isLoaded) {
            manager.repository.loadFullCategory(nextCat, manager.currentTipo, manager.stateManager.currentLanguage)
        }
    }
}
