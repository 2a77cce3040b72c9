package com.bradavio.drmx.player

/** A playback event with position, duration and an optional error code. */
data class DrmXPlaybackEvent(
    val name: String,
    val contentId: String,
    val positionSeconds: Double,
    val durationSeconds: Double,
    val isLive: Boolean,
    val isOffline: Boolean,
    val timestampMs: Long = System.currentTimeMillis(),
    val errorCode: String? = null,
)
