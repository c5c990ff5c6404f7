package com.prinolix.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.ui.focus.FocusRequester

@Composable
fun AppContent(usuario: String, expiration: String, serverPin: String, uniqueId: String, onProfileSelected: (UserProfile) -> Unit, onExit: () -> Unit) {
}

@NonRestartableComposable
fun ProfileItem(profile: UserProfile, onClick: () -> Unit, onEdit: () -> Unit, onDeleteClick: () -> Unit, focusRequester: FocusRequester?, `$composer`: Composer, `$changed`: Int, `$default`: Int) {
}

@NonRestartableComposable
fun AddProfileButton(onClick: () -> Unit, showText: Boolean, focusRequester: FocusRequester?, `$composer`: Composer, `$changed`: Int, `$default`: Int) {
}

@NonRestartableComposable
fun AvatarItem(avatarUrl: String, isSelected: Boolean, onAvatarSelected: () -> Unit, `$composer`: Composer, `$changed`: Int) {
}
