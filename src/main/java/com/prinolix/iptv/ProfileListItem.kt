/*
 * Draws one profile row of a lazy list from the profile at the given index and gives it three
 * callbacks for opening, editing and deleting. Each callback is remembered in its own group and is
 * rebuilt only when the values it checks report a change, so stable inputs keep the same callback
 * across recompositions. Opening and editing hand the profile to functions supplied from outside,
 * while deleting stores it in shared state. Only the first row receives the initial focus
 * requester.
 */
package com.prinolix.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

class ProfileListItem(
    private val items: List<UserProfile>,
    private val onProfileClick: Function1<UserProfile, Unit>,
    private val onEditProfile: Function1<UserProfile, Unit>,
    private val initialFocusRequester: FocusRequester,
    private val showDeleteConfirmDialog: MutableState<UserProfile?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 14 == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if (changed and 112 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Recompose unless neither the scope nor the index changed
        if ((dirty and 731 xor 146) != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)")
            }
            val profile = items[index]
            composer.startReplaceableGroup(2121631538)
            composer.startReplaceableGroup(-2009767958)
            // Both captured values are checked, so a new profile or a new click function rebuilds
            // the callback. The three groups must keep this order because remembered slots are
            // matched by position.
            val clickInvalid = composer.changed(profile) or composer.changed(onProfileClick)
            var clickValue = composer.rememberedValue()
            if (clickInvalid || clickValue === Composer.Empty) {
                clickValue = ProfileItemClick(profile, onProfileClick)
                composer.updateRememberedValue(clickValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = clickValue as Function0<Unit>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-2009762252)
            val editInvalid = composer.changed(onEditProfile) or composer.changed(profile)
            var editValue = composer.rememberedValue()
            if (editInvalid || editValue === Composer.Empty) {
                editValue = ProfileEditClick(onEditProfile, profile)
                composer.updateRememberedValue(editValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onEdit = editValue as Function0<Unit>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-2009760129)
            val deleteInvalid = composer.changed(profile)
            var deleteValue = composer.rememberedValue()
            if (deleteInvalid || deleteValue === Composer.Empty) {
                deleteValue = ProfileDeleteClick(profile, showDeleteConfirmDialog)
                composer.updateRememberedValue(deleteValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onDelete = deleteValue as Function0<Unit>
            composer.endReplaceableGroup()
            ProfileItem(
                profile = profile,
                onClick = onClick,
                onEdit = onEdit,
                onDeleteClick = onDelete,
                focusRequester = if (index == 0) initialFocusRequester else null,
                `$composer` = composer,
                `$changed` = 0,
                `$default` = 0,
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
