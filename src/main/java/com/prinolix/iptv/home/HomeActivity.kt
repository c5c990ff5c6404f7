/*
 * Builds the home screen from views added in layers to one FrameLayout, and wires many manager
 * callbacks into a few state changes. onCreate creates every manager, joins their callbacks and
 * then loads the sections. showSection swaps the content of sectionContainer and records the
 * section's key handler and teardown in sectionKeys and leaveCurrent; leaveSection runs the
 * teardown and clears both. Navigation state lives in HomeStateManager: navigationMode decides
 * where dispatchKeyEvent sends keys, and the dialog mode set by enterDialogMode and exitDialogMode
 * blocks that routing. Coroutines run on scope, which onDestroy cancels.
 */
package com.prinolix.iptv.home

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.prinolix.iptv.Actualizacion
import com.prinolix.iptv.CheckAccessActivity
import com.prinolix.iptv.ExoPlayerActivity
import com.prinolix.iptv.PerfilesActivity
import com.prinolix.iptv.eventosActivity
import com.prinolix.iptv.home.api.SectionsRepository
import com.prinolix.iptv.home.api.UserRepository
import com.prinolix.iptv.home.native_.MovieItem
import com.prinolix.iptv.home.native_.NativeCategoryManager
import com.prinolix.iptv.home.native_.NativeFavoritesManager
import com.prinolix.iptv.home.native_.NativeHomeManager
import com.prinolix.iptv.home.native_.NativeLiveManager
import com.prinolix.iptv.home.native_.SearchActivity
import com.prinolix.iptv.home.native_.SeriesDetailActivity
import com.prinolix.iptv.home.player.LivePlayerManager
import com.prinolix.iptv.home.ui.ChangePinDialog
import com.prinolix.iptv.home.ui.ConfigDialogManager
import com.prinolix.iptv.home.ui.ErrorViewManager
import com.prinolix.iptv.home.ui.InterfaceSelectorDialog
import com.prinolix.iptv.home.ui.LoadingOverlayManager
import com.prinolix.iptv.home.ui.PinInputDialog
import com.prinolix.iptv.home.ui.SideMenuManager
import com.prinolix.iptv.home.ui.TopNavigationManager
import com.prinolix.iptv.home.webview.HomeWebViewManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

/**
 * Home screen hub: the top bar of sections, the side menu, and the section shown under them (a
 * native manager in sectionContainer, or the web view). Keys go to the open dialog, else by
 * HomeStateManager's navigation mode to the side menu, the top bar or the section.
 */
class HomeActivity : AppCompatActivity() {
    lateinit var sideMenuManager: SideMenuManager

    private lateinit var userData: UserData
    private lateinit var stateManager: HomeStateManager
    private lateinit var rootContainer: FrameLayout
    private lateinit var sectionContainer: FrameLayout
    private lateinit var topNavigationManager: TopNavigationManager
    private lateinit var loadingOverlayManager: LoadingOverlayManager
    private lateinit var errorViewManager: ErrorViewManager
    private lateinit var pinInputDialog: PinInputDialog
    private lateinit var configDialogManager: ConfigDialogManager
    private lateinit var changePinDialog: ChangePinDialog
    private lateinit var interfaceSelectorDialog: InterfaceSelectorDialog
    private lateinit var webViewManager: HomeWebViewManager
    private lateinit var livePlayerManager: LivePlayerManager
    private lateinit var homeManager: NativeHomeManager
    private lateinit var categoryManager: NativeCategoryManager
    private lateinit var liveManager: NativeLiveManager
    private lateinit var favoritesManager: NativeFavoritesManager

    private val scope = MainScope()
    private var actualizacion: Actualizacion? = null
    private val sectionsRepository = SectionsRepository()
    private val userRepository = UserRepository()
    /** The account rows of the settings dialog, fetched when it first opens. */
    private var accountData: JSONObject? = null
    /**
     * The section on screen, or null after leaveSection and while favorites show. After the adult
     * filter changes, its position picks the active top item.
     */
    private var currentSection: Section? = null
    /** Keys of the section shown, and what leaving it stops. */
    private var sectionKeys: ((Int, KeyEvent?) -> Boolean)? = null
    private var leaveCurrent: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings, except usuario, which has its own default.
        userData = UserData(
            usuario = intent.getStringExtra("usuario") ?: "exampleuser",
            cveCliente = intent.getStringExtra("cve_cliente") ?: "",
            urlFoto = intent.getStringExtra("url_foto") ?: "",
            idUsuario = intent.getStringExtra("id_usuario") ?: "",
            idPerfil = intent.getStringExtra("id_perfil") ?: "",
            uniqueID = intent.getStringExtra("uniqueID") ?: "",
            userName = intent.getStringExtra("userName") ?: "",
            expirationDate = intent.getStringExtra("expirationDate") ?: "",
            serverPin = intent.getStringExtra("serverPin") ?: ""
        )
        stateManager = HomeStateManager(getSharedPreferences("app_preferences", Context.MODE_PRIVATE))

