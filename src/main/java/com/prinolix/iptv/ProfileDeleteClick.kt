/*
 * Click callback that stores its fixed profile into the shared delete-confirmation state,
 * replacing any profile held there.
 */
package com.prinolix.iptv

import androidx.compose.runtime.MutableState

internal class ProfileDeleteClick(
    private val profile: UserProfile,
    private val showDeleteConfirmDialog: MutableState<UserProfile?>,
) : Function0<Unit> {
    override fun invoke() { showDeleteConfirmDialog.value = profile }
}
