package com.bradavio.drmx.player

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView

/**
 * Player surface: a media3 PlayerView whose own controller is the transport UI, plus the playlist
 * it moves through. Shuffle, repeat and the order set by movePlaylistItem are kept per
 * storageNamespace.
 */
class DrmXPlayerView(context: Context) : FrameLayout(context) {
    private val playerView = PlayerView(context)
    private val busy = ProgressBar(context).apply { visibility = GONE }
    private var player: DrmXPlayer? = null

    var storageNamespace = "default"
        set(value) { field = value; history = DrmXPlaybackHistory(context, value) }
    private var history = DrmXPlaybackHistory(context, storageNamespace)

    var playlist = DrmXPlaylist(emptyList())
        private set
    var autoPlayNext = false
    var playlistSelectionEnabled = true

    var onPlayRequested: (() -> Unit)? = null
    var onPlaylistItemRequested: ((DrmXPlaylistItem) -> Unit)? = null
    var onPlaylistChanged: ((List<DrmXPlaylistItem>) -> Unit)? = null
    var onPlaylistOrderChanged: ((List<String>) -> Unit)? = null
    var onUiConfigurationChanged: (() -> Unit)? = null

    var uiConfiguration = DrmXPlayerUiConfiguration()
        set(value) { field = value; applyUi(value); onUiConfigurationChanged?.invoke() }
    val interfaceTextScale: Float get() = uiConfiguration.textScale

    /** Shows a busy indicator while a play request is being authorized and prepared. */
    var preparing = false
        set(value) { field = value; busy.visibility = if (value) VISIBLE else GONE }

    var shuffle: Boolean
        get() = playlist.shuffle
        set(value) { playlist.setShuffle(value); history.shuffle = value; changed() }
    var repeat: String
        get() = playlist.repeat
        set(value) { playlist.repeat = value; history.repeat = value; changed() }

    init {
        addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(busy, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        applyUi(uiConfiguration)
    }

    fun bind(player: DrmXPlayer) {
        unbind(); this.player = player
        playerView.player = Controls(player)
        player.bindAdView(playerView)
        player.onPlaybackEnded = { if (autoPlayNext) playlist.next(ended = true)?.let(::playPlaylistItem) }
    }

    fun unbind() {
        val bound = player ?: return
        bound.onPlaybackEnded = null; bound.bindAdView(null); playerView.player = null; player = null
    }

    /** Shows items in the order stored by movePlaylistItem, selecting items[startIndex]; what was loaded is stopped. */
    fun setPlaylist(items: List<DrmXPlaylistItem>, startIndex: Int = 0) {
        val ordered = history.ordered(items)
        val next = DrmXPlaylist(ordered, items.getOrNull(startIndex)?.let(ordered::indexOf) ?: 0)
        next.setShuffle(history.shuffle); next.repeat = history.repeat
        stopLoaded(); playlist = next; changed()
    }

    /** Replaces the items; the loaded item stays loaded only while it is still the selected one. */
    fun replacePlaylist(items: List<DrmXPlaylistItem>) {
        val before = playlist.selectedItem?.let { it.contentId to it.contentType }
        playlist.replace(items)
        if (playlist.selectedItem?.let { it.contentId to it.contentType } != before) stopLoaded()
        changed()
    }

    fun next() { playlist.next()?.let(::playPlaylistItem) }
    // Checked first: previous() takes the entry it returns off the playlist's history.
    fun previous() { if (selectable) playlist.previous()?.let(::playPlaylistItem) }

    /** Stops the loaded item, selects the one at index and asks the owner to play it. */
    fun playPlaylistItem(index: Int) {
        if (!selectable) return
        stopLoaded(); playlist.select(index); changed()
        playlist.selectedItem?.let { onPlaylistItemRequested?.invoke(it) }
    }

    fun movePlaylistItem(contentId: String, to: Int): Boolean {
        if (!playlist.move(playlist.items.indexOfFirst { it.contentId == contentId }, to)) return false
        history.saveOrder(playlist.items); history.shuffle = playlist.shuffle
        onPlaylistOrderChanged?.invoke(playlist.items.map { it.contentId }); changed()
        return true
    }

    fun setFullScreen(fullScreen: Boolean) {
        @Suppress("DEPRECATION")
        systemUiVisibility = if (!fullScreen) 0 else
            SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_HIDE_NAVIGATION or SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    private val selectable get() = playlistSelectionEnabled && player?.blocksPlaylistSelection != true
    private fun changed() = onPlaylistChanged?.invoke(playlist.items)
    private fun stopLoaded() { player?.takeIf { it.media3Player.mediaItemCount > 0 }?.stop() }

    private fun applyUi(ui: DrmXPlayerUiConfiguration) {
        playerView.useController = ui.controlsVisible
        // 0 keeps the controller up until it is hidden by a tap.
        playerView.controllerShowTimeoutMs = ui.controlsHideDelaySeconds * 1000
        playerView.setShowPreviousButton(ui.navigationVisible && ui.showsControl("previous"))
        playerView.setShowNextButton(ui.navigationVisible && ui.showsControl("next"))
        playerView.setShutterBackgroundColor(ui.theme.background); setBackgroundColor(ui.theme.background)
        val subtitles = playerView.subtitleView ?: return
        val style = ui.captionStyle
        if (style == null) { subtitles.setUserDefaultStyle(); subtitles.setUserDefaultTextSize(); return }
        // Opacities are percentages of the opaque colours.
        fun color(rgb: Int, opacity: Int) = (rgb and 0xffffff) or (opacity * 255 / 100 shl 24)
        subtitles.setStyle(CaptionStyleCompat(
            color(style.fontColor, style.fontOpacity), color(style.backgroundColor, style.backgroundOpacity),
            color(style.windowColor, style.windowOpacity),
            when (style.edgeStyle) {
                "outline" -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
                "shadow" -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
                else -> CaptionStyleCompat.EDGE_TYPE_NONE
            },
            Color.BLACK, Typeface.create(style.fontFamily, Typeface.NORMAL)))
        subtitles.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * style.fontScale / 100)
    }

    /**
     * What the controller drives: previous/next move through the playlist, and play with nothing
     * loaded asks the owner to start the selected item. An empty timeline is hidden from the
     * controller so that its play button stays enabled.
     */
    private inner class Controls(private val core: DrmXPlayer) : ForwardingPlayer(core.media3Player) {
        private val empty get() = core.media3Player.mediaItemCount == 0
        override fun isCommandAvailable(command: Int) = when (command) {
            Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_NEXT -> true
            Player.COMMAND_GET_TIMELINE -> !empty && super.isCommandAvailable(command)
            else -> super.isCommandAvailable(command)
        }
        override fun prepare() { if (!empty) super.prepare() }
        override fun play() { if (empty) onPlayRequested?.invoke() else core.play() }
        override fun pause() = core.pause()
        override fun seekToNext() = next()
        override fun seekToPrevious() = previous()
    }
}
