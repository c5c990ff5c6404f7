/*
 * Builds a row of section tabs laid over a root FrameLayout, fades it in on interaction and fades
 * it out after a quiet period. setup must run first, because it creates the lateinit views that
 * every other method uses. setupWithSections then fills the row with one focusable TextView per
 * section. Clicking or focusing a tab calls the host callbacks, shows the bar and restarts a 4500
 * ms hide timer posted on a main-thread Handler. The isVisible and canAutoHide flags gate show,
 * hide and that timer, so repeated calls add no extra animations.
 */
package com.prinolix.iptv.home.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.Section
import com.prinolix.iptv.home.UiUtils

class TopNavigationManager(private val context: Context) {
    
    lateinit var topNavContainer: FrameLayout
    lateinit var topNavigation: HorizontalScrollView
    lateinit var navigationContainer: LinearLayout
    
    var onSectionClick: ((Section, Int) -> Unit)? = null
    var onSectionFocus: ((Int) -> Unit)? = null
    
    private val handler = Handler(Looper.getMainLooper())
    private var isVisible = true
    /**
     * When false, scheduleAutoHide returns at once. Setting it false through setCanAutoHide also
     * cancels any pending hide, so the bar stays up.
     */
    private var canAutoHide = true // Flag para controlar auto-ocultamiento
    /**
     * Keeps the last posted hide so it can be removed before a new one is posted, or when the bar
     * hides or auto-hide is turned off.
     */
    private var autoHideRunnable: Runnable? = null
    private var currentActiveIndex = 0

    private fun px(dp: Int) = UiUtils.scale(context, dp)

    fun setup(rootContainer: FrameLayout) {
        // Container
        topNavContainer = FrameLayout(context).apply {
            // The bar is 45 dp tall and is inset 85 dp from the left and 150 dp from the right of
            // the root, so it covers only that band.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                px(45)
            ).apply {
                topMargin = px(8)
                leftMargin = px(85)
                rightMargin = px(150)
            }
            // The high elevation makes the bar draw above the root's other children.
            elevation = px(20).toFloat()
        }

