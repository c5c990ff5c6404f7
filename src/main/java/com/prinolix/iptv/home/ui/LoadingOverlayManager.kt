/*
 * Builds a full-screen dimming overlay holding a message and a spinning progress indicator,
 * attaches it to a given frame container, and toggles its visibility. setup must run first; until
 * then show and hide do nothing.
 */
package com.prinolix.iptv.home.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.prinolix.iptv.home.HomeConstants

class LoadingOverlayManager(private val context: Context) {

    private lateinit var loadingOverlay: LinearLayout
    private lateinit var messageView: TextView
    /**
     * Guards show and hide, since reading the lateinit views before setup would throw.
     */
    private var isInitialized = false

    fun setup(rootContainer: FrameLayout) {
        loadingOverlay = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#E0000000")) // دارک اوپاسیتی
            visibility = View.GONE
            // Raises the overlay above sibling views in the container so it draws on top of them.
            elevation = 20f
            
            // Kept in a field so show can replace the text later.
            messageView = TextView(context).apply {
                text = "Loading..."
                textSize = 18f
                setTextColor(HomeConstants.PRIMARY_ORANGE)
                gravity = Gravity.CENTER
                typeface = Typeface.DEFAULT_BOLD
            }
            
            addView(messageView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 20 })

            val progressBar = ProgressBar(context).apply {
                // These sizes are raw pixels, not density-independent units.
                layoutParams = LinearLayout.LayoutParams(60, 60)
                indeterminateDrawable.setTint(HomeConstants.PRIMARY_ORANGE)
            }
            addView(progressBar)
        }
        rootContainer.addView(loadingOverlay)
        // Calling setup again would attach a second overlay and leave the first one stranded.
        isInitialized = true
    }

    fun show(message: String = "Loading...") {
        if (isInitialized) {
            messageView.text = message
            loadingOverlay.visibility = View.VISIBLE
        }
    }

    fun hide() {
        if (isInitialized) {
            loadingOverlay.visibility = View.GONE
        }
    }

    fun isInitialized(): Boolean = isInitialized
}
