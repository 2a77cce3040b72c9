/*
 * Builds a DefaultDrmSessionManager for licenses already stored on the device. Its callback throws
 * DrmXOfflineLicenseUnavailable for every key or provisioning request, so playback can use only
 * keys restored from the stored key set. create checks the scheme and keySetId, copies the
 * clear-content settings from the media item's DRM configuration, and sets query mode before it
 * returns the manager.
 */
package com.bradavio.drmx.player

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import java.util.UUID

/** Creates playback DRM sessions that use only downloaded keys. */
internal object DrmXOfflineDrmSessions {
  internal val localOnlyCallback = object : MediaDrmCallback {
    override fun executeKeyRequest(
      uuid: UUID,
      request: ExoMediaDrm.KeyRequest,
    ): MediaDrmCallback.Response = throw DrmXOfflineLicenseUnavailable()

    override fun executeProvisionRequest(
      uuid: UUID,
      request: ExoMediaDrm.ProvisionRequest,
    ): MediaDrmCallback.Response = throw DrmXOfflineLicenseUnavailable()
  }

  fun create(
    drm: MediaItem.DrmConfiguration,
    provider: ExoMediaDrm.Provider = FrameworkMediaDrm.DEFAULT_PROVIDER,
  ): DefaultDrmSessionManager {
    // The scheme must match a DrmXDrmSystem UUID, and keySetId must be non-null and non-empty;
    // otherwise require throws IllegalArgumentException with this message.
    require(DrmXDrmSystem.entries.any { it.uuid == drm.scheme } && drm.keySetId?.isNotEmpty() == true) {
      "Offline playback requires a stored Widevine or WisePlay license."
    }
    return DefaultDrmSessionManager.Builder()
      .setUuidAndExoMediaDrmProvider(drm.scheme, provider)
      .setMultiSession(false)
      .setPlayClearSamplesWithoutKeys(drm.playClearContentWithoutKey)
      .setUseDrmSessionsForClearContent(*drm.forcedSessionTrackTypes.toIntArray())
      .setSessionKeepaliveMs(C.TIME_UNSET)
      .build(localOnlyCallback)
      // Query mode restores the stored keys without requesting a renewal.
      .also { it.setMode(DefaultDrmSessionManager.MODE_QUERY, drm.keySetId) }
  }
}
