/*
 * Carries one playback's quality measurements, identified by playback id and sequence, and turns
 * them into a JSON object whose keys match the property names.
 */
package com.bradavio.drmx.player

import org.json.JSONObject

data class DrmXQualitySample(
    val playbackId: String,
    val sequence: Long,
    val contentId: String,
    val platform: String,
    val sdkVersion: String,
    val started: Boolean,
    val completed: Boolean,
    val ended: Boolean,
    val startupMs: Long?,
    val contentWatchMs: Long,
    val adWatchMs: Long,
    val rebufferMs: Long,
    val errorCount: Int,
    val adStarts: Int,
    val adErrors: Int,
    val droppedFrames: Long? = null,
) {
    /**
     * Nullable startupMs and droppedFrames become JSONObject.NULL instead of being skipped, so
     * every key is present in the output even when nothing was measured.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("playbackId", playbackId)
        .put("sequence", sequence)
        .put("contentId", contentId)
        .put("platform", platform)
        .put("sdkVersion", sdkVersion)
        .put("started", started)
        .put("completed", completed)
        .put("ended", ended)
        .put("startupMs", startupMs ?: JSONObject.NULL)
        .put("contentWatchMs", contentWatchMs)
        .put("adWatchMs", adWatchMs)
        .put("rebufferMs", rebufferMs)
        .put("errorCount", errorCount)
        .put("adStarts", adStarts)
        .put("adErrors", adErrors)
        .put("droppedFrames", droppedFrames ?: JSONObject.NULL)
}
