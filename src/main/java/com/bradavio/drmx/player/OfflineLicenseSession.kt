package com.bradavio.drmx.player

/** An offline licence session returned by the customer backend. */
data class OfflineLicenseSession(
    val contractVersion: Int,
    val playbackMode: String,
    val offlineLicenseId: String,
    val contentId: String,
    val contentType: String,
    val drmSystem: String,
    val manifestUrl: String,
    val authorizationExpiresAt: String,
    val drm: PlaybackDrmConfiguration,
    val playerBranding: DrmXPlayerBranding,
    val policy: OfflineLicensePolicyConfiguration,
)
