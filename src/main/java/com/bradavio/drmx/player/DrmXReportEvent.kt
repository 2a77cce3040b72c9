/*
 * Holds one playback report event and serializes it as schema version 1. The eventId joins
 * playbackId and sequence: playbackId "p1" with sequence 7 gives "p1:7". Two events of the same
 * playback therefore get the same id if they share a sequence.
 */
package com.bradavio.drmx.player

import org.json.JSONObject

data class DrmXReportEvent(
    val playbackId: String,
    val sequence: Long,
    val platform: String,
    val category: String,
    val name: String,
    val contentId: String,
    val positionSeconds: Double,
    val durationSeconds: Double,
    val watchedSeconds: Double,
    val timestampMs: Long = System.currentTimeMillis(),
    val adId: String? = null,
    val adBreakId: String? = null,
    val adPosition: Int? = null,
    val adCount: Int? = null,
    val errorCode: String? = null
) {
    /**
     * timestampMs defaults to the moment the event object was constructed, not the moment it is
     * serialized.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("schemaVersion", 1)
        .put("eventId", "$playbackId:$sequence")
        .put("playbackId", playbackId)
        .put("sequence", sequence)
        .put("platform", platform)
        .put("category", category)
        .put("name", name)
        .put("contentId", contentId)
        .put("positionSeconds", positionSeconds)
        .put("durationSeconds", durationSeconds)
        .put("watchedSeconds", watchedSeconds)
        .put("timestampMs", timestampMs)
        .apply {
            // Null ad and error fields are left out of the JSON entirely rather than written as
            // JSON null.
            adId?.let { put("adId", it) }
            adBreakId?.let { put("adBreakId", it) }
            adPosition?.let { put("adPosition", it) }
            adCount?.let { put("adCount", it) }
            errorCode?.let { put("errorCode", it) }
        }
}
