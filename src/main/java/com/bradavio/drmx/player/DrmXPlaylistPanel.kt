/*
 * Shows a playlist as a vertical list of catalog rows, each with a poster, a title, a status line,
 * a now-playing mark and an options handle, plus shuffle and repeat controls. Each call to render
 * reads the player's configuration, theme and playlist and restyles the views. It rebuilds the
 * rows only when the list of item ids and titles changes, and rebinds every listener against the
 * current player state. Long-pressing a row starts a drag; its local state names this panel, so
 * other panels' drags are ignored. While such a drag is near an edge, the dragScroll runnable
 * keeps scrolling. lastFocusedView records the last focused row, handle or mode button so that
 * focusPlaylist can return focus there.
 */
package com.bradavio.drmx.player

import android.content.ClipData
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity.CENTER_VERTICAL
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView

/** Catalog-style playlist panel. */
class DrmXPlaylistPanel(context: Context) : LinearLayout(context) {
    /**
     * True when the device reports a television UI mode. This switches sizes and padding, moves
     * shuffle and repeat into the header instead of chips, and turns on the white-background,
     * black-text focus styling.
     */
    private val television = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION
    private val previewImages = DrmXPreviewImages()
    private val heading = TextView(context)
    private val count = TextView(context)
    private val rows = LinearLayout(context).apply { orientation = VERTICAL }
    private val scroll = ScrollView(context).apply { isFillViewport = true }
    private val shuffle = ImageButton(context)
    private val repeat = ImageButton(context)
    private val modes = LinearLayout(context)
    private lateinit var shuffleChip: LinearLayout
    private lateinit var repeatChip: LinearLayout
    private val shuffleLabel = TextView(context)
    private val repeatLabel = TextView(context)
    /**
     * Newline-joined contentId plus title of every item at the last rebuild. An empty playlist
     * also gives "", so it never triggers a rebuild and the rows simply stay empty.
     */
    private var signature = ""
    /**
     * Playlist index seen at the last render. focusPlaylist falls back to this row.
     */
    private var selectedIndex = 0
    private var lastFocusedView: View? = null
    private var dragScrollTarget: ScrollView? = null
    private var dragScrollDirection = 0
    /**
     * Self-reposting loop that scrolls dragScrollTarget by 6dp about every 16ms in
     * dragScrollDirection. It stops when the direction is 0 or the target is cleared, or when
     * dispatchDragEvent or onDetachedFromWindow removes the callback.
     */
    private val dragScroll = object : Runnable {
        override fun run() {
            val target = dragScrollTarget ?: return
            if (dragScrollDirection == 0) return
            target.scrollBy(0, dp(6) * dragScrollDirection)
            postDelayed(this, 16)
        }
    }

