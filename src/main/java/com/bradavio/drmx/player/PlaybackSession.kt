/*
 * Holds the data for one playback session: its identifiers, manifest location, expiry, and DRM,
 * release and policy settings. It also carries branding and presentation, plus optional
 * advertising, watermark, heartbeat and player-experience sections.
 */
package com.bradavio.drmx.player

import org.json.JSONObject

/**
 * Branding and presentation fall back to their no-argument defaults, while the four trailing
 * optional sections stay null when absent.
 */
data class PlaybackSession(
    val contractVersion: Int,
    val playbackMode: String,
    val sessionId: String,
    val contentId: String,
    val drmSystem: String,
    val manifestUrl: String,
    val expiresAt: String,
    val drm: PlaybackDrmConfiguration,
    val release: PlaybackReleaseConfiguration,
    val policy: PlaybackPolicyConfiguration,
    val playerBranding: DrmXPlayerBranding = DrmXPlayerBranding(),
    val presentation: DrmXPresentation = DrmXPresentation(),
    val advertising: DrmXAdvertisingConfiguration? = null,
    val watermark: DrmXWatermark? = null,
    val playerExperience: JSONObject? = null,
    val heartbeat: PlaybackHeartbeatConfiguration? = null,
)
