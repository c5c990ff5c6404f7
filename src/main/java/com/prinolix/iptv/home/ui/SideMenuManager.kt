/*
 * Builds a side menu on top of a FrameLayout and animates it. The menu has three parts: a small
 * column of three icons, a wider panel with a profile header and five options, and a dark gradient
 * overlay behind the panel. setup must run first, because it creates the lateinit views that every
 * other method uses. expand and collapse swap the icon column for the panel with a scale-and-fade
 * animation. Both use the shared HomeStateManager flags isAnimating and sideMenuOpen to ignore
 * calls while a transition runs or when the menu is already in the target state. Actions leave
 * through the callback properties.
 */
package com.prinolix.iptv.home.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.prinolix.iptv.R
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager

import kotlin.collections.getOrNull

class SideMenuManager(
    private val context: Context,
    private val stateManager: HomeStateManager
) {
    /**
     * Assigned in setup; reading any of these lateinit views before setup has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var miniSideMenu: LinearLayout
    lateinit var expandedSideMenu: LinearLayout
    lateinit var sideMenuOverlay: View
    /**
     * Holds the icons in menuItems order (search, main-menu, my-space), so index 1 is the
     * main-menu icon that expand uses as its zoom anchor.
     */
    val miniMenuIcons = mutableListOf<View>()
    /**
     * Index 0 is the profile header and indexes 1 to 5 are the options in menuOptions order, so
     * index 2 is the main-menu row that expand focuses.
     */
    val expandedMenuItems = mutableListOf<View>()
    lateinit var profileImageView: ImageView
    lateinit var profileNameView: TextView
    
    /**
     * Receives action keys such as "search" or "exit". The mini main-menu icon never reaches it
     * because it toggles the panel directly, while the expanded main-menu row does forward
     * "main-menu".
     */
    var onMenuAction: ((String) -> Unit)? = null
    var onProfileClick: (() -> Unit)? = null
    var onMenuCollapsed: (() -> Unit)? = null
    var onMenuExpanded: (() -> Unit)? = null

    /**
     * Adds the overlay first and the two menus after it; their elevations (11 against 12) also
     * keep the overlay beneath both menus.
     */
    fun setup(rootContainer: FrameLayout) {
        setupOverlay(rootContainer)
        setupMiniMenu(rootContainer)
        setupExpandedMenu(rootContainer)
    }

    private fun setupOverlay(rootContainer: FrameLayout) {
        sideMenuOverlay = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Overlay avec dégradé de gauche à droite
            val gradient = android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(
                            Color.parseColor("#D9000000"), // 85% noir
                            Color.TRANSPARENT
                    )
            )
            background = gradient
            visibility = View.GONE
            elevation = 11f // Juste en dessous du menu
            // Tapping the dimmed area closes the panel, but only when no transition is running.
            setOnClickListener {
                if (!stateManager.isAnimating) {
                    collapse()
                }
            }
        }
        rootContainer.addView(sideMenuOverlay)
    }

    private fun setupMiniMenu(rootContainer: FrameLayout) {
        miniSideMenu = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
                // All sizes and margins in this class are raw pixels, not density-scaled units.
                leftMargin = 15
            }
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            elevation = 12f
            visibility = View.VISIBLE
        }
        setupMiniMenuContent()
        rootContainer.addView(miniSideMenu)
    }

    private fun setupExpandedMenu(rootContainer: FrameLayout) {
        expandedSideMenu = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    380,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
                leftMargin = 15
            }
            orientation = LinearLayout.VERTICAL
            setPadding(10, 20, 10, 40)
            background = null
            elevation = 12f
            visibility = View.GONE
            // Starts gone and fully transparent; expand makes it visible and fades it in.
            alpha = 0f
        }
        setupExpandedMenuContent()
        rootContainer.addView(expandedSideMenu)
    }

    private fun setupMiniMenuContent() {
        // Clears both the list and the child views so that a repeated call does not duplicate
        // icons.
        miniMenuIcons.clear()
        miniSideMenu.removeAllViews()

        val menuItems = listOf(
                Triple(R.drawable.ic_search_24, stateManager.getString("search"), "search"),
                Triple(R.drawable.ic_apps_24, stateManager.getString("main_menu"), "main-menu"),
                Triple(R.drawable.ic_bookmark_24, stateManager.getString("my_space"), "my-space")
        )

        // The label in each Triple is ignored here; the mini column shows icons only.
        menuItems.forEach { (iconRes, _, action) ->
            val imageView = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(48, 48).apply {
                    topMargin = 12
                    bottomMargin = 12
                }
                setImageResource(iconRes)
                // Blanc par défaut (non-focus)
                setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                setOnClickListener {
                    if (action == "main-menu") {
                        // Un clic sur l'icône central toggle le panneau
                        if (!stateManager.isAnimating) {
                            if (stateManager.sideMenuOpen) collapse() else expand()
                        }
                    } else {
                        onMenuAction?.invoke(action)
                    }
                }
                isFocusable = true
                isFocusableInTouchMode = true
                
                // A focused icon grows to 1.2 times its size and turns orange; losing focus
                // restores size 1.0 and white.
                onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    animate()
                        .scaleX(if (hasFocus) 1.2f else 1.0f)
                        .scaleY(if (hasFocus) 1.2f else 1.0f)
                        .setDuration(150)
                        .start()
                    // Orange quand focus, blanc sinon
                    setColorFilter(if (hasFocus) HomeConstants.PRIMARY_ORANGE else Color.WHITE, PorterDuff.Mode.SRC_IN)
                }
            }
            miniMenuIcons.add(imageView)
            miniSideMenu.addView(imageView)
        }
    }

    /**
     * Public and safe to call again, because it clears first. It replaces profileImageView and
     * profileNameView with new empty views, so a name or bitmap set earlier through
     * updateProfileName or updateProfileImage must be applied again. The new rows are focusable
     * regardless of an earlier setFocusable(false).
     */
    fun setupExpandedMenuContent() {
        expandedMenuItems.clear()
        expandedSideMenu.removeAllViews()

        // Profil Header
        val profileLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, 10, 10, 20)
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            isFocusable = true
            isFocusableInTouchMode = true
            setOnClickListener { onProfileClick?.invoke() }
            // profileNameView is assigned a few lines below, before any focus event can run this
            // listener.
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                animate().scaleX(if (hasFocus) 1.05f else 1.0f).scaleY(if (hasFocus) 1.05f else 1.0f).setDuration(150).start()
                profileNameView.setTextColor(if (hasFocus) HomeConstants.PRIMARY_ORANGE else Color.WHITE)
            }
        }

        profileImageView = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(50, 50).apply { rightMargin = 15 }
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // The image is added through a CardView wrapper rather than directly, so it is clipped to
        // a circle.
        val roundedImgView = createRoundedImageView(profileImageView)
        profileLayout.addView(roundedImgView)

        profileNameView = TextView(context).apply {
            text = ""
            textSize = 15f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            isSingleLine = true
        }
        profileLayout.addView(profileNameView)
        expandedMenuItems.add(profileLayout)
        expandedSideMenu.addView(profileLayout)

        // Options de menu
        val menuOptions = listOf(
                Triple(R.drawable.ic_search_24, stateManager.getString("search"), "search"),
                Triple(R.drawable.ic_apps_24, stateManager.getString("main_menu"), "main-menu"),
                Triple(R.drawable.ic_bookmark_24, stateManager.getString("my_space"), "my-space"),
                Triple(R.drawable.ic_settings_24, stateManager.getString("settings"), "settings"),
                Triple(R.drawable.ic_exit_to_app_24, stateManager.getString("exit"), "exit")
        )

        menuOptions.forEach { (iconRes, text, action) ->
            val item = createExpandedMenuItem(iconRes, text, action)
            expandedMenuItems.add(item)
            expandedSideMenu.addView(item)
        }
    }

    /**
     * Builds one option row: a 48 by 48 rounded box holding a centered 28 by 28 icon, followed by
     * a single-line label. Focus inverts the box colors and bolds the label.
     */
    private fun createExpandedMenuItem(iconRes: Int, title: String, action: String): LinearLayout {
        return LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    60
            ).apply { bottomMargin = 8 }
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(5, 0, 10, 0)
            
            isFocusable = true
            isFocusableInTouchMode = true

            // Conteneur pour l'icône (carré arrondi, blanc au focus)
            val iconContainer = FrameLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(48, 48).apply { rightMargin = 15 }
                // Each row gets its own GradientDrawable, so the focus listener can cast it back
                // and recolor only this row's box.
                background = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = 12f
                    setColor(Color.TRANSPARENT)
                }
            }

            val iconView = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(28, 28).apply {
                    gravity = android.view.Gravity.CENTER
                }
                setImageResource(iconRes)
                setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            }
            iconContainer.addView(iconView)
            addView(iconContainer)

            val textView = TextView(context).apply {
                text = title
                textSize = 16f
                setTextColor(Color.WHITE)
                isSingleLine = true
            }
            addView(textView)

            // Unlike the mini icon, this row forwards "main-menu" to onMenuAction instead of
            // toggling the panel.
            setOnClickListener { onMenuAction?.invoke(action) }
            
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                val bg = iconContainer.background as android.graphics.drawable.GradientDrawable
                if (hasFocus) {
                    bg.setColor(Color.WHITE)
                    iconView.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
                    textView.typeface = Typeface.DEFAULT_BOLD
                } else {
                    bg.setColor(Color.TRANSPARENT)
                    iconView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    textView.typeface = Typeface.DEFAULT
                }
            }
        }
    }

    /**
     * A radius of 25 on a 50 by 50 card turns the clipped image into a circle.
     */
    private fun createRoundedImageView(imageView: ImageView): View {
        return CardView(context).apply {
            layoutParams = LinearLayout.LayoutParams(50, 50).apply { rightMargin = 15 }
            radius = 25f
            cardElevation = 0f
            setCardBackgroundColor(Color.TRANSPARENT)
            addView(imageView)
        }
    }

    fun expand() {
        if (stateManager.isAnimating || stateManager.sideMenuOpen) return
        
        stateManager.isAnimating = true
        // Both flags are set before any animation starts, so repeated key presses during the
        // opening transition fall through the guard above.
        stateManager.sideMenuOpen = true

        sideMenuOverlay.visibility = View.VISIBLE
        sideMenuOverlay.alpha = 0f
        
        expandedSideMenu.visibility = View.VISIBLE
        expandedSideMenu.alpha = 0f
        // The icon column disappears at once; the panel replaces it with a zoom.
        miniSideMenu.visibility = View.GONE

        // The main-menu icon is the point the panel grows out of.
        val iconDash = miniMenuIcons.getOrNull(1) ?: return
        // The block is posted to run later on the main thread, after the visibility changes just
        // made, and the positions below are read from views that have been laid out.
        iconDash.post {
            // Converts the icon center into the panel's own coordinates. For example, with
            // miniSideMenu.x 15, iconDash.x 0, width 48 and expandedSideMenu.x 15, pivotX is 15 +
            // 0 + 24 - 15 = 24.
            expandedSideMenu.pivotX = (miniSideMenu.x + iconDash.x + iconDash.width / 2) - expandedSideMenu.x
            expandedSideMenu.pivotY = (miniSideMenu.y + iconDash.y + iconDash.height / 2) - expandedSideMenu.y
            expandedSideMenu.scaleX = 0.1f
            expandedSideMenu.scaleY = 0.1f

            val animatorSet = AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(expandedSideMenu, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(expandedSideMenu, "scaleX", 0.1f, 1f),
                    ObjectAnimator.ofFloat(expandedSideMenu, "scaleY", 0.1f, 1f),
                    ObjectAnimator.ofFloat(sideMenuOverlay, "alpha", 0f, 1f)
                )
                duration = 250
                interpolator = android.view.animation.DecelerateInterpolator()
                addListener(object : android.animation.AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        // isAnimating is cleared only when the animation ends, so expand and
                        // collapse stay blocked for the full 250 ms.
                        stateManager.isAnimating = false
                        // Focus sur l'élément d'index 2 (index 0 est le profil)
                        expandedMenuItems.getOrNull(2)?.requestFocus()
                        onMenuExpanded?.invoke()
                    }
                })
            }
            animatorSet.start()
        }
    }

    fun collapse() {
        if (stateManager.isAnimating || !stateManager.sideMenuOpen) return

        stateManager.isAnimating = true
        // sideMenuOpen turns false at once, while the panel stays visible until the animation
        // ends.
        stateManager.sideMenuOpen = false

        // Mirrors expand, from full size down to 0.1 around the last pivot set by expand, and
        // fades the overlay out at the same time.
        val animatorSet = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(expandedSideMenu, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(expandedSideMenu, "scaleX", 1f, 0.1f),
                ObjectAnimator.ofFloat(expandedSideMenu, "scaleY", 1f, 0.1f),
                ObjectAnimator.ofFloat(sideMenuOverlay, "alpha", 1f, 0f)
            )
            duration = 250
            interpolator = android.view.animation.DecelerateInterpolator()
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // Hides the panel and overlay, then brings back the icon column only after the
                    // shrink has finished.
                    expandedSideMenu.visibility = View.GONE
                    sideMenuOverlay.visibility = View.GONE
                    stateManager.isAnimating = false
                    miniSideMenu.visibility = View.VISIBLE
                    onMenuCollapsed?.invoke()
                }
            })
        }
        animatorSet.start()
    }

    /**
     * Slides the icon column left by its own current width while fading it, then sets it to GONE
     * when the animation ends. A width of 0 before layout gives no slide.
     */
    fun hide() {
        miniSideMenu.animate()
                .alpha(0f)
                .translationX(-miniSideMenu.width.toFloat())
                .setDuration(300)
                .withEndAction { miniSideMenu.visibility = View.GONE }
                .start()
    }

    /**
     * Makes the column visible first so that the fade back to alpha 1 and translation 0 can be
     * seen.
     */
    fun show() {
        miniSideMenu.visibility = View.VISIBLE
        miniSideMenu.animate().alpha(1f).translationX(0f).setDuration(300).start()
    }

    fun updateProfileName(name: String) {
        profileNameView.text = name
    }

    fun updateProfileImage(bitmap: android.graphics.Bitmap) {
        profileImageView.setImageBitmap(bitmap)
    }
    
    /**
     * Applies the flag to both containers and to every icon and row that currently exists. Views
     * built later by setupExpandedMenuContent start focusable again.
     */
    fun setFocusable(focusable: Boolean) {
        miniSideMenu.isFocusable = focusable
        miniSideMenu.isFocusableInTouchMode = focusable
        expandedSideMenu.isFocusable = focusable
        expandedSideMenu.isFocusableInTouchMode = focusable
        
        miniMenuIcons.forEach { icon ->
            icon.isFocusable = focusable
            icon.isFocusableInTouchMode = focusable
        }
        
        expandedMenuItems.forEach { item ->
            item.isFocusable = focusable
            item.isFocusableInTouchMode = focusable
        }
    }
}
