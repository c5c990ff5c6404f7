/*
 * Loads one category's full contents from the manager's repository, reading the manager's current
 * tipo and language at the moment execute runs.
 */
package com.prinolix.iptv.home.native_

import com.prinolix.iptv.home.native_.CategoryDataRepository.Category

internal class BackgroundCategoryLoader(
    private val manager: NativeCategoryManager,
    private val category: Category,
) {
    suspend fun execute() =
        manager.repository.loadFullCategory(category, manager.currentTipo, manager.stateManager.currentLanguage)
}
