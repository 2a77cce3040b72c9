/*
 * Unit tests that feed hand-built JSON, Media3 tracks and error chains into the player's parsing,
 * policy and diagnostic helpers. Each test calls one entry point directly and checks either the
 * exact value it returns or, through the refused helper, that bad input throws
 * IllegalArgumentException. The helpers at the top of the class build the error chains and
 * watermark JSON that several tests reuse. Only the watermark drawing test creates a player, and
 * it releases that player when it finishes.
 */
package com.bradavio.drmx.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaCodec
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import com.bradavio.drmx.player.DrmXOfflineLicenseState.EXPIRED
import com.bradavio.drmx.player.DrmXOfflineLicenseState.RELEASED
import com.bradavio.drmx.player.DrmXOfflineLicenseState.STORED
import com.bradavio.drmx.player.DrmXOfflineLicenseState.USABLE
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Runs under Robolectric so that the Android classes used here, such as Color, Uri, Bitmap and
 * org.json, have working implementations in a JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class DrmXParsersTest {
    /**
     * Each lambda is asserted on its own, so a call that succeeds or throws another exception type
     * fails the test at that call.
     */
    private fun refused(vararg calls: () -> Any?) = calls.forEach { assertThrows(IllegalArgumentException::class.java) { it() } }

    /**
     * Wraps a session code and an optional cause in a PlaybackSessionException and returns the
     * user-facing text for it. The tests check how the code and the cause chain together pick that
     * text.
     */
    private fun message(code: String, cause: Throwable? = null) = DrmXDiagnosticLog.userMessage(PlaybackSessionException(code, "failed", cause = cause))
    /**
     * Nests the cause in a PlaybackException with the given error code, a DRM system error by
     * default, under the code media3_playback_failed. The message then has to be found by looking
     * into the nested cause.
     */
    private fun played(cause: Throwable, code: Int = PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR) = message("media3_playback_failed", PlaybackException("x", cause, code))
    /**
     * An HTTP status error with empty headers, an empty body and an empty Uri, so only the status
     * code can affect the message.
     */
    private fun http(status: Int) = HttpDataSource.InvalidResponseCodeException(status, null, null, emptyMap(), DataSpec(Uri.EMPTY), ByteArray(0))

    /** The message for a relayed Widevine provisioning request whose transport fails with [failure]. */
    private fun provisioningFailed(failure: IOException): String {
        // The relay's open always throws the given failure, so the provisioning request never gets
        // a response and the transport error is what propagates. The other DataSource methods are
        // delegated to a one-byte ByteArrayDataSource.
        val relay = DataSource.Factory { object : DataSource by ByteArrayDataSource(ByteArray(1)) { override fun open(dataSpec: DataSpec): Long = throw failure } }
        val drm = MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri("https://localhost/license/a").build()
        val error = assertThrows(MediaDrmCallbackException::class.java) {
            // The callback is built with a provisioning endpoint and the failing relay.
            // executeProvisionRequest is expected to surface the transport failure as a
            // MediaDrmCallbackException.
            DrmXDrmSessions.callback(drm, DefaultHttpDataSource.Factory(), DrmXProvisioningConfiguration("https://localhost/provision"), relay)
                .executeProvisionRequest(C.WIDEVINE_UUID, ExoMediaDrm.ProvisionRequest(ByteArray(8), "https://provisioning.example/"))
        }
        // The callback exception is nested in a DrmSessionException and then a PlaybackException,
        // both carrying the provisioning-failed code. The message mapping therefore sees a full
        // cause chain rather than the bare IOException.
        return played(DrmSession.DrmSessionException(error, PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED), PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED)
    }

    @Test
    fun diagnosticMessagesNameTheErrorsThePlayerReports() {
        // A 403 under the session code online_stream_limit gives the stream-limit text. The same
        // 403 under a generic playback failure, checked below, gives the permission text instead,
        // so the session code takes part in choosing the message.
        assertTrue(message("online_stream_limit", http(403)).contains("two online streams"))
        assertTrue(played(MediaCodec.CryptoException(MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION, "hdcp")).contains("output-protection"))
        // During provisioning a 429 maps to an exact wait-and-retry sentence, while a socket
        // timeout maps to the unreachable-service text.
        assertEquals("Too many Widevine setup attempts. Wait five minutes, then retry.", provisioningFailed(http(429)))
        assertTrue(provisioningFailed(SocketTimeoutException()).startsWith("Cannot reach the Widevine setup service"))
        assertTrue(message("widevine_unavailable").startsWith("Widevine is unavailable"))
        assertTrue(played(http(403)).startsWith("Your account does not currently have permission"))
        // An IOException that nothing recognises falls back to the session code followed by the
        // Copy log hint.
        assertEquals("media3_playback_failed. Tap Copy log for details.", played(IOException("other")))
    }

    @Test
    fun captionStyleIsReadFromJsonAndUnknownOrOffStepValuesAreRefused() {
        // fontColor #FFFF00 becomes Color.YELLOW and the integer fields are kept as given. The
        // fields the JSON leaves out take the BLACK and 0 values shown in the expected style.
        val style = DrmXCaptionStyle.fromJson(JSONObject("""{"fontFamily":"serif","fontScale":150,"fontColor":"#FFFF00","fontOpacity":75,"backgroundOpacity":0,"edgeStyle":"shadow"}"""))
        assertEquals(DrmXCaptionStyle("serif", 150, Color.YELLOW, 75, Color.BLACK, 0, Color.BLACK, 0, "shadow"), style)
        // An empty object yields the default style, so every key is optional.
        assertEquals(DrmXCaptionStyle(), DrmXCaptionStyle.fromJson(JSONObject()))
        // Refused inputs: the unknown key fontSize, a fractional scale, scale 110 (150 is
        // accepted), a scale given as a string, an eight-digit colour carrying alpha, a named
        // colour, and an unknown edge style.
        refused(*listOf("""{"fontSize":1}""", """{"fontScale":2.5}""", """{"fontScale":110}""", """{"fontScale":"150"}""",
            """{"fontColor":"#80FFFFFF"}""", """{"fontColor":"red"}""", """{"edgeStyle":"glow"}""")
            .map { { DrmXCaptionStyle.fromJson(JSONObject(it)) } }.toTypedArray())
    }

    /**
     * Base layer JSON. The extra pairs are added with Map.plus, so an extra key such as speed
     * replaces the base value rather than duplicating it.
     */
    private fun layer(type: String, vararg extra: Pair<String, Any>) = JSONObject(mapOf("type" to type, "fontSize" to 18, "color" to "#FFFFFF",
        "opacity" to 0.5, "intervalSeconds" to 10, "speed" to "normal", "rows" to 2, "columns" to 3, "angle" to -30, "randomAngle" to false) + extra)
    /**
     * Wraps the text and layers in a version 1 envelope. The refused cases below change the
     * version to 2 to check that only version 1 parses.
     */
    private fun watermark(text: String, vararg layers: JSONObject) = JSONObject().put("version", 1).put("text", text).put("layers", JSONArray(layers.toList()))
    private fun mark(vararg layers: JSONObject, text: String = "x") = DrmXWatermark.parse(watermark(text, *layers))

    @Test
    fun watermarkParsesLayersAndRefusesUnsafeTextOrLayers() {
        // Two layers of different types, the second with slow speed and randomAngle, and a
        // two-line text.
        val parsed = mark(layer("diagonal"), layer("full-screen", "speed" to "slow", "randomAngle" to true), text = "Viewer 42\nacme")!!
        // The integer font size 18 becomes 18f, #FFFFFF becomes Color.WHITE and the interval
        // becomes 10.0. The sixth value is 16.0 for speed "normal" and 28.0 for "slow".
        assertEquals(listOf(DrmXWatermarkLayer("diagonal", 18f, Color.WHITE, .5f, 10.0, 16.0, 2, 3, -30f, false),
            DrmXWatermarkLayer("full-screen", 18f, Color.WHITE, .5f, 10.0, 28.0, 2, 3, -30f, true)), parsed.layers)
        // toString leaves out the watermark text, so logging a parsed watermark does not print the
        // viewer label.
        assertFalse(parsed.toString().contains("Viewer"))
        // Both Kotlin null and JSONObject.NULL mean no watermark rather than an error.
        assertNull(DrmXWatermark.parse(null)); assertNull(DrmXWatermark.parse(JSONObject.NULL))
        // Refused inputs: a value that is not an object, text containing the right-to-left
        // override control character, four lines of text (two are accepted), two layers of the
        // same type, a fractional font size, angle 80 (-30 is accepted), no layers, and version 2.
        refused({ DrmXWatermark.parse("text") }, { mark(layer("diagonal"), text = "a\u202Eb") }, { mark(layer("diagonal"), text = "1\n2\n3\n4") },
            { mark(layer("diagonal"), layer("diagonal")) }, { mark(layer("diagonal", "fontSize" to 12.5)) }, { mark(layer("diagonal", "angle" to 80)) },
            { mark() }, { DrmXWatermark.parse(watermark("x", layer("diagonal")).put("version", 2)) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun watermarkViewDrawsMarksOnlyInsideTheVideoRectangle() {
        val context = RuntimeEnvironment.getApplication()
        val exo = ExoPlayer.Builder(context).build()
        // Only the video size is overridden, so the view sees a 640x480 (4:3) picture without any
        // media being loaded.
        val fourByThree = object : ForwardingPlayer(exo) { override fun getVideoSize() = VideoSize(640, 480) }
        val view = DrmXWatermarkView(context, fourByThree)
        view.configuration = mark(layer("diagonal"), layer("full-screen"), layer("random-static"), text = "Viewer 42")
        // A 16:9 view, so the 4:3 picture is pillarboxed and leaves empty bands on the left and
        // right.
        view.layout(0, 0, 1920, 1080)
        val bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(1920 * 1080).also { bitmap.getPixels(it, 0, 1920, 0, 0, 1920, 1080) }
        // Collects the x coordinate of each non-transparent pixel, taken as the array index modulo
        // the 1920-pixel width.
        val drawnColumns = pixels.indices.filter { Color.alpha(pixels[it]) != 0 }.map { it % 1920 }
        // A 4:3 picture in a 1920x1080 view is 1440 wide, from x 240 to 1680.
        assertTrue(drawnColumns.size > 100 && drawnColumns.all { it in 240 until 1680 })
        // Releases the ExoPlayer that backs the forwarding player.
        exo.release()
    }

    @Test
    fun remoteExperienceResolvesEligibleFeaturesAllowedOverridesAndPlaybackDefaults() {
        // Features marked ineligible or disabled are expected to hide UI. The allowlist lets the
        // app override only theme, while the remote configuration sets its own theme, style and
        // accent colour.
        val value = JSONObject("""{"contractVersion":1,"appUiOverrideAllowlist":["theme"],
            "features":{"playlist":{"state":"ineligible"},"quality":{"state":"eligible"},"audio":{"state":"disabled"}},
            "configuration":{"ui":{"theme":"graphite","style":"universal","colors":{"accent":"#112233"},"hiddenControls":["pip"],
              "labelOverrides":{"Play":"Jouer"},"captionStyle":{"fontScale":150}},
              "playback":{"autoplay":true,"repeat":"all","subtitleLanguage":null,"qualityHeight":720}}}""")
        // The app asks for theme light and style youtube. Theme is allowlisted, so light replaces
        // graphite, and the remote accent is applied on top of it. Style is not allowlisted, so
        // the remote Universal wins. Ineligible playlist turns off the playlist, navigation and
        // shuffle, and disabled audio hides the audio menu item.
        val resolved = DrmXRemoteExperience.resolve(value, JSONObject().put("theme", "light").put("style", "youtube"))
        assertEquals(DrmXPlayerUiConfiguration(style = DrmXPlayerStyle.Universal, theme = DrmXPlayerTheme.light.copy(accent = Color.rgb(0x11, 0x22, 0x33)),
            playlistVisible = false, navigationVisible = false, allowShuffle = false, captionStyle = DrmXCaptionStyle(fontScale = 150),
            hiddenControls = setOf("pip"), hiddenMenuItems = setOf("audio"), labelOverrides = mapOf("Play" to "Jouer")), resolved.ui)
        assertEquals(DrmXPlaybackDefaults(autoplay = true, repeat = "all", audioLanguage = null, qualityHeight = 720), resolved.playback)
        // Resolving leaves the input JSON unchanged.
        assertEquals("graphite", value.getJSONObject("configuration").getJSONObject("ui").getString("theme"))
        // Refused inputs: contract version 2, an accent colour carrying alpha, and 33 hidden
        // controls (one is accepted).
        refused({ DrmXRemoteExperience.resolve(JSONObject(value.toString()).put("contractVersion", 2)) },
            { DrmXRemoteExperience.resolve(JSONObject(value.toString().replace("#112233", "#80FFFFFF"))) },
            { DrmXRemoteExperience.resolve(JSONObject(value.toString().replace("\"pip\"", (1..33).joinToString(",") { "\"c$it\"" }))) })
        // An allowlisted override that names an unknown theme throws IllegalStateException, unlike
        // the malformed remote input above.
        assertThrows(IllegalStateException::class.java) { DrmXRemoteExperience.resolve(value, JSONObject().put("theme", "neon")) }
    }

    @Test
    fun offlineRenewalPolicyRenewsExpiredOrNearlyExpiredLicences() {
        // Builds a licence record with the given state and two remaining-time values, licence and
        // playback, and asks whether renewal is due within the window before.
        fun renews(state: DrmXOfflineLicenseState, license: Long?, playback: Long?, before: Long = 86_400) = DrmXOfflineRenewalPolicy.needsRenewal(
            DrmXOfflineLicenseInfo("o", "c", "https://localhost/m.mpd", 720, emptyList(), 0, 0, state, license, playback), before)
        // EXPIRED renews even without times, while RELEASED with zeros and STORED do not. For
        // USABLE, playback 3_600 falls inside a window of 86_400 but not 600, while licence
        // 999_999 is outside both.
        assertEquals(listOf(true, false, true, false, false), listOf(renews(EXPIRED, null, null), renews(RELEASED, 0, 0),
            renews(USABLE, 999_999, 3_600), renews(USABLE, 999_999, 3_600, 600), renews(STORED, null, null)))
        // A negative window is refused.
        refused({ renews(USABLE, 1, 1, -1) })
    }

    @Test
    fun downloadSelectionPicksTallestPermittedSupportedVideoAndDownloadedVods() {
        // Heights paired with average bitrates. The two 360 tracks differ only in bitrate.
        val heights = listOf(240 to 300, 360 to 500, 360 to 700, 720 to 1500, 1080 to 3000)
        val group = TrackGroup(*heights.map { (h, b) -> Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(h).setAverageBitrate(b).build() }.toTypedArray())
        // Only the 1080 track is marked as an unsupported subtype, so it can never be chosen
        // whatever the licence allows.
        val tracks = Tracks(listOf(Tracks.Group(group, true, IntArray(5) { if (it == 4) C.FORMAT_UNSUPPORTED_SUBTYPE else C.FORMAT_HANDLED }, BooleanArray(5))))
        // Returns the chosen track indices, or null when nothing is chosen.
        fun chosen(level: String, licensed: Int, allowed: List<String>) = DrmXDownloadSelection.video(tracks, level, licensed, allowed)?.trackIndices
        // Level L3 keeps the choice below 720. Of the two 360 tracks, index 2, the one with the
        // higher bitrate, is picked.
        assertEquals(listOf(2), chosen("L3", 1080, emptyList()))
        // With L1 and the HD scope the 720 track is chosen, because the taller 1080 track is
        // unsupported.
        assertEquals(listOf(3), chosen("L1", 1080, listOf("HD")))
        // With these inputs no track is chosen, and the result is null.
        assertNull(chosen("L1", 2160, listOf("UHD1")))
        val items = listOf(DrmXPlaylistItem("a", "A"), DrmXPlaylistItem("b", "B", "live"), DrmXPlaylistItem("c", "C"), DrmXPlaylistItem("d", "D"))
        // Keeps downloaded items in playlist order rather than in the set's order. Item b is
        // dropped even though it is downloaded, and d is dropped because it is not.
        assertEquals(listOf("a", "c"), DrmXDownloadSelection.offlinePlaylist(items, setOf("c", "b", "a")).map { it.contentId })
    }

    @Test
    fun storageScopeHashesEndpointAndIdentitiesAndRefusesUntrustedEndpoints() {
        fun scope(endpoint: String, tenant: String = "t", viewer: String = "v") = DrmXStorageScope.create(endpoint, tenant, viewer)
        // The scope is "v1." followed by 64 lowercase hex digits.
        assertTrue(scope("https://api.example/v1/").matches(Regex("v1\\.[0-9a-f]{64}")))
        // The same inputs always give the same scope, so stored data can be found again.
        assertEquals(scope("https://api.example/v1/"), scope("https://api.example/v1/"))
        // Tenant "ab" with viewer "c" differs from "a" with "bc", so the identities are not simply
        // joined before hashing.
        assertFalse(scope("https://api.example/", "ab", "c") == scope("https://api.example/", "a", "bc"))
        // Refused inputs: a plain-http endpoint, a query string, a blank tenant, and a
        // 201-character viewer.
        refused({ scope("http://api.example/") }, { scope("https://api.example/?a=1") }, { scope("https://api.example/", " ") },
            { scope("https://api.example/", viewer = "v".repeat(201)) })
    }

    @Test
    fun playerContractOffersOfflineOnlyOnPhonesAndRefusesOtherPlatforms() {
        // The default platform lists 14 features, with offline as the last one.
        val phone = DrmXPlayerContract.capabilities().features
        assertEquals(14, phone.size); assertEquals("offline", phone.last())
        // android-tv offers the same features minus offline.
        assertEquals(phone - "offline", DrmXPlayerContract.capabilities("android-tv").features)
        // Platform names are case-sensitive: a capitalised name is refused.
        refused({ DrmXPlayerContract.capabilities("Android") })
    }

    @Test
    fun trackSelectionNamesLanguagesAndPermitsHeightsByLicenceScope() {
        // Languages are named in their own script. The script subtag picks traditional or
        // simplified Chinese, an underscore separator is accepted, and und and qaa fall back to
        // the given placeholder.
        assertEquals(listOf("Français", "繁體中文", "简体中文", "?", "?"), listOf("fr", "zh-Hant-TW", "zh_SG", "und", "qaa").map { DrmXTrackSelection.languageName(it, "?") })
        // SD permits 576 but not 720. video_full_hd permits 1080 and VIDEO_ALL permits 2160. An
        // empty scope list permits up to the maximum, but not an unknown height, Format.NO_VALUE.
        assertEquals(listOf(true, false, true, true, true, false), listOf(Triple(576, 1080, listOf("SD")), Triple(720, 1080, listOf("SD")),
            Triple(1080, 1080, listOf("video_full_hd")), Triple(2160, 4320, listOf("VIDEO_ALL")), Triple(4320, 4320, emptyList()),
            Triple(Format.NO_VALUE, 1080, emptyList())).map { (h, max, scopes) -> DrmXTrackSelection.permitsHeight(h, max, scopes) })
    }

    @Test
    fun playerBrandingIsCustomOnlyWhenAllowedWithAnHttpsLogo() {
        fun brand(json: String) = parsePlayerBranding(JSONObject(json))
        val logo = "https://cdn.example/l.png"
        // Without canCustomize the default branding is returned, even when the mode is custom and
        // the logo is https.
        assertEquals(DrmXPlayerBranding(), brand("""{"mode":"custom","logoUrl":"$logo"}"""))
        // The control character is stripped from the label.
        assertEquals(DrmXPlayerBranding(true, "custom", logo, "Acme TV"), brand("""{"canCustomize":true,"mode":"custom","logoUrl":"$logo","label":"Acme\u0007 TV"}"""))
        // An http logo drops the mode back to default with no logo, and a 100-character label is
        // cut to 80.
        assertEquals(DrmXPlayerBranding(true, "default", null, "x".repeat(80)), brand("""{"canCustomize":true,"mode":"custom","logoUrl":"http://cdn.example/l.png","label":"${"x".repeat(100)}"}"""))
        // An unknown mode becomes default.
        assertEquals("default", brand("""{"canCustomize":true,"mode":"loud"}""").mode)
    }

    @Test
    fun presentationKeepsOrderedHttpsThumbnailsAndFallsBackToPosterUrl() {
        val cdn = "https://cdn.example"
        val cue = { s: Double, e: Double, u: String -> JSONObject().put("start", s).put("end", e).put("url", u) }
        // The http poster is ignored in favour of the https posterUrl.
        val presentation = DrmXPresentation.fromJson(JSONObject().put("poster", "http://cdn.example/p.png").put("posterUrl", "$cdn/p.png")
            .put("thumbnails", JSONArray(listOf(cue(0.0, 2.0, "$cdn/a.png"), cue(1.0, 3.0, "$cdn/b.png"), cue(2.0, 4.0, "http://cdn.example/c.png"),
                cue(4.0, 6.5, "$cdn/d.png"), cue(7.0, 7.0, "$cdn/e.png")))))
        // Seconds become milliseconds, so 6.5 becomes 6500. Cue b is dropped because it starts
        // before a ends, c because it is http, and e because it has zero length.
        assertEquals(DrmXPresentation("$cdn/p.png", listOf(DrmXThumbnailCue(0, 2000, "$cdn/a.png"), DrmXThumbnailCue(4000, 6500, "$cdn/d.png"))), presentation)
    }

    @Test
    fun chapterBackportClosesResourcesByTheirKind() {
        // The submitted 50 ms task is still running when close is called.
        val executor = Executors.newSingleThreadExecutor().apply { submit { Thread.sleep(50) } }
        DrmXChapterBackport.close(executor)
        // Terminated right after close means close waited for the running task, not just shut the
        // executor down.
        assertTrue(executor.isTerminated)
        var closed = false
        DrmXChapterBackport.close(AutoCloseable { closed = true })
        assertTrue(closed)
        // null and types that close does not handle are refused.
        refused({ DrmXChapterBackport.close(null) }, { DrmXChapterBackport.close("text") })
    }
}
