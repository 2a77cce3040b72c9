package com.bradavio.drmx.player

/** Supplied by the host app: gives the customer headers for a playlist item's playback request. */
fun interface DrmXAuthenticationProvider {
    /** Completes with the headers; the returned handle, if any, cancels the request. */
    fun authorize(item: DrmXPlaylistItem, callback: (Result<Map<String, String>>) -> Unit): AutoCloseable?
}