    /** When set, rows are laid out at full height without the panel's own scroll view. */
    var expandToContent = false
        set(value) {
            if (field == value) return
            field = value
            (rows.parent as? ViewGroup)?.removeView(rows)
            removeView(scroll)
            // Index 0 is the header. Off TV the mode chips occupy index 1, so the list goes after
            // them at 2.
            val insert = if (television) 1 else 2
            // Expanded rows wrap their content so an outer scroll view can scroll them. Otherwise
            // the scroll view takes the remaining height through weight 1.
            if (value) addView(rows, insert, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                else {
                scroll.addView(rows)
                addView(scroll, insert, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
            }
        }

    /**
     * Called with FOCUS_LEFT when D-pad left is pressed inside the panel. Returning true consumes
     * the key; false or no callback lets normal focus search run.
     */
    var onFocusExitRequested: ((Int) -> Boolean)? = null

    init {
        orientation = VERTICAL
        setPadding(dp(if (television) 22 else 12), dp(if (television) 28 else 16),
            dp(if (television) 22 else 12), dp(12))
        heading.textSize = if (television) 23f else 20f
        heading.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        count.textSize = if (television) 14f else 13f
        count.setPadding(0, dp(3), 0, 0)
        addView(LinearLayout(context).apply {
            gravity = CENTER_VERTICAL; setPadding(dp(4), 0, dp(4), dp(16))
            addView(LinearLayout(context).apply {
                orientation = VERTICAL; addView(heading); addView(count)
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            // On TV, shuffle and repeat sit at the right end of the header row as 48dp square
            // buttons.
            if (television) listOf(shuffle, repeat).forEach {
                it.scaleType = ImageView.ScaleType.CENTER_INSIDE
                it.setPadding(dp(13), dp(13), dp(13), dp(13))
                addView(it, LayoutParams(dp(48), dp(48)).apply { marginStart = dp(4) })
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        scroll.addView(rows)
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        if (!television) {
            // Off TV, shuffle and repeat are shown as labelled chips above the rows.
            modes.gravity = CENTER_VERTICAL; modes.setPadding(0, 0, 0, dp(8))
            shuffleChip = modeChip(shuffle, shuffleLabel)
            repeatChip = modeChip(repeat, repeatLabel)
            modes.addView(shuffleChip, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
            modes.addView(repeatChip, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            // Index 1 places the chips between the header and the scroll view added just above.
            addView(modes, 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Wraps a mode button and its label in one chip. The chip forwards clicks to the button, and
     * the chip and label are hidden from accessibility so the button's own description is
     * announced. On TV this method is never called, so shuffleChip and repeatChip stay
     * uninitialised and must only be read off TV.
     */
    private fun modeChip(button: ImageButton, label: TextView) = LinearLayout(context).apply {
        gravity = CENTER_VERTICAL; minimumHeight = dp(48); setPaddingRelative(dp(5), 0, dp(12), 0)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        button.setPadding(dp(8), dp(12), dp(8), dp(12))
        button.background = null
        addView(button, LayoutParams(dp(38), dp(48)))
        label.includeFontPadding = false; label.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        label.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)); setOnClickListener { button.performClick() }
    }

    fun render(player: DrmXPlayerView) {
        // Must be called again whenever the playlist, configuration, theme or the itemActions and
        // itemStatus callbacks change. Menu choices, drops, shuffle and repeat clicks call it
        // themselves.
        val configuration = player.uiConfiguration; val theme = configuration.theme; val playlist = player.playlist
        val textScale = player.interfaceTextScale
        heading.textSize = (if (television) 23f else 18f) * textScale
        count.textSize = (if (television) 14f else 12f) * textScale
        shuffleLabel.textSize = 13f * textScale; repeatLabel.textSize = 13f * textScale
        selectedIndex = playlist.index
        visibility = if (configuration.playlistVisible) View.VISIBLE else View.GONE
        setBackgroundColor(theme.panel)
        heading.text = label(configuration, "Playlist"); heading.setTextColor(theme.text)
        // Singular "video" only for exactly one item, so 0 items shows "0 videos". Both words go
        // through label overrides.
        count.text = "${playlist.items.size} ${label(configuration, if (playlist.items.size == 1) "video" else "videos")}"
        count.setTextColor(theme.secondaryText)

        val nextSignature = playlist.items.joinToString("\n") { it.contentId + it.title }
        if (signature != nextSignature) {
            // Rebuilding invalidates the old poster loads and any remembered focused view, because
            // those views are discarded.
            signature = nextSignature; rows.removeAllViews(); previewImages.clear(); lastFocusedView = null
            playlist.items.forEach { item ->
                rows.addView(CatalogRow().apply { setOnClickListener {
                    // The index is looked up by contentId when clicked, not captured, so it
                    // reflects the playlist as it is at that moment.
                    val index = player.playlist.items.indexOfFirst { it.contentId == item.contentId }
                    player.playPlaylistItem(index) } }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(6) })
            }
        }
        playlist.items.forEachIndexed { index, item ->
            val row = rows.getChildAt(index) as CatalogRow; val selected = playlist.index == index
            row.title.text = item.title
            row.title.textSize = (if (television) 18f else 14f) * textScale
            row.subtitle.textSize = (if (television) 13f else 11f) * textScale
            val status = itemStatus?.invoke(item)
            // A status from itemStatus wins. Otherwise the text is "Now playing", shown only on
            // the selected row; an unselected row with no status hides the subtitle entirely. The
            // play mark becomes INVISIBLE rather than GONE so titles stay aligned.
            row.subtitle.text = status ?: label(configuration, "Now playing")
            row.subtitle.visibility = if (selected || status != null) View.VISIBLE else View.GONE; row.playing.visibility = if (selected) View.VISIBLE else View.INVISIBLE
            row.contentDescription = label(configuration, "Play") + " " + item.title +
                if (selected) ", " + label(configuration, "Now playing") else ""
            row.isEnabled = player.playlistSelectionEnabled; row.alpha = if (row.isEnabled) 1f else .5f
            row.style(theme, selected)
            row.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) lastFocusedView = row; row.tint(this, theme) }; row.tint(this, theme)
            // Moving needs reordering allowed, the playlistItemOptions control shown, and at least
            // two items.
            val canMove = configuration.allowReordering && configuration.showsControl("playlistItemOptions") &&
                playlist.items.size > 1; val catalogActions = itemActions?.invoke(item).orEmpty()
            // Catalog action titles are mapped to menu-item keys: "Delete" and "Delete download"
            // both check deleteDownload. Any other title is checked under its own text.
            val actions = catalogActions.filter { action -> configuration.showsMenuItem(when (action.title) {
                "Download" -> "download"; "Delete", "Delete download" -> "deleteDownload"
                "Renew", "Renew offline license" -> "renewOfflineLicense"; else -> action.title
            }) }
            // The handle appears only when it would offer something, either move entries or at
            // least one visible action.
            row.reorder.visibility = if (configuration.showsControl("playlistItemOptions") && (canMove || actions.isNotEmpty())) View.VISIBLE else View.GONE; row.reorder.isEnabled = player.playlistSelectionEnabled
            row.reorder.contentDescription = (if (itemActions != null) "Options for" else label(configuration, "Reorder")) + " " + item.title
            row.reorder.style(theme, false)
            row.reorder.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) lastFocusedView = row.reorder; row.tintHandle(this, theme) }
            row.tintHandle(this, theme)
            row.setOnLongClickListener { startMove(canMove, player, item, row, this, it) }
            row.reorder.setOnLongClickListener { startMove(canMove, player, item, row, this, it) }
            row.reorder.setOnClickListener { if (!player.playlistSelectionEnabled) return@setOnClickListener
                PopupMenu(context, it).apply {
                    // Menu ids 0 and 1 are Move up and Move down, and actions start at id 2. With
                    // actions [Download, Delete], choosing id 3 performs actions[1]. Move up is
                    // disabled on the first row and Move down on the last.
                    if (canMove) { menu.add(0, 0, 0, label(configuration, "Move up")).isEnabled = index > 0
                        menu.add(0, 1, 1, label(configuration, "Move down")).isEnabled = index < playlist.items.lastIndex }
                    actions.forEachIndexed { actionIndex, action ->
                        menu.add(0, actionIndex + 2, actionIndex + 2, action.title).isEnabled = action.enabled
                    }
                    setOnMenuItemClickListener { choice ->
                        if (choice.itemId < 2) player.movePlaylistItem(item.contentId, index + if (choice.itemId == 0) -1 else 1)
                        else actions.getOrNull(choice.itemId - 2)?.takeIf { it.enabled }?.perform?.invoke()
                        // Re-rendering after any choice refreshes indices and enablement, since a
                        // move changes the signature and rebuilds the rows.
                        render(player); true
                    }
                }.show()
            }
            row.setOnDragListener { targetView, event ->
                val drag = event.localState as? CatalogDrag
                // Only drags started by this panel are handled, so the cast to CatalogDrag and the
                // owner check reject foreign drags. Returning false at DRAG_STARTED also stops
                // further events for this row.
                if (drag?.owner != this || !canMove || !player.playlistSelectionEnabled) return@setOnDragListener false
                when (event.action) {
                    android.view.DragEvent.ACTION_DRAG_STARTED -> true
                    android.view.DragEvent.ACTION_DRAG_ENTERED -> { targetView.alpha = .6f; true }
                    android.view.DragEvent.ACTION_DRAG_EXITED, android.view.DragEvent.ACTION_DRAG_ENDED -> {
                        // Restores the same alpha that render gives a disabled row, .5.
                        targetView.alpha = if (targetView.isEnabled) 1f else .5f; true
                    }
                    // The move and re-render are posted, so they run after the current drag
                    // dispatch returns. The target index is resolved by contentId at that time.
                    android.view.DragEvent.ACTION_DROP -> { targetView.alpha = 1f; post {
                        val targetIndex = player.playlist.items.indexOfFirst { it.contentId == item.contentId }
                        player.movePlaylistItem(drag.contentId, targetIndex)
                        render(player)
                    }; true }
                    else -> true
                }
            }
            // A null result means no poster. In that case the play icon is drawn centred with 12dp
            // padding; a real image fills the rounded frame by cropping.
            previewImages.load(item.presentation.poster, row.poster) { poster ->
                row.poster.scaleType = if (poster == null) ImageView.ScaleType.CENTER_INSIDE
                    else ImageView.ScaleType.CENTER_CROP
                val padding = if (poster == null) dp(12) else 0
                row.poster.setPadding(padding, padding, padding, padding)
                if (poster == null) row.poster.setImageDrawable(ControlIcon("play", theme.secondaryText)) else row.poster.setImageBitmap(poster)
            }
        }
        shuffle.visibility = if (configuration.allowShuffle && configuration.showsControl("shuffle")) View.VISIBLE else View.GONE
        repeat.visibility = if (configuration.showsControl("repeat")) View.VISIBLE else View.GONE
        // Capitalises the mode for label lookup: "all" becomes "All".
        val repeatMode = playlist.repeat.replaceFirstChar { it.uppercase() }
        if (!television) {
            repeatChip.visibility = repeat.visibility; shuffleChip.visibility = shuffle.visibility
            shuffleLabel.text = label(configuration, "Shuffle")
            // Off shows plain "Repeat". Otherwise it prefers an override for the whole phrase,
            // such as "Repeat one", then "Repeat" plus an override of the capitalised mode or the
            // raw mode. With no overrides and repeat "one", this gives "Repeat one".
            repeatLabel.text = if (playlist.repeat == "off") label(configuration, "Repeat") else
                configuration.labelOverrides["Repeat ${playlist.repeat}"] ?:
                "${label(configuration, "Repeat")} ${configuration.labelOverrides[repeatMode] ?: playlist.repeat}"
        }
        shuffle.mode(this, theme, "shuffle", "${label(configuration, "Shuffle")}: ${label(configuration, if (playlist.shuffle) "On" else "Off")}", playlist.shuffle)
        shuffle.setOnClickListener { player.shuffle = !playlist.shuffle; render(player) }
        repeat.mode(this, theme, if (playlist.repeat == "one") "repeat-one" else "repeat", "${label(configuration, "Repeat")}: ${label(configuration, repeatMode)}", playlist.repeat != "off")
        repeat.setOnClickListener {
            // Cycles off → all → one → off. Any unrecognised value also goes to off.
            player.repeat = when (playlist.repeat) { "off" -> "all"; "all" -> "one"; else -> "off" }
            render(player)
        }
    }

    /**
     * Tries the remembered view first, then the row of the selected index, then the first enabled
     * row. It returns false if the panel is hidden or nothing accepts focus.
     */
    fun focusPlaylist(): Boolean {
        if (!isShown) return false
        lastFocusedView?.takeIf { it.isShown && it.isEnabled && it.requestFocus() }?.let { return true }
        rows.getChildAt(selectedIndex)?.takeIf { it.isEnabled && it.requestFocus() }?.let { return true }
        for (index in 0 until rows.childCount) {
            val row = rows.getChildAt(index)
            if (row.isEnabled && row.requestFocus()) return true
        }
        return false
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            val focus = findFocus()
            // Left from repeat while shuffle is visible moves to shuffle by normal focus search.
            // Any other focused view is remembered and offered to onFocusExitRequested.
            if (focus != null && (focus != repeat || !shuffle.isShown)) {
                lastFocusedView = focus
                if (onFocusExitRequested?.invoke(FOCUS_LEFT) == true) return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Returns the Boolean a long-click listener needs; it is false when moving is not allowed. The
     * clip text carries the contentId, the shadow draws the whole row, and CatalogDrag is the
     * local state that the drag listeners check.
     */
    private fun startMove(
        canMove: Boolean,
        view: DrmXPlayerView,
        item: DrmXPlaylistItem,
        row: CatalogRow,
        panel: DrmXPlaylistPanel,
        dragView: View,
    ) = if (!canMove || !view.playlistSelectionEnabled) false else {
        val data = ClipData.newPlainText("Playlist item", item.contentId)
        val shadow = android.view.View.DragShadowBuilder(row)
        val state = CatalogDrag(panel, item.contentId)
        // startDragAndDrop exists from API 24; older versions use the deprecated startDrag with
        // the same arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) dragView.startDragAndDrop(data, shadow, state, 0)
        else @Suppress("DEPRECATION") dragView.startDrag(data, shadow, state, 0)
    }

    private fun CatalogRow.tint(panel: DrmXPlaylistPanel, theme: DrmXPlayerTheme) {
        // On TV a focused row has a white fill from style, so text switches to black and the
        // subtitle to dark grey for contrast.
        title.setTextColor(if (panel.television && hasFocus()) 0xff000000.toInt() else theme.text)
        subtitle.setTextColor(if (panel.television && hasFocus()) 0xff444444.toInt() else theme.accent)
        playing.setImageDrawable(ControlIcon("play", if (panel.television && hasFocus()) 0xff000000.toInt() else theme.accent))
    }

    private fun CatalogRow.tintHandle(panel: DrmXPlaylistPanel, theme: DrmXPlayerTheme) {
        reorder.setImageDrawable(ControlIcon("reorder", if (panel.television && reorder.hasFocus()) 0xff000000.toInt() else theme.secondaryText))
    }

    /**
     * The first matching state wins, so focus (accent stroke) takes priority over pressed, and the
     * empty state set matches everything else. Selected rows get the accent at alpha 0x26; others
     * are transparent.
     */
    private fun View.style(theme: DrmXPlayerTheme, selected: Boolean) {
        isSelected = selected
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(if (television) 0xffffffff.toInt() else theme.background, true, theme.accent))
            addState(intArrayOf(android.R.attr.state_pressed), shape(0x44000000 or (theme.accent and 0xffffff), false, theme.accent))
            addState(intArrayOf(), shape(if (selected) 0x26000000 or (theme.accent and 0xffffff) else 0, false, theme.accent))
        }
    }

    /**
     * Rounded 12dp rectangle, with a 3dp accent border only when stroke is true.
     */
    private fun shape(fill: Int, stroke: Boolean, accent: Int) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(12).toFloat()
        if (stroke) setStroke(dp(3), accent)
    }

    private fun ImageButton.mode(panel: DrmXPlaylistPanel, theme: DrmXPlayerTheme, icon: String, contentDescription: String, active: Boolean) {
        this.contentDescription = contentDescription
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tooltipText = contentDescription
        // On TV the button itself carries the state backgrounds. Off TV only its selected state is
        // set, and the chip behind it is drawn in tint.
        if (panel.television) style(theme, active) else isSelected = active
        fun tint() {
            // Focused on TV gives black to match the white focus fill. Otherwise an active mode
            // uses the accent and an inactive one the secondary text colour.
            val tint = if (panel.television && hasFocus()) 0xff000000.toInt() else if (active) theme.accent else theme.secondaryText
            setImageDrawable(ControlIcon(icon, tint))
            if (!panel.television) {
                val chip = if (this == panel.shuffle) panel.shuffleChip else panel.repeatChip
                ;(if (this == panel.shuffle) panel.shuffleLabel else panel.repeatLabel).setTextColor(tint)
                val accent = theme.accent and 0xffffff
                // The ripple uses the accent at alpha 0x2e. The chip gets a 0x26 accent fill when
                // active and a border while the button is focused, and the opaque mask confines
                // the ripple to the rounded shape.
                chip.background = RippleDrawable(ColorStateList.valueOf(0x2e000000 or accent),
                    panel.shape(if (active) 0x26000000 or accent else 0, hasFocus(), theme.accent),
                    panel.shape(-1, false, theme.accent))
            }
        }
        // Listeners are replaced on every render so the captured theme and active state stay
        // current.
        setOnFocusChangeListener { _, hasFocus -> if (hasFocus) panel.lastFocusedView = this; tint() }; tint()
    }

    private fun dp(value: Int) =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    override fun onDetachedFromWindow() {
        // Stops a drag-scroll loop still posted and releases preview images when the panel leaves
        // the window.
        removeCallbacks(dragScroll); dragScrollTarget = null; previewImages.clear(); super.onDetachedFromWindow()
    }

    // While one of this panel's rows is dragged near an edge, the nearest scroll view keeps scrolling.
    override fun dispatchDragEvent(event: android.view.DragEvent): Boolean {
        if ((event.localState as? CatalogDrag)?.owner == this) when (event.action) {
            android.view.DragEvent.ACTION_DRAG_LOCATION -> {
                // When expanded the panel has no scroll of its own, so the nearest ScrollView
                // ancestor is searched instead.
                var target = if (expandToContent) null else scroll
                var parent = parent
                while (target == null && parent is View) {
                    if (parent is ScrollView) target = parent
                    parent = parent.parent
                }
                val panelLocation = IntArray(2).also(::getLocationOnScreen)
                val targetLocation = IntArray(2).also { target?.getLocationOnScreen(it) }
                // Converts the panel-relative drag y into the target's coordinates. With the panel
                // at screen y 300, the target at 100 and event.y 20, y is 220.
                val y = event.y + panelLocation[1] - targetLocation[1]
                val edge = dp(48)
                // Within 48dp of the top scrolls up and within 48dp of the bottom scrolls down.
                // With no target, the top case can still give -1, but nothing is posted.
                dragScrollDirection = when {
                    y < edge -> -1
                    target != null && y > target.height - edge -> 1
                    else -> 0
                }
                // Each location event restarts the loop, so only one runnable is ever queued. It
                // is posted only if the target can still move that way.
                removeCallbacks(dragScroll); dragScrollTarget = target
                if (target?.canScrollVertically(dragScrollDirection) == true && dragScrollDirection != 0) post(dragScroll)
            }
            android.view.DragEvent.ACTION_DROP, android.view.DragEvent.ACTION_DRAG_ENDED,
            android.view.DragEvent.ACTION_DRAG_EXITED -> {
                removeCallbacks(dragScroll); dragScrollTarget = null; dragScrollDirection = 0
            }
        }
        // Always passes the event on, so the rows' drag listeners still receive it.
        return super.dispatchDragEvent(event)
    }

    /**
     * title is both the menu text and, in render, the key checked against showsMenuItem. perform
     * runs only while enabled is true.
     */
    data class ItemAction(val title: String, val enabled: Boolean = true, val perform: () -> Unit)

    /**
     * owner is compared by identity, so a drag is handled only by the panel that started it.
     */
    private class CatalogDrag(val owner: DrmXPlaylistPanel, val contentId: String)

    /**
     * Read during render, so a new value takes effect on the next render. When set, the handle is
     * described as "Options for" instead of "Reorder".
     */
    var itemActions: ((DrmXPlaylistItem) -> List<ItemAction>)? = null

    /**
     * A non-null result becomes the row's subtitle and keeps it visible even when the row is not
     * playing.
     */
    var itemStatus: ((DrmXPlaylistItem) -> String?)? = null

    /**
     * Inner so it can use the panel's dp, shape and television. render fills its texts and
     * listeners.
     */
    private inner class CatalogRow : LinearLayout(context) {
        val poster = android.widget.ImageView(context)
        val title = TextView(context)
        val subtitle = TextView(context)
        val playing = android.widget.ImageView(context)
        val reorder = ImageButton(context)
        init {
            orientation = HORIZONTAL; gravity = CENTER_VERTICAL; isClickable = true; isFocusable = true
            minimumHeight = dp(if (television) 80 else 76); setPadding(dp(10), dp(10), dp(10), dp(10))
            poster.scaleType = ImageView.ScaleType.CENTER_CROP; poster.background = shape(0x18000000, false, 0)
            // The rounded background plus clipToOutline clips the poster image to 12dp corners.
            poster.clipToOutline = true; poster.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(poster, LayoutParams(dp(if (television) 88 else 80), dp(if (television) 50 else 45)))
            title.textSize = if (television) 18f else 16f
            title.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            title.maxLines = 2; title.ellipsize = TextUtils.TruncateAt.END; subtitle.textSize = if (television) 13f else 12f; subtitle.setPadding(0, dp(3), 0, 0)
            addView(LinearLayout(context).apply {
                // Hiding the text column's children means accessibility reads the row's
                // contentDescription set in render, not the separate texts.
                orientation = VERTICAL; addView(title); addView(subtitle); importantForAccessibility =
                    IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12); marginEnd = dp(8) })
            playing.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(playing, LayoutParams(dp(18), dp(18))); reorder.scaleType = ImageView.ScaleType.CENTER_INSIDE
            reorder.setPadding(dp(12), dp(12), dp(12), dp(12)); addView(reorder, LayoutParams(dp(48), dp(48)))
        }
    }

    companion object {
        /**
         * Returns the configured override for a built-in English label, or the label itself when
         * none exists.
         */
        private fun label(configuration: DrmXPlayerUiConfiguration, text: String) =
            configuration.labelOverrides[text] ?: text
    }
}
