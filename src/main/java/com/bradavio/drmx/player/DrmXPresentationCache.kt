/*
 * Fetches preview images over HTTPS, decodes them under a size check, and keeps the raw bytes in a
 * disk cache named by the SHA-256 of the URL. image runs synchronously: cache read, then network
 * fetch, then atomic write and eviction of the least recently modified files. prefetch queues
 * image calls for every URL of a presentation on one background thread shared by all instances and
 * reports counts on the main thread. One companion-level lock serializes cache file reads, writes
 * and eviction across instances.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors

class DrmXPresentationCache(context: Context) {
    companion object {
        /**
         * Budget for the whole directory, enforced only after a write.
         */
        private const val maximumBytes = 96L * 1_024 * 1_024
        private const val maximumImageBytes = 2 * 1_024 * 1_024
        private val lock = Any()
        /**
         * Shared by all instances; with one thread, prefetch jobs run one after another.
         */
        private val prefetchWorker = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "drmx-artwork-download").apply { isDaemon = true }
        }

        private fun root(context: Context) = File(context.noBackupFilesDir, "drmx-artwork-v1").apply { mkdirs() }
        /**
         * The same URL always maps to the same 64-hex-character file name.
         */
        private fun file(context: Context, url: String) = File(root(context), MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) })
        /**
         * The first pass reads only bounds; a full decode happens only when both sides lie in
         * 1..2048, otherwise null.
         */
        private fun decode(bytes: ByteArray): Bitmap? {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            return if (options.outWidth in 1..2_048 && options.outHeight in 1..2_048) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } else null
        }

        internal fun image(context: Context, url: String): Bitmap? = runCatching {
            val checkedUrl = previewUrl(url) ?: return@runCatching null
            val destination = file(context, checkedUrl)
            // The lock covers only the read; decoding happens outside it.
            val cachedBytes = synchronized(lock) {
                destination.takeIf { it.isFile && it.length() in 1..maximumImageBytes.toLong() }
                    ?.let { runCatching { AtomicFile(it).openRead().use { stream -> stream.readBytesBounded(maximumImageBytes) } }.getOrNull() }
            }
            // A hit refreshes the modification time, which eviction uses as recency; an
            // undecodable cached file is deleted and the image is fetched again.
            cachedBytes?.let {
                decode(it)?.let { bitmap ->
                    destination.setLastModified(System.currentTimeMillis())
                    return@runCatching bitmap
                }
                synchronized(lock) { AtomicFile(destination).delete() }
            }
            val connection = URI(checkedUrl).toURL().openConnection() as HttpURLConnection
            val bytes = try {
                // Redirects are not followed, so a 3xx response yields null.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 4_000
                connection.readTimeout = 4_000
                connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp")
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                // Parameters are stripped, so "image/png; charset=x" becomes "image/png"; a
                // missing type becomes null and is rejected.
                val type = connection.contentType?.substringBefore(';')
                if (type !in listOf("image/jpeg", "image/png", "image/webp")) return@runCatching null
                // A body over 2 MiB throws inside readBytesBounded, which the outer runCatching
                // turns into null.
                connection.inputStream.use { it.readBytesBounded(maximumImageBytes) }
            } finally { connection.disconnect() }
            val bitmap = decode(bytes) ?: return@runCatching null
            // A failed cache write still returns the decoded image.
            runCatching {
                synchronized(lock) {
                    val atomicFile = AtomicFile(destination)
                    val output = atomicFile.startWrite()
                    try {
                        output.write(bytes)
                        atomicFile.finishWrite(output)
                    } catch (error: Exception) {
                        // The temporary file is discarded and the rethrow reaches the inner
                        // runCatching, skipping eviction.
                        atomicFile.failWrite(output)
                        throw error
                    }
                    // Evict least recently used files until the cache fits its budget.
                    val files = root(context).listFiles()?.filter(File::isFile).orEmpty()
                    var total = files.sumOf(File::length)
                    for (oldest in files.sortedBy(File::lastModified)) {
                        if (total <= maximumBytes) break
                        val size = oldest.length()
                        // The running total drops only when deletion succeeds.
                        if (oldest.delete()) total -= size
                    }
                }
            }
            bitmap
        }.getOrNull()
    }

    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    fun prefetch(presentation: DrmXPresentation, complete: ((Int, Int) -> Unit)? = null) {
        // Poster first, then cue URLs; invalid ones dropped, duplicates removed, capped at 5,001
        // entries.
        val urls = (listOfNotNull(presentation.poster) + presentation.thumbnails.map(DrmXThumbnailCue::url))
            .mapNotNull(::previewUrl).distinct().take(5_001)
        prefetchWorker.execute {
            // Each bitmap is recycled at once, so only the disk cache is kept; cached hits count
            // as loaded.
            val loaded = urls.count { image(context, it)?.recycle() != null }
            // The callback receives loaded and attempted counts on the main thread.
            complete?.let { main.post { it(loaded, urls.size) } }
        }
    }
}
