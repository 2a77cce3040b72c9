package com.bradavio.drmx.player

/**
 * Decides ad requests per opening of the host. An opening ends when the host returns from the
 * background, unless the trip away was to open a clicked ad.
 */
internal class DrmXAdOpening {
    private var accepted = false
    private var clickedAway = false

    /** True for every-video; once-per-opening is accepted only until one ad request is accepted. */
    fun accept(ads: DrmXAdvertisingConfiguration): Boolean =
        (ads.frequency == "every-video" || !accepted).also { if (it) accepted = true }

    /** The accepted request failed, so this opening may ask again. */
    fun failed() { accepted = false }

    fun background(clickedRecently: Boolean) { clickedAway = clickedRecently }

    /** True when the trip away was to open a clicked ad; otherwise a new opening starts. */
    fun foreground(): Boolean {
        val clicked = clickedAway
        clickedAway = false
        if (!clicked) accepted = false
        return clicked
    }
}
