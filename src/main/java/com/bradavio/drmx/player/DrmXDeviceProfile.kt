/*
 * Describes how one DRM system is supported on a device, including its security level, vendor and
 * version.
 */
package com.bradavio.drmx.player

data class DrmXDeviceProfile(
    val system: DrmXDrmSystem,
    val supported: Boolean,
    val securityLevel: String?,
    val vendor: String?,
    val version: String?,
)
