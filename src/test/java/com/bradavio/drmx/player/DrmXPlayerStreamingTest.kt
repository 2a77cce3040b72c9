package com.bradavio.drmx.player

import android.app.Activity
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.bradavio.drmx.stubs.device.DeviceStandIns
import com.bradavio.drmx.stubs.server.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DrmXPlayerStreamingTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Stub backend that serves sessions, manifests, licences and ads to the player. session is the
     * endpoint handed to every prepare.
     */
    private val server = StubServer.start()
    private val session = StubServer.SESSION
    private lateinit var caps: PlaybackPlatformCapabilities
    /**
     * Everything the player reports is collected in these lists. A test that uses two players sees
     * both players' entries.
     */
    private val events = mutableListOf<DrmXPlaybackEvent>()
    private val reports = mutableListOf<DrmXReportEvent>()
    private val samples = mutableListOf<DrmXQualitySample>()
    private val calls = mutableListOf<String>()
    private val errors = mutableListOf<PlaybackSessionException>()

    @Before
    fun setUp() {
        DeviceStandIns.install()
        caps = DrmXCapabilities.playbackCapabilities("android", context.resources.displayMetrics)
    }

    @After
    fun tearDown() = server.streamingAnswer("vod-plain", null)

    /**
     * Wires every hook and listener callback into the lists. Only the ads test passes a view.
     */
    private fun player(view: PlayerView? = null) = DrmXPlayer(context, view).apply {
        onEvent = { events += it }
        onReport = { reports += it }
        onQuality = { samples += it }
        listener = object : DrmXPlayerListener {
            override fun onAuthorizing(contentId: String) { calls += "authorizing $contentId" }
            override fun onReady(info: DrmXPlaybackInfo) { calls += "ready" }
            override fun onPlaying(info: DrmXPlaybackInfo) { calls += "playing" }
            override fun onStopped() { calls += "stopped" }
            override fun onError(error: PlaybackSessionException) { errors += error }
        }
    }

    /**
     * A PlayerView inside a fully set-up Activity.
     */
    private fun activityView() = PlayerView(Robolectric.buildActivity(Activity::class.java).setup().get())

    /**
     * Drops the buffering events, whose number varies with timing, so the sequence comparisons
     * stay stable.
     */
    private fun names() = events.map { it.name }.filter { !it.startsWith("buffer") }

    /** Lets playback time pass until [done]; idleUntil already moves the looper clock. */
    private fun playUntil(done: () -> Boolean) = idleUntil(30_000, done)

    /**
     * Current position in milliseconds.
     */
    private val DrmXPlayer.position get() = media3Player.currentPosition

    @Test
    fun prepareAuthorizesPlaysToTheEndAndReportsTheWholeWatch() {
        // A saved position is planted before playback. Finishing the item is expected to clear it
        // to 0.
        val history = DrmXPlaybackHistory(context, "default").apply { save("vod-plain", 1_000) }
        // A one-second progress interval makes a progress event appear before the clip ends.
        val player = player().apply { preferences = DrmXPlaybackPreferences(progressIntervalSeconds = 1) }
        val experience = mutableListOf<JSONObject>()
        player.onPlayerExperience = { experience += it }
        player.prepare(session, "vod-plain", caps, customerAuthenticationHeaders = mapOf("X-Viewer" to "viewer-1"))
        playUntil { player.media3Player.isPlaying }

        val sent = server.lastSession()
        // The custom authentication header reaches the session request that the stub recorded.
        assertEquals("viewer-1", sent.getJSONObject("headers").getJSONArray("X-viewer").getString(0))
        assertEquals(listOf("vod-plain", "vod", "widevine", "streaming"),
            listOf("contentId", "contentType", "drmSystem", "playbackMode").map(sent::getString))
        // The capabilities are sent exactly as toJson serialises them.
        assertEquals(caps.toJson().toString(), sent.getJSONObject("platformCapabilities").toString())
        assertEquals("android", experience.single().getString("clientPlatform"))
        val item = player.media3Player.currentMediaItem!!.localConfiguration!!
        val drm = item.drmConfiguration!!
        assertEquals("https://localhost/media/vod-plain/manifest.mpd", item.uri.toString())
        assertEquals("https://localhost/license/vod-plain", drm.licenseUri.toString())
        // The licence request is authorised with the bearer value from the current session's DRM
        // authorisation.
        assertEquals("Bearer ${player.currentSession!!.drm.authorization.value}", drm.licenseRequestHeaders["Authorization"])

        playUntil { "stop" in names() }
        // distinct because some callbacks can fire more than once.
        assertEquals(listOf("authorizing vod-plain", "ready", "playing", "stopped"), calls.distinct())
        assertEquals(listOf("authorizing", "ready", "play", "progress", "complete", "stop"), names().distinct())
        // Every playback event is also reported, in the same order.
        assertEquals(events.map { it.name }, reports.map { it.name })
        assertEquals((1L..reports.size).toList(), reports.map { it.sequence })
        // The reported sequence numbers run 1..n without gaps, and watched time never decreases.
        assertEquals(reports.map { it.watchedSeconds }.sorted(), reports.map { it.watchedSeconds })
        assertTrue(reports.last().watchedSeconds > 1.0)
        // The first quality sample is taken before playback starts.
        assertFalse(samples.first().started)
        val last = samples.last()
        assertTrue(last.started && last.completed && last.ended && last.startupMs != null)
        // Watch time in the last sample equals the last report's watched seconds converted to
        // milliseconds and truncated.
        assertEquals((reports.last().watchedSeconds * 1_000).toLong(), last.contentWatchMs)
        assertEquals(0L, history.position("vod-plain"))
        player.close()
    }

    @Test
    fun transportControlsMoveThePlayerAndReportEachStep() {
        val player = player()
        // Prepared paused, so play below is the first thing that starts playback.
        player.prepare(session, "vod-long", caps, playWhenReady = false)
        playUntil { "ready" in names() }
        assertFalse(player.media3Player.isPlaying)
        player.play()
        playUntil { player.position >= 1_000 }
        player.pause()
        playUntil { "pause" in names() }
        // seekTo takes seconds, so 4.5 lands at 4_500 ms.
        player.seekTo(4.5)
        playUntil { "seekend" in names() }
        assertEquals(4_500L, player.position)
        // Seeking back 10 s from 4.5 s is clamped to 0. The seekBy(2.0) after it then lands at
        // 2_000, the position saved on stop.
        player.seekBy(-10.0)
        playUntil { names().count { it == "seekend" } == 2 }
        assertEquals(0L, player.position)
        player.seekBy(2.0)
        playUntil { names().count { it == "seekend" } == 3 }
        assertEquals(listOf("authorizing", "ready", "play", "pause", "seek", "seekend"), names().distinct())

        player.play()
        // A host stop pauses playback. onHostStarted returns false and does not resume it.
        player.onHostStopped()
        assertFalse(player.media3Player.playWhenReady)
        assertFalse(player.onHostStarted())
        assertFalse(player.media3Player.playWhenReady)
        // stop emits stop and onStopped, records an ended but not completed sample, returns the
        // player to idle with no items, and saves the 2_000 ms position.
        player.stop()
        assertEquals("stop", names().last())
        assertEquals("stopped", calls.last())
        assertTrue(samples.last().let { it.ended && !it.completed })
        assertEquals(Player.STATE_IDLE, player.media3Player.playbackState)
        assertEquals(0, player.media3Player.mediaItemCount)
        assertEquals(2_000L, DrmXPlaybackHistory(context, "default").position("vod-long"))
        player.close()
        // After close, using the player throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { player.play() }
    }

    @Test
    fun aStoppedItemResumesAtItsSavedPositionAndAFinishedOneFromTheStart() {
        val first = player()
        first.prepare(session, "vod-long", caps)
        playUntil { first.position >= 4_000 }
        first.pause()
        playUntil { "pause" in names() }
        val saved = first.position
        // close also emits stop and saves the paused position.
        first.close()
        assertEquals("stop", names().last())
        assertEquals(saved, DrmXPlaybackHistory(context, "default").position("vod-long"))

        val second = player()
        second.prepare(session, "vod-long", caps)
        // The lists still hold the first player's events, so only names after the last authorizing
        // count for the second player.
        playUntil { "play" in names().drop(names().lastIndexOf("authorizing")) }
        assertTrue(second.position >= saved)
        playUntil { "complete" in names() }
        // Once the item completed, preparing it again starts from 0 instead of a saved position.
        second.prepare(session, "vod-long", caps, playWhenReady = false)
        playUntil { names().last() == "ready" }
        assertEquals(0L, second.position)
        second.close()
    }

    @Test
    fun trackChoicesFollowTheLicenceAndAreRemembered() {
        val player = player()
        player.prepare(session, "vod-plain", caps)
        playUntil { player.media3Player.isPlaying }
        val quality = player.qualityChoices()
        // Qualities are listed tallest first. 720 is marked unavailable with a reason and cannot
        // be selected.
        assertEquals(listOf(720, 360, 240), quality.map { it.height })
        assertEquals(listOf(false, true, true), quality.map { it.available })
        assertEquals("Not included in this license", quality[0].unavailableReason)
        assertFalse(player.selectQuality(720))
        assertTrue(player.selectQuality(240))
        playUntil { player.media3Player.videoFormat?.height == 240 }

        val audio = player.audioChoices()
        // English audio is selected at first, and French is then chosen.
        assertEquals(listOf("en" to true, "fr" to false), audio.map { it.language to it.selected })
        assertTrue(player.selectAudioTrack(audio[1].id))
        playUntil { player.media3Player.audioFormat?.language == "fr" }
        val subtitles = player.subtitleChoices()
        // The one subtitle track starts unselected.
        assertEquals(listOf("en" to false), subtitles.map { it.language to it.selected })
        assertTrue(player.selectSubtitleTrack(subtitles[0].id))
        playUntil { player.subtitleChoices()[0].selected }
        assertTrue("audiochange" in names() && "captionchange" in names())

        // The licence caps height below the device (L3: 576) and names the track types it allows.
        server.streamingAnswer("vod-plain", """{"policy":{"maximumHeight":240}}""")
        // After re-preparing, the remembered French audio and subtitle choices are restored, while
        // the licence cap of 240 now makes only the 240 track available.
        player.prepare(session, "vod-plain", caps)
        playUntil { player.media3Player.isPlaying }
        assertEquals(listOf(false, false, true), player.qualityChoices().map { it.available })
        assertEquals(240, player.media3Player.videoFormat?.height)
        assertEquals("fr" to true, player.audioChoices().single { it.selected }.let { it.language to it.selected })
        assertTrue(player.subtitleChoices()[0].selected)

        // Allowing only HD track types on this device leaves no playable video. Preparation fails
        // with no_supported_licensed_video and the player stays idle.
        server.streamingAnswer("vod-plain", """{"policy":{"allowedTrackTypes":["HD"]}}""")
        player.prepare(session, "vod-plain", caps)
        playUntil { errors.isNotEmpty() }
        assertEquals("no_supported_licensed_video", errors.single().code)
        assertEquals(Player.STATE_IDLE, player.media3Player.playbackState)
        player.close()
    }

    @Test
    fun aHeartbeatSessionIsPolledUntilTheBackendRevokesIt() {
        val player = player()
        player.prepare(session, "vod-heartbeat", caps, playWhenReady = false)
        playUntil { "ready" in names() }
        val readyAt = SystemClock.elapsedRealtime()
        // Five seconds of ready time pass without error, so the heartbeats are being accepted.
        playUntil { SystemClock.elapsedRealtime() - readyAt >= 5_000 }
        assertTrue(errors.isEmpty())
        server.revoke(player.playbackInfo!!.sessionId)
        val revokedAt = SystemClock.elapsedRealtime()
        playUntil { errors.isNotEmpty() }
        // The revocation is noticed within 3 s of playback-clock time.
        assertTrue(SystemClock.elapsedRealtime() - revokedAt <= 3_000)
        assertEquals("stream_revoked", errors.single().code)
        // The error event carries the code, and the stop event after it carries none.
        assertEquals(listOf("error" to "stream_revoked", "stop" to null), events.takeLast(2).map { it.name to it.errorCode })
        assertEquals(Player.STATE_IDLE, player.media3Player.playbackState)
        player.close()
    }

    @Test
    fun preparationFailuresReachTheCallerOrTheListener() {
        val player = player()
        // A blank content id and a plain-http session URL are refused synchronously. The later
        // failures arrive through the listener instead.
        assertThrows(IllegalArgumentException::class.java) { player.prepare(session, " ", caps) }
        assertThrows(IllegalArgumentException::class.java) { player.prepare("http://example.com/session", "vod-plain", caps) }

        // An unknown id fails as content_not_found with the HTTP 404 status kept.
        player.prepare(session, "no-such-item", caps)
        playUntil { errors.isNotEmpty() }
        assertEquals("content_not_found" to 404, errors.last().let { it.code to it.status })
        assertEquals("error" to "content_not_found", events.last().let { it.name to it.errorCode })

        // The stub answers with a different content id, which the player rejects.
        server.streamingAnswer("vod-plain", """{"contentId":"vod-short"}""")
        player.prepare(session, "vod-plain", caps)
        playUntil { errors.size == 2 }
        assertEquals("playback_session_failed" to "The session Content ID did not match the request.",
            errors.last().let { it.code to it.message })

        // This content needs a watermark but the player has no view, so it fails before any media
        // item is loaded.
        player.prepare(session, "vod-watermark", caps)
        playUntil { errors.size == 3 }
        assertEquals("watermark_view_required", errors.last().code)
        assertEquals(0, player.media3Player.mediaItemCount)
        player.close()
    }

    @Test
    fun adsFailWithoutAnAdAndOnlySessionRequiredAdsStopPlayback() {
        val player = player(activityView())
        // The VAST tag returns no ad. The failure is reported as adrequest followed by aderror and
        // counted in the sample, while playback goes on.
        player.prepare(session, "vod-plain", caps, advertising = DrmXAdvertisingConfiguration("vast", "https://localhost/ads/tag.xml"))
        playUntil { player.media3Player.isPlaying }
        assertEquals(listOf("adrequest" to null, "aderror" to "ad_load_failed"),
            reports.filter { it.category == "ad" }.map { it.name to it.errorCode })
        assertEquals(1, samples.last().adErrors)

        // For content whose session requires ads, the same kind of failure becomes the session
        // error advertising_failed, followed by stop.
        player.prepare(session, "vod-ads", caps)
        playUntil { errors.isNotEmpty() }
        assertEquals("advertising_failed", errors.single().code)
        assertEquals(listOf("error" to "advertising_failed", "stop" to null), events.takeLast(2).map { it.name to it.errorCode })
        assertFalse(player.media3Player.isPlaying)
        player.close()
    }
}
