/*
 * Playback preferences; construction throws IllegalArgumentException unless
 * progressIntervalSeconds is 1 to 300.
 */
package com.bradavio.drmx.player

data class DrmXPlaybackPreferences(
    val rememberTracks: Boolean = true,
    val resumePosition: Boolean = true,
    val progressIntervalSeconds: Int = 10,
) {
    init {
        require(progressIntervalSeconds in 1..300)
    }
}
