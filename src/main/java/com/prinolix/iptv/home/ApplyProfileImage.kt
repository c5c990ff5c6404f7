package com.prinolix.iptv.home

import android.graphics.Bitmap

// APPLY PROFILE IMAGE
suspend fun applyProfileImage(activity: HomeActivity, bitmap: Bitmap) {
    // Acceder a sideMenuManager desde la activity
    activity.sideMenuManager.updateProfileImage(bitmap)
}