        topNavigation = HorizontalScrollView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            isHorizontalScrollBarEnabled = false
            isSmoothScrollingEnabled = true
            elevation = px(3).toFloat()
            isFocusable = true
            isFocusableInTouchMode = true
        }

        navigationContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, px(6), px(20), px(6))
            gravity = android.view.Gravity.CENTER_VERTICAL
            // WRAP_CONTENT width lets the row grow wider than the scroll view, which is what makes
            // the tabs scrollable.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }

        topNavigation.addView(navigationContainer)
        topNavContainer.addView(topNavigation)
        rootContainer.addView(topNavContainer)
        
        setupAutoHide(rootContainer)
    }

    fun setupWithSections(sections: List<Section>) {
        // Clearing first means a second call replaces the tabs rather than appending to them.
        // Index 0 is always styled as active here.
        navigationContainer.removeAllViews()
        
        sections.forEachIndexed { index, section ->
            val navItem = createNavItem(section, index, index == 0)
            navigationContainer.addView(navItem)
        }
        
        // Solicitar foco al primer botón
        if (navigationContainer.childCount > 0) {
            // Focusing the first tab fires its focus listener, which shows the bar, starts the
            // hide timer and scrolls to it.
            navigationContainer.getChildAt(0)?.requestFocus()
        }
        
        show()
    }

    private fun createNavItem(section: Section, index: Int, isActive: Boolean): TextView {
        return TextView(context).apply {
            text = section.name
            textSize = 11f
            setTextColor(if (isActive) HomeConstants.PRIMARY_ORANGE else Color.WHITE)
            typeface = if (isActive) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            setPadding(px(10), px(3), px(10), px(3))
            isSingleLine = true
            ellipsize = android.text.TextUtils.TruncateAt.MARQUEE
            marqueeRepeatLimit = -1

            background = if (isActive) {
                GradientDrawable().apply {
                    cornerRadius = px(5).toFloat()
                    setColor(Color.TRANSPARENT)
                    setStroke(px(2), HomeConstants.PRIMARY_ORANGE)
                }
            } else null

            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ).apply {
                rightMargin = px(10)
            }

            // Habilitar captura de eventos D-PAD
            isFocusable = true
            isFocusableInTouchMode = true

            // A click records the index and notifies the host, but it does not restyle tabs. The
            // host is expected to call setActiveNavItem for that.
            setOnClickListener {
                currentActiveIndex = index
                onSectionClick?.invoke(section, index)
                show()
                scheduleAutoHide()
            }

            // Focus handling
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    currentActiveIndex = index
                    onSectionFocus?.invoke(index)
                    show()
                    scheduleAutoHide()
                    
                    // Scrollear al botón enfocado
                    scrollToButton(this)
                }
            }
        }
    }

    /**
     * Posted so that left, right and width are read after layout. For example, left 300, right
     * 420, scrollX 0 and width 400 give 420 > 400, so it scrolls to 20 plus 10 dp. A tab that is
     * already fully visible causes no scroll.
     */
    private fun scrollToButton(button: TextView) {
        handler.post {
            val leftEdge = button.left
            val rightEdge = button.right
            val currentScrollX = topNavigation.scrollX
            val screenWidth = topNavigation.width
            
            when {
                leftEdge < currentScrollX -> {
                    topNavigation.smoothScrollTo(leftEdge - px(10), 0)
                }
                rightEdge > currentScrollX + screenWidth -> {
                    topNavigation.smoothScrollTo(rightEdge - screenWidth + px(10), 0)
                }
            }
        }
    }

    /**
     * Restyles every child, and the cast assumes each child is a TextView, as setupWithSections
     * creates. An index outside the range leaves no tab highlighted, and getChildAt returns null,
     * so nothing scrolls.
     */
    fun setActiveNavItem(index: Int) {
        currentActiveIndex = index
        for (i in 0 until navigationContainer.childCount) {
            val child = navigationContainer.getChildAt(i) as TextView
            val isActive = i == index
            child.setTextColor(if (isActive) HomeConstants.PRIMARY_ORANGE else Color.WHITE)
            child.typeface = if (isActive) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            child.background = if (isActive) {
                GradientDrawable().apply {
                    cornerRadius = px(5).toFloat()
                    setColor(Color.TRANSPARENT)
                    setStroke(px(2), HomeConstants.PRIMARY_ORANGE)
                }
            } else null
        }
        
        // Scroll automático al botón activo
        val activeButton = navigationContainer.getChildAt(index)
        if (activeButton != null) {
            scrollToButton(activeButton as TextView)
        }
        
        show()
        scheduleAutoHide()
    }

    /**
     * Turning focus off clears focus from the scroll view and from each tab, then starts the hide
     * timer. Turning it on only restores focusability and requests no focus.
     */
    fun setFocusable(focusable: Boolean) {
        topNavigation.isFocusable = focusable
        topNavigation.isFocusableInTouchMode = focusable
        
        for (i in 0 until navigationContainer.childCount) {
            val child = navigationContainer.getChildAt(i)
            child.isFocusable = focusable
            child.isFocusableInTouchMode = focusable
        }
        
        if (!focusable) {
            topNavigation.clearFocus()
            navigationContainer.clearFocus()
            for (i in 0 until navigationContainer.childCount) {
                navigationContainer.getChildAt(i).clearFocus()
            }
            scheduleAutoHide()
        }
    }

    fun requestFocusAt(index: Int) {
        // A negative index passes this check, but getChildAt returns null for it, so the safe call
        // skips it.
        if (index < navigationContainer.childCount) {
            navigationContainer.getChildAt(index)?.requestFocus()
            show()
        }
    }

    private fun setupAutoHide(rootContainer: FrameLayout) {
        rootContainer.setOnTouchListener { _, _ ->
            show()
            scheduleAutoHide()
            // Returning false leaves the touch unconsumed, so the root still handles it normally
            // after the bar is revealed.
            false
        }
    }

    private fun scheduleAutoHide() {
        // Verificar si puede auto-ocultarse
        if (!canAutoHide) return
        
        // Removing the old runnable keeps only one hide pending, so each interaction pushes the
        // deadline to 4500 ms from now.
        autoHideRunnable?.let { handler.removeCallbacks(it) }
        autoHideRunnable = Runnable {
            // Checked when the timer fires, since the bar may already have been hidden by a direct
            // hide call.
            if (isVisible) {
                Log.d("HomeActivity", "▼ TopNav FADE OUT automático")
                hide()
            }
        }
        handler.postDelayed(autoHideRunnable!!, 4500)
    }

    fun hide() {
        if (!isVisible) return
        Log.d("HomeActivity", "▼ TopNav HIDE - Fade out")
        // The flag flips before the fade starts, so a show call made during the fade-out is not
        // ignored.
        isVisible = false
        
        topNavContainer.animate()
            .alpha(0f)
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // GONE is set only after the fade, so the bar stays drawn while its alpha
                    // drops.
                    topNavContainer.visibility = View.GONE
                }
            })
            .start()
        
        autoHideRunnable?.let { handler.removeCallbacks(it) }
    }

    fun show() {
        if (isVisible) return
        Log.d("HomeActivity", "▲ TopNav SHOW - Fade in")
        isVisible = true
        
        // The view must leave GONE before the fade-in, or it would stay invisible.
        topNavContainer.visibility = View.VISIBLE
        topNavContainer.animate()
            .alpha(1f)
            .setDuration(300)
            .setListener(null)
            .start()
    }
    
    // Permitir/prohibir auto-ocultamiento
    fun setCanAutoHide(can: Boolean) {
        // Re-enabling does not start a timer by itself. The next tab focus, click or touch
        // schedules one.
        this.canAutoHide = can
        if (!can) {
            // Si se prohíbe auto-ocultamiento, mostrar y cancelar timer
            show()
            autoHideRunnable?.let { handler.removeCallbacks(it) }
        }
    }
}
