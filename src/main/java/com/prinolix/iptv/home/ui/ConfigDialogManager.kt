/*
 * Builds a full-screen settings overlay entirely in code and controls it. The left panel holds
 * language buttons, two action buttons, an adult-content switch and a user-info grid; the right
 * panel shows the app version and a QR code. setup() must run first and attaches the hidden
 * overlay to a root container; before that, show() and hide() return early and the update methods
 * touch nothing. Taps are not applied here: they are passed out through the callback properties.
 * The update methods re-read HomeStateManager and redraw the affected views, so stored state and
 * screen agree again.
 */
package com.prinolix.iptv.home.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.utils.DateFormatter
import com.prinolix.iptv.home.utils.QRGenerator
import org.json.JSONObject

/**
 * Keeps references to every view it later rewrites. All sizes, margins and paddings are raw pixel
 * values.
 */
class ConfigDialogManager(
    private val context: Context,
    private val stateManager: HomeStateManager
) {
    
    /**
     * Assigned only in setup(). show() and hide() check isInitialized before touching it, because
     * reading a lateinit property before assignment throws.
     */
    private lateinit var configOverlay: FrameLayout
    /**
     * These view fields stay null until setup() builds the panels. The update methods use ?.
     * calls, so calling them earlier changes nothing.
     */
    private var languageLabel: TextView? = null
    private var titleView: TextView? = null
    private var adultContentLabel: TextView? = null
    private var adultStatusText: TextView? = null
    private var adultSwitch: FrameLayout? = null
    private var changeInterfaceButton: TextView? = null
    private var changePinButton: TextView? = null
    private var englishButton: TextView? = null
    private var spanishButton: TextView? = null
    private var qrLabel: TextView? = null
    private var versionLabel: TextView? = null
    /**
     * Empty until updateUserInfo() fills it with two columns of rows.
     */
    private var infoGrid: LinearLayout? = null
    
    /**
     * Bound to the main looper, so the delayed focus requests in show() and the focusOn methods
     * always run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    // Callback para notificar que el diálogo se cerró
    var onDialogClosed: (() -> Unit)? = null

    /**
     * All callbacks are optional; when one is null, the matching tap does nothing.
     * onLanguageChanged receives either "en" or "es", the codes createLanguageSelector passes to
     * createLanguageButton.
     */
    var onLanguageChanged: ((String) -> Unit)? = null
    var onAdultContentToggled: ((Boolean) -> Unit)? = null
    var onChangeInterfaceClick: (() -> Unit)? = null
    var onChangePinClick: (() -> Unit)? = null

    /**
     * Becomes true only at the end of setup(), after the overlay has been added to the root
     * container.
     */
    private var isInitialized = false

    fun isInitialized() = isInitialized
    
    /**
     * Each call creates a new overlay and a new set of child views and adds them to rootContainer.
     * The view fields then point at the newest set.
     */
    fun setup(rootContainer: FrameLayout) {
        // Crear overlay
        configOverlay = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // A dark, mostly opaque ARGB colour that dims everything behind the panel.
            setBackgroundColor(Color.parseColor("#DD000000"))
            visibility = View.GONE
            // Elevation 25 draws the overlay above rootContainer children with lower elevation;
            // the inner panel uses 30 to sit above the overlay's own shadow plane.
            setElevation(25f)
            isFocusable = true
            isFocusableInTouchMode = true
            // A tap on the dimmed area outside the panel closes the dialog with the same fade as
            // hide().
            setOnClickListener { hide() }
        }
        
        // Crear contenedor principal
        val mainContainer = createMainContainer()
        configOverlay.addView(mainContainer)
        
        rootContainer.addView(configOverlay)
        isInitialized = true
    }
    
    private fun createMainContainer(): LinearLayout {
        return LinearLayout(context).apply {
            // Fixed 1200 x 720 px, centred in the overlay. The two panels split this width by
            // their layout weights.
            layoutParams = FrameLayout.LayoutParams(1200, 720).apply {
                gravity = Gravity.CENTER
            }
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                cornerRadius = 15f
                setColor(Color.parseColor("#1A1A1A"))
                setStroke(4, HomeConstants.PRIMARY_ORANGE)
            }
            elevation = 30f
            // An empty click listener makes the panel consume taps, so taps inside it never fall
            // through to the overlay's hide() listener.
            setOnClickListener { /* Prevenir cierre */ }
            
            // Panel izquierdo (información)
            addView(createLeftPanel())
            
            // Panel derecho (QR y versión)
            addView(createRightPanel())
        }
    }
    
    private fun createLeftPanel(): LinearLayout {
        return LinearLayout(context).apply {
            // Width 0 with weight 1.4 against the right panel's 0.6 gives this panel 1.4 / 2.0 of
            // 1200 px, which is 840 px, and leaves 360 px for the right panel.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.4f)
            orientation = LinearLayout.VERTICAL
            setPadding(35, 25, 25, 25)
            
            // Título
            titleView = TextView(context).apply {
                text = "⚙ ${stateManager.getString("system_settings")}"
                textSize = 16f
                setTextColor(HomeConstants.PRIMARY_ORANGE)
                typeface = Typeface.DEFAULT_BOLD
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = 20
                }
            }
            addView(titleView)
            
            // ScrollView para contenido principal
            val scrollView = ScrollView(context).apply {
                // Height 0 with weight 1 gives the scroll area whatever height remains after the
                // title, separator and info grid. The info grid therefore stays pinned at the
                // bottom, and only the settings list scrolls.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            }
            
            val mainContent = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                
                // Selector de idioma
                addView(createLanguageSelector())
                
                // Separador
                addView(createSeparator())
                
                // Cambiar interfaz
                changeInterfaceButton = createActionButton("🎨 ${stateManager.getString("change_interface")}") {
                    onChangeInterfaceClick?.invoke()
                }
                addView(changeInterfaceButton)
                
                // Cambiar PIN para adultos
                changePinButton = createActionButton("🔒 ${stateManager.getString("change_adult_pin")}") {
                    onChangePinClick?.invoke()
                }
                addView(changePinButton)
                
                // Toggle contenido adulto
                addView(createAdultContentToggle())
            }
            
            scrollView.addView(mainContent)
            addView(scrollView)
            
            // Separador
            addView(createSeparator())
            
            // Grid de información
            infoGrid = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            addView(infoGrid)
        }
    }
    
    private fun createLanguageSelector(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 15
            }
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 5, 0, 5)
            
            // Weight 1 with zero width lets the label take all free width, which pushes the two
            // language buttons to the right edge.
            languageLabel = TextView(context).apply {
                text = "🌐 ${stateManager.getString("language")}:"
                textSize = 12f
                setTextColor(Color.parseColor("#AAAAAA"))
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            addView(languageLabel)
            
            // Botones de idioma
            val buttonsContainer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                setPadding(5, 0, 5, 0)
            }
            
            // English is added first. createLanguageButton relies on that order when it gives only
            // the "en" button a right margin.
            englishButton = createLanguageButton(stateManager.getString("english"), "en")
            spanishButton = createLanguageButton(stateManager.getString("spanish"), "es")
            
            buttonsContainer.addView(englishButton)
            buttonsContainer.addView(spanishButton)
            addView(buttonsContainer)
        }
    }
    
    private fun createLanguageButton(text: String, langCode: String): TextView {
        // Selection is fixed when the button is built. Later language changes appear only after
        // updateLanguageButtons() recolours both buttons.
        val isSelected = stateManager.currentLanguage == langCode
        return TextView(context).apply {
            this.text = text
            textSize = 11f
            setTextColor(if (isSelected) Color.WHITE else Color.parseColor("#888888"))
            typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            setPadding(20, 10, 20, 10)
            
            background = GradientDrawable().apply {
                cornerRadius = 15f
                setColor(if (isSelected) HomeConstants.PRIMARY_ORANGE else Color.parseColor("#333333"))
            }
            
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Because the English button sits to the left of the Spanish one, this margin is
                // the 10 px gap between them.
                if (langCode == "en") rightMargin = 10
            }
            
            // FOCUSABLE
            isFocusable = true
            isFocusableInTouchMode = true
            
            setOnClickListener {
                // Tapping the language that is already current fires no callback.
                if (stateManager.currentLanguage != langCode) {
                    onLanguageChanged?.invoke(langCode)
                }
            }
            
            // Focus only scales the button up by 5 % and raises it. Colours and boldness show the
            // selected language, not focus.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    elevation = 8f
                } else {
                    animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    elevation = 0f
                }
            }
        }
    }
    
    /**
     * Shared builder for the full-width action buttons. The given lambda runs on tap, and focus
     * alone switches the background and boldness.
     */
    private fun createActionButton(text: String, onClick: () -> Unit): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 13f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT
            setPadding(20, 12, 20, 12)
            background = GradientDrawable().apply {
                cornerRadius = 10f
                setColor(Color.parseColor("#2C2C2C"))
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 10
            }
            
            // FOCUSABLE
            isFocusable = true
            isFocusableInTouchMode = true
            
            setOnClickListener { onClick() }
            
            // The cast holds because background was set to a GradientDrawable above. setColor
            // changes that drawable in place, so focus and unfocus swap between orange and the
            // base grey.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    (background as GradientDrawable).setColor(HomeConstants.PRIMARY_ORANGE)
                    typeface = Typeface.DEFAULT_BOLD
                } else {
                    (background as GradientDrawable).setColor(Color.parseColor("#2C2C2C"))
                    typeface = Typeface.DEFAULT
                }
            }
        }
    }
    
    /**
     * The whole row, not the switch, is the focusable and clickable target. The label, switch and
     * status text have no click listeners, so taps on them reach the row's listener.
     */
    private fun createAdultContentToggle(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 15
            }
            gravity = Gravity.CENTER_VERTICAL
            setPadding(20, 12, 20, 12)
            background = GradientDrawable().apply {
                cornerRadius = 10f
                setColor(Color.parseColor("#2C2C2C"))
            }
            
            // FOCUSABLE
            isFocusable = true
            isFocusableInTouchMode = true
            
            adultContentLabel = TextView(context).apply {
                text = "🔞 ${stateManager.getString("adult_content")}"
                textSize = 13f
                setTextColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            addView(adultContentLabel)
            
            // Switch personalizado
            adultSwitch = createSwitch()
            addView(adultSwitch)
            
            adultStatusText = TextView(context).apply {
                // Status text is taken from adultContentEnabled at build time; both
                // updateAdultContentToggle() and updateTexts() rewrite it later.
                text = stateManager.getString(if (stateManager.adultContentEnabled) "enabled" else "disabled")
                textSize = 13f
                setTextColor(if (stateManager.adultContentEnabled) HomeConstants.PRIMARY_ORANGE else Color.parseColor("#888888"))
                typeface = Typeface.DEFAULT_BOLD
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            addView(adultStatusText)
            
            setOnClickListener {
                // This passes the inverse of the current value and changes nothing here. Once the
                // caller has stored it, updateAdultContentToggle() redraws the row.
                onAdultContentToggled?.invoke(!stateManager.adultContentEnabled)
            }
            
            // Focus lightens the row and scales it by 2 %; unfocus restores the base grey and
            // normal size.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    (background as GradientDrawable).setColor(Color.parseColor("#3C3C3C"))
                    animate().scaleX(1.02f).scaleY(1.02f).setDuration(150).start()
                } else {
                    (background as GradientDrawable).setColor(Color.parseColor("#2C2C2C"))
                    animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
            }
        }
    }
    
    /**
     * Builds the switch from three children stacked in a 120 x 48 px frame: track, ON/OFF label,
     * then thumb. The thumb is added last, so it draws on top.
     */
    private fun createSwitch(): FrameLayout {
        val switchContainer = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(120, 48).apply {
                rightMargin = 15
            }
        }
        
        // The track is 40 px tall and centred in the 48 px frame. A corner radius of 20, half its
        // height, gives it fully rounded ends.
        val track = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                40
            ).apply {
                gravity = Gravity.CENTER
            }
            background = GradientDrawable().apply {
                cornerRadius = 20f
                setColor(if (stateManager.adultContentEnabled) HomeConstants.PRIMARY_ORANGE else Color.parseColor("#666666"))
            }
        }
        switchContainer.addView(track)
        
        val text = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            gravity = Gravity.CENTER_VERTICAL
            this.text = if (stateManager.adultContentEnabled) "ON" else "OFF"
            textSize = 11f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            // Padding keeps the label on the side the thumb leaves free. When ON, the text starts
            // 15 px from the left and the thumb sits on the right. When OFF, the text starts at 50
            // px, just past the thumb, which spans 8 to 44 px.
            setPadding(
                if (stateManager.adultContentEnabled) 15 else 50,
                0,
                if (stateManager.adultContentEnabled) 50 else 15,
                0
            )
        }
        switchContainer.addView(text)
        
        val thumb = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(36, 36).apply {
                gravity = Gravity.CENTER_VERTICAL
                // With a 36 px thumb in a 120 px frame, a margin of 76 leaves 120 − 76 − 36 = 8 px
                // on the right, mirroring the 8 px left margin used when off.
                leftMargin = if (stateManager.adultContentEnabled) 76 else 8
            }
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.WHITE)
            }
            elevation = 6f
        }
        switchContainer.addView(thumb)
        
        // updateAdultContentToggle() finds the three parts only through this map, so the keys
        // "thumb", "track" and "text" must match there.
        switchContainer.tag = mapOf("thumb" to thumb, "track" to track, "text" to text)
        
        return switchContainer
    }
    
    /**
     * A 1 px grey line, used twice: between the language row and the action buttons, and above the
     * info grid.
     */
    private fun createSeparator(): View {
        return View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
            ).apply {
                topMargin = 5
                bottomMargin = 15
            }
            setBackgroundColor(Color.parseColor("#333333"))
        }
    }
    
    private fun createRightPanel(): LinearLayout {
        return LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.6f)
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(20, 25, 30, 25)
            
            // Versión
            versionLabel = TextView(context).apply {
                // The version is read once here; updateTexts() calls getAppVersionName() again
                // when it relabels this view.
                text = "${stateManager.getString("version")}: ${getAppVersionName()}"
                textSize = 11f
                setTextColor(HomeConstants.PRIMARY_ORANGE)
                gravity = Gravity.END
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = 15
                }
            }
            addView(versionLabel)
            
            // QR Code
            val qrContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            
            qrLabel = TextView(context).apply {
                text = stateManager.getString("scan_to_access")
                textSize = 11f
                setTextColor(Color.parseColor("#BBBBBB"))
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = 12
                }
            }
            qrContainer.addView(qrLabel)
            
            // QR Frame
            val qrFrame = FrameLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(150, 150)
                background = GradientDrawable().apply {
                    cornerRadius = 12f
                    setColor(Color.WHITE)
                    setStroke(3, HomeConstants.PRIMARY_ORANGE)
                }
                setPadding(8, 8, 8, 8)
            }
            
            val qrImage = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            
            // The same string is both encoded into the QR image and printed under it, so the two
            // always match.
            val qrUrl = "https://portal.example/"
            // If generateWithColor returns null, the image stays empty while the white frame and
            // URL text are still shown.
            val qrBitmap = QRGenerator.generateWithColor(qrUrl, HomeConstants.PRIMARY_ORANGE, Color.WHITE)
            qrBitmap?.let { qrImage.setImageBitmap(it) }
            
            qrFrame.addView(qrImage)
            qrContainer.addView(qrFrame)
            
            val urlText = TextView(context).apply {
                text = qrUrl
                textSize = 10f
                setTextColor(HomeConstants.PRIMARY_ORANGE)
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 12
                }
            }
            qrContainer.addView(urlText)
            
            addView(qrContainer)
        }
    }
    
    /**
     * Returns "1.0.0" when versionName is null or when the package lookup throws
     * NameNotFoundException.
     */
    private fun getAppVersionName(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (e: PackageManager.NameNotFoundException) {
            "1.0.0"
        }
    }
    
    /**
     * Returns silently before setup(). configDialogShown becomes true at once, whereas hide()
     * clears it only after its fade ends.
     */
    fun show() {
        if (!isInitialized) return
        
        stateManager.configDialogShown = true
        configOverlay.visibility = View.VISIBLE
        // The overlay's alpha starts at 1, so the first show has no visible fade. After hide() has
        // left alpha at 0, this fades the overlay in over 300 ms.
        configOverlay.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
        
        // The 350 ms delay runs just past the 300 ms fade. Focus then lands on the English button,
        // so remote navigation starts inside the dialog.
        handler.postDelayed({
            englishButton?.requestFocus()
        }, 350)
    }
    
    fun hide() {
        if (!isInitialized) return
        
        // The overlay stays visible, and the state flags stay set, until the 300 ms fade finishes.
        // Only then is it set to GONE and the state and callback updated.
        configOverlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                configOverlay.visibility = View.GONE
                stateManager.configDialogShown = false
                // The dialog leaves navigation unpaused on close, although nothing in this class
                // sets navigationPaused to true.
                stateManager.navigationPaused = false
                onDialogClosed?.invoke()
            }
            .start()
    }
    
    /**
     * Relabels and recolours both language buttons from currentLanguage, mirroring
     * createLanguageButton's styles. The background casts hold because that builder set
     * GradientDrawables. A language other than "en" or "es" leaves both buttons unselected.
     */
    fun updateLanguageButtons() {
        englishButton?.apply {
            text = stateManager.getString("english")
            setTextColor(if (stateManager.currentLanguage == "en") Color.WHITE else Color.parseColor("#888888"))
            typeface = if (stateManager.currentLanguage == "en") Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            (background as GradientDrawable).setColor(
                if (stateManager.currentLanguage == "en") HomeConstants.PRIMARY_ORANGE else Color.parseColor("#333333")
            )
        }
        spanishButton?.apply {
            text = stateManager.getString("spanish")
            setTextColor(if (stateManager.currentLanguage == "es") Color.WHITE else Color.parseColor("#888888"))
            typeface = if (stateManager.currentLanguage == "es") Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            (background as GradientDrawable).setColor(
                if (stateManager.currentLanguage == "es") HomeConstants.PRIMARY_ORANGE else Color.parseColor("#333333")
            )
        }
    }
    
    /**
     * Redraws the switch and the status text from the stored setting, with the sizes and colors
     * createSwitch and createAdultContentToggle use.
     */
    fun updateAdultContentToggle() {
        // Read once, so the status text, track, label and thumb all reflect the same value.
        val enabled = stateManager.adultContentEnabled
        adultStatusText?.apply {
            text = stateManager.getString(if (enabled) "enabled" else "disabled")
            setTextColor(if (enabled) HomeConstants.PRIMARY_ORANGE else Color.parseColor("#888888"))
        }
        // The status text is already updated at this point. If the switch or its tag map is
        // missing, the method returns before the casts below.
        val parts = adultSwitch?.tag as? Map<*, *> ?: return
        ((parts["track"] as View).background as GradientDrawable)
            .setColor(if (enabled) HomeConstants.PRIMARY_ORANGE else Color.parseColor("#666666"))
        (parts["text"] as TextView).apply {
            text = if (enabled) "ON" else "OFF"
            setPadding(if (enabled) 15 else 50, 0, if (enabled) 50 else 15, 0)
        }
        (parts["thumb"] as View).apply {
            // Assigning layoutParams back, instead of only mutating the object, makes the view
            // request a new layout, so the thumb actually moves between 8 and 76 px.
            layoutParams = (layoutParams as FrameLayout.LayoutParams).apply { leftMargin = if (enabled) 76 else 8 }
        }
    }

    /**
     * Re-reads every fixed label through getString after a language change. Language button labels
     * are handled by updateLanguageButtons(), and info-grid labels change only when
     * updateUserInfo() runs again.
     */
    fun updateTexts() {
        titleView?.text = "⚙ ${stateManager.getString("system_settings")}"
        languageLabel?.text = "🌐 ${stateManager.getString("language")}:"
        changeInterfaceButton?.text = "🎨 ${stateManager.getString("change_interface")}"
        changePinButton?.text = "🔒 ${stateManager.getString("change_adult_pin")}"
        adultContentLabel?.text = "🔞 ${stateManager.getString("adult_content")}"
        adultStatusText?.text = stateManager.getString(if (stateManager.adultContentEnabled) "enabled" else "disabled")
        versionLabel?.text = "${stateManager.getString("version")}: ${getAppVersionName()}"
        qrLabel?.text = stateManager.getString("scan_to_access")
    }
    
    /**
     * Rebuilds the info grid on each call; removeAllViews() first keeps repeated calls from
     * stacking rows. The left column shows device, user and password rows; the right column shows
     * registration, profile and expiry rows.
     */
    fun updateUserInfo(userData: JSONObject?, uniqueID: String, usuario: String, expirationDate: String) {
        infoGrid?.removeAllViews()
        
        // Columna izquierda (Usuario)
        val leftColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                rightMargin = 15
            }
        }
        
        // Columna derecha (Perfil)
        val rightColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        
        // With userData, username and password come from JSON, falling back to "N/A" and "****"
        // when a key is missing. Expiry is read from the JSON, and the expirationDate parameter is
        // not used in this branch.
        if (userData != null) {
            leftColumn.addView(createInfoRow("🔧 ${stateManager.getString("device_id")}:", uniqueID))
            leftColumn.addView(createInfoRow("👤 ${stateManager.getString("username")}:", userData.optString("usuario", "N/A")))
            leftColumn.addView(createInfoRow("🔑 ${stateManager.getString("password")}:", userData.optString("contrasenia", "****")))
            
            val registerDate = userData.optString("fecha_registro", "")
            // Date rows are skipped for empty strings. For example, JSON without "fecha_registro"
            // yields a right column that starts with the profile row.
            if (registerDate.isNotEmpty()) {
                rightColumn.addView(createInfoRow("📅 ${stateManager.getString("registered")}:", DateFormatter.format(registerDate, stateManager.currentLanguage)))
            }
            
            rightColumn.addView(createInfoRow("📱 ${stateManager.getString("profile")}:", usuario))
            
            val expirationDateStr = userData.optString("fecha_vencimineto", "")
            if (expirationDateStr.isNotEmpty()) {
                rightColumn.addView(createInfoRow("⏰ ${stateManager.getString("expires")}:", DateFormatter.format(expirationDateStr, stateManager.currentLanguage)))
            }
        } else {
            // Without userData, the username and password show fixed placeholders. uniqueID and
            // usuario appear in both branches.
            leftColumn.addView(createInfoRow("🔧 ${stateManager.getString("device_id")}:", uniqueID))
            leftColumn.addView(createInfoRow("👤 ${stateManager.getString("username")}:", "N/A"))
            leftColumn.addView(createInfoRow("🔑 ${stateManager.getString("password")}:", "****"))
            rightColumn.addView(createInfoRow("📱 ${stateManager.getString("profile")}:", usuario))
            // Only here does the expirationDate parameter supply the expiry row, formatted with
            // the current language.
            if (expirationDate.isNotEmpty()) {
                rightColumn.addView(createInfoRow("⏰ ${stateManager.getString("expires")}:", DateFormatter.format(expirationDate, stateManager.currentLanguage)))
            }
        }
        
        infoGrid?.addView(leftColumn)
        infoGrid?.addView(rightColumn)
    }

    /**
     * Builds one label-over-value block: a small grey label, then the value in bold white, with 10
     * px below each block.
     */
    private fun createInfoRow(label: String, value: String): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 10
            }
            
            val labelView = TextView(context).apply {
                text = label
                textSize = 9f
                setTextColor(Color.parseColor("#888888"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = 2
                }
            }
            addView(labelView)
            
            val valueView = TextView(context).apply {
                text = value
                // The device-id row is recognised because its label contains the localised
                // device_id text. Its value gets smaller text and may wrap onto two lines; every
                // other value uses 11 sp.
                textSize = if (label.contains(stateManager.getString("device_id"))) 9f else 11f
                setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                if (label.contains(stateManager.getString("device_id"))) {
                    isSingleLine = false
                    maxLines = 2
                    ellipsize = null
                }
            }
            addView(valueView)
        }
    }
    
    /**
     * Posts the focus request 100 ms later on the main thread instead of focusing at once. If the
     * button was never built, the ?. call skips it.
     */
    fun focusOnChangePinButton() {
        handler.postDelayed({
            changePinButton?.requestFocus()
        }, 100)
    }
    
    /**
     * Same 100 ms deferred focus, applied to the change-interface button.
     */
    fun focusOnChangeInterfaceButton() {
        handler.postDelayed({
            changeInterfaceButton?.requestFocus()
        }, 100)
    }
}
