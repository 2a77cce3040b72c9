/*
 * Holds TV control-bar layout settings and rejects out-of-range values when the object is built.
 */
package com.bradavio.drmx.player

public data class DrmXTelevisionUiConfiguration(
    val controlOrder: List<String> = emptyList(),
    val horizontalInsetDp: Int = 40,
    val bottomInsetDp: Int = 28,
    val settingsWidthDp: Int = 360,
    val focusScale: Float = 1.08f,
    val showButtonLabels: Boolean = true,
    val animationsEnabled: Boolean = true,
    val settingsPresentation: DrmXTvSettingsPresentation = DrmXTvSettingsPresentation.Automatic,
) {
    init {
        val allowed = setOf("previous", "rewind", "play", "forward", "next", "playlist", "captions", "settings", "fullscreen", "mute")
        // Each control name may appear at most once and must be one of the allowed names. An empty
        // list passes.
        require(controlOrder.size <= allowed.size && controlOrder.distinct().size == controlOrder.size && controlOrder.all { it in allowed })
        require(horizontalInsetDp in 16..64 && bottomInsetDp in 8..64)
        require(settingsWidthDp in 300..480)
        // The scale must be finite and between 1.0 and 1.2 inclusive.
        require(focusScale.isFinite() && focusScale in 1f..1.2f)
    }
}
