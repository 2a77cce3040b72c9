/*
 * Works out whether Widevine is available on the device and the highest video height to request,
 * for streaming and for downloads. A height passes through successive caps: the customer ceiling,
 * lowered on android by an optional mobile ceiling; then the security-level cap; and, offline, a
 * device height. Device facts come from inspect, which opens a short-lived MediaDrm, reads its
 * properties and closes it. Any failure there yields an unsupported profile.
 */
package com.bradavio.drmx.player

import android.media.MediaDrm
import android.os.Build
import android.util.DisplayMetrics
import androidx.media3.common.C
import kotlin.jvm.JvmStatic

object WidevineCapabilities {
    @JvmStatic
    fun customerMaximumHeight(
        clientPlatform: String,
        maximumHeight: Int,
        mobileMaximumHeight: Int? = null,
    ): Int {
        // Both ceilings must lie in 144..4320, and any value outside that range throws
        // IllegalArgumentException.
        require(maximumHeight in 144..4320)
        require(mobileMaximumHeight == null || mobileMaximumHeight in 144..4320)
        // Only the exact string android applies the mobile ceiling. For example, 2160 with mobile
        // 720 gives 720, while ios with the same inputs gives 2160.
        return if (clientPlatform == "android") {
            minOf(maximumHeight, mobileMaximumHeight ?: 4320)
        } else {
            maximumHeight
        }
    }

    // Only L1 devices may play above SD resolution.
    @JvmStatic
    fun maximumPlaybackHeight(
        securityLevel: String?,
        requestedHeight: Int,
    ): Int = minOf(
        requestedHeight,
        if (securityLevel?.trim()?.uppercase() == "L1") 4320 else 576,
    )

    /**
     * Returns a copy whose height is clamped by its reported security level; all other fields are
     * kept.
     */
    internal fun constrain(capabilities: PlaybackPlatformCapabilities): PlaybackPlatformCapabilities =
        capabilities.copy(
            maximumHeight = maximumPlaybackHeight(
                capabilities.widevineSecurityLevel,
                capabilities.maximumHeight,
            ),
        )

    /**
     * Takes the smallest of the device height, the licensed height and the security cap. For
     * example, L3 with licensed 1080 and device 720 gives 576.
     */
    @JvmStatic
    fun maximumDownloadHeight(securityLevel: String?, licensedHeight: Int, deviceHeight: Int = 4320): Int =
        minOf(deviceHeight, maximumPlaybackHeight(securityLevel, licensedHeight))

    /**
     * Sets persistentState to true and clamps the height with the default device height of 4320,
     * so the height matches the playback cap.
     */
    internal fun constrainOffline(capabilities: PlaybackPlatformCapabilities): PlaybackPlatformCapabilities =
        capabilities.copy(
            maximumHeight = maximumDownloadHeight(
                capabilities.widevineSecurityLevel,
                capabilities.maximumHeight,
            ),
            persistentState = true,
        )

    /**
     * Returns null when inspect reports support; otherwise returns an error with a fixed code and
     * a user-facing message.
     */
    internal fun unavailableError(): PlaybackSessionException? {
        if (inspect().supported) return null
        return PlaybackSessionException(
            code = "widevine_unavailable",
            message = "Widevine could not be opened on this device. Check system updates or use a Widevine-capable device.",
        )
    }

    @JvmStatic
    fun provisioningModel(): String = runCatching {
        val drm = MediaDrm(C.WIDEVINE_UUID)
        try {
            normalizeProvisioningModel(stringProperty(drm, "provisioningModel"))
        } finally {
            // The close sits in finally, so the MediaDrm is closed even if reading fails.
            drm.closeCompat()
        }
    }.getOrDefault("unknown")

    /**
     * Only BootCertificateChain is passed through. Null or empty becomes unknown, and any other
     * value becomes other.
     */
    internal fun normalizeProvisioningModel(value: String?): String = when (value) {
        "BootCertificateChain" -> value
        null, "" -> "unknown"
        else -> "other"
    }

