/*
 * Loads the first category's full contents from the manager's repository, using the manager's
 * current tipo and language.
 */
package com.prinolix.iptv.home.native_

import com.prinolix.iptv.home.native_.CategoryDataRepository.Category

internal class InitialCategoryLoader(
    private val manager: NativeCategoryManager,
    private val firstCat: Category,
) {
    suspend fun execute() =
        manager.repository.loadFullCategory(firstCat, manager.currentTipo, manager.stateManager.currentLanguage)
}
