/*
 * Builds a small box of two text lines in the top-left corner of a given FrameLayout, fades it in
 * on show and can fade it out again after five seconds. setup must run first because every view
 * field is lateinit, and show, hide and cancelAutoHide only work on the views it creates. One
 * main-looper Handler and the last posted Runnable are shared by the three methods, and each of
 * them removes that pending Runnable first, so an older timer cannot hide a box that was shown
 * again.
 */
package com.prinolix.iptv.home.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.prinolix.iptv.home.HomeConstants

/**
 * Gerenciador do overlay de informações do canal (nome + status)
 */
class ChannelInfoOverlay(private val context: Context) {
    
    /**
     * Using these before setup throws UninitializedPropertyAccessException.
     */
    private lateinit var overlay: LinearLayout
    private lateinit var channelStatusText: TextView
    private lateinit var channelNameText: TextView
    /**
     * Posts to the main looper, so the delayed fade-out runs on the UI thread where these views
     * may be touched.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    /**
     * Keeps the last scheduled fade-out so a later show, hide or cancelAutoHide can remove it
     * before it runs.
     */
    private var hideRunnable: Runnable? = null
    
    /**
     * Configura o overlay de informações do canal
     */
    fun setup(rootContainer: FrameLayout) {
        // Overlay compacto com informações do canal (inicialmente invisível)
        overlay = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.TOP or android.view.Gravity.START
                // Margins and padding are raw pixels, not dp, so the offset looks smaller on
                // denser screens.
                topMargin = 80   // Margem do topo
                leftMargin = 100 // Margem da esquerda
            }
            orientation = LinearLayout.VERTICAL
            setPadding(20, 12, 20, 12)
            elevation = 15f  // Elevação alta
            // Starts GONE and fully transparent, so the first show fades in from alpha 0.
            visibility = View.GONE
            alpha = 0f // Inicialmente transparente
        }
        
        // Status do canal
        channelStatusText = TextView(context).apply {
            // Nothing in this class writes the status text afterwards, so this line stays empty.
            text = ""
            textSize = 10f
            setTextColor(HomeConstants.PRIMARY_ORANGE)
            typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 4
            }
        }
        overlay.addView(channelStatusText)
        
        // Nome do canal
        channelNameText = TextView(context).apply {
            text = ""
            textSize = 8f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            // Long channel names stay on one line instead of growing the box downwards.
            isSingleLine = true
        }
        overlay.addView(channelNameText)
        
        rootContainer.addView(overlay)
    }
    
    /**
     * Mostra o overlay com informações do canal
     */
    fun show(channelName: String, autoHide: Boolean = true) {
        // Cancela timer anterior se existir
        hideRunnable?.let { hideHandler.removeCallbacks(it) }
        
        channelNameText.text = channelName
        overlay.visibility = View.VISIBLE
        overlay.animate().alpha(1f).setDuration(300).start()
        
        // Auto-hide após 5 segundos se solicitado
        if (autoHide) {
            // The view is set to GONE only after the 500 ms fade finishes, so the box keeps its
            // place while it fades.
            hideRunnable = Runnable {
                overlay.animate().alpha(0f).setDuration(500).withEndAction {
                    overlay.visibility = View.GONE
                }.start()
            }
            // With autoHide false no timer is posted, and the earlier one was already removed, so
            // the box stays until hide is called.
            hideHandler.postDelayed(hideRunnable!!, 5000)
        }
    }
    
    /**
     * Esconde imediatamente o overlay
     */
    fun hide() {
        hideRunnable?.let { hideHandler.removeCallbacks(it) }
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
        }.start()
    }
    
    /**
     * Cancela o auto-hide
     */
    fun cancelAutoHide() {
        // Visibility is left as it is, and a fade-out that has already started still runs to the
        // end.
        hideRunnable?.let { hideHandler.removeCallbacks(it) }
    }
}
