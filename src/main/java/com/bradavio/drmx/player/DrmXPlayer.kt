/*
 * Plays DRM-protected content through a Media3 ExoPlayer, but only after a playback session has
 * granted a license. prepare asks the session client for a streaming session, turns its
 * authorization into license request headers, caps video height at the licensed maximum and gives
 * the item to the player; prepareOffline does the same from a stored license. One Player.Listener
 * turns player state into host listener callbacks, app events, numbered report events and quality
 * samples. A 2-second handler tick saves resume positions, samples watch time and emits progress.
 * IMA ad events become ad reports, with a ledger that drops repeats. A request generation counter,
 * bumped by prepare, stop and close, lets late session and ad callbacks see that their request was
 * abandoned.
 */
package com.bradavio.drmx.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.media.MediaCodec
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView

import com.google.ads.interactivemedia.v3.api.AdEvent

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.text.Regex

import org.json.JSONObject

/**
 * Prepares DRM-X protected Media3 playback: selects the DRM system and attaches
 * the matching license session.
 */
class DrmXPlayer @JvmOverloads constructor(
    context: Context,
    playerView: PlayerView? = null,
    internal val sessionClient: PlaybackSessionClient = PlaybackSessionClient(),
    mediaSourceFactory: MediaSource.Factory? = null,
    private val offlineMediaSourceFactory: MediaSource.Factory? = null,
    storageNamespace: String = "default",
    liveMediaSourceFactory: MediaSource.Factory? = null,
) : AutoCloseable {
    /** Optional app-visible events. Exceptions thrown here are isolated. */
    var onEvent: ((DrmXPlaybackEvent) -> Unit)? = null
    /** Report payloads. Exceptions thrown here are isolated. */
    var onReport: ((DrmXReportEvent) -> Unit)? = null
    /** Receives periodic quality samples. Exceptions thrown here are isolated. */
    var onQuality: ((DrmXQualitySample) -> Unit)? = null
    /** Exports customer player-experience configuration. */
    var onPlayerExperience: ((JSONObject) -> Unit)? = null

    /** Receives playback lifecycle callbacks. */
    var listener: DrmXPlayerListener? = null

    /** Invoked when the content item plays to its end. */
    var onPlaybackEnded: ((DrmXPlaybackInfo) -> Unit)? = null

    /** Runtime defaults; the matching host settings are written when playback starts. */
    var playbackDefaults: DrmXPlaybackDefaults = DrmXPlaybackDefaults()
        /**
         * Updates defaults before playback. A new value applies to the next item.
         */
        set(value) {
            field = value
            // Once any value has been assigned, beginExperience starts applying the default rate
            // and mute state to the player. Until then the player's own speed and volume are left
            // alone.
            hasConfiguredDefaults = true
        }

    /** IMA ad settings for VOD playback. */
    var adsConfiguration: DrmXAdsConfiguration = DrmXAdsConfiguration()

    /**
     * Read inside the DRM session manager provider lambda when each media item gets its sessions,
     * so a new value applies only to items created after it is set. When it is non-null, every
     * item that has DRM but no keySetId goes through DrmXDrmSessions, whatever its scheme.
     */
    @Volatile
    var provisioningConfiguration: DrmXProvisioningConfiguration? = null

    /**
     * Application context, used for the IMA loader and the tablet screen-width check, so those do
     * not hold on to the Activity.
     */
    private val appContext = context.applicationContext
    /**
     * Container for IMA ad UI. bindAdView replaces it, and ads are only requested while it is
     * non-null.
     */
    private var adView: PlayerView? = playerView
    /**
     * Branding from the last offline license. playerBranding falls back to it when there is no
     * streaming session, and releaseCurrentSession resets it.
     */
    private var offlineBranding = DrmXPlayerBranding()

    /** Window of the hosting Activity; protected before bound-token playback starts. */
    var securePlaybackWindow: Window? =
        generateSequence(playerView?.context ?: context) { current ->
            (current as? ContextWrapper)?.baseContext?.takeIf { it !== current }
        }.filterIsInstance<Activity>().firstOrNull()?.window
    /**
     * Makes the "ready" event fire once per experience, even though onReady fires on every READY
     * transition. beginExperience clears it, and readyAfterAd also sets it.
     */
    private var readyEmitted = false
    /**
     * Pairs "bufferstart" with exactly one "bufferend". Entering STATE_BUFFERING again while it is
     * set emits nothing.
     */
    private var buffering = false
    private var hasConfiguredDefaults = false
    /**
     * Key under which resume positions are saved. It is null for anything other than "vod"
     * content, so live positions are never stored, and stop clears it.
     */
    private var progressContentId: String? = null
    /**
     * Set on STATE_ENDED so that the 0 saved at the end is not overwritten by a later
     * saveProgress, and so that the pause caused by ending emits no "pause" event.
     */
    private var completed = false
    /**
     * Saved position in ms waiting for the first READY. While it is non-null, saveProgress does
     * nothing, so the early position 0 cannot overwrite the stored value before the resume seek
     * happens.
     */
    private var pendingResume: Long? = null
    /**
     * Set by a user seek. The next onEvents batch in STATE_READY turns it into a "seekend" event.
     */
    private var qualitySeekPending = false
    /**
     * The chosen video height, or null for automatic. onTracksChanged recomputes it, and the
     * quality choices list reports it.
     */
    private var requestedQualityHeight: Int? = null
    /**
     * Upper limit passed to preferredHeight. It comes from playback defaults, a manual
     * selectQuality, an offline selection, or the SD fallback.
     */
    private var requestedQualityCeiling: Int? = null
    private var currentInfo: DrmXPlaybackInfo? = null
    /**
     * The session is owned here. releaseCurrentSession clears the reference first and then returns
     * the session to sessionClient.
     */
    internal var currentSession: PlaybackSession? = null
    /**
     * Gate for all app events and reports. When it is null, emitEvent and emitReport return
     * without doing anything.
     */
    private var preparedContentId: String? = null
    private var preparedIsLive = false
    private var preparedIsOffline = false
    private var lastProgressEventAt = 0L
    /**
     * The host's latest play or pause intent. When a session arrives later, it is combined with
     * hostStopped to decide playWhenReady.
     */
    private var requestedPlayback = false
    /**
     * True while the host is in the background. A session that arrives during this time is
     * prepared paused.
     */
    private var hostStopped = false
    /**
     * Identifies one playback experience in reports. It is regenerated by beginExperience and also
     * used as the IMA adsId.
     */
    private var reportPlaybackId = UUID.randomUUID().toString()
    /**
     * Pre-incremented per report, so after each beginExperience the first report carries sequence
     * 1.
     */
    private var reportSequence = 0L
    /**
     * A television uiMode gives a TV label, with a manufacturer check choosing between the two TV
     * labels; anything else reports "android". prepare replaces it with the session capabilities'
     * clientPlatform.
     */
    private var reportPlatform =
        if ((context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        ) {
            if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) "fire-tv" else "android-tv"
        } else "android"
    /**
     * Separate watch clocks for content and ads. sampleWatchTime feeds each one "playing" only
     * when the player is playing in that mode.
     */
    private var contentClock = DrmXWatchClock()
    private var adClock = DrmXWatchClock()
    /**
     * Created by the "authorizing" report and fed every later report. It becomes null again after
     * a snapshot marked ended.
     */
    private var quality: DrmXQualityAccumulator? = null
    /**
     * Time of the last quality emission. It advances even when no accumulator exists, so
     * progressTick tries at most once per 15 s.
     */
    private var qualityAt = 0L
    private var adsLoader: ImaAdsLoader? = null
    /**
     * True from an ad request until an ad break starts, an ad error arrives, content resumes or
     * content becomes ready. blocksPlaylistSelection reads it.
     */
    private var adRequestPending = false

    /** True while an ad break is playing. */
    var isAdvertising = false
        private set
    /**
     * Drops duplicate ad starts, using a break:position:id key, and repeated per-ad event names,
     * so that IMPRESSION arriving after STARTED is not reported twice.
     */
    private val adLedger = DrmXAdEventLedger()
    /**
     * Time of the last ad click. onHostStopped treats backgrounding within 5 s of it as the click
     * opening the ad.
     */
    private var adClickAt: Long? = null
    /**
     * Counts breaks within one experience, giving ids "break-1", "break-2" and so on.
     */
    private var adBreakSequence = 0
    private var adBreakId: String? = null
    private var adId: String? = null
    private var adPosition: Int? = null
    private var adCount: Int? = null
    /**
     * Ad position and duration kept from the last report made while an ad was playing, because
     * once the ad ends the player reports content values.
     */
    private var lastAdPosition = 0L
    private var lastAdDuration = 0L
    /** Resume, track-memory and progress-event preferences. */
    var preferences: DrmXPlaybackPreferences = DrmXPlaybackPreferences()
    /**
     * Persists per-content resume positions and remembered audio and subtitle languages under
     * storageNamespace.
     */
    private val history = DrmXPlaybackHistory(context, storageNamespace)
    /**
     * Bound to the player's application looper, so ticks, heartbeats and posted ad work run on the
     * same thread as the listener. It is lazy because media3Player is built further down in
     * initialization order.
     */
    internal val progressHandler: Handler by lazy { Handler(media3Player.applicationLooper) }
    /**
     * Posted after the heartbeat interval once a streaming session is prepared.
     * releaseCurrentSession removes it.
     */
    private val sessionCheck = SessionCheckRunnable(this)
    /**
     * Self-rescheduling every 2 s from init until close removes it. After release it returns
     * without rescheduling.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            if (released.get()) return
            // Saving first means a crash loses at most about 2 s of resume position.
            saveProgress()
            sampleWatchTime()
            val now = SystemClock.elapsedRealtime()
            quality?.also { it.advance(now) }
            // With 2-second ticks, samples come out roughly every 16 s. The first tick after
            // construction emits at once, because qualityAt starts at 0.
            if (now - qualityAt >= 15_000) emitQuality(now)
            // Example: with a 10-second interval, a progress event fires on the first tick at
            // least 10000 ms after the last one. Nothing fires while paused, and the interval is
            // measured from beginExperience.
            if (media3Player.isPlaying &&
                now - lastProgressEventAt >= preferences.progressIntervalSeconds * 1_000L
            ) {
                lastProgressEventAt = now
                // During an ad break the tick reports ad progress instead of content progress, so
                // neither counter advances for the other.
                if (isAdvertising || media3Player.isPlayingAd) emitReport("adprogress", "ad")
                else emitEvent("progress")
            }
            // Reposted unconditionally, so the tick keeps running while idle between items.
            progressHandler.postDelayed(this, 2_000)
        }
    }
    /**
     * Each factory gets its own DRM session provider, so streaming, live and offline items all
     * choose their sessions the same way.
     */
    private val sourceFactory = (mediaSourceFactory ?: DefaultMediaSourceFactory(context)).configureDrmSessions()
    private val liveSourceFactory = (liveMediaSourceFactory ?: DefaultMediaSourceFactory(context)).configureDrmSessions()
    /**
     * Stays null when the host supplied no offline factory. prepareOffline then falls back to
     * setMediaItem through sourceFactory.
     */
    private val localSourceFactory = offlineMediaSourceFactory?.configureDrmSessions()
    /**
     * Forbidding the selector to exceed video constraints or renderer capabilities makes the max
     * video size cap a hard limit. Text starts disabled, and beginExperience enables it per
     * language.
     */
    private val trackSelector = DefaultTrackSelector(context.applicationContext).also {
        it.setParameters(
            it.buildUponParameters()
                .setExceedVideoConstraintsIfNecessary(false)
                .setExceedRendererCapabilitiesIfNecessary(false)
                .setPreferredAudioLanguage("en")
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build(),
        )
    }

    /** Android video player owned by this facade. Host apps should not release it. */
    val media3Player: ExoPlayer = ExoPlayer.Builder(context).apply {
        // The player must use this selector and this DRM-configured factory so that both the
        // license cap and the session routing apply to plain setMediaItem calls.
        setTrackSelector(trackSelector)
        setMediaSourceFactory(sourceFactory)
    }.build()
    /**
     * compareAndSet in close makes teardown run once, even if close is called twice.
     */
    internal val released = AtomicBoolean(false)
    private val adOpening = DrmXAdOpening()
    private var watermarkView: DrmXWatermarkView? = null
    /**
     * Bumped by prepare, prepareOffline, stop and close. Async callbacks compare it with the value
     * they captured and drop themselves when it differs.
     */
    private val requestGeneration = AtomicLong()

    init {
        // Attaches the view and its watermark overlay before any playback.
        playerView?.player = media3Player
        bindAdView(playerView)
        media3Player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // Runs on every event batch so that "ready" still fires when content first becomes
                // ready after a preroll, a case onPlaybackStateChanged skips while an ad is
                // playing.
                readyAfterAd()
                if (qualitySeekPending && player.playbackState == Player.STATE_READY) {
                    qualitySeekPending = false
                    emitEvent("seekend")
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Without currentInfo nothing has been authorized yet, so state changes are
                // ignored.
                val info = currentInfo ?: return
                sampleWatchTime()
                // Watch time is sampled first, but ad playback states must not produce content
                // buffering, ready or complete events.
                if (isAdvertising || media3Player.isPlayingAd) return
                if (playbackState == Player.STATE_READY) {
                    // Content is ready, so any ad request has settled.
                    adRequestPending = false
                    if (buffering) {
                        buffering = false
                        emitEvent("bufferend")
                    }
                    // Example: a saved 120000 ms on a 3600000 ms item seeks. A saved 2000 ms, or
                    // 3598000 ms (within the last 5 s), starts from the beginning.
                    pendingResume?.let { position ->
                        pendingResume = null
                        val duration = media3Player.duration
                        if (position >= 3_000 && duration > 0 && position < duration - 5_000 &&
                            media3Player.isCurrentMediaItemSeekable
                        ) media3Player.seekTo(position)
                    }
                    // onReady fires on every READY, while the app "ready" event fires once per
                    // experience.
                    listener?.onReady(info)
                    if (!readyEmitted) {
                        readyEmitted = true
                        emitEvent("ready")
                    }
                }
                if (playbackState == Player.STATE_BUFFERING && !buffering) {
                    buffering = true
                    emitEvent("bufferstart")
                }
                // Saving 0 makes the next open start at the beginning. completed is set before
                // stop so that stop's saveProgress cannot overwrite that 0. info was captured
                // locally because stop clears currentInfo.
                if (playbackState == Player.STATE_ENDED) {
                    emitEvent("complete")
                    completed = true
                    progressContentId?.let { history.save(it, 0L) }
                    stop()
                    onPlaybackEnded?.invoke(info)
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                sampleWatchTime()
                if (isAdvertising || media3Player.isPlayingAd) return
                if (isPlaying) {
                    val info = currentInfo ?: return
                    listener?.onPlaying(info)
                    emitEvent("play")
                } else {
                    // Playback stopped or paused, so the current position is saved at once.
                    saveProgress()
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Only a pause requested in READY counts. Pauses caused by ending, ads or loading
                // emit no "pause".
                if (!isAdvertising && !media3Player.isPlayingAd && !playWhenReady &&
                    currentInfo != null && !completed &&
                    media3Player.playbackState == Player.STATE_READY
                ) emitEvent("pause")
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // Only user seeks in content count. Ad transitions and automatic discontinuities
                // are ignored.
                if (!isAdvertising && !media3Player.isPlayingAd &&
                    reason == Player.DISCONTINUITY_REASON_SEEK
                ) {
                    qualitySeekPending = true
                    emitEvent("seek")
                }
            }

            // Tracks seen during ads are not the licensed content and are not filtered.
            override fun onTracksChanged(tracks: Tracks) {
                if (isAdvertising || media3Player.isPlayingAd) return
                val info = currentInfo
                if (info != null && tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO }) {
                    // Heights of the video tracks that the license allows for this info are
                    // reduced to a preferred height under requestedQualityCeiling.
                    requestedQualityHeight = DrmXTrackSelection.preferredHeight(
                        tracks.groups
                            .filter { it.type == C.TRACK_TYPE_VIDEO }
                            .flatMap { group ->
                                (0 until group.length)
                                    .filter { DrmXTrackSelection.videoAllowed(group, it, info) }
                                    .map { group.getTrackFormat(it).height }
                            },
                        requestedQualityCeiling,
                    )
                    // If the preferred height cannot be selected, automatic selection is tried. If
                    // no licensed track can be selected at all, playback is stopped with an error
                    // instead of showing unlicensed video.
                    if (!DrmXTrackSelection.selectVideo(media3Player, info, requestedQualityHeight)) {
                        requestedQualityHeight = null
                        if (!DrmXTrackSelection.selectVideo(media3Player, info, null)) {
                            listener?.onError(PlaybackSessionException(
                                "no_supported_licensed_video",
                                "No video track meets this license and the device's DRM capabilities.",
                            ))
                            stop()
                            return
                        }
                    }
                }
                // The host sees tracks only after the video choice has been enforced.
                listener?.onTracksChanged(tracks)
            }

            override fun onPlayerError(error: PlaybackException) {
                val info = currentInfo
                // The Media3 error is walked down its cause chain to reach any MediaCodec crypto
                // exception nested inside it.
                val cryptoErrors = generateSequence<Throwable>(error) { it.cause }
                    .filterIsInstance<MediaCodec.CryptoException>()
                for (cryptoError in cryptoErrors) {
                    // Only missing output protection triggers the fallback. The first matching
                    // exception decides, because of the break below.
                    if (cryptoError.errorCode != MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {
                        continue
                    }
                    // WisePlay streaming retries at SD when HD output protection is unavailable.
                    if (info != null && info.drmSystem == "wiseplay" &&
                        info.playbackMode == "streaming" && info.maximumHeight > 576
                    ) {
                        // Highest supported height of at most 576 that the license also permits.
                        // Example: tracks 1080, 720, 540 and 360 under a 1080 license give 540.
                        val fallbackHeight = media3Player.currentTracks.groups
                            .filter { it.type == C.TRACK_TYPE_VIDEO }
                            .flatMap { group ->
                                (0 until group.length)
                                    .filter { group.isTrackSupported(it) }
                                    .map { group.getTrackFormat(it).height }
                            }
                            .filter {
                                it in 1..576 && DrmXTrackSelection.permitsHeight(
                                    it,
                                    info.maximumHeight,
                                    info.allowedTrackTypes,
                                )
                            }
                            .maxOrNull()
                        val currentItem = media3Player.currentMediaItem
                        if (fallbackHeight != null && currentItem != null) {
                            val position = media3Player.currentPosition
                            // Lowering the stored maximum keeps later onTracksChanged passes from
                            // selecting HD again.
                            currentInfo = info.copy(maximumHeight = fallbackHeight)
                            requestedQualityCeiling = fallbackHeight
                            requestedQualityHeight = fallbackHeight
                            media3Player.trackSelectionParameters = media3Player.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                                .setMaxVideoSize(Int.MAX_VALUE, fallbackHeight)
                                .build()
                            // Reloading the same item at the same position makes the capped
                            // selection take effect. The return skips the error report.
                            media3Player.stop()
                            media3Player.setMediaItem(currentItem, position)
                            media3Player.prepare()
                            return
                        }
                    }
                    // A matching crypto error that cannot fall back ends the search and is
                    // reported like any other failure.
                    break
                }
                // Only a network connection failure is marked retryable.
                emitEvent("error", "media3_playback_failed")
                listener?.onError(PlaybackSessionException(
                    "media3_playback_failed",
                    "Protected playback failed on this Android device.",
                    retryable = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    cause = error,
                ))
                // Stopping releases the session and clears the item after any playback error.
                stop()
            }
        })
        progressHandler.postDelayed(progressTick, 2_000)
    }

    /** True when the current session requires a watermark. */
    val hasWatermark: Boolean
        get() = currentSession?.watermark != null

    /** True while an ad request or ad break is in progress. */
    val blocksPlaylistSelection: Boolean
        get() = adRequestPending || isAdvertising || media3Player.isPlayingAd

    /**
     * Chooses DRM sessions per media item. Items without DRM use the default provider. Items with
     * a keySetId use stored offline sessions. Streaming items use the default provider only when
     * there is no provisioning configuration, the scheme is not WisePlay and the license headers
     * carry no bound token. Every other item uses DrmXDrmSessions over HTTP with 10 s connect and
     * 20 s read timeouts.
     */
    private fun MediaSource.Factory.configureDrmSessions(): MediaSource.Factory = apply {
        val provider = DefaultDrmSessionManagerProvider()
        setDrmSessionManagerProvider { item ->
            val drmConfiguration = item.localConfiguration?.drmConfiguration
            // Read once per item, so one item never mixes two provisioning values.
            val provisioning = provisioningConfiguration
            if (drmConfiguration == null) {
                provider.get(item)
            } else if (drmConfiguration.keySetId != null) {
                DrmXOfflineDrmSessions.create(drmConfiguration)
            } else if (provisioning == null &&
                drmConfiguration.scheme != DrmXDrmSystem.WISEPLAY.uuid &&
                DrmXInstallation.boundToken(drmConfiguration.licenseRequestHeaders) == null
            ) {
                provider.get(item)
            } else {
                DrmXDrmSessions.create(
                    drmConfiguration,
                    DefaultHttpDataSource.Factory()
                        .setConnectTimeoutMs(10_000)
                        .setReadTimeoutMs(20_000),
                    provisioning,
                )
            }
        }
    }

    /** Active approved branding. Offline playback uses its stored license branding. */
    val playerBranding: DrmXPlayerBranding
        get() = currentSession?.playerBranding ?: offlineBranding

    /** Approved stream presentation metadata, when prepared from the service. */
    val playbackInfo: DrmXPlaybackInfo? get() = currentInfo

    /** Height of the currently requested video quality, or null for automatic. */
    val selectedQualityHeight: Int? get() = requestedQualityHeight

    fun qualityChoices(): List<DrmXTrackChoice> =
        DrmXTrackSelection.qualityChoices(media3Player, currentInfo, requestedQualityHeight)

    fun audioChoices(): List<DrmXTrackChoice> =
        DrmXTrackSelection.trackChoices(media3Player, C.TRACK_TYPE_AUDIO)

    fun subtitleChoices(): List<DrmXTrackChoice> =
        DrmXTrackSelection.trackChoices(media3Player, C.TRACK_TYPE_TEXT)

    fun selectAudioTrack(id: String): Boolean {
        // Only an available track with a matching id is accepted. Its language is remembered only
        // after the player accepts the selection.
        val choice = audioChoices().firstOrNull { it.id == id && it.available } ?: return false
        if (!DrmXTrackSelection.selectTrack(media3Player, C.TRACK_TYPE_AUDIO, id)) return false
        if (preferences.rememberTracks) history.audioLanguage = choice.language
        emitEvent("audiochange")
        return true
    }

    /** Selects a subtitle track; a null id turns subtitles off. */
    fun selectSubtitleTrack(id: String?): Boolean {
        // choice is null when id is null, which is why "off" is stored explicitly for that case.
        val choice = subtitleChoices().firstOrNull { it.id == id && it.available }
        if (!DrmXTrackSelection.selectTrack(media3Player, C.TRACK_TYPE_TEXT, id)) return false
        if (preferences.rememberTracks) {
            history.subtitleLanguage = if (id == null) "off" else choice?.language
        }
        emitEvent("captionchange")
        return true
    }

    /**
     * Setting the ceiling as well keeps later onTracksChanged passes within the manual choice. A
     * null height returns to automatic with no ceiling.
     */
    fun selectQuality(height: Int?): Boolean {
        val info = currentInfo ?: return false
        if (!DrmXTrackSelection.selectVideo(media3Player, info, height)) return false
        requestedQualityHeight = height
        requestedQualityCeiling = height
        return true
    }

    /** Creates a streaming session and prepares protected playback. */
    fun prepare(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        contentType: String = "vod",
        customerAuthenticationHeaders: Map<String, String> = emptyMap(),
        playWhenReady: Boolean = true,
        advertising: DrmXAdvertisingConfiguration? = null,
    ) {
        // A released player cannot be prepared again.
        check(!released.get()) { "The DRM-X player has been released." }
        requestedPlayback = playWhenReady
        // Only "vod" content gets a resume key. Live and other types neither restore nor save
        // positions.
        beginProgress(if (contentType == "vod") contentId else null)
        // Captured so that the session callback and the ad listeners can tell whether a newer
        // request or a stop came after this one.
        val generation = requestGeneration.incrementAndGet()
        requestedQualityHeight = null
        requestedQualityCeiling = playbackDefaults.qualityHeight
        listener?.onAuthorizing(contentId)
        // The old item, its ads and its session are torn down before the new request, so no old
        // callback acts on the new item.
        media3Player.stop()
        media3Player.clearMediaItems()
        releaseAds()
        releaseCurrentSession()
        reportPlatform = capabilities.clientPlatform
        // Resets the reporting state and emits "authorizing" under the new content id before any
        // network call.
        beginExperience(contentId, contentType == "live", offline = false)
        val system = DrmXDrmSystem.fromCapabilities(capabilities)
        // An unavailable DRM system reports an error and returns before any session is requested.
        DrmXCapabilities.unavailableError(system)?.let { listener?.onError(it); return }
        // A watermark version is advertised only when an overlay view exists to draw it.
        val effectiveCapabilities = DrmXCapabilities.constrain(capabilities)
            .copy(watermarkVersion = if (watermarkView != null) 1 else null)
        // Example: an "android" client with a smallest width of 600 dp or more is reported as
        // "tablet". Narrower screens send no device class.
        val deviceClass =
            if (effectiveCapabilities.clientPlatform == "android" &&
                appContext.resources.configuration.smallestScreenWidthDp >= 600
            ) "tablet" else null
        sessionClient.createStreamingSession(
            endpoint = endpoint,
            contentId = contentId,
            capabilities = effectiveCapabilities,
            contentType = contentType,
            customerAuthenticationHeaders = customerAuthenticationHeaders,
            deviceClass,
            callback = PlaybackSessionCallback { result ->
                result.onSuccess { session ->
                    if (released.get() || requestGeneration.get() != generation) {
                        sessionClient.release(session)
                        return@onSuccess
                    }
                    currentSession = session
                    // Rebuilds the license request header from the authorization's name, scheme
                    // and value, for example scheme "Bearer" and value "abc" give "Bearer abc".
                    val headers = mapOf(
                        session.drm.authorization.headerName to
                            "${session.drm.authorization.scheme} ${session.drm.authorization.value}",
                    )
                    // A bound-token license requires FLAG_SECURE on the playback window. With no
                    // window, playback is refused.
                    if (DrmXInstallation.boundToken(headers) != null) {
                        securePlaybackWindow?.let { protectWindow(it) } ?: run {
                            stop()
                            listener?.onError(PlaybackSessionException(
                                "secure_window_required",
                                "Attach the playback window for protected native playback.",
                            ))
                            return@onSuccess
                        }
                    }
                    // For the "@native-launch" id, resume progress is keyed by the real content id
                    // the session returns.
                    if (contentId == "@native-launch") beginProgress(session.contentId)
                    // A player experience must exist for this platform. A missing key or a
                    // platform mismatch throws inside the try and ends playback with a
                    // configuration error.
                    try {
                        session.playerExperience?.let {
                            require(
                                it.getString("clientPlatform") ==
                                    effectiveCapabilities.clientPlatform,
                            )
                            onPlayerExperience?.invoke(it)
                        }
                    } catch (_: Exception) {
                        stop()
                        listener?.onError(PlaybackSessionException(
                            "player_configuration_invalid",
                            "Player configuration is invalid.",
                        ))
                        return@onSuccess
                    }
                    // Reset here because defaults may have changed while the session request was
                    // pending.
                    requestedQualityCeiling = playbackDefaults.qualityHeight
                    // A session that requires a watermark cannot play without an overlay to draw
                    // it.
                    if (session.watermark != null && watermarkView == null) {
                        listener?.onError(PlaybackSessionException(
                            "watermark_view_required",
                            "Watermarked playback requires a bound DRM-X player view.",
                        ))
                        stop()
                        return@onSuccess
                    }
                    watermarkView?.configuration = session.watermark
                    // Example: a 1080 policy on a device capped at 720 yields a maximumHeight of
                    // 720.
                    val info = DrmXPlaybackInfo(
                        sessionId = session.sessionId,
                        contentId = session.contentId,
                        drmSystem = session.drmSystem,
                        maximumHeight = minOf(
                            session.policy.maximumHeight,
                            effectiveCapabilities.maximumHeight,
                        ),
                        allowedTrackTypes = session.policy.allowedTrackTypes,
                        widevineSecurityLevel =
                            capabilities.widevineSecurityLevel
                                ?: capabilities.wiseplaySecurityLevel,
                        presentation = session.presentation,
                    )
                    currentInfo = info
                    // Forcing the default license URI makes the session's license server win over
                    // any URI in the manifest. The extra header marks the request as coming from
                    // the device SDK.
                    val drm = MediaItem.DrmConfiguration.Builder(system.uuid)
                        .setLicenseUri(session.drm.licenseServerUrl)
                        .setLicenseRequestHeaders(headers + ("X-DRMX-Device-SDK" to "1"))
                        .setForceDefaultLicenseUri(true)
                        .setMultiSession(true)
                        .build()
                    val mediaItem = MediaItem.Builder()
                        .setMediaId(session.contentId)
                        .setUri(session.manifestUrl)
                        .setDrmConfiguration(drm)
                    // Tag precedence: the session's advertising, then the caller's argument, then
                    // the configured default tag.
                    val ads = session.advertising
                        ?: advertising ?: adsConfiguration.defaultTag
                    // Ads that the session requires always fail playback on error. Otherwise
                    // continueOnError decides.
                    val failOnAdError =
                        session.advertising != null || !adsConfiguration.continueOnError
                    // Live content cannot play session-mandated ads here, so playback fails
                    // instead of skipping them.
                    if (contentType == "live" && session.advertising != null) {
                        failAdvertising()
                        return@onSuccess
                    }
                    if (contentType != "live" && ads != null && adOpening.accept(ads)) {
                        val target = adView
                        // IMA insertion needs DefaultMediaSourceFactory for
                        // setLocalAdInsertionComponents. A host-supplied factory of another type
                        // disables ads.
                        val factory = sourceFactory as? DefaultMediaSourceFactory
                        if (target != null && factory != null) {
                            adRequestPending = true
                            emitReport("adrequest", "ad")
                            adsLoader = ImaAdsLoader.Builder(appContext)
                                .setVastLoadTimeoutMs(adsConfiguration.vastLoadTimeoutMs)
                                .setMediaLoadTimeoutMs(adsConfiguration.mediaLoadTimeoutMs)
                                .setAdPreloadTimeoutMs(adsConfiguration.preloadTimeoutMs)
                                .setFocusSkipButtonWhenAvailable(true)
                                .setAdEventListener { event ->
                                    if (requestGeneration.get() == generation && !released.get()) {
                                        handleAdEvent(event)
                                    }
                                }
                                .setAdErrorListener { _ ->
                                    if (requestGeneration.get() != generation || released.get()) {
                                        return@setAdErrorListener
                                    }
                                    adRequestPending = false
                                    emitReport("aderror", "ad", "ad_load_failed")
                                    // The failure is posted to the player thread and checked
                                    // against the generation again, because it may run after a
                                    // stop.
                                    if (failOnAdError) progressHandler.post {
                                        if (requestGeneration.get() == generation &&
                                            !released.get()
                                        ) {
                                            failAdvertising()
                                        }
                                    }
                                }
                                .build().also { it.setPlayer(media3Player) }
                            // The supplier returns whatever loader is current when the factory
                            // asks, which is null after releaseAds.
                            factory.setLocalAdInsertionComponents({ adsLoader }, target)
                            // Using the report playback id as the ads id ties IMA state to this
                            // experience.
                            mediaItem.setAdsConfiguration(
                                MediaItem.AdsConfiguration.Builder(Uri.parse(ads.tagUrl))
                                    .setAdsId(reportPlaybackId)
                                    .build(),
                            )
                        } else if (failOnAdError) {
                            emitReport("aderror", "ad", "ad_view_unavailable")
                            failAdvertising()
                            return@onSuccess
                        } else {
                            emitReport("aderror", "ad", "ad_view_unavailable")
                        }
                    }
                    val playbackItem = mediaItem.build()
                    // Caps video size to the licensed height and the configured default quality.
                    media3Player.trackSelectionParameters = media3Player.trackSelectionParameters
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                        .setMaxVideoSize(
                            Int.MAX_VALUE,
                            minOf(info.maximumHeight, playbackDefaults.qualityHeight ?: 4320),
                        )
                        .build()
                    // Live items use their own factory, so the IMA components set on sourceFactory
                    // never apply to them.
                    if (contentType == "live") {
                        media3Player.setMediaSource(
                            liveSourceFactory.createMediaSource(playbackItem),
                        )
                    } else {
                        media3Player.setMediaItem(playbackItem)
                    }
                    // A session that arrives while the host is backgrounded is prepared but not
                    // started.
                    media3Player.playWhenReady = requestedPlayback && !hostStopped
                    media3Player.prepare()
                    // Session heartbeats start only once the item is handed to the player, and
                    // only when the session asks for them.
                    session.heartbeat?.let {
                        progressHandler.postDelayed(
                            sessionCheck,
                            it.intervalSeconds * 1_000L,
                        )
                    }
                }
                result.onFailure { error ->
                    if (!released.get() && requestGeneration.get() == generation) {
                        // Non-session exceptions are wrapped under "playback_session_failed" with
                        // their message, and the original error is kept as the cause.
                        val code = (error as? PlaybackSessionException)?.code
                            ?: "playback_session_failed"
                        emitEvent("error", code)
                        listener?.onError(
                            error as? PlaybackSessionException
                                ?: PlaybackSessionException(
                                    "playback_session_failed",
                                    error.message
                                        ?: "Could not create the playback session.",
                                    cause = error,
                                )
                        )
                    }
                }
            },
        )
    }

    /** Prepares a stored offline media item with its persisted license. */
    @JvmOverloads
    fun prepareOffline(
        playback: DrmXOfflinePlayback,
        widevineSecurityLevel: String? = WidevineCapabilities.inspect().securityLevel,
        playWhenReady: Boolean = true,
    ) {
        check(!released.get()) { "The DRM-X player has been released." }
        requestedPlayback = playWhenReady
        val system = DrmXDrmSystem.fromName(playback.license.drmSystem)
        // For WisePlay the security level is inspected on the device, and the caller's argument is
        // ignored.
        val securityLevel = if (system == DrmXDrmSystem.WISEPLAY) {
            DrmXCapabilities.inspect(system).securityLevel
        } else widevineSecurityLevel
        // The item must carry a non-empty keySetId for the license's scheme. That keySetId is also
        // what routes it to offline DRM sessions in configureDrmSessions.
        require(
            playback.mediaItem.localConfiguration?.drmConfiguration?.let {
                it.scheme == system.uuid && it.keySetId?.isNotEmpty() == true
            } == true,
        ) { "Offline playback requires a stored license for the selected DRM system." }
        beginProgress(playback.license.contentId)
        releaseAds()
        // Invalidates any streaming session request still in flight.
        requestGeneration.incrementAndGet()
        // The download's selected height becomes both the selection and the ceiling.
        requestedQualityHeight = playback.selectedHeight
        requestedQualityCeiling = playback.selectedHeight
        media3Player.stop()
        media3Player.clearMediaItems()
        releaseCurrentSession()
        beginExperience(
            playback.license.contentId,
            live = false,
            offline = true,
        )
        // Unlike prepare, a stored-license error arrives after the old item has already been
        // cleared.
        DrmXCapabilities.unavailableError(system)?.let { listener?.onError(it); return }
        offlineBranding = playback.license.playerBranding
        // The license's maximum height is limited by what the DRM system and security level allow
        // on this device.
        currentInfo = DrmXPlaybackInfo(
            sessionId = playback.license.offlineLicenseId,
            contentId = playback.license.contentId,
            drmSystem = system.wireName,
            maximumHeight = DrmXCapabilities.maximumPlaybackHeight(
                system,
                securityLevel,
                playback.license.maximumHeight,
            ),
            allowedTrackTypes = playback.license.allowedTrackTypes,
            widevineSecurityLevel = securityLevel,
            playbackMode = "offline",
        )
        // currentInfo was just assigned, so requireNotNull only satisfies the nullable type.
        media3Player.trackSelectionParameters = media3Player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setMaxVideoSize(Int.MAX_VALUE, requireNotNull(currentInfo).maximumHeight)
            .build()
        // Without a local factory, setMediaItem still goes through sourceFactory, whose provider
        // picks offline sessions by keySetId.
        localSourceFactory
            ?.createMediaSource(playback.mediaItem)
            ?.let(media3Player::setMediaSource)
            ?: media3Player.setMediaItem(playback.mediaItem)
        media3Player.playWhenReady = playWhenReady
        media3Player.prepare()
    }

    /** Starts or resumes the prepared Media3 playback session. */
    fun play() { requestedPlayback = true; if (released.get()) error("The DRM-X player has been released."); media3Player.play() }

    /** Pauses playback without destroying DRM ownership or token lifecycle. */
    fun pause() { requestedPlayback = false; if (!released.get()) media3Player.pause() }

    /** Player features available on the current report platform. */
    val capabilities: DrmXPlayerCapabilities
        get() = DrmXPlayerContract.capabilities(reportPlatform)

    /** Resumes the prepared playback session. */
    fun resume() = play()

    /** Seeks to an absolute position in seconds. */
    fun seekTo(seconds: Double) {
        // Rejects NaN, infinities and negative positions before any conversion.
        require(seconds.isFinite() && seconds >= 0) { "Invalid seek position" }
        // Seeks during ads or on unseekable items are ignored, not queued.
        if (released.get() || isAdvertising || !media3Player.isCurrentMediaItemSeekable) return
        val duration = media3Player.duration
        // Never send an unrepresentable value; clamp to the duration when it is known.
        val target = (seconds * 1_000).coerceAtMost(Long.MAX_VALUE.toDouble()).toLong()
        // Example: 12.5 s becomes 12500 ms. With a 10000 ms duration the seek lands at 10000,
        // while an unknown duration (negative C.TIME_UNSET) leaves it unclamped.
        media3Player.seekTo(if (duration > 0) target.coerceAtMost(duration) else target)
    }

    /** Seeks a relative number of seconds from the current position. */
    fun seekBy(seconds: Double) {
        require(seconds.isFinite()) { "Invalid seek offset" }
        // Example: at 5000 ms, seeking by -8 s gives -3 s, which is clamped to 0.
        seekTo((media3Player.currentPosition / 1_000.0 + seconds).coerceAtLeast(0.0))
    }

    /** Pauses playback while the host is in the background. */
    fun onHostStopped() {
        if (released.get()) return
        // Advancing before suspending charges the time up to now to the sample and then stops
        // counting background time.
        quality?.also { it.advance(SystemClock.elapsedRealtime()); it.suspended = true }
        hostStopped = true
        // A click within the last 5 s tells adOpening that the ad probably opened an external
        // page.
        val clickedRecently = adClickAt?.let {
            SystemClock.elapsedRealtime() - it in 0..5_000
        } ?: false
        adClickAt = null
        adOpening.background(clickedRecently)
        // pause also records requestedPlayback = false, so the host must call play to continue.
        pause()
    }

    /** Called when the host returns; true when playback was stopped for an opened ad. */
    fun onHostStarted(): Boolean {
        if (released.get()) return false
        quality?.also { it.advance(SystemClock.elapsedRealtime()); it.suspended = false }
        hostStopped = false
        // When backgrounding was caused by an opened ad, playback is stopped and the caller is
        // told so.
        if (!adOpening.foreground()) return false
        stop()
        return true
    }

    /** Stops the active stream and returns the player to the idle state. */
    fun stop() {
        if (released.get()) return
        requestedPlayback = false
        // Position is saved while the item is still loaded, before ads and media are cleared.
        saveProgress()
        releaseAds()
        // "stop" is emitted while preparedContentId is still set, since clearing it would drop the
        // event.
        emitEvent("stop")
        preparedContentId = null
        progressContentId = null
        pendingResume = null
        // Invalidates pending session and ad callbacks from the stopped request.
        requestGeneration.incrementAndGet()
        media3Player.stop()
        media3Player.clearMediaItems()
        releaseCurrentSession()
        listener?.onStopped()
    }

    /**
     * Suspends the current Media3 source, waits for the native player thread to
     * apply that state, and then runs host-owned DRM work on the application thread.
     */
    fun stopForOfflineLicenseOperation(onReleased: () -> Unit) {
        check(!released.get()) { "The DRM-X player has been released." }
        stop()
        // Captured after stop's bump, so any later prepare cancels the callback.
        val generation = requestGeneration.get()
        val handler = Handler(media3Player.applicationLooper)
        // The message runs on the playback thread after it has processed the stop. It then posts
        // back to the application looper, and onReleased runs only if nothing newer has happened.
        media3Player.createMessage { _, _ ->
            handler.post {
                if (!released.get() && requestGeneration.get() == generation) onReleased()
            }
        }.send()
    }

    /** Captures accurate position, then stops and releases the player. */
    override fun close() {
        // Saving and ad teardown need live player state, so they run before the released flag is
        // set.
        if (!released.get()) saveProgress()
        if (!released.get()) releaseAds()
        // Only the first close continues past here.
        if (!released.compareAndSet(false, true)) return
        // "stop" goes out before preparedContentId is cleared so that it is not dropped.
        emitEvent("stop")
        preparedContentId = null
        progressHandler.removeCallbacks(progressTick)
        requestGeneration.incrementAndGet()
        media3Player.stop()
        media3Player.clearMediaItems()
        releaseCurrentSession()
        // The player is released only after the session is returned. Unbinding the view then
        // detaches the watermark overlay.
        media3Player.release()
        bindAdView(null)
        sessionClient.close()
    }

    private fun beginProgress(contentId: String?) {
        // The previous item's position is saved under its own key before the key changes.
        saveProgress()
        progressContentId = contentId
        pendingResume =
            contentId?.takeIf { preferences.resumePosition }?.let(history::position)
        completed = false
    }

    /**
     * Saves only content positions in READY for seekable, non-live items, and never while a resume
     * is pending or after completion. Example: position 597000 on a 600000 ms item is within 5 s
     * of the end, so 0 is saved.
     */
    private fun saveProgress() {
        val id = progressContentId ?: return
        if (isAdvertising || media3Player.isPlayingAd) return
        if (completed || pendingResume != null) return
        if (media3Player.playbackState != Player.STATE_READY || media3Player.isCurrentMediaItemLive) return
        val duration = media3Player.duration
        val position = media3Player.currentPosition
        history.save(id, if (duration > 0 && position >= duration - 5_000) 0 else position)
    }

    private fun releaseCurrentSession() {
        // Stops heartbeats and clears the watermark before the session is handed back.
        progressHandler.removeCallbacks(sessionCheck)
        watermarkView?.configuration = null
        offlineBranding = DrmXPlayerBranding()
        val own = currentSession
        // The reference is cleared before release, so callbacks reached during release see no
        // session.
        currentSession = null
        currentInfo = null
        own?.let { sessionClient.release(it) }
    }

    /**
     * Resets every per-experience counter, clock and ad field. Then it applies the language and
     * default settings, and last it emits "authorizing", which creates the quality accumulator.
     */
    private fun beginExperience(contentId: String, live: Boolean, offline: Boolean) {
        quality = null
        qualitySeekPending = false
        reportPlaybackId = UUID.randomUUID().toString()
        reportSequence = 0
        contentClock = DrmXWatchClock()
        adClock = DrmXWatchClock()
        adLedger.reset()
        adBreakSequence = 0
        adId = null
        adBreakId = null
        adPosition = null
        adCount = null
        lastAdPosition = 0
        lastAdDuration = 0
        preparedContentId = contentId
        preparedIsLive = live
        preparedIsOffline = offline
        lastProgressEventAt = SystemClock.elapsedRealtime()
        readyEmitted = false
        buffering = false
        // Remembered languages win over the defaults, but only when rememberTracks is on.
        val audioLanguage = (if (preferences.rememberTracks) history.audioLanguage else null)
            ?: playbackDefaults.audioLanguage
        val subtitleLanguage = (if (preferences.rememberTracks) history.subtitleLanguage else null)
            ?: playbackDefaults.subtitleLanguage
        // Live playback always runs at speed 1, whatever the default rate.
        if (hasConfiguredDefaults) {
            media3Player.setPlaybackSpeed(if (live) 1f else playbackDefaults.rate)
            media3Player.volume = if (playbackDefaults.muted) 0f else 1f
        }
        // Example: a null language or "off" disables text entirely, while "fr" selects French text
        // by default.
        val subtitlesEnabled = subtitleLanguage != null && subtitleLanguage != "off"
        media3Player.trackSelectionParameters = media3Player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setPreferredAudioLanguage(audioLanguage)
            .setPreferredTextLanguage(subtitleLanguage.takeIf { subtitlesEnabled })
            .setSelectTextByDefault(subtitlesEnabled)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitleLanguage == null || subtitleLanguage == "off")
            .build()
        emitEvent("authorizing")
    }

    private fun failAdvertising() {
        // Tells adOpening that the ad failed before stop, whose releaseAds would otherwise run
        // first.
        adOpening.failed()
        media3Player.pause(); emitEvent("error", "advertising_failed"); stop()
        listener?.onError(PlaybackSessionException(
            "advertising_failed", "Advertising could not load. Check your connection and try again.",
        ))
    }

    /**
     * Sends the app event with position and duration in seconds, where negative unset values
     * become 0. Exceptions from the callback are swallowed, and a content report is always emitted
     * afterwards.
     */
    internal fun emitEvent(name: String, errorCode: String? = null) {
        val id = preparedContentId ?: return
        onEvent?.let {
            runCatching {
                it(
                    DrmXPlaybackEvent(
                        name,
                        id,
                        media3Player.currentPosition.coerceAtLeast(0) / 1_000.0,
                        media3Player.duration.coerceAtLeast(0) / 1_000.0,
                        preparedIsLive,
                        preparedIsOffline,
                        errorCode = errorCode,
                    ),
                )
            }
        }
        emitReport(name, "content", errorCode)
    }

    /** Binds the DRM-X player view that owns the native watermark overlay. */
    fun bindAdView(view: PlayerView?) {
        (watermarkView?.parent as? ViewGroup)?.removeView(watermarkView)
        // The previous overlay is detached and cleared before a new view is bound, so at most one
        // overlay draws.
        watermarkView?.configuration = null
        watermarkView = null
        adView = view
        // A view without an overlay frame gets no watermark view. A watermarked session would then
        // fail at its next prepare.
        view?.overlayFrameLayout?.let { overlay ->
            watermarkView = DrmXWatermarkView(view.context, media3Player).also {
                // The new overlay immediately takes the watermark of a session that is already
                // running.
                it.configuration = currentSession?.watermark
                overlay.addView(
                    it,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ),
                )
            }
        }
        // Removing the view during watermarked playback pauses it, so no unwatermarked frames are
        // shown.
        if (view == null && hasWatermark) media3Player.pause()
    }

    private fun sampleWatchTime() {
        val now = SystemClock.elapsedRealtime()
        // Each clock counts time only while the player is playing in its own mode, content or ad.
        val ads = isAdvertising || media3Player.isPlayingAd
        contentClock.sample(now, media3Player.isPlaying && !ads)
        adClock.sample(now, media3Player.isPlaying && ads)
    }

    private fun emitReport(name: String, category: String, errorCode: String? = null) {
        val id = preparedContentId ?: return
        sampleWatchTime()
        val ad = category == "ad"
        // Values are taken while the ad is still playing, because after it ends the player reports
        // content values.
        if (media3Player.isPlayingAd) {
            lastAdPosition = media3Player.currentPosition.coerceAtLeast(0)
            lastAdDuration = media3Player.duration.coerceAtLeast(0)
        }
        val position = when {
            // "adcomplete" reports the full ad duration as its position.
            ad && name == "adcomplete" -> lastAdDuration
            ad -> lastAdPosition
            else -> media3Player.contentPosition
        }
        val duration = if (ad) lastAdDuration else media3Player.contentDuration
        val event = DrmXReportEvent(
            playbackId = reportPlaybackId,
            sequence = ++reportSequence,
            platform = reportPlatform,
            category = category,
            name = name,
            contentId = id,
            positionSeconds = position.coerceAtLeast(0) / 1_000.0,
            durationSeconds = duration.coerceAtLeast(0) / 1_000.0,
            watchedSeconds = (if (ad) adClock else contentClock).seconds,
            adId = if (ad) adId else null,
            adBreakId = if (ad) adBreakId else null,
            adPosition = if (ad) adPosition else null,
            adCount = if (ad) adCount else null,
            errorCode = errorCode,
        )
        val now = SystemClock.elapsedRealtime()
        // The "authorizing" report starts a fresh accumulator that inherits the current background
        // state.
        if (name == "authorizing") quality = DrmXQualityAccumulator(event, now).also {
            it.suspended = hostStopped
        }
        // Key lifecycle reports push a sample immediately instead of waiting for the 15-second
        // tick.
        if (quality?.accept(event, now) == true &&
            name in setOf("authorizing", "play", "error", "stop", "complete", "aderror")
        ) emitQuality(now)
        onReport?.let { runCatching { it(event) } }
    }

    private fun emitQuality(now: Long) {
        qualityAt = now
        // qualityAt advances even when no sample is produced.
        val sample = quality?.snapshot(now) ?: return
        onQuality?.let { runCatching { it(sample) } }
        // Once a sample marks the end, no further samples are sent until the next "authorizing".
        if (sample.ended) {
            quality = null
        }
    }

    private fun beginAdBreak() {
        adRequestPending = false
        // Idempotent: CONTENT_PAUSE_REQUESTED and STARTED both call this, and only the first opens
        // the break.
        if (isAdvertising) return
        sampleWatchTime(); isAdvertising = true; adBreakSequence++
        adBreakId = "break-$adBreakSequence"; adId = null; adPosition = null; adCount = null
        lastAdPosition = 0; lastAdDuration = 0
        emitReport("adbreakstart", "ad")
    }

    private fun handleAdEvent(event: AdEvent) {
        // Ad events after release, or without a session, are ignored.
        if (released.get() || currentSession == null) return
        val name = event.type.name
        if (name == "LOADED") emitReport("adloaded", "ad")
        if (name == "CONTENT_RESUME_REQUESTED") adRequestPending = false
        if (name == "CLICKED") adClickAt = SystemClock.elapsedRealtime()
        if (name == "CONTENT_PAUSE_REQUESTED") beginAdBreak()
        if (name == "STARTED") {
            beginAdBreak()
            val imaAd = event.ad
            // An IMA ad id is used only if it is 1 to 128 characters from the allowed set.
            // Anything else is reported as "ad".
            val upstreamId = imaAd?.adId
                ?.takeIf { it.matches(Regex("[A-Za-z0-9_.:-]{1,128}")) }
                ?: "ad"
            // Pod positions are at least 1. An ad without pod info counts as 1 of 1.
            val position = max(1, imaAd?.adPodInfo?.adPosition ?: 1)
            // A repeated STARTED for the same break, position and id is dropped entirely.
            if (!adLedger.start("$adBreakId:$position:$upstreamId")) return
            sampleWatchTime()
            adId = upstreamId
            adPosition = position
            // The count is never below the position, so a position of 3 with a reported total of 2
            // gives 3.
            adCount = max(position, imaAd?.adPodInfo?.totalAds ?: 1)
            lastAdPosition = 0
            // The IMA duration is in seconds, so 15.5 becomes 15500 ms, and a missing duration
            // becomes 0.
            lastAdDuration = max(0L, ((imaAd?.duration ?: 0.0) * 1_000).toLong())
            emitReport("adstart", "ad")
            // STARTED counts as an impression unless the ledger has already accepted one for this
            // ad.
            if (adLedger.accept("adimpression")) emitReport("adimpression", "ad")
        }
        // IMA event names map to report names. The ledger suppresses repeats, so a second
        // IMPRESSION or COMPLETED is not reported.
        mapOf("IMPRESSION" to "adimpression", "FIRST_QUARTILE" to "adfirstquartile", "MIDPOINT" to "admidpoint",
            "THIRD_QUARTILE" to "adthirdquartile", "COMPLETED" to "adcomplete", "SKIPPED" to "adskip",
            "PAUSED" to "adpause", "RESUMED" to "adresume", "CLICKED" to "adclick")[name]?.let {
            if (adLedger.accept(it)) emitReport(it, "ad")
        }
        // The break ends only if one was open. The "ready" check is posted so it runs after the
        // player has switched back to content.
        if (name == "CONTENT_RESUME_REQUESTED" && isAdvertising) {
            emitReport("adbreakend", "ad"); isAdvertising = false; sampleWatchTime()
            progressHandler.post { readyAfterAd() }
        }
    }

    private fun readyAfterAd() {
        val info = currentInfo ?: return
        if (isAdvertising || media3Player.isPlayingAd ||
            media3Player.playbackState != Player.STATE_READY || readyEmitted
        ) return
        adRequestPending = false
        // Example: a saved 4000 ms on a 9000 ms item is not resumed, because 9000 is not greater
        // than 9000. On a 20000 ms item it seeks to 4000.
        pendingResume?.let { position ->
            pendingResume = null
            // Resume only when the saved position lies well inside the item.
            if (position >= 3_000 && media3Player.duration > position + 5_000 &&
                media3Player.isCurrentMediaItemSeekable
            ) media3Player.seekTo(position)
        }
        readyEmitted = true
        listener?.onReady(info); emitEvent("ready")
    }

    private fun releaseAds() {
        // An interrupted session-mandated ad counts as a failed ad opening.
        currentSession?.advertising?.takeIf { blocksPlaylistSelection }?.let {
            adOpening.failed()
        }
        adRequestPending = false; adClickAt = null
        // An open break is closed in the reports with "playback_stopped" before the state is
        // cleared.
        if (isAdvertising) emitReport("adbreakend", "ad", "playback_stopped")
        isAdvertising = false
        // The loader is detached from the player before it is released.
        adsLoader?.setPlayer(null)
        adsLoader?.release()
        adsLoader = null
    }

    companion object {
        /** Marks the window secure so protected frames are not captured. */
        @JvmStatic
        fun protectWindow(window: Window) {
            // FLAG_SECURE keeps window contents out of screenshots and non-secure displays.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
