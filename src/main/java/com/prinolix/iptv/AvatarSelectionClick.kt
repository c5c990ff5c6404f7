/*
 * Click callback that writes its fixed avatar URL into the shared selected-avatar state.
 */
package com.prinolix.iptv

import androidx.compose.runtime.MutableState

internal class AvatarSelectionClick(
    private val url: String,
    private val selectedAvatar: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() { selectedAvatar.value = url }
}
