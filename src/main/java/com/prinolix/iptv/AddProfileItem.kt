/*
 * Renders the add-profile button as one lazy-list item. With no profiles, the button shows its
 * text and takes the initial focus requester, which the profile rows otherwise give to the first
 * row. When profiles are present, it shows no text and gets no requester.
 */
package com.prinolix.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

internal class AddProfileItem(
    private val onAddProfileClick: Function0<Unit>,
    private val profiles: List<UserProfile>,
    private val initialFocusRequester: FocusRequester,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Bits 0 and 4 of changed decide skipping: changed 16 masks to 16 and may skip if the
        // composer is skipping, while 17 masks to 17 and always recomposes.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-725885052, changed, -1, "com.prinolix.iptv.ProfileListScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PerfilesActivity.kt:526)")
            }
            AddProfileButton(
                onClick = onAddProfileClick,
                showText = profiles.isEmpty(),
                focusRequester = if (profiles.isEmpty()) initialFocusRequester else null,
                `$composer` = composer,
                `$changed` = 0,
                `$default` = 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
