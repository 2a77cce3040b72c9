/*
 * Builds a player screen from a video view, a mode label, download controls, a status line and a
 * playlist panel, and re-lays them out whenever the view's layout changes. An owner must be
 * attached before anything happens: `render` returns early without it, and every control sends its
 * action back to it. `render` reads the owner's offline state and the player's UI configuration to
 * set texts, visibility and enabled states, and should be called again after each change. The
 * layout listener puts the playlist beside the video when the content area is wider than tall,
 * stacks them otherwise, and sizes the video near 16:9. On a television everything but the video
 * is hidden and the video fills the view.
 */
package com.bradavio.drmx.player

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/** Player with download controls and playlist; stacks them or places them side by side depending on the view's shape. */
class DrmXUniversalPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    val playerView = DrmXPlayerView(context)
    val playlistPanel = DrmXPlaylistPanel(context)

    private val mode = TextView(context)
    private val downloaded = Switch(context).apply { text = "Downloaded videos"; contentDescription = text }
    private val download = Button(context).apply { text = "Download" }
    private val delete = Button(context).apply { text = "Delete download" }
    private val renew = Button(context).apply { text = "Renew offline license"; isAllCaps = false }
    private val prepareOffline = Button(context).apply { text = "Prepare offline licenses"; isAllCaps = false }
    private val status = TextView(context)
    private val downloads = LinearLayout(context).apply { orientation = VERTICAL }
    private val body = LinearLayout(context)
    private val videoColumn = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * Read once at construction from the current UI mode. Every later layout and render branches
     * on this value.
     */
    private val television = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION
    /**
     * True only while `render` runs, so that setting `downloaded.isChecked` from code does not
     * call `setOfflineMode` back on the owner.
     */
    private var rendering = false
    /**
     * Null until the first layout, so the first pass always sets the body orientation and the
     * column sizes.
     */
    private var wide: Boolean? = null
    /**
     * While null, `render` does nothing and every button and switch action is ignored.
     */
    internal var owner: DrmXUniversalPlayer? = null

    init {
        orientation = VERTICAL
        // A 12 dp padding in pixels, for example 24 px at density 2.0.
        val pad = (12 * resources.displayMetrics.density).toInt()
        mode.setPadding(pad, pad, pad, pad)
        status.setPadding(pad, pad, pad, pad)
        addView(mode, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // 220 dp is only a starting height. The layout listener replaces it with a computed one.
        videoColumn.addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, (220 * resources.displayMetrics.density).toInt()))

        downloads.addView(downloaded)
        LinearLayout(context).apply {
            addView(download); addView(delete)
        }.also { downloads.addView(it) }
        downloads.addView(renew, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        downloads.addView(prepareOffline, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        videoColumn.addView(downloads, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        videoColumn.addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        body.addView(videoColumn)
        body.addView(playlistPanel)
        // Zero height with weight 1 lets the body take all the height left under the mode label.
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        downloaded.setOnCheckedChangeListener { _, checked -> if (!rendering) owner?.setOfflineMode(checked) }
        download.setOnClickListener { owner?.downloadCurrent() }
        renew.setOnClickListener { owner?.renewDownload() }
        prepareOffline.setOnClickListener { owner?.prepareForOffline() }
        // No dialog opens without both an owner and a selected item. The item is captured at click
        // time, so confirming removes that item even if the selection changes while the dialog is
        // open.
        delete.setOnClickListener {
            val player = owner ?: return@setOnClickListener
            val content = player.selectedItem ?: return@setOnClickListener
            AlertDialog.Builder(context)
                .setTitle("Delete download?")
                .setMessage("Remove ${content.title} from this device?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete download") { _, _ -> owner?.removeDownload(content) }
                .show()
        }
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (television) {
                // Television always stacks the body and lets the video fill it, whatever the
                // view's shape. The sizes are set once: assigning layoutParams requests another layout.
                body.orientation = VERTICAL
                if (playerView.layoutParams.height != LayoutParams.MATCH_PARENT) {
                    videoColumn.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                    playerView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                }
                return@addOnLayoutChangeListener
            }
            // The comparison is strict: a 1920x1080 content area is wide, while 1080x1920 or a
            // square area stacks.
            val isWide = (width - paddingLeft - paddingRight) > (height - paddingTop - paddingBottom)
            // The orientation and params are reassigned only when the shape flips. Assigning
            // `layoutParams` requests another layout, which would otherwise repeat without end.
            if (wide != isWide) {
                wide = isWide
                body.orientation = if (isWide) HORIZONTAL else VERTICAL
                // Wide: the video and playlist split the width 65/35 by weight. Tall: the video
                // column wraps its content and the playlist takes the remaining height.
                videoColumn.layoutParams = if (isWide) LayoutParams(0, LayoutParams.MATCH_PARENT, 0.65f) else LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                playlistPanel.layoutParams = if (isWide) LayoutParams(0, LayoutParams.MATCH_PARENT, 0.35f) else LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
            }
            // Uses the measured heights from the last pass, and leaves out the download controls
            // when they are hidden.
            val availableHeight = body.height - status.measuredHeight - if (downloads.visibility == VISIBLE) downloads.measuredHeight else 0
            // Example at density 2: a 1000 px column gives 562 px, raised to at least 240 px, then
            // capped by the available height. The cap applies last, so 100 px available gives 100
            // px even below the 120 dp floor.
            val target = (videoColumn.width * 9 / 16)
                .coerceAtLeast((120 * resources.displayMetrics.density).toInt())
                .coerceAtMost(availableHeight.coerceAtLeast(1))
            // The height is written only when it differs, so the next layout pass ends here.
            if (playerView.layoutParams.height != target) {
                playerView.layoutParams = playerView.layoutParams.apply { height = target }
            }
        }
    }

    /**
     * All labels go through `ui.label`, and each optional control appears only when
     * `ui.showsControl` allows it and its own conditions hold.
     */
    internal fun render(configuration: DrmXPlayerConfiguration, message: String) {
        val player = owner ?: return
        rendering = true
        // Hidden before the panel and controls are updated, and hidden again below, because lines
        // further down reset some of these visibilities.
        if (television) {
            mode.visibility = GONE
            status.visibility = GONE
            downloads.visibility = GONE
            playlistPanel.visibility = GONE
            playerView.setFullScreen(true)
        }
        val ui = playerView.uiConfiguration
        mode.text = ui.label(if (player.offlineMode) "Offline Mode" else "Online Mode")
        downloaded.text = ui.label("Downloaded videos")
        delete.text = ui.label("Delete download")
        downloaded.isChecked = player.offlineMode
        downloaded.visibility = if (ui.showsControl("downloadedOnly")) VISIBLE else GONE
        download.visibility = if (ui.showsControl("download")) VISIBLE else GONE
        // The download block needs both the configuration flag and an offline component on the
        // owner.
        downloads.visibility = if (configuration.downloadControlsVisible && player.offline != null) VISIBLE else GONE
        val selected = player.selectedItem
        download.isEnabled = selected != null && !player.offlineMode && selected.contentType == "vod"
        val downloadedContent = selected != null && player.offline?.isDownloaded(selected.contentId) == true
        delete.visibility = if (downloadedContent && ui.showsControl("deleteDownload")) VISIBLE else GONE
        renew.text = ui.label("Renew offline license")
        prepareOffline.text = ui.label("Prepare offline licenses")
        // Renewing applies only to an item already downloaded, and only when the offline component
        // is a `DrmXOfflineRenewalDelegate`. Preparing offline licenses needs no selection.
        renew.visibility = if (
            downloadedContent &&
            ui.showsControl("renewOfflineLicense") &&
            player.offline is DrmXOfflineRenewalDelegate
        ) VISIBLE else GONE
        prepareOffline.visibility = if (
            ui.showsControl("prepareOfflineLicenses") &&
            player.offline is DrmXOfflineRenewalDelegate
        ) VISIBLE else GONE
        // While an offline operation is running, every download control is disabled, so no second
        // operation can start from here.
        renew.isEnabled = !player.offlineOperation
        prepareOffline.isEnabled = !player.offlineOperation
        downloaded.isEnabled = !player.offlineOperation
        download.isEnabled = download.isEnabled && !player.offlineOperation
        delete.isEnabled = !player.offlineOperation
        // Shows the offline component's state text for the selected item, or the "Download" label
        // when there is no selection or no state.
        download.text = if (selected == null) ui.label("Download") else
            player.offline?.state(selected.contentId) ?: ui.label("Download")
        status.text = message
        // The panel's render sets its own visibility, so the view's rule (none on television) comes after it.
        playlistPanel.render(playerView)
        playlistPanel.visibility = if (!television && playerView.uiConfiguration.playlistVisible) VISIBLE else GONE
        if (television) {
            mode.visibility = GONE
            status.visibility = GONE
            downloads.visibility = GONE
        }
        setBackgroundColor(playerView.uiConfiguration.theme.background)
        listOf(mode, downloaded, status).forEach { it.setTextColor(playerView.uiConfiguration.theme.text) }
        rendering = false
    }
}
