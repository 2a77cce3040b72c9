/*
 * Callbacks for playback events, each with an empty default body, so implementers override only
 * the events they need.
 */
package com.bradavio.drmx.player

import androidx.media3.common.Tracks

interface DrmXPlayerListener {
    fun onAuthorizing(contentId: String) = Unit

    fun onReady(info: DrmXPlaybackInfo) = Unit

    fun onPlaying(info: DrmXPlaybackInfo) = Unit

    fun onStopped() = Unit

    fun onTracksChanged(tracks: Tracks) = Unit

    fun onError(error: PlaybackSessionException) = Unit
}
