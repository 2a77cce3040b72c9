package com.bradavio.drmx.player

/** Receives the result of a playback session request. */
fun interface PlaybackSessionCallback {
    fun complete(result: Result<PlaybackSession>)
}
