/*
 * Signals a playback-session failure with a code, optional status, retry flag and request ID.
 */
package com.bradavio.drmx.player

class PlaybackSessionException(
    val code: String,
    message: String,
    val status: Int? = null,
    val retryable: Boolean = false,
    val requestId: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
