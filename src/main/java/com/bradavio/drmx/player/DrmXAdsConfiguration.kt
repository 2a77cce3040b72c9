/*
 * Holds ad settings whose timeouts are checked on construction.
 */
package com.bradavio.drmx.player

data class DrmXAdsConfiguration(
    val defaultTag: DrmXAdvertisingConfiguration? = null,
    val vastLoadTimeoutMs: Int = 5_000,
    val mediaLoadTimeoutMs: Int = 8_000,
    val preloadTimeoutMs: Int = 8_000,
    val continueOnError: Boolean = true
) {
    /**
     * Each timeout must be 1,000 to 30,000 inclusive; otherwise require throws
     * IllegalArgumentException.
     */
    init { listOf(vastLoadTimeoutMs,mediaLoadTimeoutMs,preloadTimeoutMs).forEach { require(it in 1_000..30_000) } }
}
