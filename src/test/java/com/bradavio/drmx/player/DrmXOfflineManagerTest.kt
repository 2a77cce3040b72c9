/*
 * Drives DrmXOfflineManager against StubServer's offline licence answers. Licences are acquired,
 * checked, renewed, recovered, released or removed, and stored keys are played offline through
 * DrmXPlayer. ShadowSystemClock moves time, so remaining durations fall by exact seconds, while
 * await idles the looper without touching that clock. Each test's managers and players are closed
 * afterwards, and the server's per-content overrides are cleared so that one test's answers don't
 * reach the next.
 */
package com.bradavio.drmx.player

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.exoplayer.drm.ExoMediaDrm
import com.bradavio.drmx.stubs.device.DeviceStandIns
import com.bradavio.drmx.stubs.server.StubServer
import com.bradavio.drmx.stubs.server.StubServer.SESSION
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class DrmXOfflineManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * offlineAnswer(id, json) changes the offline answer for that content with the given fields;
     * null clears the change.
     */
    private val server = StubServer.start()
    private val closeables = mutableListOf<AutoCloseable>()
    private lateinit var caps: PlaybackPlatformCapabilities

    @Before fun setUp() {
        DeviceStandIns.install()
        // The offline capabilities differ from the streaming ones by persistentState.
        caps = WidevineCapabilities.offlinePlaybackCapabilities("android", context.resources.displayMetrics)
    }

    @After fun tearDown() {
        closeables.forEach { it.close() }
        StubServer.CATALOGUE.forEach { server.offlineAnswer(it.id(), null) }
    }

    /** Idles the main looper without moving its clock (licence durations count on it) until [value] is not null. */
    private fun <T : Any> await(value: () -> T?): T {
        // Up to 2,000 rounds of 10 ms, about 20 seconds of real time, before failing.
        repeat(2_000) { value()?.let { return it }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        error("timed out")
    }

    /**
     * Turns a callback-style manager call into its Result, waiting until the callback has fired.
     */
    private fun op(call: (DrmXOfflineLicenseCallback) -> Unit): Result<DrmXOfflineLicenseInfo> {
        var result: Result<DrmXOfflineLicenseInfo>? = null
        call { result = it }
        return await { result }
    }

    private fun manager(namespace: String = "default") = DrmXOfflineManager(context, storageNamespace = namespace).also { closeables += it }
    private fun DrmXOfflineManager.acquire(id: String) = op { acquireLicense(SESSION, id, caps, it) }
    private fun DrmXOfflineManager.check(id: String) = op { checkLicense(id, it) }.getOrThrow()
    private fun DrmXOfflineManager.renew(id: String) = op { renewLicense(SESSION, id, caps, it) }
    private fun DrmXOfflineManager.prepare(id: String, renewBefore: Long) =
        op { prepareLicense(SESSION, id, caps, emptyMap(), DrmXOfflineConfiguration(renewBeforeSeconds = renewBefore), callback = it) }.getOrThrow()
    /**
     * The key set id as carried on a fresh download request; !! fails the test if there is none.
     */
    private fun DrmXOfflineManager.keySet(id: String) = createDownloadRequest(id).keySetId!!
    /**
     * Moves the system clock that licence and playback durations count against.
     */
    private fun advance(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

    /** Plays [playback] offline to its end and gives the info the player ended with. */
    private fun playToEnd(playback: DrmXOfflinePlayback): DrmXPlaybackInfo {
        val player = DrmXPlayer(context).also { closeables += it }
        val outcome = mutableListOf<Any>()
        player.onPlaybackEnded = { outcome += it }
        player.listener = object : DrmXPlayerListener { override fun onError(error: PlaybackSessionException) { outcome += error } }
        player.prepareOffline(playback)
        // Whichever comes first, the end info or an error, is the outcome.
        idleUntil(60_000) { outcome.isNotEmpty() }
        val result = outcome.first()
        // An error becomes the cause of the assertion failure.
        return result as? DrmXPlaybackInfo ?: throw AssertionError("offline playback failed", result as Throwable)
    }

    @Test
    fun downloadedTitleIsLicensedCheckedPlayedOfflineAndReleased() {
        val manager = manager()
        val acquired = manager.acquire("vod-plain").getOrThrow()
        assertEquals(DrmXOfflineLicenseState.USABLE, acquired.state)
        // vod-plain is licensed at 720 lines, with one day (86,400 s) of both licence and playback
        // time.
        assertEquals(listOf(720L, 86_400L, 86_400L), listOf(acquired.maximumHeight.toLong(), acquired.licenseDurationRemainingSeconds, acquired.playbackDurationRemainingSeconds))
        assertEquals(DrmXOfflineLicenseState.USABLE, manager.check("vod-plain").state)

        // Offline playback reports mode offline and uses the offline licence id as its session id.
        val played = playToEnd(manager.createPlayback("vod-plain"))
        assertEquals(listOf("offline", acquired.offlineLicenseId), listOf(played.playbackMode, played.sessionId))
        // The stored keys played: their playback duration has begun to run on the device.
        assertTrue(manager.check("vod-plain").playbackDurationRemainingSeconds!! < 86_400)

        // Releasing returns RELEASED and removes the stored record.
        assertEquals(DrmXOfflineLicenseState.RELEASED, op { manager.releaseLicense(SESSION, "vod-plain", caps, it) }.getOrThrow().state)
        assertNull(manager.getStoredLicense("vod-plain"))
    }

    @Test
    fun offlinePlaybackNeverAsksTheLicenceServerAndEndsWhenPlaybackTimeRunsOut() {
        val manager = manager()
        // 30 s of licence left: online playback sessions would renew it before playing.
        assertEquals(30L, manager.acquire("vod-short").getOrThrow().licenseDurationRemainingSeconds)
        playToEnd(manager.createPlayback("vod-short"))
        // localOnlyCallback refuses every key request, even an empty one, so playing stored keys
        // cannot reach a server.
        val request = ExoMediaDrm.KeyRequest(ByteArray(1), "")
        assertThrows(DrmXOfflineLicenseUnavailable::class.java) { DrmXOfflineDrmSessions.localOnlyCallback.executeKeyRequest(C.WIDEVINE_UUID, request) }

        advance(11) // the 10 s playback duration, counted from the first play, runs out before the licence
        // After 11 s, the 10 s playback window is spent while licence time is still left. The
        // state reads EXPIRED with playback at 0.
        val expired = manager.check("vod-short")
        assertEquals(DrmXOfflineLicenseState.EXPIRED, expired.state)
        assertEquals(0L, expired.playbackDurationRemainingSeconds)
    }

    @Test
    fun acquireOnceThenExpiredLicencesAreRecoveredAndOnlyNearExpiryOnesRenewed() {
        val manager = manager()
        val first = manager.acquire("vod-short").getOrThrow()
        // A second acquire for a content id that is already stored throws at once.
        assertThrows(IllegalArgumentException::class.java) { manager.acquireLicense(SESSION, "vod-short", caps) {} }

        // 31 s passes the 30 s licence, so both durations read 0.
        advance(31)
        val expired = manager.check("vod-short")
        assertEquals(listOf(DrmXOfflineLicenseState.EXPIRED, 0L, 0L), listOf(expired.state, expired.licenseDurationRemainingSeconds, expired.playbackDurationRemainingSeconds))
        // Even with renewBefore 0, an expired licence is recovered: it comes back USABLE with 30 s
        // and the same offlineLicenseId.
        val recovered = manager.prepare("vod-short", renewBefore = 0)
        assertEquals(listOf(DrmXOfflineLicenseState.USABLE, 30L, first.offlineLicenseId), listOf(recovered.state, recovered.licenseDurationRemainingSeconds, recovered.offlineLicenseId))

        manager.acquire("vod-plain").getOrThrow()
        advance(1_000)
        // After 1,000 s, 85,400 s remain. A 3,600 s window leaves the licence alone, while 86,000
        // exceeds 85,400 and renews it to the full 86,400.
        assertEquals(85_400L, manager.prepare("vod-plain", renewBefore = 3_600).licenseDurationRemainingSeconds)
        assertEquals(86_400L, manager.prepare("vod-plain", renewBefore = 86_000).licenseDurationRemainingSeconds)

        // Recovery refuses a session whose media package changed since the download.
        server.offlineAnswer("vod-plain", """{"manifestUrl":"https://localhost/media/vod-ads/manifest.mpd"}""")
        // The changed manifest URL makes recovery fail with a message asking for a new download.
        val changed = op { manager.recoverLicense(SESSION, "vod-plain", caps, emptyMap(), it) }.exceptionOrNull()
        assertTrue(changed is IllegalArgumentException && "download it again" in changed.message!!)
    }

    @Test
    fun renewalKeepsTheKeySetUnlessTheHeightCapRisesAndIsRefusedWhenNotAllowed() {
        val manager = manager()
        manager.acquire("vod-plain").getOrThrow()
        val keySet = manager.keySet("vod-plain")
        advance(1_000)
        // Renewal at the same 720 cap restores a full day and keeps the key set bytes unchanged.
        val renewed = manager.renew("vod-plain").getOrThrow()
        assertEquals(86_400L, renewed.licenseDurationRemainingSeconds)
        assertArrayEquals(keySet, manager.keySet("vod-plain"))

        // A higher cap of 1080 makes renewal produce a new key set.
        server.offlineAnswer("vod-plain", """{"policy":{"maximumHeight":1080}}""")
        assertEquals(1_080, manager.renew("vod-plain").getOrThrow().maximumHeight)
        assertFalse(keySet.contentEquals(manager.keySet("vod-plain")))

        // With renewal refused, the stored record keeps the 1080 cap from the last successful
        // renewal.
        server.offlineAnswer("vod-plain", """{"policy":{"renewAllowed":false}}""")
        assertTrue("does not allow renewal" in manager.renew("vod-plain").exceptionOrNull()!!.message!!)
        assertEquals(1_080, manager.getStoredLicense("vod-plain")!!.maximumHeight)
    }

    @Test
    fun recordsOutliveTheManagerPerNamespaceUntilReleasedOrRemovedLocally() {
        val manager = manager()
        val plain = manager.acquire("vod-plain").getOrThrow()
        val ads = manager.acquire("vod-ads").getOrThrow()
        manager.close()

        val reopened = manager()
        // Both records survive the close, listed with vod-ads before vod-plain rather than in
        // acquisition order. A reopened record reads STORED until checked.
        assertEquals(listOf("vod-ads", "vod-plain"), reopened.listStoredLicenses().map { it.contentId })
        assertEquals(DrmXOfflineLicenseState.STORED, reopened.getStoredLicense("vod-plain")!!.state)
        // Another namespace sees none of them.
        assertTrue(manager("other").listStoredLicenses().isEmpty())

        // Released: the server forgets the licence id, so a new download gets another one.
        assertEquals(DrmXOfflineLicenseState.RELEASED, op { reopened.releaseLicense(SESSION, "vod-plain", caps, it) }.getOrThrow().state)
        assertNull(reopened.getStoredLicense("vod-plain"))
        assertNotEquals(plain.offlineLicenseId, reopened.acquire("vod-plain").getOrThrow().offlineLicenseId)

        // Removed locally: the device's copy goes and the server, not told, keeps the id.
        val keySet = reopened.keySet("vod-ads")
        assertEquals(DrmXOfflineLicenseState.RELEASED, op { reopened.removeLocalLicense("vod-ads", it) }.getOrThrow().state)
        assertEquals(listOf("vod-plain"), reopened.listStoredLicenses().map { it.contentId })
        val drm = android.media.MediaDrm(C.WIDEVINE_UUID)
        // The removed key set can no longer be restored into a MediaDrm session.
        assertThrows(IllegalStateException::class.java) { drm.restoreKeys(drm.openSession(), keySet) }
        drm.release()
        assertEquals(ads.offlineLicenseId, reopened.acquire("vod-ads").getOrThrow().offlineLicenseId)
    }

    @Test
    fun downloadRequestAndPlaybackCarryACopyOfTheKeySetWithinTheLicensedHeight() {
        val manager = manager()
        val info = manager.acquire("vod-plain").getOrThrow()
        val request = manager.createDownloadRequest("vod-plain")
        assertEquals(info.offlineLicenseId to info.manifestUrl, request.id to request.uri.toString())
        // Zeroing the request's key set shows it was a copy: playback still carries the stored
        // bytes.
        request.keySetId!!.fill(0)
        val drm = manager.createPlayback("vod-plain", selectedHeight = 720).mediaItem.localConfiguration!!.drmConfiguration!!
        assertArrayEquals(manager.keySet("vod-plain"), drm.keySetId)
        assertFalse(request.keySetId!!.contentEquals(drm.keySetId))
        // 1080 exceeds the licensed 720 cap and throws.
        assertThrows(IllegalArgumentException::class.java) { manager.createPlayback("vod-plain", selectedHeight = 1080) }
    }

    @Test
    fun missingRecordsForeignOrNonPersistentAnswersAndAClosedManagerFail() {
        val manager = manager()
        // There is no record for vod-plain yet, so checking throws synchronously.
        assertThrows(IllegalArgumentException::class.java) { manager.checkLicense("vod-plain") {} }

        server.offlineAnswer("vod-plain", """{"contentId":"vod-ads"}""")
        // An answer naming another content id fails with a mismatch message.
        assertTrue("Content ID did not match" in manager.acquire("vod-plain").exceptionOrNull()!!.message!!)
        server.offlineAnswer("vod-plain", """{"policy":{"persistent":false}}""")
        // A non-persistent policy fails with code offline_license_invalid_response, and nothing is
        // stored.
        val error = manager.acquire("vod-plain").exceptionOrNull() as PlaybackSessionException
        assertEquals("offline_license_invalid_response", error.code)
        assertTrue(manager.listStoredLicenses().isEmpty())

        manager.close()
        // Every call on a closed manager throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { manager.acquireLicense(SESSION, "vod-plain", caps) {} }
    }
}
