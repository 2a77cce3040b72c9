package com.bradavio.drmx.player

/** An offline delegate that can also renew the licences of its downloads. */
interface DrmXOfflineRenewalDelegate : DrmXOfflineDelegate {
    val canRenew: Boolean

    fun renew(
        item: DrmXPlaylistItem,
        configuration: DrmXOfflineConfiguration,
        force: Boolean,
        callback: (Result<Unit>) -> Unit,
    ): AutoCloseable?
}