        rootContainer = FrameLayout(this).apply { setBackgroundColor(HomeConstants.BACKGROUND_DARK) }
        setContentView(rootContainer)

        // The player goes in at index 0 and the web view at 1, under the section and the menus.
        livePlayerManager = LivePlayerManager(this).apply { setup(rootContainer) }
        webViewManager = HomeWebViewManager(stateManager, userData).apply { setup(this@HomeActivity, rootContainer) }
        // Hidden until a section whose type has no native manager shows it.
        webViewManager.webView.visibility = View.GONE
        sectionContainer = FrameLayout(this)
        // Added after the web view, and each later view goes on top in order: top bar, side menu,
        // loading overlay, settings dialog.
        rootContainer.addView(sectionContainer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        topNavigationManager = TopNavigationManager(this).apply { setup(rootContainer) }
        sideMenuManager = SideMenuManager(this, stateManager).apply { setup(rootContainer) }
        loadingOverlayManager = LoadingOverlayManager(this).apply { setup(rootContainer) }
        configDialogManager = ConfigDialogManager(this, stateManager).apply { setup(rootContainer) }
        errorViewManager = ErrorViewManager(this, stateManager)
        pinInputDialog = PinInputDialog(this, stateManager)
        changePinDialog = ChangePinDialog(this, stateManager, userRepository, userData)
        interfaceSelectorDialog = InterfaceSelectorDialog(this, stateManager, userRepository, userData)
        homeManager = NativeHomeManager(this, stateManager)
        categoryManager = NativeCategoryManager(this, stateManager)
        liveManager = NativeLiveManager(this, stateManager)
        favoritesManager = NativeFavoritesManager(this, stateManager)

        // Callbacks are joined before loadSections, which may select the default section and fire
        // them.
        joinTopBarAndMenu()
        joinSections()
        joinWebView()
        joinSettings()
        showProfile()
        loadSections()
        actualizacion = Actualizacion(this).also { it.startUpdates() }
    }

    private fun joinTopBarAndMenu() {
        // A click on a top item goes through selectSection, so PIN sections still ask for the PIN
        // first.
        topNavigationManager.onSectionClick = { section, index -> selectSection(section, index) }
        topNavigationManager.onSectionFocus = { index ->
            // Focus that hops while the bar turns unfocusable on entering a section moves nothing.
            if (stateManager.navigationMode == NavigationMode.TOP_NAV) stateManager.currentNavIndex = index
        }

        // The top bar stops taking focus so D-pad moves stay in the menu.
        sideMenuManager.onMenuExpanded = {
            stateManager.navigationMode = NavigationMode.SIDE_MENU
            topNavigationManager.setFocusable(false)
        }
        // Runs only if the menu still owns navigation; a section entered in the meantime keeps its
        // mode.
        sideMenuManager.onMenuCollapsed = { if (stateManager.navigationMode == NavigationMode.SIDE_MENU) focusTopNav() }
        // "my-space" and "settings" collapse the menu before acting, and "exit" finishes the
        // activity.
        sideMenuManager.onMenuAction = { action ->
            when (action) {
                "search" -> startActivity(Intent(this, SearchActivity::class.java)
                    .putExtra("id_usuario", userData.idUsuario).putExtra("id_perfil", userData.idPerfil))
                "main-menu" -> sideMenuManager.collapse()
                "my-space" -> { sideMenuManager.collapse(); showFavorites() }
                "settings" -> { sideMenuManager.collapse(); openSettings() }
                "exit" -> finish()
            }
        }
        // Switching profile opens PerfilesActivity with the account extras and ends this activity.
        sideMenuManager.onProfileClick = {
            startActivity(Intent(this, PerfilesActivity::class.java)
                .putExtra("userName", userData.userName)
                .putExtra("expirationDate", userData.expirationDate)
                .putExtra("serverPin", userData.serverPin)
                .putExtra("uniqueID", userData.uniqueID))
            finish()
        }
    }

