/*
 * Shows a full-screen overlay where the user types the current adult PIN and a new PIN twice,
 * checks the entries and sends the new PIN through userRepository.updatePin. show() builds the
 * view tree: createDialogContainer registers the three fields and two buttons in
 * focusableElements, then setupKeyListener maps D-pad keys onto positions in that list.
 * handlePinChange runs the checks in a fixed order and counts wrong current-PIN entries in
 * pinChangeAttempts, which can set stateManager.pinChangeBlockedUntil. A server success stores the
 * new PIN in stateManager.adultPin, and close() removes the overlay and reports the outcome to the
 * callback given to show().
 */
package com.prinolix.iptv.home.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.UserData
import com.prinolix.iptv.home.api.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One instance can be shown more than once, and the attempt counter carries over between shows.
 * show() must run first, because it sets the lateinit dialogOverlay that setupKeyListener and
 * close() use.
 */
class ChangePinDialog(
    private val context: Context,
    private val stateManager: HomeStateManager,
    private val userRepository: UserRepository,
    private val userData: UserData
) {
    /**
     * Main-looper handler for the delayed first focus and for the delayed close() calls after a
     * success or a block.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var dialogOverlay: FrameLayout
    /**
     * Set on each show() and called by close() with true only after the server accepts the new
     * PIN.
     */
    private var onComplete: ((Boolean) -> Unit)? = null

    /**
     * Navigation order, fixed by insertion in createDialogContainer: 0 current PIN, 1 new PIN, 2
     * confirm, 3 cancel, 4 change. The key listener's index checks (3, 4, >= 3) rely on this
     * order.
     */
    private val focusableElements = mutableListOf<View>()
    /**
     * Index into focusableElements of the focused view. The focus wrapper in setupKeyListener
     * updates it whenever a view gains focus, including by touch.
     */
    private var currentFocusIndex = 0
    /**
     * Wrong current-PIN entries. At 3 a block is set and the dialog closes. Only a change or a block
     * resets it, so closing and reopening the dialog keeps the attempts already used.
     */
    private var pinChangeAttempts = 0

    fun show(rootContainer: FrameLayout, callback: (Boolean) -> Unit) {
        // The callback is replaced, so only the most recent show() caller is told the result.
        onComplete = callback
        // Cleared because createDialogContainer appends to the list. A second show() would
        // otherwise keep the views of the previous overlay, and indices 3 and 4 would point at
        // stale buttons.
        focusableElements.clear()

        dialogOverlay = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Nearly opaque black, with alpha FA out of FF.
            setBackgroundColor(Color.parseColor("#FA000000"))
            // A high elevation draws the overlay above its siblings in rootContainer.
            elevation = 500f
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            // Consuming every touch keeps taps from reaching the screen behind the overlay.
            setOnTouchListener { _, _ -> true }
        }

        // The fields and buttons are created here, which fills focusableElements before
        // setupKeyListener reads it.
        val dialogContainer = createDialogContainer()
        dialogOverlay.addView(dialogContainer)

        // Starts at 90% size and fully transparent, then grows to full size and opacity over 250
        // ms.
        dialogContainer.scaleX = 0.9f
        dialogContainer.scaleY = 0.9f
        dialogContainer.alpha = 0f
        dialogContainer.animate()
            .scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(250)
            .setInterpolator(DecelerateInterpolator())
            .start()

        rootContainer.addView(dialogOverlay)

        // The delay of 300 ms is longer than the 250 ms entry animation, so the current-PIN field
        // gets focus after the overlay is attached and visible.
        handler.postDelayed({
            focusableElements.firstOrNull()?.requestFocus()
        }, 300)

        // Must follow createDialogContainer. The focus wrappers it installs chain to the style
        // listeners the field and button builders have already set, so a later
        // setOnFocusChangeListener would replace them.
        setupKeyListener()
    }

    /**
     * Builds a fixed 620 x 550 pixel panel and creates every control that handlePinChange later
     * reads or updates. The click handler of the change button captures the fields and status
     * views by reference.
     */
    private fun createDialogContainer(): FrameLayout {
        return FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                620,
                550,
                Gravity.CENTER
            )
            isFocusable = true
            isFocusableInTouchMode = true

            val mainLayout = LinearLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                orientation = LinearLayout.VERTICAL

                background = GradientDrawable().apply {
                    cornerRadius = 20f
                    setColor(Color.parseColor("#1E1E1E"))
                    setStroke(3, HomeConstants.PRIMARY_ORANGE)
                }

                setPadding(45, 35, 45, 30)
                elevation = 505f
            }

            // The title comes from stateManager.getString, while the other labels pick between
            // Spanish and English inline from currentLanguage.
            val titleText = TextView(context).apply {
                text = "🔐 ${stateManager.getString("change_adult_pin")}"
                textSize = 19f
                setTextColor(HomeConstants.PRIMARY_ORANGE)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 18 }
            }
            mainLayout.addView(titleText)

            // Remaining attempts are MAX_PIN_ATTEMPTS minus pinChangeAttempts. With a limit of 3
            // and one wrong entry kept from an earlier show, it reads "Attempts: 2" in amber. With
            // no wrong entries it stays hidden.
            val attemptsText = TextView(context).apply {
                text = if (stateManager.currentLanguage == "es")
                    "Intentos:  ${HomeStateManager.MAX_PIN_ATTEMPTS - pinChangeAttempts}"
                else
                    "Attempts: ${HomeStateManager.MAX_PIN_ATTEMPTS - pinChangeAttempts}"

                textSize = 10f
                setTextColor(Color.parseColor(if (pinChangeAttempts > 0) "#FFAA00" else "#888888"))
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
                visibility = if (pinChangeAttempts > 0) View.VISIBLE else View.GONE
            }
            mainLayout.addView(attemptsText)

            val fieldsLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                setPadding(15, 0, 15, 0)
            }

            // Each field is added to focusableElements before its labelled wrapper, which keeps
            // indices 0 to 2 in screen order.
            val currentPinField = createPinField(if (stateManager.currentLanguage == "es") "PIN Actual:" else "Current PIN:")
            focusableElements.add(currentPinField)
            fieldsLayout.addView(createFieldWithLabel(if (stateManager.currentLanguage == "es") "PIN Actual:" else "Current PIN:", currentPinField))

            val newPinField = createPinField(if (stateManager.currentLanguage == "es") "PIN Nuevo:" else "New PIN:")
            focusableElements.add(newPinField)
            fieldsLayout.addView(createFieldWithLabel(if (stateManager.currentLanguage == "es") "PIN Nuevo:" else "New PIN:", newPinField))

            val confirmField = createPinField(if (stateManager.currentLanguage == "es") "Confirmar PIN:" else "Confirm PIN:")
            focusableElements.add(confirmField)
            fieldsLayout.addView(createFieldWithLabel(if (stateManager.currentLanguage == "es") "Confirmar PIN:" else "Confirm PIN:", confirmField))

            mainLayout.addView(fieldsLayout)

            // Hidden until the first press of the change button. The fixed height of 25 pixels
            // keeps the layout from shifting when messages change.
            val statusMessage = TextView(context).apply {
                text = ""
                textSize = 11f
                setTextColor(Color.RED)
                gravity = Gravity.CENTER
                typeface = Typeface.DEFAULT_BOLD
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    25
                ).apply { topMargin = 5 }
            }
            mainLayout.addView(statusMessage)

            val progressBar = ProgressBar(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    30,
                    30
                ).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = 5
                    bottomMargin = 5
                }
                // Tints the spinner to the theme orange. It is shown only while updatePin is
                // running.
                indeterminateDrawable.setTint(HomeConstants.PRIMARY_ORANGE)
                visibility = View.GONE
            }
            mainLayout.addView(progressBar)

            // A weighted spacer with zero height takes the leftover vertical space and pins the
            // buttons to the bottom of the panel.
            mainLayout.addView(View(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            })

            val btnLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    50
                ).apply { topMargin = 10 }
                gravity = Gravity.CENTER
            }

            // Cancel reports false through close().
            val btnCancel = createButton(if (stateManager.currentLanguage == "es") "CANCELAR" else "CANCEL", Color.parseColor("#666666")) { close(false) }
            focusableElements.add(btnCancel)
            btnLayout.addView(btnCancel)

            // Reads the field text at press time, not at build time.
            val btnChange = createButton(if (stateManager.currentLanguage == "es") "CAMBIAR PIN" else "CHANGE PIN", HomeConstants.PRIMARY_ORANGE) {
                handlePinChange(
                    currentPinField.text.toString(),
                    newPinField.text.toString(),
                    confirmField.text.toString(),
                    statusMessage,
                    progressBar,
                    attemptsText,
                    currentPinField
                )
            }
            // The change button is the last element, index 4. Right arrow moves to it from Cancel,
            // and left arrow moves back.
            focusableElements.add(btnChange)
            btnLayout.addView(btnChange)

            mainLayout.addView(btnLayout)
            addView(mainLayout)
        }
    }

    /**
     * Styled numeric field with focus highlighting.
     */
    private fun createPinField(hint: String): EditText {
        return EditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                48
            ).apply { bottomMargin = 15 }

            background = GradientDrawable().apply {
                cornerRadius = 10f
                setColor(Color.parseColor("#2A2A2A"))
                setStroke(2, Color.parseColor("#555555"))
            }

            setPadding(15, 12, 15, 12)
            setTextColor(Color.WHITE)
            textSize = 16f
            // A numeric keyboard with password masking, so digits are hidden as they are typed.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // Caps entry at 4 characters. The length check in handlePinChange therefore only ever
            // catches PINs shorter than 4.
            filters = arrayOf(InputFilter.LengthFilter(4))
            gravity = Gravity.CENTER
            this.hint = "••••"
            setHintTextColor(Color.parseColor("#666666"))
            isFocusable = true
            isFocusableInTouchMode = true

            // Rebuilds the background on each focus change: a lighter fill and an orange border
            // when focused. setupKeyListener later wraps this listener instead of replacing it.
            setOnFocusChangeListener { _, hasFocus ->
                background = GradientDrawable().apply {
                    cornerRadius = 10f
                    if (hasFocus) {
                        setColor(Color.parseColor("#333333"))
                        setStroke(2, HomeConstants.PRIMARY_ORANGE)
                    } else {
                        setColor(Color.parseColor("#2A2A2A"))
                        setStroke(2, Color.parseColor("#555555"))
                    }
                }
            }
        }
    }

    /**
     * Stacks a grey caption above the given field in a vertical layout.
     */
    private fun createFieldWithLabel(label: String, field: EditText): LinearLayout {
        return LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL

            addView(TextView(context).apply {
                text = label
                textSize = 12f
                setTextColor(Color.parseColor("#CCCCCC"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 6 }
            })

            addView(field)
        }
    }

    /**
     * Builds a rounded, focusable TextView that acts as a button, calling onClick on a click or on
     * Enter through the key listener.
     */
    private fun createButton(text: String, bgColor: Int, onClick: () -> Unit): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 14f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(35, 0, 35, 0)
            gravity = Gravity.CENTER

            background = GradientDrawable().apply {
                cornerRadius = 22f
                setColor(bgColor)
            }

            // Width follows the text and height fills the 50-pixel button row. Every button gets a
            // 15-pixel right margin.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ).apply { rightMargin = 15 }

            isFocusable = true
            isFocusableInTouchMode = true
            setOnClickListener { onClick() }

            // The cast holds because the background was set to a GradientDrawable above. A focused
            // orange button turns SELECTED_ORANGE, any other turns #888888, and both grow to 105%.
            // Losing focus restores bgColor and scale 1.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    (background as GradientDrawable).setColor(if (bgColor == HomeConstants.PRIMARY_ORANGE) HomeConstants.SELECTED_ORANGE else Color.parseColor("#888888"))
                    animate().scaleX(1.05f).scaleY(1.05f).setDuration(100).start()
                } else {
                    (background as GradientDrawable).setColor(bgColor)
                    animate().scaleX(1f).scaleY(1f).setDuration(100).start()
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: all fields filled, current PIN
     * correct, new PIN of length 4, confirmation equal, new PIN different from the old one.
     * Because the current PIN is checked second, a wrong current PIN costs an attempt even when
     * the new-PIN fields are also invalid.
     */
    private fun handlePinChange(
        currentPin: String,
        newPin: String,
        confirmPin: String,
        statusMessage: TextView,
        progressBar: ProgressBar,
        attemptsText: TextView,
        currentPinField: EditText
    ) {
        // Shown on the first press and never hidden again, so each later message replaces the
        // previous one in place.
        statusMessage.visibility = View.VISIBLE

        if (currentPin.isEmpty() || newPin.isEmpty() || confirmPin.isEmpty()) {
            showError(statusMessage, if (stateManager.currentLanguage == "es") "⚠ Complete todos" else "⚠ Fill all fields")
            return
        }

        // Compared locally against stateManager.adultPin. No server call is made until every check
        // passes.
        if (currentPin != stateManager.adultPin) {
            pinChangeAttempts++

            if (pinChangeAttempts >= HomeStateManager.MAX_PIN_ATTEMPTS) {
                // Converts BLOCK_DURATION_MINUTES to milliseconds from now. For example, 30
                // minutes adds 30 * 60 * 1000 = 1,800,000 ms.
                stateManager.pinChangeBlockedUntil = System.currentTimeMillis() + (HomeStateManager.BLOCK_DURATION_MINUTES * 60 * 1000)
                showError(statusMessage, if (stateManager.currentLanguage == "es") "⛔ Bloqueado 30min" else "⛔ Blocked 30min")
                // The 2-second delay leaves the message readable. close(false) then sees the
                // counter at the limit and resets it.
                handler.postDelayed({ close(false) }, 2000)
                return
            }

            showError(statusMessage, if (stateManager.currentLanguage == "es") "❌ PIN incorrecto" else "❌ Wrong PIN")
            // Keeps the counter text in step with the one built in createDialogContainer, and
            // shows it now that at least one attempt has been used.
            attemptsText.text = if (stateManager.currentLanguage == "es") "Intentos:  ${HomeStateManager.MAX_PIN_ATTEMPTS - pinChangeAttempts}" else "Attempts: ${HomeStateManager.MAX_PIN_ATTEMPTS - pinChangeAttempts}"
            attemptsText.visibility = View.VISIBLE
            // Clears the wrong entry and puts focus back on it. The focus wrapper also moves
            // currentFocusIndex to 0.
            currentPinField.setText("")
            currentPinField.requestFocus()
            shakeView(currentPinField)
            return
        }

        if (newPin.length != 4) {
            showError(statusMessage, if (stateManager.currentLanguage == "es") "⚠ 4 dígitos" else "⚠ 4 digits")
            return
        }

        if (newPin != confirmPin) {
            showError(statusMessage, if (stateManager.currentLanguage == "es") "❌ No coinciden" else "❌ Don't match")
            return
        }

        if (newPin == currentPin) {
            showError(statusMessage, if (stateManager.currentLanguage == "es") "⚠ Use diferente" else "⚠ Use different")
            return
        }

        // The hourglass is shown in orange while waiting, and showError or the success branch
        // later replaces it with its own color.
        statusMessage.text = "⏳"
        statusMessage.setTextColor(HomeConstants.PRIMARY_ORANGE)
        progressBar.visibility = View.VISIBLE

        // Disables and dims all five controls so the request cannot be started twice while it
        // runs.
        focusableElements.forEach { it.isEnabled = false; it.alpha = 0.5f }

        // Launches on the main dispatcher, so the view changes after updatePin returns run on the
        // UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            // Only the success flag of the returned pair is used. The new PIN is sent for
            // userData.idUsuario.
            val (success, _) = userRepository.updatePin(
                "https://backend.example/",
                userData.idUsuario,
                newPin
            )

            progressBar.visibility = View.GONE

            if (success) {
                // The local PIN changes only after the server reports success, so a failure leaves
                // the old PIN valid.
                stateManager.adultPin = newPin
                statusMessage.text = "✅ OK"
                statusMessage.setTextColor(Color.parseColor("#4CAF50"))
                // The controls stay disabled during the 1.5-second pause before close(true)
                // reports success.
                handler.postDelayed({ close(true) }, 1500)
            } else {
                // On failure the attempt counter is not changed and the controls are enabled
                // again, so the user can retry with the same entries.
                showError(statusMessage, "❌ Error")
                focusableElements.forEach { it.isEnabled = true; it.alpha = 1f }
            }
        }
    }

    /**
     * Sets red text and shakes the message. The color also overrides the orange left by the
     * waiting state.
     */
    private fun showError(statusMessage: TextView, message: String) {
        statusMessage.text = message
        statusMessage.setTextColor(Color.parseColor("#FF4444"))
        shakeView(statusMessage)
    }

    /**
     * Five chained 50 ms steps move the view to -15, 15, -10, 10 and then 0 pixels, about 250 ms
     * in all. Each step starts in the end action of the one before, and the view ends at
     * translation 0.
     */
    private fun shakeView(view: View) {
        view.animate()
            .translationX(-15f).setDuration(50)
            .withEndAction {
                view.animate()
                    .translationX(15f).setDuration(50)
                    .withEndAction {
                        view.animate()
                            .translationX(-10f).setDuration(50)
                            .withEndAction {
                                view.animate()
                                    .translationX(10f).setDuration(50)
                                    .withEndAction {
                                        view.animate().translationX(0f).setDuration(50).start()
                                    }
                                    .start()
                            }
                            .start()
                    }
                    .start()
            }
            .start()
    }

    /**
     * Adds D-pad navigation over focusableElements and keeps currentFocusIndex in line with the
     * real focus.
     */
    private fun setupKeyListener() {
        // Keys reach the focused view's listener, so the fields and buttons carry it as well as
        // the overlay.
        val keyListener = View.OnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Only key-down events are handled. Key-up events return false, so each press acts
                // once.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Up and down walk the list linearly, fields first, then Cancel and
                        // Change. They stop at either end but still consume the key.
                        if (currentFocusIndex > 0) focusableElements[--currentFocusIndex].requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (currentFocusIndex < focusableElements.size - 1) focusableElements[++currentFocusIndex].requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Left and right only move between the two buttons at indices 3 and 4. On
                        // a field they do nothing but are still consumed, so the text cursor does
                        // not move.
                        if (currentFocusIndex == 4) {
                            currentFocusIndex = 3
                            focusableElements[currentFocusIndex].requestFocus()
                        }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (currentFocusIndex == 3) {
                            currentFocusIndex = 4
                            focusableElements[currentFocusIndex].requestFocus()
                        }
                        true
                    }
                    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                        // Enter or center clicks only a button. On a field the key is consumed
                        // with no action.
                        if (currentFocusIndex >= 3) focusableElements[currentFocusIndex].performClick()
                        true
                    }
                    KeyEvent.KEYCODE_BACK -> {
                        // Back always cancels, even while updatePin is running.
                        close(false)
                        true
                    }
                    else -> false
                }
            } else false
        }
        dialogOverlay.setOnKeyListener(keyListener)
        // Every element gets the same listener, so navigation works whichever view holds focus.
        focusableElements.forEach { it.setOnKeyListener(keyListener) }

        // The index is captured per view, so focus gained by any means, such as a touch or
        // requestFocus after a wrong PIN, updates currentFocusIndex.
        focusableElements.forEachIndexed { index, view ->
            val originalFocusListener = view.onFocusChangeListener
            view.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) currentFocusIndex = index
                // Chains to the styling listener set when the view was built, so highlight and
                // scale effects still apply.
                originalFocusListener?.onFocusChange(v, hasFocus)
            }
        }
    }

    private fun close(success: Boolean) {
        // A second close(), such as the delayed one after a cancel or a reply after the dialog is
        // gone, finds the overlay removed and does nothing, so the callback fires once.
        val parent = dialogOverlay.parent as? FrameLayout ?: return
        // Attempts survive a cancel. After a change or a block a later show() starts at 3; the
        // block time set through stateManager is not reset.
        if (success || pinChangeAttempts >= HomeStateManager.MAX_PIN_ATTEMPTS) pinChangeAttempts = 0
        // Removes the whole overlay, including the key listeners attached to its views.
        parent.removeView(dialogOverlay)
        // Reports true only after a server-confirmed change, and false for a cancel, a back press
        // or a block.
        onComplete?.invoke(success)
    }
}
