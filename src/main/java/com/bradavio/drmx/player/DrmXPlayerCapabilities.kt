package com.bradavio.drmx.player

/** The platform and the player features this SDK offers there. */
data class DrmXPlayerCapabilities(
    val platform: String,
    val features: List<String>,
)
