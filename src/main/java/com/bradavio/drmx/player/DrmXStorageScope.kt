/*
 * Checks that the endpoint is an HTTPS URI and that both identities are usable, then hashes them
 * together with SHA-256 into a versioned hex scope string.
 */
package com.bradavio.drmx.player

import java.net.URI
import java.security.MessageDigest

/**
 * 由端点、租户 ID 和观众 ID 派生存储命名空间，避免这些 ID 以明文出现。
 */
internal object DrmXStorageScope {

    @JvmStatic
    fun create(endpoint: String, tenantId: String, viewerId: String): String {
        val uri = URI(endpoint)
        val secure = uri.scheme == "https"
        val endpointTrusted = secure &&
            uri.host?.isNotBlank() == true &&
            uri.userInfo == null &&
            uri.fragment == null &&
            uri.query == null
        // This throws IllegalArgumentException unless there is a non-blank host and no user info,
        // fragment or query.
        require(endpointTrusted)
        val identities = listOf(tenantId, viewerId)
        identities.forEach { identity ->
            require(identity.isNotBlank() && identity.length <= 200)
        }
        // Each part gets its UTF-8 byte length and a colon in front, so ("ab","c") gives "2:ab1:c"
        // and ("a","bc") gives "1:a2:bc", and the two never collide.
        val canonical = listOf(uri.normalize().toASCIIString(), tenantId, viewerId)
            .joinToString(separator = "") { value ->
                val bytes = value.toByteArray(Charsets.UTF_8)
                "${bytes.size}:$value"
            }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two lowercase hex digits, so 64 characters follow "v1.".
        return "v1.${digest.joinToString(separator = "") { "%02x".format(it) }}"
    }
}
