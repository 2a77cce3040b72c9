/*
 * Branding settings; defaults disable customization, use mode "default" and set no logo.
 */
package com.bradavio.drmx.player

data class DrmXPlayerBranding(
    val canCustomize: Boolean = false,
    val mode: String = "default",
    val logoUrl: String? = null,
    val label: String = "DRM-X 6.0",
)