    private fun joinSections() {
        // One toast helper serves as onError for every native section.
        val toast: (String) -> Unit = { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        homeManager.onShowTopMenu = { topNavigationManager.show() }
        homeManager.onHideTopMenu = { topNavigationManager.hide() }
        homeManager.onNavigateToSections = { focusTopNav() }
        homeManager.onOpenSideMenu = { sideMenuManager.expand() }
        // Home's play request opens the series detail screen, not the player.
        homeManager.onPlayVideo = { openSeriesDetail(it) }
        homeManager.onError = toast
        categoryManager.onShowTopMenu = { topNavigationManager.show() }
        categoryManager.onHideTopMenu = { topNavigationManager.hide() }
        categoryManager.onNavigateToSections = { focusTopNav() }
        categoryManager.onOpenSideMenu = { sideMenuManager.expand() }
        categoryManager.onError = toast
        // Live channels, whether from the native list or the web view, play in livePlayerManager
        // behind the section.
        liveManager.onPlayLiveChannel = { livePlayerManager.play(it.url_video, it.nombre, stateManager.getString("loading")) }
        liveManager.onNavigateToSections = { focusTopNav() }
        liveManager.onUiHidden = { hideMenusForLive() }
        liveManager.onUiVisible = { showMenus() }
        liveManager.onError = toast
        favoritesManager.onNavigateToSections = { focusTopNav() }
        favoritesManager.onOpenSideMenu = { sideMenuManager.expand() }
        // Player events go to the web page, and a full-screen request hides both menus.
        livePlayerManager.onMenusHideRequired = { hideMenusForLive() }
        livePlayerManager.onChannelReady = { webViewManager.notifyChannelReady(it) }
        livePlayerManager.onChannelStopped = { webViewManager.notifyChannelStopped() }
    }

    private fun joinWebView() {
        webViewManager.onPageStarted = { loadingOverlayManager.show(stateManager.getString("loading")) }
        webViewManager.onPageFinished = { loadingOverlayManager.hide() }
        // An error hides the overlay and puts an error view over everything; its return button
        // removes the view and focuses the top bar.
        webViewManager.onError = { code, message ->
            loadingOverlayManager.hide()
            errorViewManager.show(rootContainer, code, message)
        }
        errorViewManager.onReturnClick = {
            errorViewManager.remove(rootContainer)
            focusTopNav()
        }
        webViewManager.onOpenSideMenu = { sideMenuManager.expand() }
        webViewManager.onFocusOnSections = { focusTopNav() }
        webViewManager.onPlayLive = { url, name -> livePlayerManager.play(url, name, stateManager.getString("loading")) }
        webViewManager.onStopLive = { livePlayerManager.stop() }
        // Each of the seven query parameters is copied only when present and non-empty. For
        // example, "?url=a.m3u8&tipo=&savedTime=9000" passes url and savedTime, and
        // ExoPlayerActivity falls back to "movie" for tipo. The profile id goes along for progress
        // and history.
        webViewManager.onPlayVideo = { uri ->
            startActivity(Intent(this, ExoPlayerActivity::class.java).apply {
                listOf("url", "tipo", "title", "id", "movie", "serie", "savedTime").forEach { key ->
                    uri.getQueryParameter(key)?.takeIf { it.isNotEmpty() }?.let { putExtra(key, it) }
                }
                putExtra("id_usuario", userData.idUsuario)
                putExtra("id_perfil", userData.idPerfil)
            })
        }
    }

    private fun joinSettings() {
        // Closing settings always hands navigation back to the top bar.
        configDialogManager.onDialogClosed = { focusTopNav() }
        // Rebuilding the top bar focuses its first item: the dialog's button takes the focus back.
        configDialogManager.onLanguageChanged = { language ->
            val button = window.decorView.findFocus()
            stateManager.currentLanguage = language
            configDialogManager.updateTexts()
            configDialogManager.updateLanguageButtons()
            showAccountRows()
            sideMenuManager.setupExpandedMenuContent()
            showProfile()
            loadSections { button?.requestFocus() }
        }
        // The setting changes only after a correct PIN, and closing the dialog either way
        // refocuses the toggle.
        configDialogManager.onAdultContentToggled = { enabled ->
            val toggle = window.decorView.findFocus()
            askPin(onClosed = { toggle?.requestFocus() }) {
                stateManager.adultContentEnabled = enabled
                // Filters allSections again and rebuilds the top bar from the new list.
                stateManager.filterSectionsForAdultContent()
                topNavigationManager.setupWithSections(stateManager.filteredSections)
                // The active item follows currentSection to its new position. If the filter
                // removed that section, indexOfFirst gives -1 and coerceAtLeast(0) marks the first
                // item, while the section's content stays on screen.
                topNavigationManager.setActiveNavItem(stateManager.filteredSections.indexOfFirst { it == currentSection }.coerceAtLeast(0))
                configDialogManager.updateAdultContentToggle()
            }
        }
        // While changes are blocked, the toast shows only the remaining minutes.
        configDialogManager.onChangePinClick = {
            if (!stateManager.canChangePin()) {
                Toast.makeText(this, "🔒 ${stateManager.getPinBlockRemainingMinutes()} min", Toast.LENGTH_SHORT).show()
            } else {
                // Dialog mode blocks key routing until the dialog's close callback ends it; focus
                // then returns to the button that opened the dialog.
                stateManager.enterDialogMode()
                changePinDialog.show(rootContainer) {
                    stateManager.exitDialogMode()
                    configDialogManager.focusOnChangePinButton()
                }
            }
        }
        configDialogManager.onChangeInterfaceClick = {
            stateManager.enterDialogMode()
            interfaceSelectorDialog.show(rootContainer) { version ->
                stateManager.exitDialogMode()
                // null means the selector was cancelled. Any version restarts the access check in
                // a new task without its intro and clears this one.
                if (version == null) {
                    configDialogManager.focusOnChangeInterfaceButton()
                } else {
                    startActivity(Intent(this, CheckAccessActivity::class.java)
                        .putExtra(CheckAccessActivity.EXTRA_SKIP_INTRO, true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
            }
        }
    }

    /**
     * The name shows at once. The photo loads on the IO dispatcher, and any failure to open or
     * decode it yields null and leaves the image unchanged.
     */
    private fun showProfile() {
        sideMenuManager.updateProfileName(userData.usuario)
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                runCatching { URL(userData.urlFoto).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            }
            if (bitmap != null) applyProfileImage(this@HomeActivity, bitmap)
        }
    }

    /**
     * Shows the loading overlay, then fetches the sections for the current language on the main
     * scope; when the fetch returns null, the built-in list is used.
     */
    private fun loadSections(onLoaded: () -> Unit = {}) {
        loadingOverlayManager.show(stateManager.getString("loading"))
        scope.launch {
            val sections = sectionsRepository.fetchSections(HomeConstants.PRIMARY_BASE_URL, stateManager.currentLanguage)
                ?: sectionsRepository.getFallbackSections()
            loadingOverlayManager.hide()
            // allSections is replaced whole before filtering, so a reload after a language change
            // keeps no entries from the old language.
            stateManager.allSections.clear()
            stateManager.allSections.addAll(sections)
            stateManager.filterSectionsForAdultContent()
            topNavigationManager.setupWithSections(stateManager.filteredSections)
            // The first section with default "1" opens. With none, index is -1, getOrNull gives
            // null and no section opens; onLoaded runs in both cases.
            val index = stateManager.filteredSections.indexOfFirst { it.default == "1" }
            stateManager.filteredSections.getOrNull(index)?.let { selectSection(it, index) }
            onLoaded()
        }
    }

    /** A pin "1" section opens only after the adult PIN. */
    private fun selectSection(section: Section, index: Int) {
        if (section.pin == "1") askPin { showSection(section, index) } else showSection(section, index)
    }

    /**
     * Each call replaces both callbacks, so only the latest request is answered, and onClosed runs
     * after dialog mode ends.
     */
    private fun askPin(onClosed: () -> Unit = {}, onCorrect: () -> Unit) {
        stateManager.enterDialogMode()
        pinInputDialog.onPinCorrect = onCorrect
        pinInputDialog.onDialogClosed = { stateManager.exitDialogMode(); onClosed() }
        pinInputDialog.show(rootContainer, stateManager.adultPin)
    }

    private fun showSection(section: Section, index: Int) {
        // Live section "24" opens its own activity and keeps the current section on screen.
        if (section.type == "live" && section.cve == "24") {
            startActivity(Intent(this, eventosActivity::class.java)
                .putExtra("id_usuario", userData.idUsuario)
                .putExtra("id_perfil", userData.idPerfil)
                .putExtra("categoria", section.cve.toInt()))
            return
        }
        // The previous section is torn down before any part of the new one is set.
        leaveSection()
        currentSection = section
        stateManager.currentNavIndex = index
        topNavigationManager.setActiveNavItem(index)
        when (section.type) {
            "home" -> {
                homeManager.setup(sectionContainer, userData.idPerfil)
                sectionKeys = homeManager::handleKeyEvent
                leaveCurrent = homeManager::destroy
            }
            "movie", "serie" -> {
                // Reads the number after "tipo=" in the api string: "list?tipo=2&lang=es" gives 2,
                // while an api without "tipo=" or with a non-number gives 0.
                val tipo = section.api.substringAfter("tipo=", "").substringBefore('&').toIntOrNull() ?: 0
                categoryManager.setup(sectionContainer, tipo, userData.idPerfil, userData.idUsuario)
                sectionKeys = categoryManager::handleKeyEvent
                leaveCurrent = categoryManager::destroy
            }
            "live" -> {
                liveManager.setup(sectionContainer, section.cve)
                sectionKeys = liveManager::handleKeyEvent
                // Leaving live also releases the player, so a channel does not keep playing under
                // another section.
                leaveCurrent = { liveManager.destroy(); livePlayerManager.release() }
            }
            else -> {
                webViewManager.webView.visibility = View.VISIBLE
                webViewManager.loadSection(section)
                // BACK is always consumed: the page gets it first, and if the page had nowhere to
                // go back, focus moves to the top bar. Other keys return false and reach the
                // views.
                sectionKeys = { keyCode, _ ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) webViewManager.handleBackPressed { handled -> if (!handled) focusTopNav() }
                    keyCode == KeyEvent.KEYCODE_BACK
                }
                // Undoes what the web path may have left (live player, loading overlay, error
                // view) and hides the web view.
                leaveCurrent = {
                    livePlayerManager.release()
                    loadingOverlayManager.hide()
                    errorViewManager.remove(rootContainer)
                    webViewManager.webView.visibility = View.GONE
                }
            }
        }
        enterSection()
    }

    /**
     * Favorites set no leaveCurrent and leave currentSection null, so leaving them only clears the
     * container.
     */
    private fun showFavorites() {
        leaveSection()
        favoritesManager.setup(sectionContainer)
        sectionKeys = favoritesManager::handleKeyEvent
        enterSection()
    }

    private fun leaveSection() {
        // Cleared after running, so a second leaveSection, as in onDestroy, only empties the
        // container again.
        leaveCurrent?.invoke()
        leaveCurrent = null
        sectionKeys = null
        currentSection = null
        sectionContainer.removeAllViews()
        // Menus hidden for live TV come back before the next section shows.
        if (stateManager.menuHiddenForLiveTV) showMenus()
    }

    private fun openSeriesDetail(item: MovieItem) {
        startActivity(Intent(this, SeriesDetailActivity::class.java)
            .putExtra("SERIE_ID", item.id)
            .putExtra("SERIE_TITULO", item.titulo)
            .putExtra("SERIE_POSTER", item.poster)
            .putExtra("SERIE_BACKGROUND", item.fondo)
            .putExtra("ID_USUARIO", userData.idUsuario)
            .putExtra("ID_PERFIL", userData.idPerfil))
    }

    /**
     * The dialog shows at once with what is known. Account data is fetched only while it is still
     * null, and a failed fetch keeps it null so the next opening tries again.
     */
    private fun openSettings() {
        showAccountRows()
        configDialogManager.show()
        if (accountData == null) scope.launch {
            accountData = userRepository.fetchUserInfo("https://backend.example/", userData.idUsuario) ?: return@launch
            showAccountRows()
        }
    }

    private fun showAccountRows() =
        configDialogManager.updateUserInfo(accountData, userData.uniqueID, userData.usuario, userData.expirationDate)

    /**
     * Every section, native or web, uses WEBVIEW mode, and the web view gets focus only when it is
     * visible.
     */
    private fun enterSection() {
        stateManager.navigationMode = NavigationMode.WEBVIEW
        topNavigationManager.setFocusable(false)
        if (webViewManager.webView.visibility == View.VISIBLE) webViewManager.requestFocus()
    }

    /**
     * Focus returns to the remembered top-bar index, which is either the active section or the
     * last item focused there.
     */
    private fun focusTopNav() {
        stateManager.navigationMode = NavigationMode.TOP_NAV
        topNavigationManager.setFocusable(true)
        topNavigationManager.requestFocusAt(stateManager.currentNavIndex)
    }

    /**
     * The flag tells leaveSection to bring the menus back.
     */
    private fun hideMenusForLive() {
        stateManager.menuHiddenForLiveTV = true
        topNavigationManager.hide()
        sideMenuManager.hide()
    }

    private fun showMenus() {
        stateManager.menuHiddenForLiveTV = false
        topNavigationManager.show()
        sideMenuManager.show()
    }

    /**
     * Routing order: the PIN dialog, other blocking dialogs, live media keys, animation, then the
     * error view and non-DOWN events, and last the navigation mode.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        // The PIN dialog takes every key while it shows, including key-ups.
        if (pinInputDialog.isShowing()) return pinInputDialog.handleKeyEvent(keyCode, event)
        if (stateManager.isDialogBlocking()) {
            // The settings, PIN change and interface dialogs take keys on their own views.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN &&
                stateManager.configDialogShown && !stateManager.dialogActive) {
                // BACK here closes settings only when no inner dialog is open over it.
                configDialogManager.hide()
                return true
            }
            return passToViews(event)
        }
        // The remote's play/pause and info keys go to the playing channel.
        if (livePlayerManager.isActive && (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_INFO)) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_INFO) livePlayerManager.showChannelInfo() else livePlayerManager.togglePlayPause()
            }
            // Both the down and the up event are consumed, so neither reaches the views.
            return true
        }
        // Keys are dropped while isAnimating is set.
        if (stateManager.isAnimating) return true
        // Key-ups, and every key while an error view is up, go to the focused views.
        if (errorViewManager.exists(rootContainer) || event.action != KeyEvent.ACTION_DOWN) return passToViews(event)

        when (stateManager.navigationMode) {
            NavigationMode.SIDE_MENU -> {
                val items = sideMenuManager.expandedMenuItems
                // The value is -1 when no item has focus: DOWN then moves to item 0, UP finds no
                // item at -2, and ENTER does nothing.
                val focused = items.indexOfFirst { it.hasFocus() }
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> items.getOrNull(focused - 1)?.requestFocus()
                    KeyEvent.KEYCODE_DPAD_DOWN -> items.getOrNull(focused + 1)?.requestFocus()
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> items.getOrNull(focused)?.performClick()
                    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_RIGHT -> sideMenuManager.collapse()
                }
                return true
            }
            NavigationMode.TOP_NAV -> {
                // currentNavIndex follows focus through onSectionFocus, so LEFT and RIGHT only
                // request focus here; LEFT at index 0 opens the side menu.
                val index = stateManager.currentNavIndex
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT ->
                        if (index > 0) topNavigationManager.requestFocusAt(index - 1) else sideMenuManager.expand()
                    KeyEvent.KEYCODE_DPAD_RIGHT -> topNavigationManager.requestFocusAt(index + 1)
                    KeyEvent.KEYCODE_DPAD_DOWN -> enterSection()
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                        topNavigationManager.navigationContainer.getChildAt(index)?.performClick()
                    KeyEvent.KEYCODE_BACK -> sideMenuManager.expand()
                    else -> return passToViews(event)
                }
                return true
            }
            NavigationMode.WEBVIEW -> {
                // The section's handler goes first, then the focused views.
                if (sectionKeys?.invoke(keyCode, event) == true || passToViews(event)) return true
                // UP the section did not take moves to the top bar.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    focusTopNav()
                    return true
                }
                return false
            }
        }
    }

    /** To the focused views only: BACK never reaches the activity's default, which would close it. */
    private fun passToViews(event: KeyEvent): Boolean =
        window.superDispatchKeyEvent(event) || event.keyCode == KeyEvent.KEYCODE_BACK

    override fun onResume() {
        super.onResume()
        webViewManager.onResume()
        livePlayerManager.resume()
    }

    /**
     * Pause and resume are passed on to the web page and the live player.
     */
    override fun onPause() {
        super.onPause()
        webViewManager.onPause()
        livePlayerManager.pause()
    }

    /**
     * leaveSection runs the section's teardown first. The scope is cancelled last, which drops any
     * section or account load still running.
     */
    override fun onDestroy() {
        actualizacion?.stopUpdates()
        leaveSection()
        livePlayerManager.release()
        webViewManager.destroy()
        scope.cancel()
        super.onDestroy()
    }
}
