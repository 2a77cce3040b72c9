/*
 * Manages offline DRM licenses for DASH content. Each server operation first asks the session
 * client for an offline license session, then does the license work on the executor with a media3
 * OfflineLicenseHelper, and keeps the result in an OfflineLicenseStore keyed by Content ID.
 * Results of executor work are posted through callbackHandler. Capability and session failures
 * reach the callback directly instead. Public operations other than acquire need a stored record,
 * and prepareLicense chains check, renew and recover based on that record. The stored record also
 * feeds the DownloadRequest and MediaItem built for offline playback.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.media.MediaDrm
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.StreamKey
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * With the default single-thread executor, license work for every Content ID runs one task at a
 * time, in submission order. The data source factory loads manifests and is also passed to
 * DrmXDrmSessions.create for each helper.
 */
class DrmXOfflineManager @JvmOverloads @Throws(NoSuchAlgorithmException::class) constructor(
    context: Context,
    private val sessionClient: PlaybackSessionClient = PlaybackSessionClient(),
    private val dataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()
        .setUserAgent("DRM-X-Android/${BuildConfig.DRMX_SDK_VERSION}")
        .setConnectTimeoutMs(10_000)
        .setReadTimeoutMs(20_000),
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
    private val callbackHandler: Handler = Handler(Looper.getMainLooper()),
    storageNamespace: String = "default",
) : AutoCloseable {
    /**
     * Built from the application context, so a long-lived manager does not retain the caller's
     * Activity or other short-lived context.
     */
    private val store = OfflineLicenseStore(context.applicationContext, storageNamespace)
    /**
     * Flips once, in close(). The public entry points, execute() and the prepareLicense callbacks
     * read it.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Read each time a helper is created. A change applies only to helpers created afterwards, not
     * to work already running on the executor.
     */
    @Volatile var provisioningConfiguration: DrmXProvisioningConfiguration? = null

    /**
     * Throws at once when no license is stored, because checkLicense requires a record. After the
     * check, a missing or expired license is recovered, and forced or due renewals are renewed.
     * Otherwise the check result is passed through as is.
     */
    fun prepareLicense(endpoint: String, contentId: String, capabilities: PlaybackPlatformCapabilities, customerAuthenticationHeaders: Map<String, String>, configuration: DrmXOfflineConfiguration = DrmXOfflineConfiguration(), force: Boolean = false, callback: DrmXOfflineLicenseCallback) {
        checkLicense(contentId, object : DrmXOfflineLicenseCallback {
            override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
                // Close can happen while the check runs. Without this test, recoverLicense or
                // renewLicense would throw from checkOpen inside this callback instead of failing
                // the caller's callback.
                if (closed.get()) {
                    callback.complete(Result.failure(CancellationException("The offline manager is closed.")))
                    return
                }
                val info = result.getOrNull()
                // getOrNull is null for any failed check, so a check error also leads to recovery
                // rather than being reported.
                if (info == null || info.state == DrmXOfflineLicenseState.EXPIRED) {
                    recoverLicense(endpoint, contentId, capabilities, customerAuthenticationHeaders, callback)
                    return
                }
                // When no renewal is due and force is false, the original check result, with its
                // remaining durations, reaches the callback.
                if (force || DrmXOfflineRenewalPolicy.needsRenewal(info, configuration.renewBeforeSeconds)) renewLicense(endpoint, contentId, capabilities, customerAuthenticationHeaders, object : DrmXOfflineLicenseCallback {
                    override fun complete(renewed: Result<DrmXOfflineLicenseInfo>) {
                        // Same close test as above, because renewal also completes asynchronously.
                        if (closed.get()) {
                            callback.complete(Result.failure(CancellationException("The offline manager is closed.")))
                            return
                        }
                        // On API 31 and above the whole cause chain of a failed renewal is
                        // searched. A MediaDrmStateException with ERROR_LICENSE_RESTORE at any depth sends
                        // the content through recoverLicense instead of reporting the failure.
                        // Every other result, success or failure, is passed on unchanged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && generateSequence(renewed.exceptionOrNull()) { it.cause }.any {
                            it is MediaDrm.MediaDrmStateException && it.errorCode == MediaDrm.ErrorCodes.ERROR_LICENSE_RESTORE
                        }) {
                            recoverLicense(endpoint, contentId, capabilities, customerAuthenticationHeaders, callback)
                            return
                        }
                        callback.complete(renewed)
                    }
                }) else callback.complete(result)
            }
        })
    }

    /**
     * Throws IllegalArgumentException on the calling thread if a record exists, so an acquire
     * never silently overwrites a stored key set. No offline license ID is sent for a new acquire.
     */
    fun acquireLicense(endpoint: String, contentId: String, capabilities: PlaybackPlatformCapabilities, customerAuthenticationHeaders: Map<String, String>, callback: DrmXOfflineLicenseCallback) {
        checkOpen()
        require(store[contentId] == null) { "An offline license is already stored for this Content ID; renew or release it first." }
        requestSession(endpoint, contentId, capabilities, OfflineLicenseOperation.ACQUIRE, null, customerAuthenticationHeaders, callback, ::acquire)
    }

    /** Overload without customer authentication headers. */
    fun acquireLicense(endpoint: String, contentId: String, capabilities: PlaybackPlatformCapabilities, callback: DrmXOfflineLicenseCallback) = acquireLicense(endpoint, contentId, capabilities, emptyMap(), callback)

    /**
     * Requests a fresh ACQUIRE session. A new license is downloaded only when the DRM system,
     * offline license ID and manifest URL still match the stored record. acquire then replaces the
     * record through store.put, and a mismatch fails the callback with IllegalArgumentException.
     */
    fun recoverLicense(endpoint: String, contentId: String, capabilities: PlaybackPlatformCapabilities, customerAuthenticationHeaders: Map<String, String>, callback: DrmXOfflineLicenseCallback) {
        checkOpen(); val previous = requireStored(contentId)
        requestSession(endpoint, contentId, capabilities, OfflineLicenseOperation.ACQUIRE, null, customerAuthenticationHeaders, callback) { session ->
            require(session.drmSystem == previous.drmSystem && session.offlineLicenseId == previous.offlineLicenseId && session.manifestUrl == previous.manifestUrl) {
                "This content has changed; download it again before offline playback."
            }; acquire(session)
        }
    }

    /**
     * Sends a RENEW session request carrying the stored offline license ID, then decides on the
     * executor between renewing the stored key set and acquiring a new one.
     */
    fun renewLicense(endpoint: String, contentId: String, capabilities: PlaybackPlatformCapabilities, customerAuthenticationHeaders: Map<String, String>, callback: DrmXOfflineLicenseCallback) {
        checkOpen()
        val stored = requireStored(contentId)
        requestSession(endpoint, contentId, capabilities, OfflineLicenseOperation.RENEW, stored.offlineLicenseId, customerAuthenticationHeaders, callback) { session ->
            require(session.policy.renewAllowed) { "The server policy does not allow renewal." }
            require(session.drmSystem == stored.drmSystem && session.offlineLicenseId == stored.offlineLicenseId && session.manifestUrl == stored.manifestUrl) {
                "This download identity or media package changed. Download it again before offline playback."
            }
            when {
                // A higher allowed height replaces the license instead of extending it, for
                // example a policy of 1080 against a stored 720. So does a track type the stored
                // record lacks. A lower height or fewer track types still takes the plain renew
                // path.
                session.policy.maximumHeight > stored.maximumHeight -> acquire(session)
                session.policy.allowedTrackTypes.any { it !in stored.allowedTrackTypes } -> acquire(session)
                else -> renew(session, stored)
            }
        }
    }
    /**
     * Overload without customer authentication headers.
     */
    fun renewLicense(endpoint: String, contentId: String, capabilities: PlaybackPlatformCapabilities, callback: DrmXOfflineLicenseCallback) = renewLicense(endpoint, contentId, capabilities, emptyMap(), callback)

    /**
     * The server is told of the release through a RELEASE session before the local key set is
     * released and the record removed.
     */
    fun releaseLicense(endpoint: String, contentId: String, capabilities: PlaybackPlatformCapabilities, customerAuthenticationHeaders: Map<String, String>, callback: DrmXOfflineLicenseCallback) {
        checkOpen(); val stored = requireStored(contentId)
        requestSession(endpoint, contentId, capabilities, OfflineLicenseOperation.RELEASE, stored.offlineLicenseId, customerAuthenticationHeaders, callback) { session -> release(session, stored) }
    }
    /**
     * Overload without customer authentication headers.
     */
    fun releaseLicense(endpoint: String, contentId: String, capabilities: PlaybackPlatformCapabilities, callback: DrmXOfflineLicenseCallback) = releaseLicense(endpoint, contentId, capabilities, emptyMap(), callback)

    /**
     * Makes no session request. It queries the stored key set against the stored license server
     * URL, with no authorization header.
     */
    fun checkLicense(contentId: String, callback: DrmXOfflineLicenseCallback) {
        checkOpen()
        val stored = requireStored(contentId)
        execute(callback) {
            val helper = createHelper(stored.licenseServerUrl, emptyMap(), stored.drmSystem)
            try {
                stored.toInfo(
                    remainingDurations(helper, stored.keySetId, stored.drmSystem),
                )
            } catch (error: Exception) {
                throw offlineFailure(
                    "offline_license_check_failed",
                    "Could not check the offline license. Stop offline playback before checking or renewing it.",
                    error,
                )
            } finally {
                // Releases the helper after success and after failure, so each check frees its DRM
                // session.
                helper.release()
            }
        }
    }

    /**
     * Reads the store synchronously with no remaining durations, and works even after close
     * because it skips checkOpen.
     */
    fun getStoredLicense(contentId: String): DrmXOfflineLicenseInfo? = store[contentId]?.toInfo(null)
    fun listStoredLicenses(): List<DrmXOfflineLicenseInfo> = store.all().map { it.toInfo(null) }

    /**
     * Removes the license only on this device. No server session is requested.
     */
    fun removeLocalLicense(contentId: String, callback: DrmXOfflineLicenseCallback) {
        checkOpen()
        execute(callback) {
            // Looked up on the executor, so a missing record fails the callback instead of
            // throwing on the calling thread.
            val stored = requireStored(contentId)
            // On API 29 and above the key set is also removed from MediaDrm. runCatching discards
            // any failure there, so the record below is removed either way. Below API 29 only the
            // record is removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runCatching {
                val drm = MediaDrm(DrmXDrmSystem.fromName(stored.drmSystem).uuid)
                try {
                    drm.removeOfflineLicense(stored.keySetId)
                } finally {
                    drm.release()
                }
            }
            store.remove(contentId)
            stored.toInfo(null).copy(state = DrmXOfflineLicenseState.RELEASED)
        }
    }

    /**
     * The download ID is the stored offline license ID and the URI is the stored manifest. The key
     * set is copied so the request never shares the stored array.
     */
    @JvmOverloads
    fun createDownloadRequest(
        contentId: String,
        streamKeys: List<StreamKey> = emptyList(),
        selectionMetadata: ByteArray = byteArrayOf(),
    ): DownloadRequest {
        val stored = requireStored(contentId)
        return DownloadRequest.Builder(stored.offlineLicenseId, Uri.parse(stored.manifestUrl))
            .setMimeType(MimeTypes.APPLICATION_MPD)
            .setStreamKeys(streamKeys)
            .setKeySetId(stored.keySetId.copyOf())
            .setData(selectionMetadata)
            .build()
    }

    /**
     * Builds a single-session DRM media item from the stored key set. mediaUri overrides the
     * stored manifest URL when given.
     */
    @JvmOverloads
    fun createPlayback(
        contentId: String,
        mediaUri: Uri? = null,
        mimeType: String = MimeTypes.APPLICATION_MPD,
        streamKeys: List<StreamKey> = emptyList(),
        selectedHeight: Int? = null,
    ): DrmXOfflinePlayback {
        val stored = requireStored(contentId)
        val drmConfiguration = MediaItem.DrmConfiguration.Builder(DrmXDrmSystem.fromName(stored.drmSystem).uuid)
            .setKeySetId(stored.keySetId.copyOf())
            .setMultiSession(false)
            .build()
        val mediaItem = MediaItem.Builder()
            .setMediaId(stored.contentId)
            .setUri(mediaUri ?: Uri.parse(stored.manifestUrl))
            .setMimeType(mimeType)
            .setStreamKeys(streamKeys)
            .setDrmConfiguration(drmConfiguration)
            .build()
        // With a stored maximum of 720, a selectedHeight of 720 passes, while 1080 or 0 throws. A
        // null height skips the check.
        require(selectedHeight == null || selectedHeight in 1..stored.maximumHeight) { "The downloaded quality exceeds this license." }
        return DrmXOfflinePlayback(stored.toInfo(null), mediaItem, selectedHeight)
    }

    /**
     * compareAndSet makes repeated calls do nothing. shutdown lets tasks already queued finish and
     * post their results, while later submissions are rejected.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        sessionClient.close(); executor.shutdown()
    }

    /**
     * Unavailable capabilities fail the callback synchronously, before any server request. On
     * success, action runs through execute, so its exceptions become callback failures.
     */
    private fun requestSession(endpoint: String, contentId: String, capabilities: PlaybackPlatformCapabilities, operation: OfflineLicenseOperation, offlineLicenseId: String?, customerAuthenticationHeaders: Map<String, String>, callback: DrmXOfflineLicenseCallback, action: (OfflineLicenseSession) -> DrmXOfflineLicenseInfo) {
        DrmXCapabilities.unavailableError(DrmXDrmSystem.fromCapabilities(capabilities))?.let { callback.complete(Result.failure(it)); return }
        sessionClient.createOfflineLicenseSession(
            endpoint,
            contentId,
            DrmXCapabilities.constrain(capabilities, true),
            operation,
            offlineLicenseId,
            customerAuthenticationHeaders,
            object : OfflineLicenseSessionCallback {
                override fun complete(result: Result<OfflineLicenseSession>) {
                    // Session failures are forwarded on whatever thread the session client calls
                    // back on, not through callbackHandler.
                    result.exceptionOrNull()?.let {
                        callback.complete(Result.failure(it))
                        return
                    }
                    val session = result.getOrThrow()
                    execute(callback) { action(session) }
                }
            },
        )
    }

    /**
     * Loads the manifest, downloads a license for the first period's encrypted format, checks it
     * is usable, and only then stores the record.
     */
    private fun acquire(session: OfflineLicenseSession): DrmXOfflineLicenseInfo {
        val helper = createHelper(session)
        // Kept outside the try so a license already downloaded can be released if a later step
        // fails.
        var keySetId: ByteArray? = null
        try {
            val manifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(), Uri.parse(session.manifestUrl))
            require(manifest.periodCount > 0) { "The DASH manifest has no periods." }
            // Only period 0 is inspected, so DRM data in later periods is not considered.
            val format = requireNotNull(DashUtil.loadFormatWithDrmInitData(dataSourceFactory.createDataSource(), manifest.getPeriod(0))) { "The DASH manifest has no playable encrypted representation." }
            requireNotNull(format.drmInitData) { "The DASH manifest has no Widevine initialization data." }
            keySetId = helper.downloadLicense(format)
            // The same instant is used for both timestamps of a newly acquired record.
            val now = System.currentTimeMillis()
            val stored = StoredOfflineLicense(session.offlineLicenseId, session.contentId, session.manifestUrl, session.drm.licenseServerUrl, session.policy.maximumHeight, session.policy.allowedTrackTypes, keySetId, now, now, session.playerBranding, session.drmSystem)
            val info = stored.toInfo(remainingDurations(helper, keySetId, stored.drmSystem))
            // A downloaded but unusable license throws here. The catch block then releases it, so
            // nothing is stored.
            require(info.state == DrmXOfflineLicenseState.USABLE) { "The new offline license is not usable." }
            store.put(stored); return info
        } catch (error: Exception) {
            // Best-effort release. A failure here is dropped so the original error is the one
            // reported.
            keySetId?.let { runCatching { helper.releaseLicense(it) } }
            throw offlineFailure("offline_license_acquire_failed", "Could not acquire the offline license.", error)
        } finally { helper.release() }
    }

    /**
     * Renews the existing key set in place. The copied record keeps its Content ID, offline
     * license ID and DRM system, while URLs, policy, key set, update time and branding come from
     * the session.
     */
    private fun renew(session: OfflineLicenseSession, stored: StoredOfflineLicense): DrmXOfflineLicenseInfo {
        require(session.policy.renewAllowed) { "The server policy does not allow renewal." }
        val helper = createHelper(session)
        try {
            val renewedKeySetId = helper.renewLicense(stored.keySetId)
            val renewed = stored.copy(
                manifestUrl = session.manifestUrl,
                licenseServerUrl = session.drm.licenseServerUrl,
                maximumHeight = session.policy.maximumHeight,
                allowedTrackTypes = session.policy.allowedTrackTypes,
                keySetId = renewedKeySetId,
                updatedAtEpochMilliseconds = System.currentTimeMillis(),
                playerBranding = session.playerBranding,
            )
            // Only WisePlay renewals must report their remaining durations.
            val remaining = if (stored.drmSystem == "wiseplay") {
                remainingDurations(helper, renewedKeySetId, stored.drmSystem)
            } else {
                // For other DRM systems a failed duration query is tolerated, and the info is
                // built with null durations.
                runCatching { remainingDurations(helper, renewedKeySetId, stored.drmSystem) }.getOrNull()
            }
            val info = renewed.toInfo(remaining)
            // Only WisePlay renewals must be usable before being stored.
            require(stored.drmSystem != "wiseplay" || info.state == DrmXOfflineLicenseState.USABLE) { "The renewed offline license is not usable." }
            store.put(renewed)
            return info
        } catch (error: Exception) {
            throw offlineFailure("offline_license_renew_failed", "Could not renew the offline license.", error)
        } finally {
            helper.release()
        }
    }

    private fun release(session: OfflineLicenseSession, stored: StoredOfflineLicense): DrmXOfflineLicenseInfo {
        val helper = createHelper(session)
        try {
            // The record is removed only after the key set release succeeds. On failure it stays
            // stored, so the release can be retried.
            helper.releaseLicense(stored.keySetId); store.remove(stored.contentId)
            return stored.toInfo(null).copy(state = DrmXOfflineLicenseState.RELEASED)
        } catch (error: Exception) {
            throw offlineFailure("offline_license_release_failed", "Could not release the offline license.", error)
        } finally { helper.release() }
    }

    /**
     * The authorization header value is the scheme and value joined by a space. For example,
     * scheme Bearer and value abc give "Bearer abc".
     */
    private fun createHelper(session: OfflineLicenseSession) = createHelper(session.drm.licenseServerUrl, mapOf(session.drm.authorization.headerName to "${session.drm.authorization.scheme} ${session.drm.authorization.value}"), session.drmSystem)
    private fun createHelper(licenseServerUrl: String, headers: Map<String, String>, drmSystem: String): OfflineLicenseHelper {
        val configuration = MediaItem.DrmConfiguration.Builder(DrmXDrmSystem.fromName(drmSystem).uuid)
            .setLicenseUri(licenseServerUrl).setForceDefaultLicenseUri(true).setLicenseRequestHeaders(headers + ("X-DRMX-Device-SDK" to "1")).build()
        return OfflineLicenseHelper(DrmXDrmSessions.create(configuration, dataSourceFactory, provisioningConfiguration), DrmSessionEventListener.EventDispatcher())
    }

    /**
     * Non-WisePlay systems use the helper's duration query. WisePlay restores the key set into its
     * own MediaDrm session and reads the key status map. A missing or non-numeric entry becomes
     * Long.MAX_VALUE.
     */
    private fun remainingDurations(
        helper: OfflineLicenseHelper,
        keySetId: ByteArray,
        drmSystem: String,
    ): LicenseDurations {
        if (drmSystem != "wiseplay") {
            val durations = helper.getLicenseDurationRemainingSec(keySetId)
            return LicenseDurations(durations.first, durations.second)
        }

        val drm = MediaDrm(DrmXDrmSystem.WISEPLAY.uuid)
        var sessionId: ByteArray? = null
        return try {
            sessionId = drm.openSession()
            drm.restoreKeys(sessionId, keySetId)
            val status = drm.queryKeyStatus(sessionId)
            LicenseDurations(
                licenseSeconds = status["LicenseDurationRemaining"]
                    ?.toLongOrNull() ?: Long.MAX_VALUE,
                playbackSeconds = status["PlaybackDurationRemaining"]
                    ?.toLongOrNull() ?: Long.MAX_VALUE,
            )
        } finally {
            // Runs even when openSession or restoreKeys throws, so the session and the MediaDrm
            // instance are always freed.
            sessionId?.let(drm::closeSession)
            drm.release()
        }
    }

    private fun execute(callback: DrmXOfflineLicenseCallback, action: () -> DrmXOfflineLicenseInfo) {
        // A closed manager fails the callback directly instead of throwing, unlike checkOpen.
        if (closed.get()) { callback.complete(Result.failure(IllegalStateException("The DRM-X offline manager is closed."))); return }
        // The action runs on the executor. Its result, success or exception, is always posted to
        // callbackHandler. A close on another thread after the check above rejects the task, which
        // fails the callback as the check does.
        try { executor.execute { val result = runCatching(action); callbackHandler.post { callback.complete(result) } } }
        catch (error: RejectedExecutionException) { callback.complete(Result.failure(IllegalStateException("The DRM-X offline manager is closed.", error))) }
    }

    /**
     * Throws IllegalArgumentException with the Content ID in the message.
     */
    private fun requireStored(contentId: String) = requireNotNull(store[contentId]) { "No offline license is stored for Content ID $contentId." }

    private fun checkOpen() {
        // Throws IllegalStateException on the calling thread.
        check(!closed.get()) { "The DRM-X offline manager is closed." }
    }

    /**
     * An existing PlaybackSessionException is returned unchanged, so its code is not replaced by a
     * generic offline code or wrapped twice.
     */
    private fun offlineFailure(code: String, message: String, error: Exception): Exception =
        if (error is PlaybackSessionException) {
            error
        } else {
            PlaybackSessionException(code, message, cause = error)
        }
}
