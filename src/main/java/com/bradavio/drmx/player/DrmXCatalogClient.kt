/*
 * Fetches a JSON catalog over HTTP and hands the parsed playlist items to a callback on the main
 * thread. load checks its arguments on the caller's thread, then queues the request on a single
 * worker thread. The worker connects, checks the response status, reads a size-limited body and
 * checks the contract version and item count. It then builds each item with its chapters and
 * transcript cues sorted by start time. Successes and failures both arrive as a Result. close sets
 * the shared closed flag, which stops queued work and later callbacks.
 */
package com.bradavio.drmx.player

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executors

class DrmXCatalogClient: AutoCloseable {
    private val executor = Executors.newSingleThreadExecutor(); private val main = Handler(Looper.getMainLooper()); private var closed = false
    fun load(endpoint: String, headers: Map<String, String> = emptyMap(), callback: (Result<List<DrmXPlaylistItem>>) -> Unit) {
        // Throws before anything is queued unless previewUrl returns non-null for the endpoint.
        require(previewUrl(endpoint) != null) { "Use an absolute HTTPS catalog endpoint." }
        // The check ignores case, so a header named "x-drmx-client-secret" is also rejected.
        require(headers.keys.none { it.equals("X-DRMX-Client-Id", true) || it.equals("X-DRMX-Client-Secret", true) })
        // After close, load returns quietly and the callback is never invoked.
        if (closed) return
        executor.execute {
            // Any exception from connecting, parsing or a require becomes Result.failure instead
            // of escaping the worker thread.
            val result = runCatching {
                val connection = URI(endpoint).toURL().openConnection() as HttpURLConnection
                try {
                    // Redirects are not followed, so a 3xx reply fails the status check below.
                    connection.instanceFollowRedirects = false; connection.connectTimeout = 5000; connection.readTimeout = 8000
                    connection.setRequestProperty("Accept", "application/json"); headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("The customer catalog is unavailable.")
                    // The body is read with a limit of 2 * 1024 * 1024 = 2,097,152 bytes.
                    val text = connection.inputStream.use { String(it.readBytesBounded(2 * 1024 * 1024), Charsets.UTF_8) }
                    // A missing contractVersion reads as 0 and fails.
                    val root = JSONObject(text); require(root.optInt("contractVersion") == 1)
                    val source = root.getJSONArray("items"); require(source.length() <= 500)
                    val items = (0 until source.length()).map { index ->
                        val item = source.getJSONObject(index)
                        DrmXPlaylistItem(
                            item.getString("contentId"), item.optString("title"), item.optString("contentType", "vod"),
                            metadataRows(item, "chapters", 500).mapNotNull { row -> metadataTime(row)?.let { time ->
                                DrmXChapter(time, row.optString("title").take(500))
                            } }.sortedBy { it.startMs },
                            metadataRows(item, "transcript", 10000).mapNotNull { row -> metadataTime(row)?.let { time ->
                                DrmXTranscriptCue(time, row.optString("text").take(5000))
                            } }.sortedBy { it.startMs },
                            DrmXPresentation.fromJson(item))
                    }
                    // The DrmXPlaylist is built and then discarded, so an exception from its
                    // construction fails the load. The plain list is the result.
                    DrmXPlaylist(items); items
                } finally { connection.disconnect() }
            }
            // closed is checked again on the main thread, so a close between the fetch and
            // delivery drops the result.
            main.post { if (!closed) callback(result) }
        }
    }
    /**
     * shutdownNow drops queued loads, so their callbacks never run.
     */
    override fun close() { closed = true; executor.shutdownNow() }

    // Rows beyond the limit drop the whole list rather than failing the catalog.
    private fun metadataRows(item: JSONObject, key: String, limit: Int): List<JSONObject> {
        val array = item.optJSONArray(key) ?: return emptyList()
        if (array.length() > limit) return emptyList()
        // Entries that are not JSON objects are skipped rather than failing the list.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    private fun metadataTime(row: JSONObject): Long? {
        val seconds = row.optDouble("start", Double.NaN)
        // Allows 0 to 604800 seconds, with a missing start treated as NaN and dropped. For
        // example, 12.3456 gives 12345.6, which truncates to 12345 ms.
        if (!seconds.isFinite() || seconds < 0 || seconds > 604800) return null
        return (seconds * 1000).toLong()
    }
}
