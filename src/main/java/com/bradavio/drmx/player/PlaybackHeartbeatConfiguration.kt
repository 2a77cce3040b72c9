package com.bradavio.drmx.player

/** Heartbeat endpoint and interval for a playback session. */
data class PlaybackHeartbeatConfiguration(
    val url: String,
    val intervalSeconds: Int,
    val authorization: PlaybackAuthorization,
)
