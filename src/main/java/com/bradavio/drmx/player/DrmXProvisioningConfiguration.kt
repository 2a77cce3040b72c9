/*
 * Holds the provisioning relay URL and extra request headers, and throws at construction unless
 * the URL is https with a host and no user info or fragment, and every header is well formed.
 */
package com.bradavio.drmx.player

import java.net.URI

class DrmXProvisioningConfiguration(
    val relayUrl: String,
    customerAuthenticationHeaders: Map<String, String> = emptyMap(),
) {
    /**
     * Copies the caller's map, so later changes to that map do not show up here.
     */
    val customerAuthenticationHeaders: Map<String, String> =
        customerAuthenticationHeaders.toMap()

    init {
        val uri = URI(relayUrl)
        require(
            uri.scheme == "https" &&
                uri.host != null &&
                uri.userInfo == null &&
                uri.fragment == null,
        )
        customerAuthenticationHeaders.forEach { (name, value) ->
            require(name.matches(Regex("[A-Za-z0-9-]{1,64}")))
            require('\r' !in value && '\n' !in value)
        }
    }
}
