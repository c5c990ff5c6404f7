/*
 * Shows one series: its title and synopsis over a dimmed background, a row of seasons, and a
 * scrolling list of the chosen season's episodes. onCreate loads the data once through
 * SeriesRepository in lifecycleScope. Until that load succeeds, series is null and every key
 * except BACK goes to super. seasonIndex, episodeIndex and onSeasons are the whole selection
 * state. dispatchKeyEvent changes them and updateFocus repaints and moves the focus from them. The
 * episode list must be rebuilt whenever seasonIndex changes, which changeSeason does.
 */
package com.prinolix.iptv.home.native_

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.prinolix.iptv.ExoPlayerActivity
import com.prinolix.iptv.home.HomeConstants
import com.prinolix.iptv.home.HomeStateManager
import com.prinolix.iptv.home.UiUtils
import kotlinx.coroutines.launch

/**
 * Seasons and episodes of one series (extras from NativeCategoryManager.openSeriesDetail). The
 * D-pad moves between the season row and the episode list; ENTER plays the episode and records it
 * as the last watched, which gets the focus when the screen opens again.
 */
class SeriesDetailActivity : AppCompatActivity() {

    private lateinit var stateManager: HomeStateManager
    private lateinit var serieId: String
    private lateinit var userId: String
    private lateinit var profileId: String

    private lateinit var titleView: TextView
    private lateinit var sinopsisView: TextView
    private lateinit var background: ImageView
    private lateinit var seasonsRow: LinearLayout
    private lateinit var episodesList: LinearLayout

    /**
     * Set only after a load that returned at least one season, so seasons is never empty while
     * this is non-null.
     */
    private var series: SeriesRepository.SeriesFullData? = null
    private var seasonIndex = 0
    private var episodeIndex = 0
    /**
     * False means the selection is in the episode list, which is where the screen opens.
     */
    private var onSeasons = false

    private fun px(value: Int): Int = UiUtils.scale(this, value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlaybackManager.init(this)
        stateManager = HomeStateManager(getSharedPreferences("app_preferences", MODE_PRIVATE))
        // A missing id becomes "" and is still passed to the repository.
        serieId = intent.getStringExtra("SERIE_ID") ?: ""
        userId = intent.getStringExtra("ID_USUARIO") ?: "0"
        profileId = intent.getStringExtra("ID_PERFIL") ?: "0"
        createViews()

        titleView.text = intent.getStringExtra("SERIE_TITULO") ?: ""
        // When the background extra is missing or empty, the poster is used instead, loaded at
        // 1280×720.
        val bg = intent.getStringExtra("SERIE_BACKGROUND").orEmpty().ifEmpty { intent.getStringExtra("SERIE_POSTER").orEmpty() }
        ImageLoader.load(bg, background, 1280, 720)
        // The synopsis view also serves as the status line while loading and on failure.
        sinopsisView.text = stateManager.getString("loading")

        lifecycleScope.launch {
            val data = SeriesRepository().getSeriesDetails(serieId, userId, profileId)
            if (data == null || data.seasons.isEmpty()) {
                // null shows error_loading, and no seasons shows content_not_found. In both cases
                // series stays null, so only BACK works.
                sinopsisView.text = stateManager.getString(if (data == null) "error_loading" else "content_not_found")
                return@launch
            }
            series = data
            // The title from the intent is kept when the answer's title is empty.
            if (data.info.titulo.isNotEmpty()) titleView.text = data.info.titulo
            sinopsisView.text = data.info.sinopsis
            // Opens on the last watched episode, else on the first episode of the first season.
            val last = PlaybackManager.getLastWatchedEpisode(profileId, serieId)
            // If the last watched id is in the second season's episodes, this gives 1. If it is in
            // none, indexOfFirst gives -1, which is coerced to 0.
            seasonIndex = data.seasons.indexOfFirst { s -> s.episodes.any { it.contentId == last } }.coerceAtLeast(0)
            // The same coercion gives the first episode when the id is not in the chosen season.
            episodeIndex = data.seasons[seasonIndex].episodes.indexOfFirst { it.contentId == last }.coerceAtLeast(0)
            showSeasons()
            showEpisodes()
            // Posted so the focus is asked for once the list is attached to the window.
            episodesList.post { updateFocus() }
        }
    }

    private fun createViews() {
        val root = FrameLayout(this).apply { setBackgroundColor(HomeConstants.BACKGROUND_DARK) }
        background = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The image is drawn at 40% opacity behind the text.
            alpha = 0.4f
        }
        root.addView(background)

