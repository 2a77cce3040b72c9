/*
 * Holds one set of default playback options; construction fails unless every value falls within
 * the allowed modes, rate steps, height range and language-tag pattern.
 */
package com.bradavio.drmx.player

/** Default playback settings, validated on construction. */
data class DrmXPlaybackDefaults(
    val autoplay: Boolean = false,
    val autoNext: Boolean = false,
    val repeat: String = "off",
    val shuffle: Boolean = false,
    val rate: Float = 1.0f,
    val muted: Boolean = false,
    val audioLanguage: String? = "en",
    val subtitleLanguage: String? = null,
    val qualityHeight: Int? = null,
) {
    init {
        require(repeat in listOf("off", "all", "one"))
        require(rate in listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f))
        require(qualityHeight == null || qualityHeight in 1..4320)
        // Null languages are skipped; each present tag must be 1 to 64 letters, digits or hyphens.
        listOfNotNull(audioLanguage, subtitleLanguage).forEach { require(Regex("[A-Za-z0-9-]{1,64}").matches(it)) }
    }
}
