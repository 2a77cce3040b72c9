/*
 * Adds up played seconds from timestamp samples, crediting each gap only if the previous sample
 * was playing, with each gap capped at five seconds.
 */
package com.bradavio.drmx.player

class DrmXWatchClock {
    var seconds = 0.0
        private set
    private var last: Long? = null
    private var playing = false

    fun sample(now: Long, isPlaying: Boolean): Double {
        last?.let { previous ->
            if (playing) seconds += (now - previous).coerceIn(0, 5_000) / 1_000.0
        }
        last = now
        playing = isPlaying
        return seconds
    }
}
