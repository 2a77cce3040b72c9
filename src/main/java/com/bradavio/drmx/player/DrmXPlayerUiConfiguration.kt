/*
 * Holds immutable player UI settings, rejects out-of-range values at construction through require,
 * which throws IllegalArgumentException, and answers label and visibility lookups from those
 * settings.
 */
package com.bradavio.drmx.player

data class DrmXPlayerUiConfiguration(
    val style: DrmXPlayerStyle = DrmXPlayerStyle.Universal,
    val theme: DrmXPlayerTheme = DrmXPlayerTheme.midnight,
    val playlistVisible: Boolean = true,
    val navigationVisible: Boolean = true,
    val allowShuffle: Boolean = true,
    val allowReordering: Boolean = true,
    val controlsVisible: Boolean = true,
    val menuOpacity: Float = 1.0f,
    val captionStyle: DrmXCaptionStyle? = null,
    val fullscreenOnPlay: Boolean = true,
    /** Control identifiers hidden from the player. */
    val hiddenControls: Set<String> = emptySet(),
    /** Menu item identifiers hidden from the player menu. */
    val hiddenMenuItems: Set<String> = emptySet(),
    val seekStepSeconds: Int = 10,
    val controlsHideDelaySeconds: Int = 5,
    val nextCountdownSeconds: Int = 0,
    val labelOverrides: Map<String, String> = emptyMap(),
    val customActions: List<DrmXPlayerAction> = emptyList(),
    val television: DrmXTelevisionUiConfiguration = DrmXTelevisionUiConfiguration(),
    /** Scale factor for player text. */
    val textScale: Float = 1.0f,
) {
    /**
     * Each bound is inclusive: for example, seekStepSeconds of 0 or 121 fails, while 1 and 120
     * pass.
     */
    init {
        require(textScale in 0.8f..1.5f)
        require(menuOpacity in 0.5f..1.0f)
        require(seekStepSeconds in 1..120)
        require(controlsHideDelaySeconds in 0..60)
        require(nextCountdownSeconds in 0..30)
        // Caps the override map at 500 entries, with keys of at most 200 characters and values of
        // at most 500.
        require(labelOverrides.size <= 500)
        labelOverrides.forEach { (key, value) ->
            require(key.length <= 200 && value.length <= 500)
        }
        require(customActions.size <= 20)
        // Action ids must be unique, because a shared id makes the distinct count smaller than the
        // list size.
        require(customActions.map { it.id }.distinct().size == customActions.size)
    }

    /**
     * The fallback text is also the lookup key, so an unmapped label comes back unchanged.
     */
    fun label(fallback: String): String = labelOverrides[fallback] ?: fallback
    /**
     * Setting controlsVisible to false hides every control, whatever hiddenControls holds.
     */
    fun showsControl(id: String): Boolean =
        controlsVisible && id !in hiddenControls

    /**
     * Menu items ignore controlsVisible and depend only on hiddenMenuItems.
     */
    fun showsMenuItem(id: String): Boolean = id !in hiddenMenuItems
}