    @JvmStatic
    fun inspect(): WidevineDeviceProfile {
        // The support check is wrapped as well, so a throwing platform call counts as unsupported.
        if (!runCatching { MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID) }.getOrDefault(false)) {
            return WidevineDeviceProfile(
                supported = false,
                securityLevel = null,
                systemId = null,
                vendor = null,
                version = null,
            )
        }

        return runCatching {
            val drm = MediaDrm(C.WIDEVINE_UUID)
            try {
                WidevineDeviceProfile(
                    supported = true,
                    securityLevel = stringProperty(drm, WIDEVINE_SECURITY_LEVEL),
                    systemId = stringProperty(drm, WIDEVINE_SYSTEM_ID),
                    vendor = stringProperty(drm, MediaDrm.PROPERTY_VENDOR),
                    version = stringProperty(drm, MediaDrm.PROPERTY_VERSION),
                )
            } finally {
                drm.closeCompat()
            }
        }.getOrElse {
            // If opening or querying the MediaDrm throws, the profile is unsupported even though
            // the scheme check passed.
            WidevineDeviceProfile(
                supported = false,
                securityLevel = null,
                systemId = null,
                vendor = null,
                version = null,
            )
        }
    }

    @JvmStatic
    @JvmOverloads
    fun playbackCapabilities(
        clientPlatform: String,
        displayMetrics: DisplayMetrics,
        applicationVersion: String? = null,
        maximumHeight: Int = 4320,
        mobileMaximumHeight: Int? = null,
    ): PlaybackPlatformCapabilities {
        // This call validates and reduces the ceiling first, and the security level caps it again
        // below. For example, android with 2160, mobile 1080 and L3 gives 576.
        val customerHeight = customerMaximumHeight(clientPlatform, maximumHeight, mobileMaximumHeight)
        val profile = inspect()
        require(maximumHeight in 144..4320) { "Set a customer quality ceiling between 144 and 4320." }
        // secureDecoder compares the level exactly with L1, whereas maximumPlaybackHeight trims it
        // and ignores case.
        return PlaybackPlatformCapabilities(
            clientPlatform = clientPlatform,
            drmSystems = if (profile.supported) listOf("widevine") else emptyList(),
            manifestTypes = listOf("dash"),
            maximumHeight = maximumPlaybackHeight(profile.securityLevel, customerHeight),
            secureDecoder = profile.securityLevel == "L1",
            persistentState = false,
            widevineSecurityLevel = profile.securityLevel,
            applicationVersion = applicationVersion,
            sdkVersion = BuildConfig.DRMX_SDK_VERSION,
        )
    }

    /**
     * Applies the same checks as playbackCapabilities. constrainOffline then only adds persistent
     * state, because the height is already capped.
     */
    @JvmStatic
    @JvmOverloads
    fun offlinePlaybackCapabilities(
        clientPlatform: String,
        displayMetrics: DisplayMetrics,
        applicationVersion: String? = null,
        maximumHeight: Int = 4320,
        mobileMaximumHeight: Int? = null,
    ): PlaybackPlatformCapabilities = constrainOffline(
        playbackCapabilities(
            clientPlatform = clientPlatform,
            displayMetrics = displayMetrics,
            applicationVersion = applicationVersion,
            maximumHeight = maximumHeight,
            mobileMaximumHeight = mobileMaximumHeight,
        ),
    )

    /**
     * A blank value and any exception from the read both come back as null.
     */
    private fun stringProperty(drm: MediaDrm, name: String): String? =
        runCatching { drm.getPropertyString(name).ifBlank { null } }.getOrNull()

    @Suppress("DEPRECATION")
    private fun MediaDrm.closeCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) release() else release()
    }

    /**
     * These are Widevine property names that are not among the standard MediaDrm property
     * constants.
     */
    private const val WIDEVINE_SECURITY_LEVEL = "securityLevel"
    private const val WIDEVINE_SYSTEM_ID = "systemId"
}
