/*
 * Click callback that passes its fixed profile to the supplied edit function.
 */
package com.prinolix.iptv

internal class ProfileEditClick(
    private val onEditProfile: Function1<UserProfile, Unit>,
    private val profile: UserProfile,
) : Function0<Unit> {
    override fun invoke() = onEditProfile(profile)
}
