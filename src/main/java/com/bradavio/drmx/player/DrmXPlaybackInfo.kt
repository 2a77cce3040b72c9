/*
 * Holds one playback session's details; mode defaults to "streaming" and presentation to a fresh
 * DrmXPresentation.
 */
package com.bradavio.drmx.player

data class DrmXPlaybackInfo(
    val sessionId: String,
    val contentId: String,
    val drmSystem: String,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val widevineSecurityLevel: String?,
    val playbackMode: String = "streaming",
    val presentation: DrmXPresentation = DrmXPresentation(),
)
