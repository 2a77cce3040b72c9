package com.bradavio.drmx.player

/** Where and how a playback session is released. */
data class PlaybackReleaseConfiguration(
    val url: String,
    val method: String,
    val authorizationScheme: String,
    val authorization: PlaybackAuthorization,
)
