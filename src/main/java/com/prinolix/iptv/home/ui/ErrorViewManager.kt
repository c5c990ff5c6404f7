/*
 * Covers a root FrameLayout with a full-screen error panel, picks its title and message from an
 * error code and offers one focusable Return button. Text comes from stateManager.getString keys,
 * except for unknown codes, whose message is built from the raw code and message. show calls
 * remove first, and remove and exists find the panel by the tag "ERROR_VIEW", so repeated calls
 * replace the panel instead of stacking new ones. Pressing Return puts the button into a disabled
 * loading state and then calls onReturnClick.
 */
package com.prinolix.iptv.home.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.prinolix.iptv.R
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager

/**
 * Gerenciador de tela de erro
 */
class ErrorViewManager(
    private val context: Context,
    private val stateManager: HomeStateManager
) {
    
    /**
     * Runs after the button has switched to its loading state; if it is null, a click only
     * disables the button.
     */
    var onReturnClick: (() -> Unit)? = null
    
    /**
     * Mostra tela de erro
     */
    fun show(rootContainer: FrameLayout, errorCode: Int, errorMessage: String) {
        // Drops an earlier panel first, so calling show twice leaves one panel.
        remove(rootContainer)
        
        // Tela de erro bloqueante (cobrindo toda a tela)
        val errorContainer = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(HomeConstants.BACKGROUND_DARK)
            // Elevation 15 draws this above siblings with a lower elevation, covering the content
            // beneath; being clickable, it also takes the touches meant for that content.
            elevation = 15f
            isClickable = true
            setPadding(50, 50, 50, 50)
            // remove and exists look for this exact tag, so the three places must stay in step.
            tag = "ERROR_VIEW"
        }
        
        // Ícone de erro
        val errorIcon = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(120, 120).apply {
                bottomMargin = 30
            }
            setImageResource(R.drawable.ic_error_outline_24)
            setColorFilter(HomeConstants.PRIMARY_ORANGE, android.graphics.PorterDuff.Mode.SRC_IN)
        }
        errorContainer.addView(errorIcon)
        
        // Título do erro
        val errorTitle = TextView(context).apply {
            // 402 and 403 share one title, and codes not listed here, such as 401, get the
            // service_unavailable title.
            text = when (errorCode) {
                404 -> stateManager.getString("content_not_found")
                403, 402 -> stateManager.getString("access_denied")
                500, 502, 503 -> stateManager.getString("server_error")
                else -> stateManager.getString("service_unavailable")
            }
            textSize = 24f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 15
            }
        }
        errorContainer.addView(errorTitle)
        
        // Mensagem de erro
        val errorMsg = TextView(context).apply {
            // Unlike the title, 402 and 403 get separate messages; an unlisted code such as 401
            // with "Unauthorized" shows "Error 401: Unauthorized" and is not localized.
            text = when (errorCode) {
                404 -> stateManager.getString("content_unavailable")
                403 -> stateManager.getString("no_permissions")
                402 -> stateManager.getString("premium_unavailable")
                500, 502, 503 -> stateManager.getString("technical_problems")
                else -> "Error $errorCode: $errorMessage"
            }
            textSize = 16f
            setTextColor(HomeConstants.TEXT_SECONDARY)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 40
            }
        }
        errorContainer.addView(errorMsg)
        
        // Progress bar (inicialmente invisível)
        val errorProgressBar = ProgressBar(context).apply {
            layoutParams = LinearLayout.LayoutParams(40, 40).apply {
                bottomMargin = 20
            }
            indeterminateDrawable.setTint(HomeConstants.PRIMARY_ORANGE)
            // Stays hidden until Return is pressed.
            visibility = View.GONE
        }
        errorContainer.addView(errorProgressBar)
        
        // Botão retornar
        val returnButton = TextView(context).apply {
            text = stateManager.getString("return")
            textSize = 18f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(60, 25, 60, 25)
            
            // Background do botão
            val buttonBg = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 12f
                setColor(HomeConstants.PRIMARY_ORANGE)
            }
            // The focus listener casts background to GradientDrawable, so a different drawable
            // type here would throw ClassCastException on the first focus change.
            background = buttonBg
            
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            
            isFocusable = true
            // Focusable in touch mode as well, so the requestFocus call at the end succeeds even
            // after touch input.
            isFocusableInTouchMode = true
            // The D-pad arrows are consumed here, so the focus never leaves for the content beneath.
            setOnKeyListener { _, keyCode, _ -> keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT }
            
            elevation = 5f
            
            setOnClickListener {
                // Disabled after the first press, so the handler runs once; the panel is not reset
                // here, and only a new show builds a fresh button.
                isEnabled = false
                alpha = 0.5f
                text = stateManager.getString("loading")
                errorProgressBar.visibility = View.VISIBLE
                onReturnClick?.invoke()
            }
            
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    this@apply.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150L).start()
                    // Colour changes only while enabled, so after a press the button keeps its
                    // loading look; the scale animation still runs.
                    if (isEnabled) {
                        (background as GradientDrawable).setColor(HomeConstants.SELECTED_ORANGE)
                    }
                } else {
                    this@apply.animate().scaleX(1f).scaleY(1f).setDuration(150L).start()
                    if (isEnabled) {
                        (background as GradientDrawable).setColor(HomeConstants.PRIMARY_ORANGE)
                    }
                }
            }
        }
        errorContainer.addView(returnButton)
        
        rootContainer.addView(errorContainer)
        // Focus is requested after the panel is added, so D-pad users start on the only control.
        returnButton.requestFocus()
    }
    
    /**
     * Remove tela de erro
     */
    fun remove(rootContainer: FrameLayout) {
        // findViewWithTag also searches nested views, but removeView takes away direct children
        // only, and show adds the panel as a direct child.
        val errorView = rootContainer.findViewWithTag<View>("ERROR_VIEW")
        if (errorView != null) {
            rootContainer.removeView(errorView)
        }
    }
    
    /**
     * Verifica se tela de erro existe
     */
    fun exists(rootContainer: FrameLayout): Boolean {
        return rootContainer.findViewWithTag<View>("ERROR_VIEW") != null
    }
}
