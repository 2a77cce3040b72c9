/*
 * Folds one playback's report events into a running quality sample and tracks startup and rebuffer
 * time from the clock values passed in. Each accepted event first advances the clock, then updates
 * the watch maxima, the counters and the buffering, seeking and ad flags. snapshot advances the
 * clock and returns the sample with its sequence bumped. After a stop event ends the sample,
 * events are rejected and no more time accrues.
 */
package com.bradavio.drmx.player

internal class DrmXQualityAccumulator(
    event: DrmXReportEvent,
    now: Long,
) {
    private var sample = DrmXQualitySample(
        playbackId = event.playbackId,
        sequence = 0,
        contentId = event.contentId,
        platform = event.platform,
        sdkVersion = BuildConfig.DRMX_SDK_VERSION,
        started = false,
        ended = false,
        completed = false,
        startupMs = null,
        contentWatchMs = 0,
        adWatchMs = 0,
        rebufferMs = 0,
        errorCount = 0,
        adStarts = 0,
        adErrors = 0,
    )
    private var last = now
    private var startup = 0L
    private var sourceSequence = 0L
    private var buffering = false
    private var seeking = false
    private var inAd = false
    /**
     * While true, advance accrues no startup or rebuffer time, but it still moves the clock.
     */
    var suspended = false

    fun advance(now: Long) {
        // Each gap is clamped to 0–5 s. A clock that goes backwards adds nothing, and a 12 s gap
        // counts as 5 s.
        val delta = (now - last).coerceIn(0L, 5_000L)
        last = now
        if (sample.ended || suspended || inAd) return
        if (!sample.started) {
            startup += delta
        } else if (buffering && !seeking) {
            sample = sample.copy(rebufferMs = sample.rebufferMs + delta)
        }
    }

    fun accept(event: DrmXReportEvent, now: Long): Boolean {
        // Repeated or out-of-order events are dropped, meaning any event whose sequence is not
        // above the last accepted one.
        if (sample.ended || event.sequence <= sourceSequence) return false
        advance(now)
        sourceSequence = event.sequence
        // A non-finite value becomes 0. For example, 12.3456 s truncates to 12345 ms, and negative
        // values clamp to 0.
        val elapsed = event.watchedSeconds.takeIf { it.isFinite() }?.times(1_000.0)
            ?.toLong()?.coerceAtLeast(0L) ?: 0L
        val ad = event.category == "ad"
        if (ad) {
            // Watch time only grows, because the largest reported position is kept.
            sample = sample.copy(adWatchMs = maxOf(sample.adWatchMs, elapsed))
            when (event.name) {
                "aderror" -> sample = sample.copy(adErrors = sample.adErrors + 1)
                "adstart" -> sample = sample.copy(adStarts = sample.adStarts + 1)
                "adbreakstart" -> { inAd = true; buffering = false }
                "adbreakend" -> inAd = false
            }
        } else {
            sample = sample.copy(contentWatchMs = maxOf(sample.contentWatchMs, elapsed))
            when (event.name) {
                "bufferstart" -> if (sample.started && !seeking) buffering = true
                "complete" -> if (sample.started) sample = sample.copy(completed = true)
                "play" -> {
                    // Only the first play fixes startupMs.
                    if (!sample.started) sample = sample.copy(started = true, startupMs = startup)
                    buffering = false; seeking = false
                }
                "stop" -> sample = sample.copy(ended = true)
                "error" -> sample = sample.copy(errorCount = sample.errorCount + 1)
            }
            // These events end a buffering spell, so rebuffer time stops accruing.
            if (event.name in listOf("bufferend", "pause", "seek", "seekend", "complete", "stop", "error")) {
                buffering = false
            }
            if (event.name == "seek") seeking = true
            if (event.name == "seekend") seeking = false
        }
        return true
    }

    fun snapshot(now: Long): DrmXQualitySample {
        advance(now)
        sample = sample.copy(sequence = sample.sequence + 1)
        return sample
    }
}
