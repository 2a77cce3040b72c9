/*
 * Reads and writes a poster URL and timed thumbnail cues as JSON, keeping only HTTPS preview URLs
 * and ordered, non-overlapping cues. previewUrl is the single URL filter for both parsing and
 * output. readBytesBounded caps how much a stream may deliver.
 */
package com.bradavio.drmx.player

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

data class DrmXPresentation(
    val poster: String? = null,
    val thumbnails: List<DrmXThumbnailCue> = emptyList(),
) {
    /**
     * Each field falls back on its own: a null poster takes the previous one, and an empty cue
     * list takes the previous list whole, so new and old cues are never mixed.
     */
    fun fillingMissingFrom(previous: DrmXPresentation): DrmXPresentation =
        copy(poster = poster ?: previous.poster,
            thumbnails = thumbnails.ifEmpty { previous.thumbnails })

    /**
     * Linear scan over half-open ranges; with cues 0–5000 and 5000–9000, position 5000 picks the
     * second cue.
     */
    fun thumbnailAt(positionMs: Long): DrmXThumbnailCue? =
        thumbnails.firstOrNull { positionMs >= it.startMs && positionMs < it.endMs }

    /**
     * Times go out as seconds, so 2500 ms becomes 2.5; a poster that fails previewUrl is left out
     * rather than written as null.
     */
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
            // An array longer than 5,000 entries is ignored entirely, not truncated, giving no
            // cues.
            if (items != null && items.length() <= 5_000) {
                // Cues must be ordered and non-overlapping; anything out of order is dropped.
                var previousEnd = 0L
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    val startSeconds = item.optDouble("start", Double.NaN)
                    val endSeconds = item.optDouble("end", Double.NaN)
                    val url = previewUrl(item.optString("url")) ?: continue
                    // Missing or non-numeric times default to NaN and fail the finiteness check,
                    // so such cues are skipped.
                    if (!startSeconds.isFinite() || !endSeconds.isFinite() || startSeconds < 0 || endSeconds <= startSeconds || endSeconds > 604_800) continue
                    val startMs = (startSeconds * 1_000).toLong()
                    val endMs = (endSeconds * 1_000).toLong()
                    // Checked again after truncation to whole milliseconds: start 1.0004 s and end
                    // 1.0008 s both become 1000 ms and the cue is dropped; only the offending cue
                    // is skipped, not the rest.
                    if (startMs < previousEnd || endMs <= startMs) continue
                    cues.add(DrmXThumbnailCue(startMs, endMs, url))
                    previousEnd = endMs
                }
            }
            // "posterUrl" is consulted only when "poster" is missing or rejected.
            return DrmXPresentation(
                previewUrl(value.optString("poster")) ?: previewUrl(value.optString("posterUrl")),
                cues,
            )
        }
    }
}

// Accepts only https URLs with a host, without control characters, credentials or fragment.
internal fun previewUrl(value: String?): String? = runCatching {
    // Any space or control character rejects the value; URI syntax exceptions become null through
    // runCatching.
    if (value.isNullOrBlank() || value.length > 4_096 || value.any { it <= ' ' }) return@runCatching null
    val url = URI(value)
    // Returns the input string unchanged, not a normalized form of the URI.
    value.takeIf { url.scheme == "https" && !url.host.isNullOrBlank() && url.userInfo == null && url.fragment == null }
}.getOrNull()

internal fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8_192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Throws IllegalArgumentException once the total would pass the limit, so exactly limit
        // bytes succeed and one more fails; callers must catch it.
        require(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
