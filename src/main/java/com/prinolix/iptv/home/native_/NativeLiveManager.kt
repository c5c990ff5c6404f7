/*
 * Builds and drives a TV-style live channel browser laid over a FrameLayout: a category sidebar on
 * the left, one scrolling list of every channel with now and next programme info on the right, and
 * a logo with a gradient backdrop. setup builds the views, then a coroutine fetches the categories
 * from the live API and then each category's channels in turn, flattening them into one list and
 * recording where each category starts. Focus listeners on sidebar items and channel rows keep
 * currentCategoryIndex, currentChannelIndex and lastFocusWasSidebar in step, and each key or focus
 * event restarts a timer that fades the overlay out. The host forwards keys through
 * handleKeyEvent, receives playback and visibility through the callbacks, and calls destroy at the
 * end.
 */
package com.prinolix.iptv.home.native_

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.prinolix.iptv.R
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.UiUtils

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Owns all view references and list state for one overlay. setup must run before handleKeyEvent,
 * because the lateinit views are first assigned there and every UI path uses them.
 */
class NativeLiveManager(
    private val context: Context,
    private val stateManager: HomeStateManager
) {

    companion object {
        private const val TAG = "NativeLiveManager"
        /**
         * Base endpoint. The action query parameter selects whether categories or channels are
         * returned.
         */
        private const val LIVE_API = "https://multi.livehost.example/v4/api/get_live.php"
        /**
         * Prepended to poster values that do not start with "http".
         */
        private const val POSTER_PREFIX = "https://livehost.example/posters/"

        /**
         * Accent colour for the playing channel, the focused sidebar item, the focused row border
         * and the EPG progress fill.
         */
        private val COLOR_ORANGE = Color.parseColor("#FF6A00")
        /**
         * Background for the selected sidebar item and for the focused channel row.
         */
        private val COLOR_SELECTED_BG = Color.parseColor("#E6222222")
        private val COLOR_TEXT_UNSELECTED = Color.parseColor("#AAAAAA")
        private val COLOR_EPG_BG = Color.parseColor("#1A1A1A")
        private val COLOR_PROGRESS_BG = Color.parseColor("#333333")
        private val COLOR_PROGRESS_FILL = COLOR_ORANGE
    }

    // --- ELEMENTOS DE LA VISTA ---
    private lateinit var rootContainer: FrameLayout
    /**
     * Holds the sidebar and the channel list. hideUI fades this view and then sets it GONE, while
     * the logo and backdrop are only faded.
     */
    private lateinit var contentWrapper: LinearLayout
    private lateinit var sidebarLayout: LinearLayout
    private lateinit var channelListLayout: LinearLayout
    /**
     * Scrolled by row focus, by category focus and by showUI to bring a channel row into view.
     */
    private lateinit var channelScroll: ScrollView
    private lateinit var logoView: ImageView
    private lateinit var overlayBackground: View

    // --- DATOS ---
    private val categories = mutableListOf<LiveCategory>()
    /**
     * Every channel of every category, in category order. A channel's position here equals its
     * row's child index in channelListLayout and the index captured by that row's listeners.
     */
    private val allChannelsFlat = mutableListOf<LiveChannel>()
    /**
     * Maps a category cve to the position of its first channel in allChannelsFlat. A category
     * whose channel fetch gave nothing has no entry. It is written on the IO dispatcher during
     * loading while main-thread listeners may read it.
     */
    private val categoryStartIndex = java.util.concurrent.ConcurrentHashMap<String, Int>()

    // --- ESTADO ---
    private var currentCategoryIndex = 0
    /**
     * The last focused row, or the row a category jump targets. focusChannelList falls back to 0
     * when this is past the row count.
     */
    private var currentChannelIndex = 0
    /**
     * The cve of the channel last handed to onPlayLiveChannel. An empty value means nothing has
     * been started, which showUI checks.
     */
    private var currentPlayingCve = ""
    private var currentContentTypeId = "13"

    /**
     * True when the sidebar held focus last. It decides where showUI restores focus, whether
     * updateSidebarStyle uses orange, and what LEFT and BACK do in handleKeyEvent.
     */
    private var lastFocusWasSidebar = true
    /**
     * Allows the one automatic start of the first channel after loading. setup sets it back to
     * true.
     */
    private var isFirstLoad = true

    // Traducciones
    private var txtCategoryTitle = "Categorías"
    private var txtChannelsTitle = "Canales en Vivo"
    private var txtPlaying = "REPRODUCIENDO"
    private var txtLiveNow = "En vivo ahora"
    private var txtNow = "Ahora"
    private var txtNext = "Después"
    private var txtNoEpg = "Sin información"

    // --- TIMERS ---
    private val hideHandler = Handler(Looper.getMainLooper())
    /**
     * Every auto-hide path posts this single instance, so removeCallbacks in scheduleAutoHide
     * cancels any pending hide before the next one is posted.
     */
    private val hideRunnable = Runnable { hideUI() }
    /**
     * The 15 s delay applies after setup and after a key reveals the hidden UI. The 5 s delay
     * applies after any navigation key or focus change.
     */
    private val DELAY_INITIAL = 15000L
    private val DELAY_NAVIGATION = 5000L

    private var isSetup = false
    private var isUiVisible = true
    private var loadJob: Job? = null

    /**
     * Invoked on the main thread when a channel starts: on a row click or select, and once 500 ms
     * after the first load.
     */
    var onPlayLiveChannel: ((LiveChannel) -> Unit)? = null
    var onNavigateToSections: (() -> Unit)? = null
    var onUiHidden: (() -> Unit)? = null
    var onUiVisible: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    /**
     * All pixel sizes in the layout pass through UiUtils.scale with this context.
     */
    private fun px(value: Int): Int = UiUtils.scale(context, value)

    fun setup(container: FrameLayout, contentTypeId: String) {
        this.rootContainer = container
        if (container.childCount > 0) container.removeAllViews()

        // An empty content type id falls back to type "13".
        currentContentTypeId = contentTypeId.ifEmpty { "13" }
        Log.e(TAG, "🔧 Setup NativeLiveManager - Type ID: $currentContentTypeId")

        // Any language other than "en" gets the Spanish strings. These must be set before
        // createViews, because it reads the two titles only once.
        val isEn = stateManager.currentLanguage == "en"
        txtCategoryTitle = if (isEn) "Categories" else "Categorías"
        txtChannelsTitle = if (isEn) "Live Channels" else "Canales en Vivo"
        txtPlaying = if (isEn) "PLAYING" else "REPRODUCIENDO"
        txtLiveNow = if (isEn) "Live now" else "En vivo ahora"
        txtNow = if (isEn) "Now" else "Ahora"
        txtNext = if (isEn) "Next" else "Después"
        txtNoEpg = if (isEn) "No information" else "Sin información"

        // Resetting these lets a later setup on a new container start fresh, including the
        // automatic first-channel playback.
        isFirstLoad = true
        currentPlayingCve = ""
        currentCategoryIndex = 0
        currentChannelIndex = 0

        // A load still running for the previous setup would append into the cleared lists.
        loadJob?.cancel()
        categories.clear()
        allChannelsFlat.clear()
        categoryStartIndex.clear()

        // Views must exist before loading starts, because the load coroutine renders into
        // sidebarLayout and channelListLayout.
        createViews()
        loadAllData()
        scheduleAutoHide(DELAY_INITIAL)
        isSetup = true
    }

    private fun createViews() {
        // Horizontal gradient that is darkest on the left, where the lists sit, and fades toward
        // the right edge.
        overlayBackground = android.view.View(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    Color.parseColor("#F2000000"),
                    Color.parseColor("#D9000000"),
                    Color.parseColor("#40000000")
                )
            )
        }
        rootContainer.addView(overlayBackground)

        logoView = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(px(140), px(70)).apply {
                gravity = Gravity.END or Gravity.TOP
                topMargin = px(40)
                rightMargin = px(50)
            }
            setImageResource(R.mipmap.ic_banner_foreground)
            scaleType = ImageView.ScaleType.FIT_CENTER
            alpha = 0.8f
        }
        rootContainer.addView(logoView)

        // The top margin leaves room for the logo. Turning the clipping flags off lets focused
        // rows, scaled to 1.02, draw past their parents' bounds.
        contentWrapper = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                topMargin = px(150)
                bottomMargin = px(50)
                leftMargin = px(80)
                rightMargin = px(60)
            }
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }

        // 1. SIDEBAR
        val sidebarContainer = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                px(260),
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, px(20), 0)
            clipChildren = false
            clipToPadding = false
        }

        sidebarContainer.addView(TextView(context).apply {
            text = txtCategoryTitle
            textSize = 14f
            setTextColor(COLOR_TEXT_UNSELECTED)
            setTypeface(null, Typeface.BOLD)
            setPadding(px(15), 0, 0, px(15))
        })

        // Zero height with weight 1 makes the scroll fill whatever space the title leaves. The
        // scroll itself is not focusable, so D-pad focus lands on the category items inside it.
        val catScroll = ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            isVerticalScrollBarEnabled = false
            clipChildren = false
            clipToPadding = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            isFocusable = false
        }
        sidebarLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        catScroll.addView(sidebarLayout)
        sidebarContainer.addView(catScroll)
        contentWrapper.addView(sidebarContainer)

        // 2. LISTA DE CANALES
        val channelContainer = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                leftMargin = px(30)
                rightMargin = px(20)
            }
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }

        channelContainer.addView(TextView(context).apply {
            text = txtChannelsTitle
            textSize = 14f
            setTextColor(COLOR_TEXT_UNSELECTED)
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = px(15)
            }
            setPadding(px(10), 0, 0, px(5))
        })

        channelScroll = ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            isVerticalScrollBarEnabled = false
            isSmoothScrollingEnabled = true
            clipToPadding = true
            clipChildren = false
            setPadding(0, px(5), 0, 0)
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            isFocusable = false
        }
        channelListLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The 300 px bottom padding adds scroll room below the last rows, so smoothScrollTo
            // can still move them toward the top.
            setPadding(px(15), px(5), px(10), px(300))
            clipChildren = false
            clipToPadding = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        channelScroll.addView(channelListLayout)
        channelContainer.addView(channelScroll)

        contentWrapper.addView(channelContainer)
        rootContainer.addView(contentWrapper)
    }

    // Carga las categorías y después los canales de cada una, en orden
    private fun loadAllData() {
        // Runs on the main thread and switches to IO only for network work, so list changes and
        // rendering stay on the main thread. Any exception is only logged and never reaches
        // onError.
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val loadedCategories = withContext(Dispatchers.IO) { fetchCategories() }
                // Both null (HTTP error or exception) and an empty list end the load with no
                // sidebar and no channels.
                if (loadedCategories.isNullOrEmpty()) return@launch

                categories.addAll(loadedCategories)
                // The sidebar appears before any channel request, so categories can be focused
                // while categoryStartIndex is still empty or partly filled.
                renderSidebar()

                val allLoadedChannels = withContext(Dispatchers.IO) {
                    val newList = mutableListOf<LiveChannel>()
                    // Categories are fetched one after another in sidebar order, so the offsets
                    // follow that order. Example: A with 3 channels, B with none and C with 2 give
                    // A→0 and C→3, with no entry for B and 5 channels in all.
                    for (cat in loadedCategories) {
                        val channels = fetchChannels(cat.cve)
                        if (!channels.isNullOrEmpty()) {
                            categoryStartIndex[cat.cve] = newList.size
                            newList.addAll(channels)
                        }
                    }
                    newList
                }

                // If every channel fetch came back empty, the list stays blank and nothing
                // auto-plays.
                if (allLoadedChannels.isNotEmpty()) {
                    allChannelsFlat.addAll(allLoadedChannels)
                    renderAllChannels()

                    if (isFirstLoad) {
                        isFirstLoad = false
                        val firstCh = allChannelsFlat[0]
                        // Set now, but the rows above were already built without it, so the
                        // refreshChannelStyles call in the delayed block is what marks the playing
                        // row.
                        currentPlayingCve = firstCh.cve
                        // After 500 ms this starts the first channel, restyles the rows to show it
                        // as playing, and hides the overlay.
                        hideHandler.postDelayed({
                            onPlayLiveChannel?.invoke(firstCh)
                            refreshChannelStyles()
                            hideUI()
                        }, 500)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error:  ${e.message}")
            }
        }
    }

    /**
     * Returns null on a non-200 status or any exception, and an empty list when the body has no
     * "categories" array. Only the connect timeout is set here.
     */
    private suspend fun fetchCategories(): List<LiveCategory>? = withContext(Dispatchers.IO) {
        try {
            val url =
                "$LIVE_API?action=categories_with_content&lang=${stateManager.currentLanguage}&type=$currentContentTypeId"
            Log.e(TAG, "📡 Fetching Categories URL: $url")

            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000

            if (conn.responseCode == 200) {
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val arr = json.optJSONArray("categories") ?: return@withContext emptyList()
                val list = mutableListOf<LiveCategory>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // optString yields an empty string for a missing cve or nombre, so such
                    // categories are kept with blank fields.
                    list.add(LiveCategory(obj.optString("cve"), obj.optString("nombre")))
                }
                list
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching categories: ${e.message}"); null
        }
    }

    /**
     * Follows the same result rules as fetchCategories, keyed on the "channels" array, with both
     * connect and read timeouts at 10 s. Each channel also carries its parsed epg_now and epg_next
     * objects, or null where they are absent.
     */
    private suspend fun fetchChannels(catId: String): List<LiveChannel>? =
        withContext(Dispatchers.IO) {
            try {
                val url = "$LIVE_API?action=channels_with_epg&category_id=$catId&timezone=America/Mexico_City"
                Log.e(TAG, "📡 Fetching Channels URL: $url")

                val conn = URL(url).openConnection() as HttpURLConnection
                conn.apply {
                    connectTimeout = 10000
                    readTimeout = 10000
                }

                if (conn.responseCode == 200) {
                    val jsonString = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(jsonString)

                    val arr = json.optJSONArray("channels") ?: return@withContext emptyList()

                    val list = mutableListOf<LiveChannel>()
                    for (i in 0 until arr.length()) {
                        val c = arr.getJSONObject(i)

                        val epgNowObj = c.optJSONObject("epg_now")
                        val epgNextObj = c.optJSONObject("epg_next")

                        val epgNow = parseEpgFromJson(epgNowObj)
                        val epgNext = parseEpgFromJson(epgNextObj)

                        list.add(
                            LiveChannel(
                                cve = c.optString("cve"),
                                nombre = c.optString("nombre"),
                                url_video = c.optString("url_video"),
                                poster = c.optString("poster"),
                                epgNow = epgNow,
                                epgNext = epgNext
                            )
                        )
                    }
                    list
                } else null
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching channels: ${e.message}"); null
            }
        }

    /**
     * The "start" and "end" fields fill startTime and endTime, while "start_time" and "end_time"
     * fill start and end, which is the pair the EPG row shows. Missing fields default to empty
     * strings, and progress defaults to 0.
     */
    private fun parseEpgFromJson(obj: JSONObject?): EpgProgram? {
        if (obj == null) return null
        return try {
            EpgProgram(
                title = obj.optString("title", ""),
                description = obj.optString("description", ""),
                startTime = obj.optString("start", ""),
                endTime = obj.optString("end", ""),
                start = obj.optString("start_time", ""),
                end = obj.optString("end_time", ""),
                progress = obj.optInt("progress", 0),
                icon = obj.optString("icon", "")
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Rebuilds one focusable item per category. Each item's listeners capture that item's own
     * index and cve.
     */
    private fun renderSidebar() {
        sidebarLayout.removeAllViews()
        categories.forEachIndexed { index, cat ->
            val itemView = TextView(context).apply {
                text = cat.nombre
                textSize = 16f
                setTextColor(COLOR_TEXT_UNSELECTED)
                setTypeface(null, Typeface.NORMAL)
                setPadding(px(20), px(12), px(20), px(12))

                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = px(4)
                }

                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true

                // Focusing a category selects it and scrolls the channel list to the category's
                // first channel. The scroll only happens once that category's start index exists.
                setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        scheduleAutoHide(DELAY_NAVIGATION)
                        currentCategoryIndex = index
                        lastFocusWasSidebar = true
                        updateSidebarStyle()
                        categoryStartIndex[cat.cve]?.let { scrollToChannelIndex(it) }
                    }
                }

                // Right, center or Enter move focus to the category's first channel row and
                // consume the key. With no start index the key is not consumed, so normal focus
                // search applies.
                setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        scheduleAutoHide(DELAY_NAVIGATION)
                        when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                                categoryStartIndex[cat.cve]?.let {
                                    currentChannelIndex = it
                                    focusChannelList()
                                    return@setOnKeyListener true
                                }
                            }
                        }
                    }
                    false
                }
            }
            sidebarLayout.addView(itemView)
        }
        updateSidebarStyle()
    }

    /**
     * Only currentCategoryIndex is highlighted. While focus is in the channel list it gets bold
     * white text on a dark rounded background. While the sidebar holds focus it gets orange text
     * and a 1 px orange outline.
     */
    private fun updateSidebarStyle() {
        for (i in 0 until sidebarLayout.childCount) {
            val child = sidebarLayout.getChildAt(i) as? TextView ?: continue
            val isSelected = i == currentCategoryIndex
            val isFocused = lastFocusWasSidebar && i == currentCategoryIndex

            if (isSelected) {
                child.setTypeface(null, Typeface.BOLD)
                child.setTextColor(if (isFocused) COLOR_ORANGE else Color.WHITE)
                child.background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(COLOR_SELECTED_BG)
                    cornerRadius = px(8).toFloat()
                    if (isFocused) setStroke(px(1), COLOR_ORANGE)
                }
            } else {
                child.setTextColor(COLOR_TEXT_UNSELECTED)
                child.setTypeface(null, Typeface.NORMAL)
                child.background = null
            }
        }
    }

    /**
     * Rows are rebuilt in allChannelsFlat order, which keeps each child index equal to its flat
     * index for the key handling and the sidebar sync.
     */
    private fun renderAllChannels() {
        channelListLayout.removeAllViews()
        allChannelsFlat.forEachIndexed { index, channel ->
            channelListLayout.addView(createChannelRow(channel, index))
        }
    }

    /**
     * Builds one row (logo, name, status line, EPG box) whose focus, click and key listeners are
     * bound to its flat index. The views needed for later restyling are stored in the row's tag.
     */
    private fun createChannelRow(channel: LiveChannel, index: Int): View {
        return LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = px(12)
            }
            this.orientation = LinearLayout.HORIZONTAL
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true

            // The focus listener casts the row background to GradientDrawable and recolours it in
            // place, so the background must stay this drawable.
            val defaultBg = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                cornerRadius = px(10).toFloat()
            }
            background = defaultBg
            setPadding(px(10), px(10), px(10), px(10))
            clipChildren = false

            // 1. LOGO
            val logoContainer = FrameLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(px(70), px(70)).apply {
                    rightMargin = px(15)
                    gravity = Gravity.TOP
                }
                val logoBg = android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.parseColor("#333333"))
                    cornerRadius = px(8).toFloat()
                }
                background = logoBg
                setPadding(px(5), px(5), px(5), px(5))
            }
            val logoImg = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // A blank poster, or the literal text "null", shows the app banner instead. Example:
            // "x.png" becomes POSTER_PREFIX + "x.png", while any value starting with "http" is
            // used as is.
            if (!channel.poster.isNullOrEmpty() && channel.poster != "null") {
                val posterUrl = if (channel.poster.startsWith("http")) channel.poster
                else POSTER_PREFIX + channel.poster
                ImageLoader.load(posterUrl, logoImg)
            } else {
                logoImg.setImageResource(R.mipmap.ic_banner_foreground)
            }
            logoContainer.addView(logoImg)
            addView(logoContainer)

            // 2. TEXTOS
            val textLayout = LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                orientation = LinearLayout.VERTICAL
            }
            // Playing state is read only once here. refreshChannelStyles updates it later through
            // the tag.
            val isPlaying = channel.cve == currentPlayingCve

            val titleTv = TextView(context).apply {
                text = channel.nombre
                textSize = 16f
                setTextColor(if (isPlaying) COLOR_ORANGE else Color.LTGRAY)
                setTypeface(null, if (isPlaying) Typeface.BOLD else Typeface.NORMAL)
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
            textLayout.addView(titleTv)

            val subTv = TextView(context).apply {
                text = if (isPlaying) txtPlaying else txtLiveNow
                textSize = 11f
                setTextColor(if (isPlaying) COLOR_ORANGE else Color.GRAY)
                setTypeface(null, if (isPlaying) Typeface.BOLD else Typeface.NORMAL)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = px(6) }
            }
            textLayout.addView(subTv)

            // EPG
            val epgContainer = LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                orientation = LinearLayout.VERTICAL
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(COLOR_EPG_BG)
                    cornerRadius = px(6).toFloat()
                }
                setPadding(px(8), px(6), px(8), px(6))
            }

            updateEpgContainer(epgContainer, channel)

            textLayout.addView(epgContainer)
            addView(textLayout)

            // cancel stops any running view animation before the scale is set directly below.
            setOnFocusChangeListener { view, hasFocus ->
                view.animate().cancel()
                val bg = view.background as android.graphics.drawable.GradientDrawable
                if (hasFocus) {
                    scheduleAutoHide(DELAY_NAVIGATION)
                    lastFocusWasSidebar = false
                    currentChannelIndex = index
                    // Keeps the sidebar highlight on the category that contains this channel while
                    // the list is browsed.
                    updateSidebarFromChannelIndex(index)

                    bg.setColor(COLOR_SELECTED_BG)
                    bg.setStroke(px(3), COLOR_ORANGE)
                    titleTv.setTextColor(Color.WHITE)
                    titleTv.setTypeface(null, Typeface.BOLD)
                    view.scaleX = 1.02f
                    view.scaleY = 1.02f
                    // Posted so it runs after the current event. It scrolls so the row sits 100 px
                    // below the top, clamped at 0 for the first rows.
                    view.post {
                        val targetScroll = (view.top - px(100)).coerceAtLeast(0)
                        channelScroll.smoothScrollTo(0, targetScroll)
                    }
                } else {
                    // On blur, the title returns to the playing or idle style according to
                    // currentPlayingCve at that moment.
                    bg.setColor(Color.TRANSPARENT)
                    bg.setStroke(0, Color.TRANSPARENT)
                    val playing = channel.cve == currentPlayingCve
                    titleTv.setTextColor(if (playing) COLOR_ORANGE else Color.LTGRAY)
                    titleTv.setTypeface(null, if (playing) Typeface.BOLD else Typeface.NORMAL)
                    view.scaleX = 1.0f
                    view.scaleY = 1.0f
                }
            }

            // Playing a channel marks it as current, restyles all rows, and hides the overlay at
            // once instead of waiting for the timer.
            setOnClickListener {
                currentPlayingCve = channel.cve
                onPlayLiveChannel?.invoke(channel)
                refreshChannelStyles()
                hideUI()
            }

            // Up and Down move through the flat list across category borders. At the first or last
            // row the key falls through unconsumed. Left is never consumed here, so it reaches
            // handleKeyEvent or default focus search.
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    scheduleAutoHide(DELAY_NAVIGATION)
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            if (index > 0) {
                                channelListLayout.getChildAt(index - 1)?.requestFocus()
                                return@setOnKeyListener true
                            }
                        }

                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            if (index < allChannelsFlat.size - 1) {
                                channelListLayout.getChildAt(index + 1)?.requestFocus()
                                return@setOnKeyListener true
                            }
                        }

                        KeyEvent.KEYCODE_DPAD_LEFT -> return@setOnKeyListener false
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            performClick(); return@setOnKeyListener true
                        }
                    }
                }
                false
            }
            // Read back by refreshChannelStyles to restyle rows without rebuilding them.
            tag = ChannelRowTag(titleTv, subTv, epgContainer, logoImg, channel.cve)
        }
    }

    /**
     * Without a current programme the box shows only the no-information text, even when a next
     * programme exists.
     */
    private fun updateEpgContainer(epgContainer: LinearLayout, channel: LiveChannel) {
        epgContainer.removeAllViews()
        if (channel.epgNow != null) {
            channel.epgNow?.let { epgContainer.addView(createEpgRow(txtNow, it, true)) }
            channel.epgNext?.let { epgContainer.addView(createEpgRow(txtNext, it, false)) }
        } else {
            epgContainer.addView(TextView(context).apply {
                text = txtNoEpg
                textSize = 11f
                setTextColor(Color.GRAY)
                setTypeface(null, Typeface.ITALIC)
            })
        }
    }

    /**
     * showProgress marks the current programme, which gets an orange label, a bold white title and
     * a progress bar.
     */
    private fun createEpgRow(label: String, program: EpgProgram, showProgress: Boolean): LinearLayout {
        return LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(4) }
            orientation = LinearLayout.VERTICAL

            val headerRow = LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = px(8) }
                    text = label
                    textSize = 10f
                    setTextColor(if (showProgress) COLOR_ORANGE else Color.GRAY)
                    setTypeface(null, Typeface.BOLD)
                    background = android.graphics.drawable.GradientDrawable().apply {
                        setColor(Color.parseColor(if (showProgress) "#33FF6A00" else "#222222"))
                        cornerRadius = px(4).toFloat()
                    }
                    setPadding(px(6), px(2), px(6), px(2))
                })
                addView(TextView(context).apply {
                    layoutParams =
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = px(8) }
                    text = program.title
                    textSize = 12f
                    setTextColor(if (showProgress) Color.WHITE else Color.LTGRAY)
                    setTypeface(null, if (showProgress) Typeface.BOLD else Typeface.NORMAL)
                    maxLines = 1
                    ellipsize = android.text.TextUtils.TruncateAt.END
                })
                addView(TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Shows start and end, the values parsed from start_time and end_time.
                    text = "${program.start} - ${program.end}"
                    textSize = 10f
                    setTextColor(Color.GRAY)
                })
            }
            addView(headerRow)

            // No bar is drawn when progress is 0.
            if (showProgress && program.progress > 0) {
                val progressBg = FrameLayout(context).apply {
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(3)).apply { topMargin = px(4) }
                    background = android.graphics.drawable.GradientDrawable().apply {
                        setColor(COLOR_PROGRESS_BG)
                        cornerRadius = px(2).toFloat()
                    }
                }
                val progressFill = View(context).apply {
                    layoutParams = FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply { gravity = Gravity.START }
                    background = android.graphics.drawable.GradientDrawable().apply {
                        setColor(COLOR_PROGRESS_FILL)
                        cornerRadius = px(2).toFloat()
                    }
                }
                progressBg.addView(progressFill)
                // The track's width is known only after layout, so the fill width is set in a
                // post. Example: a 400 px track with progress 25 gives a 100 px fill.
                progressBg.post {
                    val targetWidth = (progressBg.width * program.progress / 100f).toInt()
                    progressFill.layoutParams.width = targetWidth
                    progressFill.requestLayout()
                }
                addView(progressBg)
            }
        }
    }

    /**
     * Finds the category whose start index is the largest one not above channelIndex. Example:
     * with A→0 and C→3, index 4 maps to C and index 2 maps to A. A category with no entry can
     * never be chosen. Entries are sorted on every call because ConcurrentHashMap keeps no order.
     */
    private fun updateSidebarFromChannelIndex(channelIndex: Int) {
        var targetCatIndex = 0
        val sortedCats = categoryStartIndex.entries.sortedBy { it.value }
        for (entry in sortedCats) {
            if (entry.value <= channelIndex) {
                val catIndex = categories.indexOfFirst { it.cve == entry.key }
                if (catIndex != -1) targetCatIndex = catIndex
            } else break
        }
        if (currentCategoryIndex != targetCatIndex) {
            currentCategoryIndex = targetCatIndex
            updateSidebarStyle()
            // Scrolls the sidebar so the newly selected item sits 50 px below the top of its
            // ScrollView.
            val child = sidebarLayout.getChildAt(currentCategoryIndex)
            if (child != null) sidebarLayout.post {
                val parent = sidebarLayout.parent
                if (parent is ScrollView) {
                    parent.smoothScrollTo(0, child.top - px(50))
                }
            }
        } else updateSidebarStyle() // the focus has left the sidebar for a channel of the same category
    }

    private fun scrollToChannelIndex(index: Int) {
        // Out-of-range indexes, such as those arriving before the rows are rendered, are ignored.
        if (index >= 0 && index < channelListLayout.childCount) {
            val view = channelListLayout.getChildAt(index)
            channelScroll.smoothScrollTo(0, view.top - px(10))
        }
    }

    /**
     * Walks the rows through their tags. The focused row keeps the white bold title set by its
     * focus listener, but every subtitle is updated.
     */
    private fun refreshChannelStyles() {
        for (i in 0 until channelListLayout.childCount) {
            val view = channelListLayout.getChildAt(i)
            val holder = view.tag as? ChannelRowTag ?: continue
            val isPlaying = holder.cve == currentPlayingCve
            if (!view.hasFocus()) {
                holder.titleView.setTextColor(if (isPlaying) COLOR_ORANGE else Color.LTGRAY)
                holder.titleView.setTypeface(null, if (isPlaying) Typeface.BOLD else Typeface.NORMAL)
            }
            holder.subtitleView.text = if (isPlaying) txtPlaying else txtLiveNow
            holder.subtitleView.setTextColor(if (isPlaying) COLOR_ORANGE else Color.GRAY)
            holder.subtitleView.setTypeface(null, if (isPlaying) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * Falls back to the first row when currentChannelIndex is past the end, and does nothing when
     * there are no rows.
     */
    private fun focusChannelList() {
        if (channelListLayout.childCount > 0) {
            val targetIndex =
                if (currentChannelIndex < channelListLayout.childCount) currentChannelIndex else 0
            channelListLayout.getChildAt(targetIndex)?.requestFocus()
        }
    }

    /**
     * Restarts the hide countdown and shows the overlay if it is hidden. Because every focus
     * change and key calls this, any navigation both reveals the UI and postpones hiding.
     */
    private fun scheduleAutoHide(delayMs: Long) {
        hideHandler.removeCallbacks(hideRunnable); hideHandler.postDelayed(
            hideRunnable,
            delayMs
        ); if (!isUiVisible) showUI()
    }

    /**
     * The isUiVisible guard keeps repeated calls from restarting the animations or firing
     * onUiHidden twice. contentWrapper becomes GONE after the fade, which takes its rows out of
     * focus, while the logo and backdrop only drop to alpha 0.
     */
    private fun hideUI() {
        if (!isUiVisible) return
        isUiVisible = false
        contentWrapper.animate().alpha(0f).translationY(px(50).toFloat()).setDuration(300)
            .withEndAction { contentWrapper.visibility = View.GONE }.start()
        logoView.animate().alpha(0f).setDuration(300).start()
        overlayBackground.animate().alpha(0f).setDuration(500).start()
        onUiHidden?.invoke()
    }

    /**
     * Restores focus after a reveal: first to the playing channel's row, otherwise to the last
     * focused list or category.
     */
    private fun showUI() {
        if (isUiVisible) return
        isUiVisible = true
        contentWrapper.visibility = View.VISIBLE
        contentWrapper.alpha = 0f
        contentWrapper.translationY = px(50).toFloat()
        contentWrapper.animate().alpha(1f).translationY(0f).setDuration(300).start()
        logoView.animate().alpha(0.8f).setDuration(300).start()
        overlayBackground.animate().alpha(1f).setDuration(300).start()
        onUiVisible?.invoke()
        if (currentPlayingCve.isNotEmpty()) {
            val targetIndex = allChannelsFlat.indexOfFirst { it.cve == currentPlayingCve }
            if (targetIndex != -1) {
                lastFocusWasSidebar = false
                currentChannelIndex = targetIndex
                // Posted so the row is looked up and focused after the visibility change has been
                // applied. Focusing it also reruns its focus listener, which resets the timer.
                channelListLayout.post {
                    val view = channelListLayout.getChildAt(targetIndex)
                    view?.requestFocus()
                    channelScroll.smoothScrollTo(0, view.top - px(100))
                }
                return
            }
        }
        // When no playing channel is found, focus returns to the channel list or to the selected
        // category, depending on lastFocusWasSidebar.
        if (!lastFocusWasSidebar) focusChannelList() else if (sidebarLayout.childCount > currentCategoryIndex) sidebarLayout.getChildAt(
            currentCategoryIndex
        )?.requestFocus()
    }

    /**
     * Host entry point for keys, returning true when the key is consumed. Only ACTION_DOWN is
     * handled, so a null event or a key-up returns false.
     */
    fun handleKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        if (event?.action != KeyEvent.ACTION_DOWN) return false
        // The first key while hidden only reveals the overlay and is consumed, so it never moves
        // focus or starts playback.
        if (!isUiVisible) {
            showUI()
            scheduleAutoHide(DELAY_INITIAL)
            return true
        }
        scheduleAutoHide(DELAY_NAVIGATION)
        when (keyCode) {
            // From the channel list, Left resyncs the category and focuses it. From the sidebar
            // the key is left to the host.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (!lastFocusWasSidebar) {
                    updateSidebarFromChannelIndex(currentChannelIndex)
                    sidebarLayout.getChildAt(currentCategoryIndex)?.requestFocus()
                    return true
                }
                return false
            }

            // Back steps from the channels to the sidebar first. From the sidebar it asks the host
            // to leave through onNavigateToSections.
            KeyEvent.KEYCODE_BACK -> {
                if (!lastFocusWasSidebar) {
                    sidebarLayout.getChildAt(currentCategoryIndex)?.requestFocus()
                    return true
                }
                onNavigateToSections?.invoke()
                return true
            }
        }
        return false
    }

    /**
     * Cancels loading and clears every pending post on hideHandler, including the auto-hide timer.
     */
    fun destroy() {
        loadJob?.cancel()
        // Also drops a first channel's auto-play still waiting.
        hideHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Per-row view references, stored as each channel row's tag.
     */
    private data class ChannelRowTag(
        val titleView: TextView,
        val subtitleView: TextView,
        val epgContainer: LinearLayout,
        val logoView: ImageView,
        val cve: String
    )
}
