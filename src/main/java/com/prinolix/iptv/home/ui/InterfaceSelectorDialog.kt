/*
 * Builds a full-screen overlay inside a FrameLayout that the caller supplies, where the user picks
 * one of three interface versions or cancels with the D-pad, a touch or the back key. show()
 * builds the overlay. createDialogContainer() builds the centred panel and fills focusableElements
 * with the three version buttons and then the cancel button, in visual order. That list drives the
 * up/down focus chain, the first focus and the enabling and disabling of the buttons. A version
 * click disables every button and asks UserRepository to store the choice for userData.uniqueID.
 * On success, a short delay follows before the dialog closes. close() is the only exit. It is
 * guarded by isClosing, animates the panel out, removes the overlay and passes the chosen code, or
 * null, to the callback given to show().
 */
package com.prinolix.iptv.home.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.UserData
import com.prinolix.iptv.home.api.UserRepository
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Interface selector dialog for changing UI versions
class InterfaceSelectorDialog(
        private val context: Context,
        private val stateManager: HomeStateManager,
        private val userRepository: UserRepository,
        private val userData: UserData
) {

    /**
     * Bound to the main looper so that the delayed focus request and the delayed close both run on
     * the UI thread, where views may be changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned only in show(). close() reads it, which works because close is reached only through
     * listeners that show() has attached.
     */
    private lateinit var dialogOverlay: FrameLayout
    /**
     * Replaced on every show() call. close() invokes it once, with a version code such as "v2" on
     * success or null for cancel and back.
     */
    private var onComplete: ((String?) -> Unit)? = null
    /**
     * Set by close() and reset by show(). The click handlers check it so that a tap during the 150
     * ms exit animation does nothing.
     */
    private var isClosing = false
    /**
     * Holds v1, v2, v3 and cancel in that order. It is cleared at the start of show() and again
     * after close() has removed the overlay.
     */
    private val focusableElements = mutableListOf<View>()
    private val nextGeneratedId = AtomicInteger(1)

    /**
     * Delegates to View.generateViewId, which hands out IDs that do not clash with others in the
     * process, so the nextFocusDownId and nextFocusUpId targets resolve to these buttons.
     */
    private fun generateViewId(): Int = View.generateViewId()

    /**
     * Consumes only the ACTION_DOWN of BACK, so returning true keeps that press from reaching
     * other handlers. Its ACTION_UP and every other key, such as the D-pad arrows, return false
     * and go on to normal focus handling.
     */
    private val backKeyListener = View.OnKeyListener { _, keyCode, event ->
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
        ) {
            close(null)
            true
        } else {
            false
        }
    }

    /**
     * Can be called again on the same instance: the list and the closing flag are reset before
     * anything is built. The callback fires later from close(), not from this method.
     */
    fun show(rootContainer: FrameLayout, callback: (String?) -> Unit) {
        this.onComplete = callback
        // Without this clear, a reused instance would chain focus through buttons left over from
        // an earlier showing.
        focusableElements.clear()
        isClosing = false

        // Overlay con fondo oscuro
        dialogOverlay =
                FrameLayout(context).apply {
                    layoutParams =
                            FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            )
                    // The leading FA byte is the alpha in this ARGB string, so the backdrop is
                    // almost opaque rather than a light dim.
                    setBackgroundColor(Color.parseColor("#FA000000"))
                    // Makes the overlay draw above siblings in rootContainer that have a lower
                    // elevation.
                    elevation = 700f

                    // Overlay takes no focus; its buttons do
                    isFocusable = false
                    isFocusableInTouchMode = false
                    isClickable = true // Intercept clicks to prevent passthrough

                    // Consume touch events to prevent passthrough
                    setOnTouchListener { _, _ -> true }

                    // Back key closes dialog
                    setOnKeyListener(backKeyListener)
                }

        // Dialog container (center)
        val dialogContainer = createDialogContainer()
        // createDialogContainer() has already filled focusableElements by this point, so the
        // key-listener loop below sees all four buttons.
        dialogOverlay.addView(dialogContainer)
        // Keys reach the focused button's listener, so the buttons carry it as well as the overlay.
        focusableElements.forEach { it.setOnKeyListener(backKeyListener) }

        // Animación de entrada (fade in + scale)
        dialogContainer.scaleX = 0.95f
        // The panel starts at 95% scale and fully transparent, then grows to full size and opacity
        // over 200 ms.
        dialogContainer.scaleY = 0.95f
        dialogContainer.alpha = 0f
        dialogContainer
                .animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(200)
                .setInterpolator(DecelerateInterpolator())
                .start()

        // The overlay is attached last. Focus is requested 250 ms after attaching, once the 200 ms
        // entry animation has ended. The isNotEmpty guard skips the request if close() has already
        // cleared the list.
        rootContainer.addView(dialogOverlay)

        // Focus on first interface
        handler.postDelayed({ if (focusableElements.isNotEmpty()) focusableElements[0].requestFocus() }, 250)
    }

    /**
     * Returns the wrapper with the panel inside it. As a side effect it appends the buttons to
     * focusableElements, so it must run only once per show() and only after the list is cleared.
     */
    private fun createDialogContainer(): FrameLayout {
        // Container wrapper
        val wrapper =
                FrameLayout(context).apply {
                    // The width of 600 is in pixels, because LayoutParams take raw pixels. The
                    // panel is centred in the overlay and its height follows its content.
                    layoutParams =
                            FrameLayout.LayoutParams(
                                    600,
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    Gravity.CENTER
                            )
                    isFocusable = false
                    isFocusableInTouchMode = false
                    // Turned off, like clipToPadding, so that focused buttons scaled up by 2% and
                    // their elevation shadows are not cut off at the panel edges.
                    clipChildren = false
                    clipToPadding = false
                }

        // Main dialog container
        val container =
                LinearLayout(context).apply {
                    layoutParams =
                            FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            )
                    orientation = LinearLayout.VERTICAL

                    // Background with orange border
                    background =
                            GradientDrawable().apply {
                                cornerRadius = 0f
                                setColor(Color.parseColor("#1E1E1E"))
                                setStroke(3, HomeConstants.PRIMARY_ORANGE)
                            }

                    setPadding(40, 35, 40, 20)
                    elevation = 705f // Above overlay background (700)
                    isFocusable = false
                    isFocusableInTouchMode = false
                    clipChildren = false
                    clipToPadding = false
                }

        // Orange top border
        val topBorder =
                View(context).apply {
                    layoutParams =
                            LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            5
                                    )
                                    .apply { bottomMargin = 20 }
                    // The gradient runs from PRIMARY_ORANGE on the left to SELECTED_ORANGE on the
                    // right. Eight zero radii give square corners.
                    background =
                            GradientDrawable(
                                            GradientDrawable.Orientation.LEFT_RIGHT,
                                            intArrayOf(
                                                    HomeConstants.PRIMARY_ORANGE,
                                                    HomeConstants.SELECTED_ORANGE
                                            )
                                    )
                                    .apply {
                                        this.cornerRadii =
                                                floatArrayOf(
                                                        0f,
                                                        0f,
                                                        0f,
                                                        0f,
                                                        0f,
                                                        0f,
                                                        0f,
                                                        0f
                                                )
                                    }
                }
        container.addView(topBorder)

        // Title
        val title =
                TextView(context).apply {
                    // Only the exact value "es" selects Spanish. Any other language value falls
                    // back to English, and the same check is repeated for every label in this
                    // file.
                    text =
                            if (stateManager.currentLanguage == "es") "Cambiar Interfaz"
                            else "Change Interface"
                    textSize = 18f
                    setTextColor(HomeConstants.PRIMARY_ORANGE)
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    layoutParams =
                            LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                    )
                                    .apply { bottomMargin = 15 }
                }
        container.addView(title)

        // Current version
        val currentVersion =
                TextView(context).apply {
                    text =
                            if (stateManager.currentLanguage == "es") "Actual: Versión 4"
                            else "Current: Version 4"
                    textSize = 12f
                    setTextColor(Color.parseColor("#AAAAAA"))
                    gravity = Gravity.CENTER
                    layoutParams =
                            LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                    )
                                    .apply { bottomMargin = 20 }
                }
        container.addView(currentVersion)

        // Interface versions
        val versions =
                listOf(
                        Pair("v1", if (stateManager.currentLanguage == "es") "Versión 1" else "Version 1"),
                        Pair("v2", if (stateManager.currentLanguage == "es") "Versión 2" else "Version 2"),
                        Pair("v3", if (stateManager.currentLanguage == "es") "Versión 3" else "Version 3"),
                )

        // Each pair holds the code sent to the repository and the callback, and the label shown on
        // the button.
        versions.forEach { (versionCode, versionName) ->
            val button =
                    createInterfaceButton(versionName, versionCode).apply {
                        id = generateViewId() // Explicit ID for D-pad navigation
                    }
            // Buttons are added to the list in the same order as to the layout, so the focus chain
            // built below follows what the user sees from top to bottom.
            focusableElements.add(button)
            container.addView(button)
        }
        
        // Spacer flexible para empujar todo hacia abajo
        val topSpacer = View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f  // Ocupa todo el espacio disponible
            )
        }
        container.addView(topSpacer)

        // Divider
        val divider =
                View(context).apply {
                    layoutParams =
                            LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            1
                                    )
                                    .apply {
                                        topMargin = 10
                                        bottomMargin = 15
                                    }
                    setBackgroundColor(Color.parseColor("#444444"))
                }
        container.addView(divider)

        // Cancel button - asignar ID antes de configurar la navegación
        val cancelButton = createCancelButton().apply {
            // The ID must be set before the chain loop below reads focusableElements[i].id. A view
            // without an ID reports View.NO_ID, which no focus lookup can match.
            id = generateViewId()
        }
        focusableElements.add(cancelButton)
        container.addView(cancelButton)

        // D-pad navigation between focusable elements
        // Builds a vertical up/down chain in list order. With v1, v2, v3 and cancel that gives
        // v1↔v2↔v3↔cancel. The first element gets no up target and the last gets no down target,
        // so focus falls back to the default search at the ends.
        for (i in focusableElements.indices) {
            val element = focusableElements[i]
            if (i < focusableElements.size - 1) {
                element.nextFocusDownId = focusableElements[i + 1].id
            }
            if (i > 0) {
                element.nextFocusUpId = focusableElements[i - 1].id
            }
        }

        // Add container to wrapper
        wrapper.addView(container)
        return wrapper
    }

    /**
     * versionCode is captured by the click lambda, so each button sends its own code to the
     * repository and, on success, to close().
     */
    private fun createInterfaceButton(text: String, versionCode: String): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 12f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT
            gravity = Gravity.CENTER
            setPadding(35, 14, 35, 14)

            background =
                    GradientDrawable().apply {
                        cornerRadius = 0f
                        setColor(Color.parseColor("#2C2C2C"))
                        setStroke(2, Color.parseColor("#555555"))
                    }

            layoutParams =
                    LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            .apply {
                                bottomMargin = 12
                                leftMargin = 4
                                rightMargin = 4
                            }

            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true

            setOnClickListener {
                // Besides the isEnabled check, isClosing stops a click from starting a second
                // update after close() has begun.
                if (isEnabled && !isClosing) {
                    // Bloquear todos los botones de la interfaz
                    focusableElements.forEach { button ->
                        button.isEnabled = false
                        // Every element, including cancel, is disabled and dimmed to half opacity.
                        // This stops another version or cancel from running while the update is
                        // pending.
                        button.alpha = 0.5f
                    }
                    
                    // Update API directly
                    CoroutineScope(Dispatchers.Main).launch {
                        // The coroutine starts on the main dispatcher, so the Toast and the button
                        // changes after this call run on the UI thread.
                        val success = userRepository.updateInterface(userData.uniqueID, versionCode)
                        if (success) {
                            // The 500 ms delay lets the toast appear before the exit animation
                            // starts. close() then receives the code that was stored.
                            Toast.makeText(context, "✅ OK", Toast.LENGTH_SHORT).show()
                            // Wait for toast then close
                            handler.postDelayed({ close(versionCode) }, 500)
                        } else {
                            Toast.makeText(context, "❌ Error", Toast.LENGTH_SHORT).show()
                            // Re-enable buttons on error
                            focusableElements.forEach { button ->
                                button.isEnabled = true
                                // On failure, all buttons are restored to full opacity and
                                // enabled, so the user can retry or cancel. The dialog stays open.
                                button.alpha = 1f
                            }
                        }
                    }
                }
            }

            setOnFocusChangeListener { _, hasFocus ->
                val bg = background as GradientDrawable
                if (hasFocus) {
                    bg.setColor(HomeConstants.PRIMARY_ORANGE)
                    bg.setStroke(3, Color.WHITE)
                    setTextColor(Color.WHITE)
                    typeface = Typeface.DEFAULT_BOLD
                    elevation = 10f

                    // The panel is 600 px wide with 40 px of padding on each side, which leaves
                    // 520 px. The button's 4 px side margins leave 512 px. A scale of 1.02 widens
                    // the button to about 522 px, which the disabled clipping allows to show.
                    animate().scaleX(1.02f).scaleY(1.02f).setDuration(100).start()
                } else {
                    bg.setColor(Color.parseColor("#2C2C2C"))
                    bg.setStroke(2, Color.parseColor("#555555"))
                    setTextColor(Color.WHITE)
                    typeface = Typeface.DEFAULT
                    elevation = 0f

                    // Text colour is set to white in both branches. Only the fill, stroke, weight,
                    // elevation and scale change with focus.
                    animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                }
            }
        }
    }

    /**
     * Unlike the version buttons, this one wraps its text, is centred horizontally and uses a
     * plain fill with no stroke.
     */
    private fun createCancelButton(): TextView {
        return TextView(context).apply {
            text = if (stateManager.currentLanguage == "es") "CANCELAR" else "CANCEL"
            textSize = 14f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(40, 14, 40, 14)

            background =
                    GradientDrawable().apply {
                        cornerRadius = 0f
                        setColor(Color.parseColor("#666666"))
                    }

            layoutParams =
                    LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            .apply {
                                gravity = Gravity.CENTER_HORIZONTAL
                                leftMargin = 4
                                rightMargin = 4
                                bottomMargin = 4
                            }

            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true

            // Cancel passes null to the callback, the same result the back key gives.
            setOnClickListener { if (!isClosing) close(null) }

            setOnFocusChangeListener { _, hasFocus ->
                val bg = background as GradientDrawable
                if (hasFocus) {
                    bg.setColor(Color.parseColor("#888888"))
                    // Focus lifts and lightens the button and scales it by the same 2% as the
                    // version buttons, so focus looks consistent across the dialog.
                    elevation = 10f
                    animate().scaleX(1.02f).scaleY(1.02f).setDuration(100).start()
                } else {
                    bg.setColor(Color.parseColor("#666666"))
                    elevation = 0f
                    animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                }
            }
        }
    }

    /**
     * Calling this more than once has no further effect, so back, cancel and the delayed success
     * close cannot remove the overlay twice or fire the callback twice.
     */
    private fun close(selectedVersion: String?) {
        if (isClosing) return
        isClosing = true
        // Animación de salida (fade out + scale)
        val dialogContainer = dialogOverlay.getChildAt(0)
        // The overlay is removed and the callback fired only in withEndAction, once the 150 ms
        // fade and shrink have finished.
        dialogContainer?.animate()
                ?.scaleX(0.95f)
                ?.scaleY(0.95f)
                ?.alpha(0f)
                ?.setDuration(150)
                ?.withEndAction {
                    (dialogOverlay.parent as? FrameLayout)?.removeView(dialogOverlay)
                    // The list is cleared only after the overlay has been removed. The focus
                    // request delayed in show() checks for an empty list, so it cannot focus a
                    // detached button.
                    focusableElements.clear() // Clear focusable cache
                    onComplete?.invoke(selectedVersion)
                }
                ?.start()
                ?: run {
                    (dialogOverlay.parent as? FrameLayout)?.removeView(dialogOverlay)
                    focusableElements.clear() // Clear focusable cache
                    onComplete?.invoke(selectedVersion)
                }
    }
}
