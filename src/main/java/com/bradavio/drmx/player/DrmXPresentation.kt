package com.bradavio.drmx.player

import org.json.JSONArray
import org.json.JSONObject

data class DrmXPresentation(
    val poster: String? = null,
    val thumbnails: List<DrmXThumbnailCue> = emptyList(),
) {
    /**
     * An empty thumbnail list counts as missing, so the previous list is kept rather than cleared.
     */
    fun fillingMissingFrom(previous: DrmXPresentation): DrmXPresentation =
        copy(poster = poster ?: previous.poster,
            thumbnails = thumbnails.ifEmpty { previous.thumbnails })

    /**
     * Start is inclusive and end exclusive; a position in a gap between cues returns null.
     */
    fun thumbnailAt(positionMs: Long): DrmXThumbnailCue? =
        thumbnails.firstOrNull { positionMs >= it.startMs && positionMs < it.endMs }

    fun toJson(): JSONObject = JSONObject().let { root ->
        previewUrl(poster)?.let { root.put("poster", it) }
        root.put("thumbnails", JSONArray(thumbnails.map { cue ->
            JSONObject()
                .put("start", cue.startMs / 1_000.0)
                .put("end", cue.endMs / 1_000.0)
                .put("url", cue.url)
        }))
    }

    companion object {
        fun fromJson(value: JSONObject?): DrmXPresentation {
            if (value == null) return DrmXPresentation()
            val cues = mutableListOf<DrmXThumbnailCue>()
            val items = value.optJSONArray("thumbnails")
            // More than 5,000 items drops every thumbnail, not just the excess.
            if (items != null && items.length() <= 5_000) {
                // Cues must be ordered and non-overlapping; anything out of order is dropped.
                var previousEnd = 0L
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    val startSeconds = item.optDouble("start", Double.NaN)
                    val endSeconds = item.optDouble("end", Double.NaN)
                    val url = previewUrl(item.optString("url")) ?: continue
                    if (!startSeconds.isFinite() || !endSeconds.isFinite() || startSeconds < 0 || endSeconds <= startSeconds || endSeconds > 604_800) continue
                    val startMs = (startSeconds * 1_000).toLong()
                    val endMs = (endSeconds * 1_000).toLong()
                    // Truncation can collapse a short cue, e.g. 0.0004 to 0.0009 seconds both
                    // become 0 ms; a start before the last accepted end is skipped.
                    if (startMs < previousEnd || endMs <= startMs) continue
                    cues.add(DrmXThumbnailCue(startMs, endMs, url))
                    previousEnd = endMs
                }
            }
            return DrmXPresentation(
                previewUrl(value.optString("poster")) ?: previewUrl(value.optString("posterUrl")),
                cues,
            )
        }
    }
}
