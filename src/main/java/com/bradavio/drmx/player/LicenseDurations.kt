package com.bradavio.drmx.player

/** Remaining licence and playback seconds of an offline key set. */
internal data class LicenseDurations(
    val licenseSeconds: Long,
    val playbackSeconds: Long,
)
