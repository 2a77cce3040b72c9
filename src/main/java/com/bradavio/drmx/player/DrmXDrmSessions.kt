/*
 * Builds a media3 DRM session manager from a media item's DRM configuration. License and
 * provisioning requests go through a custom callback. Key requests carry an extra proof header
 * when a bound token can be derived from the request headers. Widevine provisioning is routed
 * through a relay when provisioning settings exist.
 */
package com.bradavio.drmx.player

import android.os.SystemClock

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException

import java.util.UUID

object DrmXDrmSessions {
    /**
     * setMode is applied directly after build, so the key set id is in place before any session is
     * acquired.
     */
    @Suppress("UnstableApiUsage")
    fun create(
        drm: MediaItem.DrmConfiguration,
        dataSourceFactory: DataSource.Factory,
        provisioning: DrmXProvisioningConfiguration?,
    ): DefaultDrmSessionManager = DefaultDrmSessionManager.Builder()
        .setUuidAndExoMediaDrmProvider(drm.scheme, FrameworkMediaDrm.DEFAULT_PROVIDER)
        .setMultiSession(drm.multiSession)
        .setPlayClearSamplesWithoutKeys(drm.playClearContentWithoutKey)
        .setUseDrmSessionsForClearContent(*drm.forcedSessionTrackTypes.toIntArray())
        // WisePlay sessions are kept alive indefinitely; other systems for five minutes.
        .setSessionKeepaliveMs(if (drm.scheme == DrmXDrmSystem.WISEPLAY.uuid) C.TIME_UNSET else DefaultDrmSessionManager.DEFAULT_SESSION_KEEPALIVE_MS)
        .build(callback(drm, dataSourceFactory, provisioning))
        .apply { setMode(DefaultDrmSessionManager.MODE_PLAYBACK, drm.keySetId) }

    internal fun callback(
        drm: MediaItem.DrmConfiguration,
        dataSourceFactory: DataSource.Factory,
        provisioning: DrmXProvisioningConfiguration?,
        relayFactory: DataSource.Factory? = null,
    ): MediaDrmCallback = object : MediaDrmCallback {
        // Built once per callback, this handles key requests without a bound token and
        // provisioning that is not relayed.
        private val direct = HttpMediaDrmCallback(
            drm.licenseUri?.toString(),
            drm.forceDefaultLicenseUri,
            dataSourceFactory,
        ).apply { drm.licenseRequestHeaders.forEach { setKeyRequestProperty(it.key, it.value) } }

        // When a bound token is present, a new callback is built for each request so that the
        // proof matches that request's bytes.
        override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): MediaDrmCallback.Response =
            DrmXInstallation.boundToken(drm.licenseRequestHeaders)?.let { token ->
                val scheme = DrmXDrmSystem.entries.first { it.uuid == uuid }.wireName
                // Passing true forces the configured license URI over any URL carried in the key
                // request.
                HttpMediaDrmCallback(drm.licenseUri.toString(), true, dataSourceFactory).apply {
                    drm.licenseRequestHeaders.forEach { setKeyRequestProperty(it.key, it.value) }
                    // The proof is computed from the token, the scheme's wire name and the raw key
                    // request data.
                    setKeyRequestProperty(
                        "X-DRMX-Native-Proof",
                        DrmXInstallation.licenseProof(token, scheme, request.data),
                    )
                }.executeKeyRequest(uuid, request)
            } ?: direct.executeKeyRequest(uuid, request)

        override fun executeProvisionRequest(
            uuid: UUID,
            request: ExoMediaDrm.ProvisionRequest,
        ): MediaDrmCallback.Response {
            // Start time, used to report how long provisioning ran before it failed.
            val started = SystemClock.elapsedRealtime()
            try {
                // The relay is used only for Widevine with provisioning settings. The request is
                // re-sent to the relay URL, and the original provisioning URL travels as a header.
                // A supplied relayFactory replaces the default factory, so the timeouts and
                // headers set here are then not applied.
                return provisioning?.takeIf { uuid == C.WIDEVINE_UUID }?.let { configured ->
                    HttpMediaDrmCallback(
                        null,
                        relayFactory ?: DefaultHttpDataSource.Factory()
                            .setConnectTimeoutMs(10_000)
                            .setReadTimeoutMs(25_000)
                            .setDefaultRequestProperties(
                                configured.customerAuthenticationHeaders +
                                    ("X-DRMX-Provisioning-URL" to request.defaultUrl),
                            ),
                    )
                        .executeProvisionRequest(uuid, ExoMediaDrm.ProvisionRequest(request.data, configured.relayUrl))
                } ?: direct.executeProvisionRequest(uuid, request)
            } catch (exception: MediaDrmCallbackException) {
                // Attaches the path label, the elapsed milliseconds and the underlying cause, or
                // the exception itself when there is no cause.
                exception.addSuppressed(
                    DrmXProvisioningFailure(
                        if (provisioning == null) "direct" else "relay",
                        SystemClock.elapsedRealtime() - started,
                        exception.cause ?: exception,
                    ),
                )
                // Rethrows the original exception, so callers still receive a
                // MediaDrmCallbackException.
                throw exception
            }
        }
    }
}
