/*
 * Click callback that logs the profile's name at debug level, then passes the profile to the
 * supplied click function.
 */
package com.prinolix.iptv

import android.util.Log

internal class ProfileItemClick(
    private val profile: UserProfile,
    private val onProfileClick: Function1<UserProfile, Unit>,
) : Function0<Unit> {
    override fun invoke() {
        Log.d("PerfilesActivity", "ProfileItem click: ${profile.name}")
        onProfileClick(profile)
    }
}
