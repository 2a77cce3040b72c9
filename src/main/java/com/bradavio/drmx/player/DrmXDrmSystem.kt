package com.bradavio.drmx.player

import androidx.media3.common.C
import java.util.UUID

/**
 * Protected-content DRM families accepted by the Android SDK.
 */
enum class DrmXDrmSystem(val wireName: String, val uuid: UUID) {
  WIDEVINE("widevine", C.WIDEVINE_UUID),
  /**
   * Entry order decides fromCapabilities, so Widevine is chosen when both systems are reported.
   */
  WISEPLAY("wiseplay", UUID.fromString("3d5e6d35-9b9a-41e8-b843-dd3c6e72c42c"));

  /** Resolves a playback-admission DRM vocabulary value without ambiguity. */
  companion object {
    /**
     * Lets Java call fromName without the Companion. Matching is exact and case-sensitive, and any
     * other name throws.
     */
    @JvmStatic
    fun fromName(name: String): DrmXDrmSystem =
      entries.firstOrNull { it.wireName == name }
        ?: throw IllegalArgumentException("Unsupported Android DRM system: $name")

    /**
     * Selects the first supported system from the reported capabilities; an
     * empty report falls back to Widevine.
     */
    internal fun fromCapabilities(capabilities: PlaybackPlatformCapabilities): DrmXDrmSystem =
      entries.firstOrNull { it.wireName in capabilities.drmSystems }
        ?: if (capabilities.drmSystems.isEmpty()) WIDEVINE else null
        ?: throw IllegalArgumentException(
          "Report Widevine or WisePlay playback capabilities.",
        )
  }
}
