/*
 * Shows a full-screen PIN entry overlay that is driven by remote-control keys, not touch. The
 * owner calls show with the expected PIN, passes key events to handleKeyEvent, and listens through
 * the four callback properties. D-pad keys move a row and column cursor over a 4×3 grid, which
 * keyLabels and keypadButtons both mirror; select presses the key under the cursor, while number
 * and delete keys edit the PIN directly. Once four digits are in, verifyPin compares them and
 * schedules a success, a reset, or the max-attempts outcome. All of this runs on one main-thread
 * Handler, which dismiss clears before it fades out and releases the views.
 */
package com.prinolix.iptv.home.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.UiUtils

/**
 * A single instance can be shown again after dismiss, because show resets every piece of entry
 * state before it builds fresh views.
 */
class PinInputDialog(
    private val context: Context,
    private val stateManager: HomeStateManager
) {
    companion object {
        private const val TAG = "PinInputDialog"
    }
    
    /**
     * Every size and margin in the layout goes through UiUtils.scale, so the design values below
     * are given in unscaled units.
     */
    private fun px(value: Int): Int = UiUtils.scale(context, value)
    
    private var overlayContainer: FrameLayout? = null
    private var dialogContainer: LinearLayout? = null
    private var pinDisplayContainer: LinearLayout? = null
    private var messageText: TextView? = null
    
    /**
     * Holds the expected PIN passed to show, and verifyPin compares against it with plain string
     * equality, so a PIN of any length or content is accepted here.
     */
    private var correctPin = ""
    
    /**
     * Holds the digits typed so far. Its length drives the filled dots in updatePinDisplay and the
     * auto-verify trigger once it reaches PIN_LENGTH.
     */
    private val currentPin = StringBuilder()
    /**
     * Counts wrong verifications since the last show. It is pre-incremented inside the log call,
     * so the third wrong PIN makes it 3 and reaches MAX_ATTEMPTS.
     */
    private var attempts = 0
    /** Set from a verification until its wrong-PIN reset, so a full PIN is verified only once. */
    private var verifying = false
    
    private val MAX_ATTEMPTS = 3
    private val PIN_LENGTH = 4
    
    /**
     * The owner sets these callbacks. onPinCorrect and onMaxAttemptsReached fire just before
     * dismiss; onPinIncorrect fires on BACK; onDialogClosed fires only when the fade-out finishes.
     */
    var onPinCorrect: (() -> Unit)? = null
    var onPinIncorrect: (() -> Unit)? = null
    var onDialogClosed: (() -> Unit)? = null
    var onMaxAttemptsReached: (() -> Unit)? = null
    
    /**
     * Gates handleKeyEvent and isShowing. It is true from show until dismiss.
     */
    private var isActive = false
    
    // Navegación simple en teclado numérico
    private var currentRow = 0
    /**
     * The cursor position indexes keyLabels and keypadButtons. Row stays in 0..3 and column in
     * 0..2, because the D-pad handlers clamp them. For example, (3, 2) is "OK" and (3, 0) is "⌫".
     */
    private var currentCol = 0
    
    /**
     * Filled by createKeypad in the same row and column order as keyLabels. dismiss replaces it
     * with nulls, which updateButtonStyles skips.
     */
    private var keypadButtons: Array<Array<TextView?>> = Array(4) { Array(3) { null } }
    private val pinDots = mutableListOf<View>()
    
    /**
     * Every delayed step (initial highlight, auto-verify, result display, reset) is posted here.
     * That is why dismiss can drop them all with one removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    
    // Debounce de selección
    private var lastSelectTime = 0L
    /**
     * Minimum gap in milliseconds between accepted select presses. For example, a press at t=1000
     * followed by one at t=1300 is ignored (300 < 400), but a press at t=1450 is accepted.
     */
    private val SELECT_DEBOUNCE = 400L
    
    // Layout del teclado
    private val keyLabels = arrayOf(
        arrayOf("1", "2", "3"),
        arrayOf("4", "5", "6"),
        arrayOf("7", "8", "9"),
        arrayOf("⌫", "0", "OK")
    )
    
    /**
     * Resets attempts, the typed PIN, the cursor and the debounce timer before building the views,
     * so nothing carries over from an earlier showing.
     */
    fun show(parentContainer: FrameLayout, pin: String, title: String? = null) {
        correctPin = pin
        currentPin.clear()
        attempts = 0
        verifying = false
        currentRow = 0
        currentCol = 0
        isActive = true
        lastSelectTime = 0L
        
        Log.d(TAG, "🔐 Mostrando diálogo de PIN")
        createDialog(parentContainer, title)
        
        // The keypad is created with every key in the unselected style. This delayed call paints
        // the cursor key (0, 0) as selected.
        handler.postDelayed({ updateButtonStyles() }, 100)
    }
    
    /**
     * Builds the view tree top to bottom: overlay, then card, then icon, title, message, dots,
     * keypad and hint. It then attaches the overlay to the caller's container and gives it focus.
     */
    private fun createDialog(parentContainer: FrameLayout, title: String?) {
        overlayContainer = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Dims everything behind the dialog with a mostly opaque black.
            setBackgroundColor(0xDD000000.toInt())
            // The high elevation draws the overlay above siblings in the parent that have lower
            // elevation.
            elevation = 200f
            // A clickable overlay consumes touches, so views underneath do not react while the
            // dialog is up.
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
        }
        
        dialogContainer = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                px(350),
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable().apply {
                cornerRadius = px(20).toFloat()
                setColor(0xFF1A1A1A.toInt())
                setStroke(px(2), HomeConstants.PRIMARY_ORANGE)
            }
            setPadding(px(25), px(20), px(25), px(20))
            elevation = 210f
        }
        
        // Icono de candado
        TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = px(10) }
            text = "🔒"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(36).toFloat())
            gravity = Gravity.CENTER
        }.let { dialogContainer?.addView(it) }
        
        // Título
        TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = px(8) }
            // A caller-supplied title wins. Otherwise the text is Spanish when currentLanguage is
            // "es" and English for any other value, which is the same rule every text in this
            // dialog uses.
            text = title ?: if (stateManager.currentLanguage == "es") "Ingrese PIN" else "Enter PIN"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(22).toFloat())
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }.let { dialogContainer?.addView(it) }
        
        // Mensaje
        messageText = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = px(15) }
            text = if (stateManager.currentLanguage == "es") "Ingrese su PIN de 4 dígitos" else "Enter your 4-digit PIN"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(13).toFloat())
            setTextColor(0xFFAAAAAA.toInt())
            gravity = Gravity.CENTER
        }
        dialogContainer?.addView(messageText)
        
        createPinDisplay()
        createKeypad()
        
        // Hint
        TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = px(12) }
            text = if (stateManager.currentLanguage == "es") {
                "Flechas:  navegar · OK:  seleccionar"
            } else {
                "Arrows: navigate · OK: select"
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(10).toFloat())
            setTextColor(0xFF666666.toInt())
            gravity = Gravity.CENTER
        }.let { dialogContainer?.addView(it) }
        
        overlayContainer?.addView(dialogContainer)
        parentContainer.addView(overlayContainer)
        overlayContainer?.requestFocus()
    }
    
    /**
     * Builds PIN_LENGTH grey circles. Each one gets its own GradientDrawable so that
     * updatePinDisplay and verifyPin can recolor dots individually.
     */
    private fun createPinDisplay() {
        pinDisplayContainer = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = px(20) }
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        
        // Clears old entries so that a repeated show does not leave dots from a previous tree in
        // the list.
        pinDots.clear()
        repeat(PIN_LENGTH) { index ->
            View(context).apply {
                layoutParams = LinearLayout.LayoutParams(px(18), px(18)).apply {
                    // Only dots after the first get a start margin, so the row stays centered
                    // without trailing space.
                    marginStart = if (index > 0) px(12) else 0
                }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xFF333333.toInt())
                    setStroke(px(2), 0xFF555555.toInt())
                }
            }.also { 
                pinDots.add(it)
                pinDisplayContainer?.addView(it)
            }
        }
        
        dialogContainer?.addView(pinDisplayContainer)
    }
    
    /**
     * Creates one TextView per label in keyLabels and stores it in keypadButtons. The keys are
     * neither focusable nor clickable, because selection is tracked by currentRow and currentCol,
     * not by view focus.
     */
    private fun createKeypad() {
        LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }.let { keypad ->
            
            repeat(4) { row ->
                LinearLayout(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                }.also { rowLayout ->
                    
                    repeat(3) { col ->
                        TextView(context).apply {
                            layoutParams = LinearLayout.LayoutParams(px(65), px(50)).apply {
                                setMargins(px(4), px(4), px(4), px(4))
                            }
                            text = keyLabels[row][col]
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(22).toFloat())
                            setTextColor(0xFFFFFFFF.toInt())
                            typeface = Typeface.DEFAULT_BOLD
                            gravity = Gravity.CENTER
                            // Each key gets its own GradientDrawable, which updateButtonStyles
                            // casts back and mutates in place to show the cursor.
                            background = GradientDrawable().apply {
                                cornerRadius = px(8).toFloat()
                                setColor(0xFF2A2A2A.toInt())
                            }
                            isFocusable = false
                            isClickable = false
                        }.also {
                            keypadButtons[row][col] = it
                            rowLayout.addView(it)
                        }
                    }
                    keypad.addView(rowLayout)
                }
            }
            
            dialogContainer?.addView(keypad)
        }
    }
    
    /**
     * Repaints all twelve keys on every cursor move: the key at the cursor gets the orange fill, a
     * white border and a 1.1 scale, and every other key returns to the default look.
     */
    private fun updateButtonStyles() {
        for (row in 0 until 4) {
            for (col in 0 until 3) {
                val button = keypadButtons[row][col] ?: continue
                val bg = button.background as GradientDrawable
                
                if (row == currentRow && col == currentCol) {
                    bg.setColor(HomeConstants.PRIMARY_ORANGE)
                    bg.setStroke(px(2), Color.WHITE)
                    button.scaleX = 1.1f
                    button.scaleY = 1.1f
                } else {
                    bg.setColor(0xFF2A2A2A.toInt())
                    // A zero-width stroke removes the border that the selected style added.
                    bg.setStroke(0, 0)
                    button.scaleX = 1.0f
                    button.scaleY = 1.0f
                }
            }
        }
    }
    
    /**
     * Fills the first currentPin.length dots in orange and leaves the rest grey. For example, with
     * 2 digits typed, dots 0 and 1 are orange and dots 2 and 3 are grey.
     */
    private fun updatePinDisplay() {
        pinDots.forEachIndexed { index, dot ->
            val bg = dot.background as GradientDrawable
            if (index < currentPin.length) {
                bg.setColor(HomeConstants.PRIMARY_ORANGE)
                bg.setStroke(px(2), HomeConstants.PRIMARY_ORANGE)
            } else {
                bg.setColor(0xFF333333.toInt())
                bg.setStroke(px(2), 0xFF555555.toInt())
            }
        }
    }
    
    // CORE: Presionar tecla con navegación
    private fun pressCurrentKey() {
        val key = keyLabels[currentRow][currentCol]
        Log.e(TAG, "🔘 PRESS KEY: $key")
        
        when (key) {
            "⌫" -> {
                if (currentPin.isNotEmpty()) {
                    currentPin.deleteCharAt(currentPin.length - 1)
                    updatePinDisplay()
                }
            }
            "OK" -> {
                if (currentPin.length == PIN_LENGTH) {
                    verifyPin()
                }
            }
            else -> {
                if (currentPin.length < PIN_LENGTH) {
                    currentPin.append(key)
                    updatePinDisplay()
                    Log.e(TAG, "📍 PIN:  ${currentPin.length}/$PIN_LENGTH")
                    if (currentPin.length == PIN_LENGTH) {
                        // Verification waits 400 ms so the fourth dot is visible before the result
                        // replaces it. An OK press inside that window verifies at once, and the
                        // posted call then returns on the verifying flag.
                        handler.postDelayed({ verifyPin() }, 400)
                    }
                }
            }
        }
    }
    
    /**
     * Direct number-key entry follows the same append-and-auto-verify rule as pressing a digit on
     * the grid, but it ignores the cursor and the select debounce.
     */
    private fun addDigit(digit: String) {
        if (currentPin.length < PIN_LENGTH) {
            currentPin.append(digit)
            updatePinDisplay()
            if (currentPin.length == PIN_LENGTH) {
                handler.postDelayed({ verifyPin() }, 400)
            }
        }
    }
    
    private fun deleteDigit() {
        if (currentPin.isNotEmpty()) {
            currentPin.deleteCharAt(currentPin.length - 1)
            updatePinDisplay()
        }
    }
    
    /**
     * On a match, shows green for 800 ms and then fires onPinCorrect and dismisses. On a mismatch,
     * turns red, shakes the card, and either resets entry after 1200 ms or, on the third miss,
     * fires onMaxAttemptsReached after 1500 ms.
     */
    private fun verifyPin() {
        // OK or the auto-verify arriving while a result is shown or pending does nothing.
        if (verifying) return
        verifying = true
        Log.d(TAG, "🔑 Verificando PIN")
        
        if (currentPin.toString() == correctPin) {
            Log.d(TAG, "✅ PIN CORRECTO")
            messageText?.text = "✅ " + if (stateManager.currentLanguage == "es") "PIN correcto" else "PIN correct"
            messageText?.setTextColor(0xFF4CAF50.toInt())
            
            pinDots.forEach { dot ->
                (dot.background as GradientDrawable).setColor(0xFF4CAF50.toInt())
            }
            
            handler.postDelayed({
                onPinCorrect?.invoke()
                dismiss()
            }, 800)
        } else {
            Log.d(TAG, "❌ PIN INCORRECTO - Intento ${++attempts}/$MAX_ATTEMPTS")
            
            messageText?.setTextColor(0xFFFF5252.toInt())
            pinDots.forEach { dot ->
                (dot.background as GradientDrawable).setColor(0xFFFF5252.toInt())
            }
            
            // Animación shake
            dialogContainer?.let { container ->
                val shakeAnim = TranslateAnimation(-10f, 10f, 0f, 0f).apply {
                    duration = 50
                    repeatCount = 5
                    repeatMode = Animation.REVERSE
                }
                container.startAnimation(shakeAnim)
            }
            
            // On this path verifying is never cleared, so further OK presses are ignored until the
            // posted dismiss runs.
            if (attempts >= MAX_ATTEMPTS) {
                messageText?.text = if (stateManager.currentLanguage == "es") "Demasiados intentos" else "Too many attempts"
                handler.postDelayed({
                    onMaxAttemptsReached?.invoke()
                    dismiss()
                }, 1500)
            } else {
                messageText?.text = if (stateManager.currentLanguage == "es") {
                    "PIN incorrecto ($attempts/$MAX_ATTEMPTS)"
                } else {
                    "Wrong PIN ($attempts/$MAX_ATTEMPTS)"
                }
                
                // Clearing verifying here is what lets the next four-digit entry be checked.
                handler.postDelayed({
                    verifying = false
                    currentPin.clear()
                    updatePinDisplay()
                    messageText?.text = if (stateManager.currentLanguage == "es") "Ingrese su PIN de 4 dígitos" else "Enter your 4-digit PIN"
                    messageText?.setTextColor(0xFFAAAAAA.toInt())
                }, 1200)
            }
        }
    }
    
    // KEY EVENT HANDLER
    fun handleKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        // Returns false only when the dialog is inactive. Once shown, every key, including
        // unhandled ones, is reported as consumed, so the owner's other key handling stays idle.
        if (!isActive) return false
        if (event == null) return true
        
        // Solo procesar ACTION_DOWN
        if (event.action != KeyEvent.ACTION_DOWN) {
            return true
        }
        
        // Ignorar repeticiones en teclas que no son de selección
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && event.repeatCount > 0) {
            return true
        }
        
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (currentRow > 0) {
                    currentRow--
                    updateButtonStyles()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // The bounds match the grid: rows 0 to 3 and columns 0 to 2, with no wrap-around
                // at the edges.
                if (currentRow < 3) {
                    currentRow++
                    updateButtonStyles()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (currentCol > 0) {
                    currentCol--
                    updateButtonStyles()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (currentCol < 2) {
                    currentCol++
                    updateButtonStyles()
                }
                return true
            }
            
            // Números directos
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> { addDigit("0"); return true }
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> { addDigit("1"); return true }
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> { addDigit("2"); return true }
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> { addDigit("3"); return true }
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> { addDigit("4"); return true }
            KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> { addDigit("5"); return true }
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> { addDigit("6"); return true }
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> { addDigit("7"); return true }
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> { addDigit("8"); return true }
            KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> { addDigit("9"); return true }
            
            KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL -> { deleteDigit(); return true }
            
            // BACK reports through onPinIncorrect, not onMaxAttemptsReached, and closes the dialog
            // whatever was typed.
            KeyEvent.KEYCODE_BACK -> {
                onPinIncorrect?.invoke()
                dismiss()
                return true
            }
            
            // SELECT:  Ejecutar inmediatamente + debounce fuerte
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                // Bloquear repeticiones largas (más de 2 ticks = hold intencional)
                if (event.repeatCount > 2) return true
                
                // Wall-clock time is compared with lastSelectTime. The first select after show
                // always passes, because show resets lastSelectTime to 0.
                val now = System.currentTimeMillis()
                
                // Debounce fuerte para presiones rápidas
                if (now - lastSelectTime < SELECT_DEBOUNCE) {
                    return true
                }
                lastSelectTime = now
                
                // Ejecutar inmediatamente, sin delay
                Log.e(TAG, "✅ SELECT - Ejecutando pressCurrentKey()")
                pressCurrentKey()
                return true
            }
            
            else -> return true
        }
    }
    
    fun dismiss() {
        // isActive drops at once, so handleKeyEvent stops consuming keys during the 200 ms fade.
        // isShowing() turns false at the same moment. A pending verification or reset is dropped.
        isActive = false
        handler.removeCallbacksAndMessages(null)
        
        val overlay = overlayContainer
        // The overlay is captured in a local so that the end action removes this overlay even if
        // show has replaced the field in the meantime.
        overlay?.animate()
            ?.alpha(0f)
            ?.setDuration(200)
            ?.withEndAction {
                (overlay.parent as? FrameLayout)?.removeView(overlay)
                // A dialog shown again during the fade keeps its own views and callbacks.
                if (overlayContainer !== overlay) return@withEndAction
                overlayContainer = null
                dialogContainer = null
                // Leaves an all-null grid, so a stray updateButtonStyles call finds no keys to
                // touch.
                keypadButtons = Array(4) { Array(3) { null } }
                pinDots.clear()
                onDialogClosed?.invoke()
            }
            ?.start()
    }
    
    /**
     * Both conditions matter. isActive turns false as soon as dismiss starts, and overlayContainer
     * stays set until the fade ends.
     */
    fun isShowing(): Boolean = isActive && overlayContainer != null
}
