/*
 * Builds a D-pad search screen in code: a query line with a blinking cursor, a key grid and one
 * horizontal row of poster cards. The whole selection lives in fields: keyRow and keyCol pick a
 * key, itemIndex picks a card, mode says which area holds the selection, and latest and results
 * are the two lists the row can show. dispatchKeyEvent only changes those fields and then calls
 * updateSelection, which repaints every highlight from them, so the views keep no selection state
 * of their own. Loading the latest titles and searching run in lifecycleScope coroutines. Opening
 * an item either starts SeriesDetailActivity or finds a video URL and starts the player.
 */
package com.prinolix.iptv.home.native_

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.prinolix.iptv.ExoPlayerActivity
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.UiUtils
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * On-screen keyboard (KEYBOARD) over one row that shows the latest added titles (CAROUSEL) or, after
 * a search, the results (RESULTS). UP/DOWN move between the keyboard and the row, ENTER types,
 * searches or plays, BACK steps RESULTS → CAROUSEL → KEYBOARD → close.
 */
class SearchActivity : AppCompatActivity() {

    companion object {
        private const val SEARCH_API_URL = "https://catalog.example/v4/api/search.php?"
        private const val MOVIE_DETAIL_URL = "https://media.example/v4/api/vistamovie.php?cve="
        /**
         * SPACE and DELETE are both the labels drawn on the keys and the values pressKey compares
         * against, so changing one changes both.
         */
        private const val SPACE = "␣"
        private const val DELETE = "⌫"
    }

    private lateinit var stateManager: HomeStateManager
    private lateinit var userId: String
    private lateinit var profileId: String

    private lateinit var queryView: TextView
    private lateinit var cursor: View
    private lateinit var blink: BlinkRunnable
    private lateinit var keyboard: LinearLayout
    private lateinit var rowTitle: TextView
    private lateinit var rowScroll: HorizontalScrollView
    private lateinit var row: LinearLayout
    private lateinit var messageView: TextView

    /**
     * Rows of key labels. Row r, column c is the same position as child c of child r of keyboard,
     * which is how updateSelection finds each key.
     */
    private lateinit var keys: List<List<String>>
    private var keyRow = 0
    private var keyCol = 0
    /**
     * Changed by the key handler and by search. showRow changes it only when the selection is
     * already out of the keyboard.
     */
    private var mode = SearchMode.KEYBOARD
    private var query = ""
    private var latest = emptyList<SearchItem>()
    /**
     * When non-empty, the row shows these results instead of latest (see rowItems).
     */
    private var results = emptyList<SearchItem>()
    /**
     * An index into rowItems(), reset to 0 by every showRow.
     */
    private var itemIndex = 0

    private fun px(value: Int): Int = UiUtils.scale(this, value)
    /**
     * Chooses between the Spanish and English texts written out in this class.
     */
    private fun es() = stateManager.currentLanguage == "es"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlaybackManager.init(this)
        stateManager = HomeStateManager(getSharedPreferences("app_preferences", MODE_PRIVATE))
        // A missing extra falls back to "0", and that value is passed on to the series screen and
        // the player.
        userId = intent.getStringExtra("id_usuario") ?: "0"
        profileId = intent.getStringExtra("id_perfil") ?: "0"
        val chars = ('A'..'Z').map { it.toString() } + ('0'..'9').map { it.toString() }
        // The 36 characters in chunks of six give rows 0–5. Row 6 is [SPACE, DELETE, search
        // label], and pressKey treats its last key as the search key.
        keys = chars.chunked(6) + listOf(listOf(SPACE, DELETE, stateManager.getString("search")))
        createViews()
        // This has to run after createViews, because it reads the keyboard children that
        // createViews adds.
        updateSelection()
        blink = BlinkRunnable(cursor)
        // The runnable is posted to the cursor view, and onDestroy removes it from the same view.
        cursor.post(blink)

