package com.bradavio.drmx.player

/** The licensed limits of a playback session. */
data class PlaybackPolicyConfiguration(
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
)
