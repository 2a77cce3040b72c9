package com.bradavio.drmx.player

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI

// Accepts only https URLs with a host, without control characters, credentials or fragment.
internal fun previewUrl(value: String?): String? = runCatching {
    if (value.isNullOrBlank() || value.length > 4_096 || value.any { it <= ' ' }) return@runCatching null
    val url = URI(value)
    value.takeIf { url.scheme == "https" && !url.host.isNullOrBlank() && url.userInfo == null && url.fragment == null }
}.getOrNull()

/**
 * Throws IllegalArgumentException once more than limit bytes arrive; exactly limit is accepted.
 * The stream is left open for the caller.
 */
internal fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8_192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        require(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
