package com.bradavio.drmx.player

/** Decides whether an offline license should be renewed. */
object DrmXOfflineRenewalPolicy {
    /** Renews when expired, or when any known remaining duration is within [renewBeforeSeconds]. */
    @JvmStatic
    @JvmOverloads
    fun needsRenewal(
        info: DrmXOfflineLicenseInfo,
        renewBeforeSeconds: Long = 86_400,
    ): Boolean {
        require(renewBeforeSeconds >= 0)
        when (info.state) {
            // Released licenses never renew, even when a remaining duration is zero.
            DrmXOfflineLicenseState.RELEASED -> return false
            DrmXOfflineLicenseState.EXPIRED -> return true
            else -> Unit
        }
        val remaining = listOfNotNull(
            info.licenseDurationRemainingSeconds,
            info.playbackDurationRemainingSeconds,
        )
        // With neither duration known, a license that is not expired is never renewed.
        if (remaining.isEmpty()) return false
        return remaining.any { it <= renewBeforeSeconds }
    }
}