        val main = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(80), px(40), px(80), px(20))
        }
        titleView = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(36).toFloat())
            setTextColor(HomeConstants.TEXT_PRIMARY)
            setTypeface(Typeface.DEFAULT_BOLD)
        }
        main.addView(titleView)
        sinopsisView = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(16).toFloat())
            setTextColor(HomeConstants.TEXT_SECONDARY)
            maxLines = 3
            setPadding(0, px(8), 0, px(16))
        }
        main.addView(sinopsisView)

        seasonsRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        main.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(seasonsRow)
        })

        episodesList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        main.addView(ScrollView(this).apply {
            // A height of 0 with weight 1 gives the episode list the height left over below the
            // seasons, and the list scrolls inside it.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = px(16) }
            isVerticalScrollBarEnabled = false
            addView(episodesList)
        })
        root.addView(main, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)
    }

    private fun entry(text: String, sizePx: Int) = TextView(this).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(sizePx).toFloat())
        setTextColor(HomeConstants.TEXT_PRIMARY)
        setPadding(px(16), px(8), px(16), px(8))
        // Focusable so the scroll views follow the selection; the keys themselves are handled in
        // dispatchKeyEvent.
        isFocusable = true
        // Each entry gets its own drawable, so updateFocus can recolor one entry alone.
        background = GradientDrawable().apply { cornerRadius = px(6).toFloat(); setColor(Color.TRANSPARENT) }
    }

    private fun showSeasons() {
        seasonsRow.removeAllViews()
        val season = if (stateManager.currentLanguage == "es") "Temporada" else "Season"
        // The label uses the season's own number rather than its position in the list.
        series?.seasons?.forEach { seasonsRow.addView(entry("$season ${it.seasonNumber}", 20)) }
    }

    private fun showEpisodes() {
        episodesList.removeAllViews()
        // Episodes are added in list order, so child i is episodes[i], which play relies on
        // through episodeIndex.
        series?.seasons?.getOrNull(seasonIndex)?.episodes?.forEach { ep ->
            episodesList.addView(entry("${ep.capitulo}. ${ep.titulo}", 18))
        }
    }

    /** The selected entry takes the focus and the orange fill; the season of the list stays marked. */
    private fun updateFocus() {
        for (i in 0 until seasonsRow.childCount) {
            // While the selection is in the episode list, SURFACE_DARK keeps marking the season
            // those episodes belong to.
            val fill = when {
                i == seasonIndex && onSeasons -> HomeConstants.PRIMARY_ORANGE
                i == seasonIndex -> HomeConstants.SURFACE_DARK
                else -> Color.TRANSPARENT
            }
            (seasonsRow.getChildAt(i).background as GradientDrawable).setColor(fill)
        }
        for (i in 0 until episodesList.childCount) {
            val fill = if (i == episodeIndex && !onSeasons) HomeConstants.PRIMARY_ORANGE else Color.TRANSPARENT
            (episodesList.getChildAt(i).background as GradientDrawable).setColor(fill)
        }
        val target = if (onSeasons) seasonsRow.getChildAt(seasonIndex) else episodesList.getChildAt(episodeIndex)
        // target is null when the list is empty, and then no entry takes the focus.
        target?.requestFocus()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        // BACK closes the screen in every state, even before the data has loaded.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        val seasons = series?.seasons ?: return super.dispatchKeyEvent(event)
        // seasonIndex is always a valid index: it is coerced to at least 0 on load, and
        // changeSeason is only called with neighbors inside the bounds.
        val episodes = seasons[seasonIndex].episodes
        when (event.keyCode) {
            // LEFT and RIGHT change the season only while the selection is on the season row; in
            // the episode list they do nothing.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (onSeasons && seasonIndex > 0) changeSeason(seasonIndex - 1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (onSeasons && seasonIndex < seasons.size - 1) changeSeason(seasonIndex + 1)
            KeyEvent.KEYCODE_DPAD_UP -> if (!onSeasons) {
                // UP from the first episode moves the selection up to the season row.
                if (episodeIndex > 0) episodeIndex-- else onSeasons = true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> if (onSeasons) {
                // An empty season's list cannot be entered, so the selection stays on the season
                // row.
                if (episodes.isNotEmpty()) onSeasons = false
            } else if (episodeIndex < episodes.size - 1) episodeIndex++
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (!onSeasons) episodes.getOrNull(episodeIndex)?.let { play(it) }
            else -> return super.dispatchKeyEvent(event)
        }
        updateFocus()
        return true
    }

    private fun changeSeason(index: Int) {
        // The episode resets to the first one. The caller's updateFocus then repaints the list
        // rebuilt here.
        seasonIndex = index
        episodeIndex = 0
        showEpisodes()
    }

    private fun play(episode: MovieItem) {
        // The episode is recorded before the player starts, so the next opening selects it even if
        // playback never begins.
        PlaybackManager.saveLastWatchedEpisode(profileId, serieId, episode.contentId)
        val info = series?.info
        startActivity(Intent(this, ExoPlayerActivity::class.java).apply {
            putExtra("url", episode.urlVideo)
            putExtra("title", episode.titulo)
            // The poster from the loaded info comes first, and the intent's poster is the
            // fallback.
            putExtra("poster", info?.poster ?: intent.getStringExtra("SERIE_POSTER"))
            putExtra("tipo", "serie")
            putExtra("id", episode.contentId)
            putExtra("savedTime", PlaybackManager.getProgress(profileId, episode.contentId).toString())
            putExtra("sinopsis", episode.sinopsis)
            putExtra("id_usuario", userId)
            putExtra("id_perfil", profileId)
            // The episode's own background comes first, then the series background, else "".
            putExtra("background", episode.fondo.ifEmpty { info?.fondo.orEmpty() })
            // The season's episodes, as "serie" entries like this one, so the player goes on to the next.
            putExtra("serie", MovieItem.toJsonArray(series?.seasons?.get(seasonIndex)?.episodes.orEmpty().map { it.copy(tipo = "serie") }).toString())
        })
    }
}
