/*
 * Keeps the newest quality sample per playback, up to 20 playbacks, for batched sending. batch
 * reads them, and finish drops the delivered samples or counts failures. Every method locks the
 * queue.
 */
package com.bradavio.drmx.player

internal class DrmXQualityQueue {
    private data class Entry(
        val sample: DrmXQualitySample,
        val created: Long,
        var failures: Int,
    )

    private val pending = linkedMapOf<String, Entry>()

    @Synchronized
    fun offer(sample: DrmXQualitySample, now: Long) {
        val current = pending[sample.playbackId]
        /**
         * Stale samples are ignored. A newer sample replaces the queued one but keeps its creation
         * time and failure count.
         */
        if (current != null && current.sample.sequence >= sample.sequence) return
        pending[sample.playbackId] = Entry(sample, current?.created ?: now, current?.failures ?: 0)
        /**
         * Replacing an existing key keeps its insertion position, so the playback queued earliest
         * is evicted.
         */
        if (pending.size > 20) pending.remove(pending.keys.first())
    }

    @Synchronized
    fun batch(): List<DrmXQualitySample> = pending.values.map { it.sample }

    @Synchronized
    fun finish(batch: List<DrmXQualitySample>, success: Boolean, now: Long) {
        batch.forEach { item ->
            val current = pending[item.playbackId] ?: return@forEach
            if (success) {
                // Removed only if no newer sample arrived after the batch was taken.
                if (current.sample.sequence == item.sequence) pending.remove(item.playbackId)
            } else {
                current.failures += 1
                // Dropped after 3 failed sends or once 120 s have passed since it was first
                // queued.
                if (current.failures >= 3 || now - current.created >= 120_000L) {
                    pending.remove(item.playbackId)
                }
            }
        }
    }

    @Synchronized
    fun clear() {
        pending.clear()
    }
}
