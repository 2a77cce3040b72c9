/*
 * Wraps a provisioning transport error with its route and elapsed time, and sorts it into a short
 * reason string by looking through its cause chain.
 */
package com.bradavio.drmx.player

import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal class DrmXProvisioningFailure(
    val route: String,
    val elapsedMs: Long,
    cause: Throwable,
) : IOException("Widevine provisioning transport failed", cause) {
    /**
     * Collects at most 12 links, starting from the direct cause, so the walk stays bounded even if
     * the chain loops.
     */
    private val causes = generateSequence(cause) { throwable -> throwable.cause }.take(12).toList()

    val httpStatus = causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull()?.responseCode

    /**
     * An HTTP status always wins over the exception type. For example, a 503 wrapped around a
     * timeout gives "http", not "timeout".
     */
    val reason = when {
        httpStatus == 401 || httpStatus == 403 -> "authentication"
        httpStatus == 429 -> "rate_limited"
        httpStatus != null -> "http"
        causes.any { it is SocketTimeoutException } -> "timeout"
        causes.any { it is UnknownHostException } -> "dns"
        causes.any { it is SSLException } -> "tls"
        else -> "network"
    }
}
