package com.bradavio.drmx.player

/** Summary of an offline license. */
data class DrmXOfflineLicenseInfo(
    val offlineLicenseId: String,
    val contentId: String,
    val manifestUrl: String,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val acquiredAtEpochMilliseconds: Long,
    val updatedAtEpochMilliseconds: Long,
    val state: DrmXOfflineLicenseState,
    val licenseDurationRemainingSeconds: Long?,
    val playbackDurationRemainingSeconds: Long?,
    val playerBranding: DrmXPlayerBranding = DrmXPlayerBranding(),
    val drmSystem: String = "widevine",
)
