package com.bradavio.drmx.player

/** Supplied by the host app: its downloads of playlist items. */
interface DrmXOfflineDelegate {
    fun isDownloaded(contentId: String): Boolean

    /** A short status label for the download control, or null for the default. */
    fun state(contentId: String): String?

    /** Completes with the stored playback; the returned handle, if any, cancels it. */
    fun open(item: DrmXPlaylistItem, callback: (Result<DrmXOfflinePlayback>) -> Unit): AutoCloseable?

    fun download(item: DrmXPlaylistItem)

    fun remove(item: DrmXPlaylistItem, callback: (Result<Unit>) -> Unit)
}
