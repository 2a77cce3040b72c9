/*
 * Widevine support flag plus the device's reported security details.
 */
package com.bradavio.drmx.player

data class WidevineDeviceProfile(
    val supported: Boolean,
    val securityLevel: String?,
    val systemId: String?,
    val vendor: String?,
    val version: String?
)
