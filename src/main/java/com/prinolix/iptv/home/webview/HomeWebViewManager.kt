package com.prinolix.iptv.home.webview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.Section
import com.prinolix.iptv.home.UserData
import org.json.JSONObject

/**
 * Holds no view state of its own beyond the WebView; language and user identity are read from
 * stateManager and userData each time a URL or script is built, so a language change shows up on
 * the next load or injection.
 */
class HomeWebViewManager(
    private val stateManager: HomeStateManager,
    private val userData: UserData
) {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned only in setup; calling any load, notify, focus or lifecycle method before setup
     * throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    /**
     * Kept as a field so the same instance registered with addJavascriptInterface holds the
     * live-channel state that JavaScript queries.
     */
    private lateinit var webAppInterface: InternalWebAppInterface

    // Callbacks
    var onPageStarted: (() -> Unit)? = null
    /**
     * Can fire more than once per load: the chrome client posts it on every progress update at or
     * above 80, and the page client posts it again when the page finishes without a main-frame
     * error.
     */
    var onPageFinished: (() -> Unit)? = null

    // CallBack para manejo de errores específicos
    var onError: ((errorCode: Int, description: String) -> Unit)? = null

    /**
     * Set by the host before or after setup; all invocations are null-safe, so an unset callback
     * turns the matching page action into a no-op.
     */
    var onOpenSideMenu: (() -> Unit)? = null
    var onPlayVideo: ((Uri) -> Unit)? = null
    var onFocusOnSections: (() -> Unit)? = null  // Para mover foco a secciones

    // CALLBACKS PARA LIVE PLAYBACK
    var onPlayLive: ((channelUrl: String, channelName: String) -> Unit)? = null
    var onStopLive: (() -> Unit)? = null

    /**
     * Interfaz JavaScript única para todas las funcionalidades
     */
    private inner class InternalWebAppInterface(
        private val onOpenSideMenu: () -> Unit,
        private val onFocusOnSections: () -> Unit,
        private val onPlayLive: (channelUrl: String, channelName: String) -> Unit,
        private val onStopLive: () -> Unit
    ) {

        // Variables para tracking de estado de canales
        private var isLivePlaying = false
        private var currentChannelName = ""

        // Función para abrir el menú lateral desde JavaScript
        @JavascriptInterface
        fun openSideMenu() {
            // The onOpenSideMenu held here is the posting wrapper built in setup, so this returns
            // to JavaScript at once, before the menu opens.
            Log.d("HomeActivity", "📱 JS called openSideMenu()")
            onOpenSideMenu()
        }

        // Función para mover el foco a las secciones superiores
        @JavascriptInterface
        fun focusOnSections() {
            Log.d("HomeActivity", "📱 JS called focusOnSections()")
            onFocusOnSections()
        }

        // FUNCIÓN PARA REPRODUCIR CANALES EN VIVO
        @JavascriptInterface
        fun playLive(channelUrl: String, channelName: String) {
            Log.d("HomeActivity", "📱 JS called playLive(): $channelName")

            // Actualizar estado interno
            currentChannelName = channelName
            // State is updated before the callback so getCurrentChannel and isLivePlaying answer
            // right away, even if the player later fails to start.
            isLivePlaying = true

            // Llamar al callback para iniciar el reproductor
            onPlayLive(channelUrl, channelName)
        }

        // FUNCIÓN PARA DETENER CANAL EN VIVO
        @JavascriptInterface
        fun stopLive() {
            Log.d("HomeActivity", "📱 JS called stopLive()")

            // Actualizar estado interno
            isLivePlaying = false
            // Cleared before the callback, mirroring playLive, so JavaScript sees the stopped
            // state immediately.
            currentChannelName = ""

            // Llamar al callback para detener el reproductor
            onStopLive()
        }

        // FUNCIÓN PARA OBTENER CANAL ACTUAL
        @JavascriptInterface
        fun getCurrentChannel(): String {
            // Read on the bridge thread while playLive and stopLive may write it, with no
            // synchronization between them.
            return currentChannelName
        }

        // FUNCIÓN PARA VERIFICAR SI HAY LIVE PLAYING
        @JavascriptInterface
        fun isLivePlaying(): Boolean {
            // Exposed to page scripts through the window.isLivePlaying wrapper, which returns
            // false when the bridge is absent.
            return isLivePlaying
        }

        // Función para debug/logging
        @JavascriptInterface
        fun log(message: String) {
            // Gives page scripts a way to write into the native log with a fixed tag.
            Log.d("HomeActivity", "📱 WebView Log: $message")
        }

        // FUNCIÓN PARA ACTUALIZAR EL ESTADO DEL CANAL
        fun updateChannelState(channelName: String, playing: Boolean) {
            // Has no @JavascriptInterface annotation, so it is not visible to page scripts and
            // only Kotlin code can call it.
            currentChannelName = channelName
            isLivePlaying = playing
        }
    }

    /**
     * Configura el WebView con todas las configuraciones necesarias
     */
    fun setup(context: Context, rootContainer: FrameLayout) {
        // Crear la interfaz JavaScript; los callbacks se ejecutan en el hilo principal
        webAppInterface = InternalWebAppInterface(
            onOpenSideMenu = { mainHandler.post { onOpenSideMenu?.invoke() } },
            onFocusOnSections = { mainHandler.post { onFocusOnSections?.invoke() } },
            onPlayLive = { url, name -> mainHandler.post { onPlayLive?.invoke(url, name) } },
            onStopLive = { mainHandler.post { onStopLive?.invoke() } }
        )

        // Each call to setup creates a new WebView and a new bridge object, replacing the previous
        // references without destroying them.
        webView = WebView(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

            // Agregar JavaScript Interface
            addJavascriptInterface(webAppInterface, "android")

            // JavaScript and DOM storage are required because every injected script and the bridge
            // depend on them.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT

                // Lets live or VOD media in the page start without a user tap, which a
                // remote-driven TV screen cannot easily give.
                mediaPlaybackRequiresUserGesture = false
                @Suppress("DEPRECATION")
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                useWideViewPort = true
                loadWithOverviewMode = true
                allowFileAccess = true
                allowContentAccess = true

                // Replaces the default user agent completely instead of appending to it, so the
                // server sees only this fixed string.
                userAgentString = "HomeActivity-WebView-TV-tvbrand"
                layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                textZoom = 100
                // HTTPS pages cannot load HTTP subresources; a live stream embedded over plain
                // HTTP in a secure page would be blocked.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(false)
            }

            // Both clients are created here because they capture mainHandler and the public
            // callbacks of this manager.
            webViewClient = createWebViewClient()
            webChromeClient = createWebChromeClient()

            // Fixed 100% scale together with wide viewport, overview mode and textZoom 100 keeps
            // page layout independent of device text settings.
            setInitialScale(100)
            visibility = View.VISIBLE
            isFocusable = true
            isFocusableInTouchMode = true
            // A transparent background lets the view placed below at index 0 show through wherever
            // the page does not paint.
            setBackgroundColor(Color.TRANSPARENT)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        // Index 1 places the WebView just above the container's first child; the container must
        // already have at least one child, or addView throws IndexOutOfBoundsException.
        rootContainer.addView(webView, 1)
    }

    /**
     * Crea el WebViewClient con manejo de esquemas personalizados
     */
    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * Tracks only main-frame failures since the last onPageStarted; subresource errors
             * never set it.
             */
            private var hasError = false // Error en el frame principal de la página actual

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request or URL becomes an empty string, which matches no prefix and falls
                // through to normal loading.
                val url = request?.url?.toString() ?: ""

                return when {
                    // Prefix matching means any URL that begins with this text, query or not, is
                    // handled here; returning true cancels the navigation so the page stays in
                    // place.
                    url.startsWith("myapp://playvideo") -> {
                        mainHandler.post {
                            onPlayVideo?.invoke(Uri.parse(url))
                        }
                        true
                    }

                    // Manejo específico de playlive desde JavaScript
                    url.startsWith("myapp://playlive") -> {
                        val uri = Uri.parse(url)
                        val channelUrl = uri.getQueryParameter("url") ?: ""
                        val channelName = uri.getQueryParameter("name") ?: stateManager.getString("live")

                        // A missing or empty url is still consumed (true) but starts nothing.
                        if (channelUrl.isNotEmpty()) {
                            mainHandler.post {
                                onPlayLive?.invoke(channelUrl, channelName)
                            }
                        }
                        true
                    }

                    // Manejo para detener canal desde JavaScript
                    url.startsWith("myapp://stoplive") -> {
                        mainHandler.post {
                            onStopLive?.invoke()
                        }
                        true
                    }

                    // Manejo para mover foco a secciones
                    url.startsWith("myapp://focussections") -> {
                        mainHandler.post {
                            onFocusOnSections?.invoke()
                        }
                        true
                    }

                    // Manejo para abrir menú lateral
                    url.startsWith("myapp://opensidemenu") -> {
                        mainHandler.post {
                            onOpenSideMenu?.invoke()
                        }
                        true
                    }

                    else -> false
                }
            }

            /**
             * Resetting here starts each navigation with a clean error state, so one failed page
             * does not block injection on the next.
             */
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Reset error flag cuando empieza una nueva página
                hasError = false

                mainHandler.post {
                    onPageStarted?.invoke()
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Scripts are injected only when neither onReceivedError nor a listed HTTP status
                // marked the main frame as failed.
                if (!hasError) {
                    mainHandler.post {
                        onPageFinished?.invoke()
                    }

                    // Solo inyectar scripts si la página cargó correctamente
                    injectScripts()
                }
            }

            // Errores generales
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)

                // Solo manejar errores del frame principal
                if (request?.isForMainFrame == true) {
                    // Set before posting so the later onPageFinished for this load skips injection
                    // and its own callback.
                    hasError = true

                    mainHandler.post {
                        onError?.invoke(
                            error?.errorCode ?: -1,
                            error?.description?.toString() ?: stateManager.getString("error_loading")
                        )
                    }
                }
            }

            // Errores HTTP
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)

                if (request?.isForMainFrame == true) {
                    // A missing response yields status 0, which is not in the list and is
                    // therefore ignored.
                    val statusCode = errorResponse?.statusCode ?: 0
                    val reasonPhrase = errorResponse?.reasonPhrase ?: "Error"

                    // Solo tratar errores críticos como errores de página
                    val criticalErrors = listOf(402, 403, 404, 500, 502, 503)

                    // Only these statuses count as page failures; for example 401 or 429 leave
                    // hasError false, so the error body is treated as a loaded page and scripts
                    // are injected into it.
                    if (statusCode in criticalErrors) {
                        hasError = true

                        mainHandler.post {
                            onError?.invoke(statusCode, reasonPhrase)
                        }
                    }
                }
            }
        }
    }

    /**
     * Crea el WebChromeClient para manejar progreso
     */
    private fun createWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Posts on every progress event from 80 up to 100 and does not check hasError, so
                // onPageFinished can reach the host several times and also for a page that failed.
                if (newProgress >= 80) {
                    mainHandler.post {
                        onPageFinished?.invoke()
                    }
                }
            }
        }
    }

    /**
     * Inyecta todos los scripts necesarios (navegación + datos + funciones + bridge JS)
     */
    private fun injectScripts() {
        // All four scripts run in this order on the same document; handleBackPressed later depends
        // on window.handleBackPressed, which only injectNavigationBridge defines.
        injectKeyboardNavigation()
        injectUserData()
        injectLivePlayerFunctions()
        injectNavigationBridge()  // Bridge para navegación entre secciones

        // Forces the page body to 1280×720 with scrolling off, matching the fixed scale set in
        // setup.
        webView.evaluateJavascript(
            """
        document.body.style.width = '1280px';
        document.body. style.height = '720px';
        document.body.style. overflow = 'hidden';
        """.trimIndent(),
            null
        )
    }

    /**
     * Inyecta navegación por teclado
     */
    private fun injectKeyboardNavigation() {
        val jsInject = """
            window.playVideo=function(a,b,c,d,e,f,g){
                let h='myapp://playvideo?url='+encodeURIComponent(a)+'&tipo='+encodeURIComponent(b||'')+'&title='+encodeURIComponent(c||'')+'&id='+encodeURIComponent(d||'')+'&movie='+encodeURIComponent(e||'')+'&serie='+encodeURIComponent(f||'')+'&savedTime='+encodeURIComponent(g||'0');
                window.location.href=h
            };
            window.tvNavigationMode=true;
            window.currentUser='tvbrand';
            window.currentLanguage=${JSONObject.quote(stateManager.currentLanguage)};
        """.trimIndent()

        // Overwrites any playVideo, tvNavigationMode, currentUser or currentLanguage the page
        // defined itself.
        webView.evaluateJavascript(jsInject, null)
    }

    /**
     * Inyecta datos del usuario
     */
    private fun injectUserData() {
        // JSONObject.toString yields a valid JavaScript object literal and JSONObject.quote
        // escapes quotes and backslashes, so user fields cannot break out of the script.
        webView.evaluateJavascript(
            "window.userData=${createUserDataJson()};window.usuario=${JSONObject.quote(userData.usuario)};window.currentUser='tvbrand';window.currentLanguage=${JSONObject.quote(stateManager.currentLanguage)};",
            null
        )
    }

    /**
     * FUNCIONES JAVASCRIPT PARA REPRODUCCIÓN EN VIVO
     */
    private fun injectLivePlayerFunctions() {
        val jsFunctions = """
            window. playLiveChannel = function(url, name) {
                console.log('Playing channel:', name, url);
                if (window.android && window.android.playLive) {
                    window.android.playLive(url, name || 'Canal en vivo');
                }
            };
            
            window.stopLiveChannel = function() {
                console.log('Stopping live channel');
                if (window. android && window.android.stopLive) {
                    window. android.stopLive();
                }
            };
            
            window.getCurrentChannel = function() {
                if (window.android && window.android.getCurrentChannel) {
                    return window.android.getCurrentChannel();
                }
                return '';
            };
            
            window.isLivePlaying = function() {
                if (window.android && window.android.isLivePlaying) {
                    return window.android.isLivePlaying();
                }
                return false;
            };
            
            window.playLiveUrl = function(url, name) {
                let liveUrl = 'myapp://playlive?url=' + encodeURIComponent(url) + '&name=' + encodeURIComponent(name || 'Canal');
                window.location.href = liveUrl;
            };
            
            window. stopLiveUrl = function() {
                window.location.href = 'myapp://stoplive';
            };
        """.trimIndent()

        webView.evaluateJavascript(jsFunctions, null)
    }

    /**
     * Inyecta funciones para navegación desde el menú lateral
     */
    private fun injectNavigationBridge() {
        // The keydown listener is registered in the capture phase (true), so it runs before the
        // page's own handlers. ArrowUp in hero mode and Backspace/Escape are cancelled with
        // preventDefault and passed to native code. handleBackPressed returns the strings 'true'
        // or 'false', not booleans.
        val jsFunctions = """
            // Función para mover el foco a las secciones superiores
            window.focusOnSections = function() {
                console.log('focusOnSections called');
                if (window.android && typeof window.android.focusOnSections === 'function') {
                    window.android.focusOnSections();
                    return true;
                }
                return false;
            };
            
            // Función para abrir el menú lateral
            window.openSideMenu = function() {
                console.log('openSideMenu called');
                if (window.android && typeof window. android.openSideMenu === 'function') {
                    window.android.openSideMenu();
                    return true;
                }
                return false;
            };
            
            // Función para manejar el botón back desde JS
            window.handleBackPressed = function() {
                // Si hay algún modal o popup abierto, cerrarlo primero
                var modals = document.querySelectorAll('.modal.show, .popup.visible, [data-modal-open="true"]');
                if (modals.length > 0) {
                    modals.forEach(function(m) { 
                        m.classList.remove('show', 'visible');
                        m.removeAttribute('data-modal-open');
                    });
                    return 'true';
                }
                
                // Si no hay nada que cerrar, devolver false para que Android maneje el back
                return 'false';
            };
            
            // Variable para rastrear si estamos en el borde superior de la navegación
            window._atTopEdge = false;
            
            // Interceptar navegación con teclado para detectar cuando ir a secciones
            document.addEventListener('keydown', function(e) {
                if (e.key === 'ArrowUp') {
                    // Verificar si el elemento actual con foco está en el borde superior
                    var focused = document.activeElement;
                    var focusables = document.querySelectorAll('.card.focused, [data-focusable="true"], .focusable');
                    
                    if (focusables.length > 0) {
                        var firstFocusable = focusables[0];
                        var focusedRect = focused ?  focused.getBoundingClientRect() : null;
                        var firstRect = firstFocusable.getBoundingClientRect();
                        
                        // Si el elemento enfocado está cerca del borde superior o es el primero
                        if (focusedRect && focusedRect.top <= firstRect.top + 50) {
                            window._atTopEdge = true;
                        }
                    }
                    
                    // Si estamos en modo hero y presionamos arriba, ir a secciones
                    if (typeof window.mode !== 'undefined' && window.mode === 'hero') {
                        e.preventDefault();
                        window. focusOnSections();
                        return;
                    }
                }
                
                if (e.key === 'Backspace' || e.key === 'Escape') {
                    e.preventDefault();
                    window. openSideMenu();
                }
            }, true);
            
            console.log('Navigation bridge injected successfully');
        """.trimIndent()

        webView.evaluateJavascript(jsFunctions, null)
    }

    /**
     * Crea JSON con datos del usuario
     */
    fun createUserDataJson(): JSONObject {
        // A new object is built on every call, so timestamp is the time of injection, not of
        // login.
        return JSONObject().apply {
            put("uniqueID", userData.uniqueID)
            put("idUsuario", userData.idUsuario)
            put("idPerfil", userData.idPerfil)
            put("usuario", userData.usuario)
            put("cveCliente", userData.cveCliente)
            put("urlFoto", userData.urlFoto)
            put("baseUrl", "https://portal.example/")
            put("interfaceVersion", "v4")
            put("userName", userData.userName)
            put("expirationDate", userData.expirationDate)
            put("serverPin", userData.serverPin)
            put("currentUser", "tvbrand")
            put("buildVersion", HomeConstants.BUILD_VERSION)
            put("currentLanguage", stateManager.currentLanguage)
            put("timestamp", System.currentTimeMillis())
        }
    }

    /**
     * Carga una sección específica con todos los parámetros necesarios
     */
    fun loadSection(section: Section) {
        // Every language other than "es" maps to "en"; for example "pt" loads the English portal.
        val lang = if (stateManager.currentLanguage != "es") "en" else "es"
        // Only section.name is URL-encoded; api, cve and type are inserted as they are. lang
        // appears twice because buildUserParams already appends it.
        val url =
            "https://portal.example/v4/${section.api}?${buildUserParams()}&section=${section.cve}&sectionName=${Uri.encode(section.name)}&sectionType=${section.type}&lang=$lang"
        Log.d("HomeActivity", "🌐 Loading URL in WebView: $url")
        webView.loadUrl(url)
    }

    /**
     * Carga una URL específica
     */
    fun loadUrl(url: String) {
        // Loads the given URL without user parameters, and still goes through the same clients and
        // injection.
        webView.loadUrl(url)
    }

    /**
     * Carga una página con parámetros de usuario
     */
    fun loadPage(page: String) {
        val lang = if (stateManager.currentLanguage != "es") "en" else "es"
        // Same user query as loadSection but without any section parameters.
        val url = "https://portal.example/v4/$page?${buildUserParams()}&lang=$lang"
        webView.loadUrl(url)
    }

    /**
     * Construye parámetros de usuario para las URLs
     */
    private fun buildUserParams(): String {
        val lang = if (stateManager.currentLanguage != "es") "en" else "es"
        // Only usuario is encoded; the numeric or code fields are assumed to hold URL-safe text.
        return "uniqueID=${userData.uniqueID}" +
                "&idUsuario=${userData.idUsuario}" +
                "&idPerfil=${userData.idPerfil}" +
                "&usuario=${Uri.encode(userData.usuario)}" +
                "&cveCliente=${userData.cveCliente}" +
                "&interfaceVersion=v4" +
                "&currentUser=tvbrand" +
                "&lang=$lang"
    }

    /**
     * Notifica a JavaScript que un canal está listo
     */
    fun notifyChannelReady(channelName: String) {
        // Posted so callers on any thread can use it; the quoted name is passed as a JavaScript
        // string literal, and the call does nothing unless the page defined window.onChannelReady.
        mainHandler.post {
            webView.evaluateJavascript(
                "if(window.onChannelReady) window.onChannelReady(${JSONObject.quote(channelName)});",
                null
            )
        }
    }

    /**
     * Notifica a JavaScript que un canal se detuvo
     */
    fun notifyChannelStopped() {
        // Does nothing unless the page defined window.onChannelStopped.
        mainHandler.post {
            webView.evaluateJavascript(
                "if(window.onChannelStopped) window.onChannelStopped();",
                null
            )
        }
    }


    fun handleBackPressed(callback: (Boolean) -> Unit) {
        // evaluateJavascript hands back the result JSON-encoded, so the string 'true' arrives as
        // "\"true\"" with quotes; if the script is missing, for example after a failed load, the
        // result is "null" and the callback gets false.
        webView.evaluateJavascript("javascript:handleBackPressed();") { result ->
            mainHandler.post {
                // Accepts both the quoted string and a bare boolean true; anything else means the
                // page closed nothing and the host should handle back itself.
                callback(result == "\"true\"" || result == "true")
            }
        }
    }

    /**
     * Pausar WebView
     */
    fun onPause() {
        // Forwards the host lifecycle so the WebView pauses its own processing.
        webView.onPause()
    }

    /**
     * Reanudar WebView
     */
    fun onResume() {
        webView.onResume()
    }

    /**
     * Destruir WebView
     */
    fun destroy() {
        // Does not remove the view from its container or clear the callbacks; the WebView must not
        // be used after this.
        webView.destroy()
    }

    /**
     * Controla si el WebView puede recibir foco o no
     * @param focusable Si debe recibir foco
     */
    fun setFocusable(focusable: Boolean) {
        // Posted, so the change takes effect after the current main-thread work, and a
        // requestFocus posted earlier still runs first.
        mainHandler.post {
            webView.apply {
                isFocusable = focusable
                isFocusableInTouchMode = focusable

                // Si estamos deshabilitando el focus, también quitarlo del elemento actual
                if (!focusable) {
                    // Clearing focus when disabling moves key events away from the page, so D-pad
                    // input goes to native views.
                    clearFocus()
                }
            }

            // Log para debug
            android.util.Log.d("HomeActivity", "WebView focusable set to: $focusable")
        }
    }

    /**
     * Pide el foco para el WebView (usar cuando queremos que reciba el foco)
     */
    fun requestFocus() {
        // Posted like setFocusable, so calling setFocusable(true) first and then this one keeps
        // them in order on the main thread.
        mainHandler.post {
            webView.requestFocus()
            android.util.Log.d("HomeActivity", "WebView focus requested")
        }
    }
}
