/*
 * Draws one avatar cell of a lazy grid and marks it selected when its URL equals the shared
 * selected value. Its click callback stores that URL and is remembered per URL, so recompositions
 * reuse it.
 */
package com.prinolix.iptv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class AvatarGridItem(
    private val items: List<String>,
    private val selectedAvatar: MutableState<String>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C461@19441L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // The composer is asked only when the caller left the scope slot blank, and it marks 4 for
        // changed or 2 for unchanged. The index slot below works the same way with 32 or 16.
        if (changed and 14 == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if (changed and 112 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Recompose unless neither the scope nor the index changed
        if ((dirty and 731 xor 146) != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:461)")
            }
            val avatarUrl = items[index]
            composer.startReplaceableGroup(1751681554)
            // Reading the state value here ties this cell to it, so selecting another avatar
            // recomposes the cells.
            val isSelected = avatarUrl == selectedAvatar.value
            composer.startReplaceableGroup(610699897)
            // The remembered slot is matched by position inside this group, so the lookup order
            // must stay fixed. A new URL replaces the callback with one that stores the new URL.
            val invalid = composer.changed(avatarUrl)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = AvatarSelectionClick(avatarUrl, selectedAvatar)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as Function0<Unit>
            composer.endReplaceableGroup()
            AvatarItem(
                avatarUrl = avatarUrl,
                isSelected = isSelected,
                onAvatarSelected = onClick,
                `$composer` = composer,
                `$changed` = 0,
            )
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
