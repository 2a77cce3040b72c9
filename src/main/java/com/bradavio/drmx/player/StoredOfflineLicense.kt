/*
 * Holds the persisted record of one offline license, including the key set id needed to reopen its
 * keys, and turns it into the public info object. The caller supplies the remaining durations, and
 * these decide the reported state.
 */
package com.bradavio.drmx.player

internal data class StoredOfflineLicense(
    val offlineLicenseId: String,
    val contentId: String,
    val manifestUrl: String,
    val licenseServerUrl: String,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val keySetId: ByteArray,
    val acquiredAtEpochMilliseconds: Long,
    val updatedAtEpochMilliseconds: Long,
    val playerBranding: DrmXPlayerBranding = DrmXPlayerBranding(),
    val drmSystem: String = "widevine",
) {
    /**
     * The state is STORED when no durations are given. It is USABLE only when both license and
     * playback seconds are positive, and EXPIRED otherwise; for example, license 3600 with
     * playback 0 gives EXPIRED.
     */
    fun toInfo(durations: LicenseDurations?): DrmXOfflineLicenseInfo {
        val state = when {
            durations == null -> DrmXOfflineLicenseState.STORED
            durations.licenseSeconds > 0 && durations.playbackSeconds > 0 -> DrmXOfflineLicenseState.USABLE
            else -> DrmXOfflineLicenseState.EXPIRED
        }
        // A remaining duration of Long.MAX_VALUE is passed on as null rather than as a number of
        // seconds.
        return DrmXOfflineLicenseInfo(
            offlineLicenseId = offlineLicenseId,
            contentId = contentId,
            manifestUrl = manifestUrl,
            maximumHeight = maximumHeight,
            allowedTrackTypes = allowedTrackTypes,
            acquiredAtEpochMilliseconds = acquiredAtEpochMilliseconds,
            updatedAtEpochMilliseconds = updatedAtEpochMilliseconds,
            state = state,
            licenseDurationRemainingSeconds = durations?.licenseSeconds?.takeIf { it != Long.MAX_VALUE },
            playbackDurationRemainingSeconds = durations?.playbackSeconds?.takeIf { it != Long.MAX_VALUE },
            playerBranding = playerBranding,
            drmSystem = drmSystem,
        )
    }
}
