/*
 * Blinks a view by flipping its alpha and reposting itself every 500 ms.
 */
package com.prinolix.iptv.home.native_

import android.view.View

internal class BlinkRunnable(private val cursor: View) : Runnable {
    override fun run() {
        cursor.alpha = if (cursor.alpha == 1f) 0f else 1f
        cursor.postDelayed(this, 500)
    }
}
