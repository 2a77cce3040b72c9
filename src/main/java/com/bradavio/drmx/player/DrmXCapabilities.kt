/*
 * Reports which DRM system the device should use and what playback it may request. Widevine
 * questions go to WidevineCapabilities, while WisePlay is probed here by opening a MediaDrm
 * session and reading its properties. A supported WisePlay result is cached in a volatile field
 * for later calls. preferredSystem and playbackCapabilities build on inspect, and constrain caps
 * an existing capability set by security level.
 */
package com.bradavio.drmx.player

import android.media.MediaDrm
import android.os.Build
import android.util.DisplayMetrics

object DrmXCapabilities {
    /**
     * Holds only a supported profile; unsupported probes are not cached, so they are retried on
     * each call.
     */
    @Volatile
    private var wisePlayProfile: DrmXDeviceProfile? = null

    @JvmStatic
    fun preferredSystem(): DrmXDrmSystem {
        val widevine = WidevineCapabilities.inspect()
        val wiseplay = inspect(DrmXDrmSystem.WISEPLAY)
        // WisePlay wins when it has hardware-backed security (HW or EH), or when it is the only
        // system available; otherwise Widevine is chosen, even if neither is supported.
        return if (wiseplay.supported && wiseplay.securityLevel in setOf("HW", "EH")) {
            DrmXDrmSystem.WISEPLAY
        } else if (!widevine.supported && wiseplay.supported) {
            DrmXDrmSystem.WISEPLAY
        } else {
            DrmXDrmSystem.WIDEVINE
        }
    }

    @JvmStatic
    fun inspect(system: DrmXDrmSystem): DrmXDeviceProfile {
        if (system == DrmXDrmSystem.WIDEVINE) {
            val widevine = WidevineCapabilities.inspect()
            return DrmXDeviceProfile(
                system,
                widevine.supported,
                widevine.securityLevel,
                widevine.vendor,
                widevine.version,
            )
        }
        wisePlayProfile?.let { return it }
        // Any failure constructing MediaDrm, such as an unsupported scheme UUID, yields an
        // unsupported profile; property reads fail one by one to null without affecting support.
        val profile = try {
            val mediaDrm = MediaDrm(system.uuid)
            try {
                DrmXDeviceProfile(
                    system,
                    true,
                    inspectProperty(mediaDrm, "securityLevel"),
                    inspectProperty(mediaDrm, MediaDrm.PROPERTY_VENDOR),
                    inspectProperty(mediaDrm, MediaDrm.PROPERTY_VERSION),
                )
            } finally {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) mediaDrm.release() else mediaDrm.release()
            }
        } catch (_: Throwable) {
            DrmXDeviceProfile(system, false, null, null, null)
        }
        if (profile.supported) wisePlayProfile = profile
        return profile
    }

    private fun inspectProperty(mediaDrm: MediaDrm, propertyName: String): String? {
        return try {
            mediaDrm.getPropertyString(propertyName)
        } catch (_: Throwable) {
            null
        }
    }

    @JvmStatic
    fun maximumPlaybackHeight(system: DrmXDrmSystem, securityLevel: String?, requestedHeight: Int): Int {
        if (system == DrmXDrmSystem.WIDEVINE) {
            return WidevineCapabilities.maximumPlaybackHeight(securityLevel, requestedHeight)
        }
        // Only hardware-backed WisePlay levels may play above SD.
        val normalized = securityLevel?.trim()?.uppercase()
        // Level is trimmed and uppercased first. Example: HW with 2160 requested gives 2160; SW or
        // null with 1080 requested gives 576.
        return minOf(requestedHeight, if (normalized in setOf("HW", "EH")) 4320 else 576)
    }

    @JvmStatic
    @JvmOverloads
    fun playbackCapabilities(
        clientPlatform: String,
        displayMetrics: DisplayMetrics,
        applicationVersion: String? = null,
        maximumHeight: Int = 4320,
        mobileMaximumHeight: Int? = null,
        system: DrmXDrmSystem = preferredSystem(),
    ): PlaybackPlatformCapabilities {
        if (system == DrmXDrmSystem.WIDEVINE) {
            return WidevineCapabilities.playbackCapabilities(
                clientPlatform = clientPlatform,
                displayMetrics = displayMetrics,
                applicationVersion = applicationVersion,
                maximumHeight = maximumHeight,
                mobileMaximumHeight = mobileMaximumHeight,
            )
        }
        // The height starts from the customer limit given by WidevineCapabilities, then is capped
        // by the WisePlay security level; the hardware flag and wiseplaySecurityLevel come from
        // the same probed level.
        val profile = inspect(system)
        return PlaybackPlatformCapabilities(
            clientPlatform,
            if (profile.supported) listOf(system.wireName) else emptyList(),
            listOf("dash"),
            maximumPlaybackHeight(
                system,
                profile.securityLevel,
                WidevineCapabilities.customerMaximumHeight(clientPlatform, maximumHeight, mobileMaximumHeight),
            ),
            profile.securityLevel in setOf("HW", "EH"),
            false,
            null,
            applicationVersion,
            BuildConfig.DRMX_SDK_VERSION,
            wiseplaySecurityLevel = profile.securityLevel,
        )
    }

    internal fun constrain(
        capabilities: PlaybackPlatformCapabilities,
        offline: Boolean = false,
    ): PlaybackPlatformCapabilities {
        // The system is taken from the capabilities themselves, so the matching security-level
        // field re-applies the height cap; offline forces persistentState to true but never clears
        // it.
        val system = DrmXDrmSystem.fromCapabilities(capabilities)
        return capabilities.copy(
            maximumHeight = maximumPlaybackHeight(
                system,
                if (system == DrmXDrmSystem.WIDEVINE) capabilities.widevineSecurityLevel else capabilities.wiseplaySecurityLevel,
                capabilities.maximumHeight,
            ),
            persistentState = offline || capabilities.persistentState,
        )
    }

    internal fun unavailableError(system: DrmXDrmSystem): PlaybackSessionException? {
        if (system == DrmXDrmSystem.WIDEVINE) return WidevineCapabilities.unavailableError()
        // Returns null when WisePlay probes as supported; otherwise a coded exception for the
        // caller to surface.
        if (inspect(system).supported) return null
        return PlaybackSessionException(
            "wiseplay_unavailable",
            "WisePlay is unavailable on this device. Use a compatible Huawei device.",
        )
    }
}
