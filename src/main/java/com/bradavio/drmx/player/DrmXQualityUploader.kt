/*
 * Collects quality samples from callers and posts them in batches as JSON to an HTTPS endpoint
 * from a single background daemon thread. submit hands each sample to a DrmXQualityQueue with a
 * timestamp; every 15 seconds deliver takes a batch, sends it with a bearer viewer token, and
 * reports success or failure back to the queue. close stops the schedule, runs one last delivery,
 * then clears the queue.
 */
package com.bradavio.drmx.player

import android.os.SystemClock
import java.net.URI
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

internal class DrmXQualityUploader(
    endpoint: String,
    private val viewerToken: () -> String,
) : AutoCloseable {
    private var closed = false
    private val url: URL

    /**
     * Rejects endpoints that are not HTTPS, lack a host, or carry user info or a fragment, so
     * construction fails with IllegalArgumentException before the worker thread is created.
     */
    init {
        val parsed = URI(endpoint)
        require(
            parsed.scheme == "https" &&
                parsed.host?.isNotBlank() == true &&
                parsed.userInfo == null &&
                parsed.fragment == null
        ) { "Use an HTTPS customer app reporting endpoint." }
        url = parsed.toURL()
    }

    private val queue = DrmXQualityQueue()
    private val worker = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "drmx-quality").apply { isDaemon = true }
    }
    private val ticker: ScheduledFuture<*> =
        worker.scheduleWithFixedDelay({ deliver() }, 15, 15, TimeUnit.SECONDS)

    @Synchronized
    fun submit(sample: DrmXQualitySample) {
        if (!closed) queue.offer(sample, SystemClock.elapsedRealtime())
    }

    private fun deliver() {
        val batch = queue.batch()
        if (batch.isEmpty()) return
        // Any exception, such as a bad token, an oversized body, a connection error or a non-2xx
        // status, becomes delivered = false instead of escaping and cancelling later scheduled
        // runs.
        val delivered = runCatching {
            val token = viewerToken()
            require(Regex("[A-Za-z0-9._~+/-]{1,4096}=*").matches(token)) {
                "Invalid app viewer token."
            }
            val body = JSONObject()
                .put("schemaVersion", 1)
                .put("samples", JSONArray(batch.map(DrmXQualitySample::toJson)))
                .toString()
                .toByteArray()
            require(body.size <= 65_536)
            (url.openConnection() as HttpsURLConnection).run {
                try {
                    requestMethod = "POST"
                    doOutput = true
                    // Redirects are not followed, so a 3xx response fails the status check below.
                    instanceFollowRedirects = false
                    connectTimeout = 4_000
                    readTimeout = 4_000
                    useCaches = false
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $token")
                    setFixedLengthStreamingMode(body.size)
                    outputStream.use {
                        it.write(body)
                    }
                    check(responseCode in 200..299) { "Quality delivery failed." }
                } finally {
                    disconnect()
                }
            }
        }.isSuccess
        queue.finish(batch, delivered, SystemClock.elapsedRealtime())
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        ticker.cancel(false)
        // The final send queues behind any delivery already running on the single worker thread,
        // and the queue is cleared even if it fails.
        worker.execute {
            try {
                deliver()
            } finally {
                queue.clear()
            }
        }
        worker.shutdown()
    }
}