        lifecycleScope.launch {
            // Any failure leaves latest empty, so the row stays empty and DOWN from the bottom key
            // row cannot enter it.
            latest = try { parseItems(loadLatestResult()) } catch (e: Exception) { emptyList() }
            // If a search has already filled results, the carousel is not drawn over them.
            if (results.isEmpty()) showRow(latest, SearchMode.CAROUSEL)
        }
    }

    override fun onDestroy() {
        cursor.removeCallbacks(blink)
        super.onDestroy()
    }

    /**
     * The params are appended right after the "?" of the search URL. Nothing is caught here, so a
     * network or JSON failure reaches the caller.
     */
    suspend fun fetchFromApi(params: String): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(URL(SEARCH_API_URL + params).readText())
    }

    /** The managers' movie detail endpoint; null when it fails or gives no url_video. */
    suspend fun fetchMovieVideoUrl(cve: String): String? = withContext(Dispatchers.IO) {
        try {
            // optString gives "" for a missing url_video, and ifEmpty turns that "" into null.
            JSONObject(URL(MOVIE_DETAIL_URL + cve).readText()).optString("url_video", "").ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    private fun parseItems(json: JSONObject): List<SearchItem> {
        // An answer without "results" gives an empty list rather than an error.
        val array = json.optJSONArray("results") ?: return emptyList()
        // Missing text fields become "", and a missing cve_cat_tipo_contenido becomes 1. An
        // element that is not an object throws, and the callers catch that.
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            SearchItem(
                cve = o.optString("cve"), titulo = o.optString("titulo"), sinopsis = o.optString("sinopsis"),
                poster = o.optString("poster"), fondo = o.optString("fondo"), anio = o.optString("anio"),
                tipo = o.optString("tipo"), urlVideo = o.optString("url_video"),
                cve_cat_tipo_contenido = o.optInt("cve_cat_tipo_contenido", 1)
            )
        }
    }

    // ── Views ─────────────────────────────────────────────────────

    private fun createViews() {
        // The children are added in this order: query line, keyboard, message, row title, card
        // row.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(HomeConstants.BACKGROUND_DARK)
            setPadding(px(60), px(30), px(60), px(20))
        }
        val queryLine = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        queryView = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(28).toFloat())
            setTextColor(HomeConstants.TEXT_PRIMARY)
            hint = "🔍 ${stateManager.getString("search")}"
            setHintTextColor(HomeConstants.TEXT_SECONDARY)
        }
        queryLine.addView(queryView)
        cursor = View(this).apply { setBackgroundColor(HomeConstants.PRIMARY_ORANGE) }
        // The cursor is a scaled 3×30 bar placed after the text, so it moves along with the end of
        // the query.
        queryLine.addView(cursor, LinearLayout.LayoutParams(px(3), px(30)))
        root.addView(queryLine)

        keyboard = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, px(10), 0, px(10)) }
        keys.forEach { line ->
            val lineView = LinearLayout(this)
            line.forEach { key ->
                lineView.addView(TextView(this).apply {
                    text = key
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, px(18).toFloat())
                    setTextColor(HomeConstants.TEXT_PRIMARY)
                    // Each key gets its own drawable, so updateSelection can recolor one key
                    // without touching the others. Its fill is set only there.
                    background = GradientDrawable().apply { cornerRadius = px(6).toFloat() }
                    setPadding(px(12), px(4), px(12), px(4))
                }, LinearLayout.LayoutParams(if (line.size < 6) px(120) else px(50), px(36)).apply { setMargins(px(3), px(3), px(3), px(3)) })
            }
            keyboard.addView(lineView)
        }
        root.addView(keyboard)

        messageView = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(16).toFloat())
            setTextColor(HomeConstants.SELECTED_ORANGE)
            visibility = View.GONE
        }
        root.addView(messageView)

        rowTitle = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(20).toFloat())
            setTextColor(HomeConstants.TEXT_PRIMARY)
            setTypeface(Typeface.DEFAULT_BOLD)
            setPadding(0, px(10), 0, px(6))
            // The title shows the loading text until the first showRow replaces it.
            text = stateManager.getString("loading")
        }
        root.addView(rowTitle)
        row = LinearLayout(this)
        rowScroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(row) }
        root.addView(rowScroll)
        setContentView(root)
    }

    /**
     * The card's background drawable is what updateSelection recolors. The poster is loaded at
     * 150×220 and shown cropped in a 120×176 box.
     */
    private fun card(item: SearchItem) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(4), px(4), px(4), px(4))
        background = GradientDrawable().apply { cornerRadius = px(8).toFloat() }
        val poster = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        addView(poster, LinearLayout.LayoutParams(px(120), px(176)))
        ImageLoader.load(item.poster, poster, 150, 220)
        addView(TextView(context).apply {
            text = item.titulo
            maxLines = 2
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(13).toFloat())
            setTextColor(HomeConstants.TEXT_PRIMARY)
        }, LinearLayout.LayoutParams(px(120), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun showRow(items: List<SearchItem>, rowMode: SearchMode) {
        row.removeAllViews()
        // Cards are added in list order, so child i of row is item i of rowItems().
        items.forEach { row.addView(card(it), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = px(12) }) }
        rowTitle.text = if (rowMode == SearchMode.RESULTS) {
            (if (es()) "Resultados: " else "Results: ") + query
        } else if (es()) "Últimos agregados" else "Latest added"
        itemIndex = 0
        rowScroll.scrollTo(0, 0)
        // If the selection is on the keyboard, it stays there. Otherwise mode follows the list
        // just drawn. BACK from RESULTS sets CAROUSEL before calling this, so the selection stays
        // in the row at item 0.
        if (mode != SearchMode.KEYBOARD) mode = rowMode
        updateSelection()
    }

    private fun showMessage(text: String?) {
        messageView.text = text ?: ""
        // Only null hides the message; an empty string still leaves the view visible.
        messageView.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    private fun rowItems() = if (results.isNotEmpty()) results else latest

    private fun updateSelection() {
        // Every key is repainted, and at most one gets the orange fill, and only while mode is
        // KEYBOARD.
        keys.forEachIndexed { r, line ->
            line.indices.forEach { c ->
                val selected = mode == SearchMode.KEYBOARD && r == keyRow && c == keyCol
                ((keyboard.getChildAt(r) as LinearLayout).getChildAt(c).background as GradientDrawable)
                    .setColor(if (selected) HomeConstants.PRIMARY_ORANGE else HomeConstants.SURFACE_DARK)
            }
        }
        for (i in 0 until row.childCount) {
            val selected = mode != SearchMode.KEYBOARD && i == itemIndex
            (row.getChildAt(i).background as GradientDrawable).setColor(if (selected) HomeConstants.PRIMARY_ORANGE else Color.TRANSPARENT)
        }
        // The selected card scrolls to 12 scaled px from the left edge. getChildAt gives null for
        // an index past the end, and then nothing scrolls.
        if (mode != SearchMode.KEYBOARD) row.getChildAt(itemIndex)?.let { rowScroll.smoothScrollTo(it.left - px(12), 0) }
    }

    // ── Keys ──────────────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here. A held key repeats ACTION_DOWN, so the selection
        // keeps moving while the key is held.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> when (mode) {
                // Drops the search results and shows the latest list again, keeping the selection
                // in the row.
                SearchMode.RESULTS -> { results = emptyList(); mode = SearchMode.CAROUSEL; showMessage(null); showRow(latest, SearchMode.CAROUSEL) }
                // BACK in the carousel only moves the selection back to the keyboard. A second
                // BACK closes the screen.
                SearchMode.CAROUSEL -> mode = SearchMode.KEYBOARD
                SearchMode.KEYBOARD -> { finish(); return true }
            }
            KeyEvent.KEYCODE_DPAD_UP -> if (mode == SearchMode.KEYBOARD) {
                if (keyRow > 0) { keyRow--; keyCol = keyCol.coerceAtMost(keys[keyRow].size - 1) }
            } else mode = SearchMode.KEYBOARD
            KeyEvent.KEYCODE_DPAD_DOWN -> if (mode == SearchMode.KEYBOARD) {
                if (keyRow < keys.size - 1) {
                    // The column is clamped to the shorter row: column 5 of row 5 becomes column 2
                    // of the last row.
                    keyRow++; keyCol = keyCol.coerceAtMost(keys[keyRow].size - 1)
                } else if (rowItems().isNotEmpty()) {
                    // Entering the row from the bottom key row is allowed only when the row has
                    // items.
                    mode = if (results.isNotEmpty()) SearchMode.RESULTS else SearchMode.CAROUSEL
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> if (mode == SearchMode.KEYBOARD) {
                if (keyCol > 0) keyCol--
            } else if (itemIndex > 0) itemIndex--
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (mode == SearchMode.KEYBOARD) {
                if (keyCol < keys[keyRow].size - 1) keyCol++
            } else if (itemIndex < rowItems().size - 1) itemIndex++
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (mode == SearchMode.KEYBOARD) {
                pressKey(keys[keyRow][keyCol])
            } else rowItems().getOrNull(itemIndex)?.let { open(it) }
            else -> return super.dispatchKeyEvent(event)
        }
        // Every handled key ends in a full repaint, even when nothing moved.
        updateSelection()
        return true
    }

    private fun pressKey(key: String) {
        when {
            key == SPACE -> query += " "
            // DELETE on an empty query leaves it empty.
            key == DELETE -> query = query.dropLast(1)
            // The search key is found by its position rather than by its label, so the label's
            // language does not matter.
            key == keys.last().last() -> search()
            else -> query += key.lowercase()
        }
        queryView.text = query
    }

    private fun search() {
        // Only the trimmed text is searched; the query keeps its spaces. A query that is empty or
        // only spaces shows a message and sends no request.
        val text = query.trim()
        if (text.isEmpty()) {
            showMessage(if (es()) "Escribe algo para buscar" else "Type something to search")
            return
        }
        showMessage(stateManager.getString("loading"))
        lifecycleScope.launch {
            // On failure, the error is shown and the previous row and mode stay as they were.
            val found = try { parseItems(searchResult(text)) } catch (e: Exception) {
                showMessage(stateManager.getString("error_loading"))
                return@launch
            }
            // A search with no hits also keeps the previous row.
            if (found.isEmpty()) {
                showMessage(if (es()) "Sin resultados para \"$text\"" else "No results for \"$text\"")
                return@launch
            }
            showMessage(null)
            results = found
            // mode is set before showRow, so showRow's keyboard check passes and the selection
            // moves straight to the first result.
            mode = SearchMode.RESULTS
            showRow(found, SearchMode.RESULTS)
        }
    }

    // ── Play ──────────────────────────────────────────────────────

    private fun open(item: SearchItem) {
        // Both "serie" and "series" open the series screen with its uppercase extras. Every other
        // tipo is played as a movie.
        if (item.tipo == "serie" || item.tipo == "series") {
            startActivity(Intent(this, SeriesDetailActivity::class.java).apply {
                putExtra("SERIE_ID", item.cve)
                putExtra("SERIE_TITULO", item.titulo)
                putExtra("SERIE_POSTER", item.poster)
                putExtra("SERIE_BACKGROUND", item.fondo)
                putExtra("ID_USUARIO", userId)
                putExtra("ID_PERFIL", profileId)
            })
            return
        }
        lifecycleScope.launch {
            // The item's own URL is used when it has one. Only otherwise is resolveVideoUrl asked,
            // and a null answer from it counts as "".
            val url = item.urlVideo.ifEmpty { resolveVideoUrl(item) ?: "" }
            if (url.isEmpty()) {
                showMessage(if (es()) "Video no disponible" else "Video not available")
                return@launch
            }
            startActivity(Intent(this@SearchActivity, ExoPlayerActivity::class.java).apply {
                putExtra("url", url)
                putExtra("title", item.titulo)
                putExtra("poster", item.poster)
                putExtra("tipo", "movie")
                putExtra("id", item.cve)
                // The saved position for this profile and cve is sent to the player as a string.
                putExtra("savedTime", PlaybackManager.getProgress(profileId, item.cve).toString())
                putExtra("sinopsis", item.sinopsis)
                putExtra("id_usuario", userId)
                putExtra("id_perfil", profileId)
                putExtra("background", item.fondo)
            })
        }
    }
}
