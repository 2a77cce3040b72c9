/*
 * Wraps a DrmXPlayer core and its view into one main-thread controller that keeps the full
 * catalog, shows either all of it or only downloaded items, and starts playback through an
 * authentication provider or an offline delegate. Every asynchronous request captures the current
 * generation counter, and its callback is dropped once cancelPending has bumped that counter or
 * the player is closed. Online playback calls authorize and then finish, which prepares the core,
 * while offline playback may first renew the license and then open the local copy. A maintenance
 * loop runs every 15 seconds between onStart and onStop and renews overdue downloads when the
 * player is idle. Public methods call checkOpen, so they must run on the main looper and before
 * close.
 */
package com.bradavio.drmx.player

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/** Production owner for the DrmX player surface, playlist, workflows, and offline state machine. */
class DrmXUniversalPlayer(
    val view: DrmXUniversalPlayerView,
    private val endpoint: String,
    val storageNamespace: String,
    val configuration: DrmXPlayerConfiguration = DrmXPlayerConfiguration(),
    private val authenticate: DrmXAuthenticationProvider,
    val core: DrmXPlayer = DrmXPlayer(
        context = view.context,
        storageNamespace = storageNamespace
    ),
    val offline: DrmXOfflineDelegate? = null,
) : AutoCloseable {

    /**
     * Client used for the remote playlist and remote configuration requests.
     */
    private val backend = PlaybackSessionClient()
    var appUiOverrides: JSONObject = JSONObject()
    private val handler = Handler(Looper.getMainLooper())
    private var catalog: List<DrmXPlaylistItem> = emptyList()
    private var remoteRevision: String? = null
    /**
     * Bumped by cancelPending, so any callback that captured an older value becomes a no-op.
     */
    private var generation = 0L
    /**
     * Token for the prepareForOffline chain, so a cancelled chain stops at its next step.
     */
    private var bulkGeneration = 0L
    /**
     * Handle for the in-flight authorize, open or renew request, and cancelPending closes it.
     */
    private var pending: AutoCloseable? = null
    private var closed = false
    private var started = false
    private var message = "Ready"
    private var preparingOffline = false
    /**
     * Elapsed-realtime timestamps of the last renewal attempt per content id, read by renewalDue.
     */
    private val renewalAttempts = mutableMapOf<String, Long>()
    var renewing = false
        private set
    var offlineMode = false
        private set

    var onError: ((code: String, message: String) -> Unit)? = null
    var onPlaylistChanged: ((List<DrmXPlaylistItem>) -> Unit)? = null

    init {
        DrmXStorageScope.create(endpoint, "validation", "validation")
        // A view can have only one owner at a time, and close clears the claim.
        require(storageNamespace.isNotBlank() && view.owner == null)
        view.owner = this
        core.onPlayerExperience = ::applyExperience
        core.preferences = configuration.preferences
        core.playbackDefaults = configuration.playback
        core.adsConfiguration = configuration.ads
        view.playerView.storageNamespace = storageNamespace
        view.playerView.uiConfiguration = configuration.ui
        view.playerView.autoPlayNext = configuration.playback.autoNext
        view.playerView.bind(core)
        view.playerView.onPlayRequested = { play() }
        view.playerView.onPlaylistItemRequested = { play() }
        view.playerView.onPlaylistChanged = { refresh() }
        // Writes the view's new order back into the catalog, filling the slots of the reordered
        // ids in sequence and leaving hidden entries in place. For example, catalog [A,B,C,D] with
        // visible order [C,A] becomes [C,B,A,D].
        view.playerView.onPlaylistOrderChanged = { newIds ->
            val wanted = newIds.toSet()
            val iterator = newIds.iterator()
            val reordered = view.playerView.playlist.items.associateBy { it.contentId }
            catalog = catalog.map { if (it.contentId in wanted) reordered.getValue(iterator.next()) else it }
            onPlaylistChanged?.invoke(items)
        }
        view.playerView.onUiConfigurationChanged = { refresh() }
        core.listener = object : DrmXPlayerListener {
            override fun onAuthorizing(contentId: String) {
                view.playerView.preparing = true
            }

            override fun onReady(info: DrmXPlaybackInfo) {
                view.playerView.preparing = false
                message = "Ready"
                refresh()
            }

            override fun onStopped() {
                view.playerView.preparing = false
                refresh()
            }

            override fun onError(error: PlaybackSessionException) {
                fail(error.code, DrmXDiagnosticLog.userMessage(error))
            }
        }
        refresh()
    }

    /**
     * The visible playlist lives in the view and can be the downloaded-only subset, whereas items
     * is a copy of the full catalog.
     */
    val playlist: DrmXPlaylist get() = view.playerView.playlist
    val selectedItem: DrmXPlaylistItem? get() = playlist.selectedItem
    val items: List<DrmXPlaylistItem> get() = catalog.toList()
    /**
     * True during a renewal or a bulk offline preparation, and while true it blocks play and
     * setOfflineMode.
     */
    val offlineOperation: Boolean get() = renewing || preparingOffline

    fun refreshRemotePlaylist(
        playlistEndpoint: String,
        platform: String,
        viewerHeaders: Map<String, String>,
        completion: (Result<Unit>) -> Unit = {},
    ) {
        // Captures the generation so a result arriving after a cancel or a newer load is ignored
        // and completion is never called.
        checkOpen(); val captured = generation
        backend.playlist(playlistEndpoint, platform, viewerHeaders) { result ->
            if (closed || generation != captured) return@playlist
            completion(result.map { replacePlaylist(it) })
        }
    }

    fun refreshRemoteConfiguration(
        configurationEndpoint: String,
        capabilities: PlaybackPlatformCapabilities,
        viewerHeaders: Map<String, String>,
        completion: (Result<Unit>) -> Unit = {},
    ) {
        checkOpen(); val captured = generation
        // With no selected item it returns without calling completion.
        val contentId = selectedItem?.contentId ?: return
        backend.playerConfiguration(configurationEndpoint, contentId, capabilities, viewerHeaders) { result ->
            if (closed || generation != captured) return@playerConfiguration
            completion(result.map { configuration ->
                applyExperience(configuration.getJSONObject("playerExperience"))
            })
        }
    }

    /**
     * Applies a remote or core-supplied experience, merged with appUiOverrides. The UI, playback
     * defaults, auto-next, shuffle and repeat are all updated together.
     */
    fun applyExperience(value: JSONObject) {
        val experience = DrmXRemoteExperience.resolve(value, appUiOverrides)
        val revision = value.optString("revision").takeIf { it.isNotEmpty() }
        // Skips a repeated non-empty revision. An empty or missing revision becomes null, so such
        // payloads are always applied.
        if (revision != null && revision == remoteRevision) return
        remoteRevision = revision
        updateUi(experience.ui)
        core.playbackDefaults = experience.playback
        view.playerView.autoPlayNext = experience.playback.autoNext
        setShuffle(experience.playback.shuffle)
        setRepeat(experience.playback.repeat)
    }
    fun loadPlaylist(items: List<DrmXPlaylistItem>, startIndex: Int = 0) {
        // The playlist is built and discarded, so only whatever its constructor rejects takes
        // effect.
        checkOpen(); DrmXPlaylist(items, startIndex)
        // An empty list is accepted only with startIndex 0. Otherwise the index must be in range,
        // so for 3 items, 3 is rejected and 0 to 2 are accepted.
        require(items.isEmpty() && startIndex == 0 || startIndex in items.indices)
        // Cancels the old item's requests before swapping, and always returns to online mode.
        cancelPending(); catalog = items.toList(); offlineMode = false
        view.playerView.setPlaylist(items, startIndex)
        playlist.reorder(items.map { it.contentId })
        if (items.isNotEmpty()) playlist.select(startIndex)
        // Shuffle is enabled only when both the playback configuration and the UI configuration
        // allow it.
        view.playerView.shuffle = configuration.playback.shuffle && configuration.ui.allowShuffle
        view.playerView.repeat = configuration.playback.repeat
        message = "Ready"; refresh(); onPlaylistChanged?.invoke(this.items)
        // Autoplay starts only after the callbacks above have seen the new list.
        if (configuration.playback.autoplay && items.isNotEmpty()) play()
    }

    /** Replaces the catalog, keeping the current item loaded while it stays visible. */
    fun replacePlaylist(items: List<DrmXPlaylistItem>) {
        checkOpen(); DrmXPlaylist(items)
        val current = selectedItem
        // In offline mode the view gets only downloaded items, while catalog keeps everything.
        val visible = if (offlineMode) items.filter { offline?.isDownloaded(it.contentId) == true } else items
        val currentStillVisible = current != null && visible.any {
            it.contentId == current.contentId && it.contentType == current.contentType
        }
        // Cancel pending work unless the current item is still part of the visible list.
        if (!currentStillVisible) cancelPending()
        // The catalog is stored unfiltered, so leaving offline mode can restore hidden items.
        catalog = items.toList()
        view.playerView.replacePlaylist(visible)
        refresh()
        onPlaylistChanged?.invoke(this.items)
    }

    fun add(item: DrmXPlaylistItem) = insert(catalog.size, item)
    fun insert(index: Int, item: DrmXPlaylistItem) {
        // An index equal to the size appends, which is how add works.
        require(index in 0..catalog.size)
        val next = catalog.toMutableList().also { it.add(index, item) }
        replacePlaylist(next)
    }
    fun remove(contentId: String): Boolean {
        // Removes every entry with the id, and returns false without touching the playlist when
        // none matches.
        if (catalog.none { it.contentId == contentId }) return false
        replacePlaylist(catalog.filterNot { it.contentId == contentId }); return true
    }
    fun clear() = replacePlaylist(emptyList())
    fun next() { checkOpen(); view.playerView.next() }
    fun previous() { checkOpen(); view.playerView.previous() }
    fun select(index: Int) { checkOpen(); view.playerView.playPlaylistItem(index) }
    fun move(contentId: String, to: Int): Boolean = view.playerView.movePlaylistItem(contentId, to)
    fun setShuffle(enabled: Boolean) { checkOpen(); view.playerView.shuffle = enabled }
    fun setRepeat(mode: String) { checkOpen(); view.playerView.repeat = mode }

    fun updateUi(configuration: DrmXPlayerUiConfiguration) {
        checkOpen(); view.playerView.uiConfiguration = configuration; refresh()
    }

    /**
     * Starts or resumes the selected item, doing nothing while selection is disabled or an offline
     * operation runs.
     */
    fun play() {
        checkOpen(); val item = selectedItem ?: return
        if (!view.playerView.playlistSelectionEnabled || offlineOperation) return
        // Media already loaded in the core is resumed without authorizing again.
        if (core.media3Player.mediaItemCount > 0) { core.play(); return }
        cancelPending(); val captured = generation
        message = if (offlineMode) "Opening downloaded video…" else "Authorizing…"
        // The single-element array is shared with finish so only the first result for this attempt
        // is handled.
        view.playerView.preparing = true; refresh(); val done = booleanArrayOf(false)
        try {
            val provider = offline as? DrmXOfflineRenewalDelegate
            // In offline mode an overdue license is renewed first, and the local copy is opened
            // only after the renewal callback, whatever its result.
            if (offlineMode && configuration.offline.autoRenewWhenOnline && provider?.canRenew == true &&
                renewalDue(item.contentId)) {
                renewalAttempts[item.contentId] = android.os.SystemClock.elapsedRealtime()
                pending = provider.renew(item, configuration.offline, false) {
                    handler.post {
                        if (closed || generation != captured) return@post
                        openLocal(item, captured, done)
                    }
                }
            } else if (offlineMode) openLocal(item, captured, done)
            else pending = authenticate.authorize(item) { result -> finish(captured, done, item, result) }
            // Without a delegate, openLocal leaves pending null and the error is reported here.
            if (offlineMode && offline == null)
                fail("offline_unavailable", "Offline playback is not configured.")
        } catch (_: Exception) {
            // Provider failures must not crash the host.
            fail("authentication_failed", "Playback could not start. Try again.")
        }
    }

    /**
     * Handles an authorize or open result on the main thread. Success prepares the core, with
     * offline playback data in offline mode or request headers online.
     */
    private fun finish(captured: Long, done: BooleanArray, item: DrmXPlaylistItem, result: Result<Any?>) {
        handler.post {
            // Stale results (closed, newer generation, or already handled) are dropped.
            if (closed || generation != captured || done[0]) return@post
            done[0] = true; pending = null; if (result.isSuccess) try {
                if (offlineMode) core.prepareOffline(result.getOrThrow() as DrmXOfflinePlayback)
                else {
                    @Suppress("UNCHECKED_CAST")
                    val headers = result.getOrThrow() as Map<String, String>
                    core.prepare(endpoint, item.contentId,
                        DrmXCapabilities.playbackCapabilities("android", view.resources.displayMetrics, null),
                        item.contentType, headers, advertising = item.advertising)
                }
            } catch (_: Exception) { fail("playback_prepare_failed", "Playback could not start. Try again.") }
            // Error code and text depend on the mode at the time the result arrives.
            if (result.isFailure) fail(
                if (offlineMode) "offline_open_failed" else "authentication_failed",
                if (offlineMode) "Downloaded playback failed. You can stay offline or try online playback."
                else "Sign in and try again."
            )
        }
    }

    private fun openLocal(item: DrmXPlaylistItem, captured: Long, done: BooleanArray) {
        pending = offline?.open(item) { result -> finish(captured, done, item, result) }
    }
    fun pause() { checkOpen(); cancelPending(); core.pause(); view.playerView.preparing = false }
    fun stop() { checkOpen(); cancelPending(); core.stop() }
    fun onStart() {
        // Removes any queued maintenance run before posting so repeated onStart calls keep a
        // single loop.
        checkOpen(); core.onHostStarted(); started = true; handler.removeCallbacks(maintenance)
        handler.post(maintenance)
    }
    /**
     * Stopping the host cancels the maintenance loop and any pending request, and is ignored after
     * close.
     */
    fun onStop() { if (!closed) { started = false; handler.removeCallbacks(maintenance); pause(); core.onHostStopped() } }
    /**
     * Auto-renews at most one overdue downloaded item per run, and only when nothing is loaded,
     * pending or renewing. It then reschedules itself 15 seconds later.
     */
    private val maintenance = object : Runnable { override fun run() {
        if (closed || !started) return
        val provider = offline as? DrmXOfflineRenewalDelegate
        if (configuration.offline.autoRenewWhenOnline && provider?.canRenew == true && !offlineOperation &&
            pending == null && core.media3Player.mediaItemCount == 0) {
            val due = catalog.firstOrNull { provider.isDownloaded(it.contentId) &&
                renewalDue(it.contentId) }
            if (due != null) renewDownload(due.contentId, false)
        }
        handler.postDelayed(this, 15_000)
    } }

    /**
     * An id never attempted is due at once. With retryIntervalSeconds 300 and an attempt at
     * 1,000,000 ms elapsed, it is due again from 1,300,000 ms.
     */
    private fun renewalDue(contentId: String): Boolean {
        val last = renewalAttempts[contentId] ?: return true
        return android.os.SystemClock.elapsedRealtime() - last >= configuration.offline.retryIntervalSeconds * 1000L
    }

    /**
     * Renews one downloaded item's license. Without a renewal-capable delegate, an unknown id, or
     * a renewal already running, it reports failure through message and completion.
     */
    fun renewDownload(
        contentId: String? = selectedItem?.contentId,
        force: Boolean = true,
        completion: (Result<Unit>) -> Unit = {},
    ) {
        checkOpen(); val provider = offline as? DrmXOfflineRenewalDelegate
        val item = catalog.firstOrNull { it.contentId == contentId }
        if (provider == null || item == null || renewing || !provider.canRenew) {
            message = "Connect and sign in to renew this download."; refresh()
            completion(Result.failure(IllegalStateException(message))); return
        }
        // Leaves the bulk token alone so a prepareForOffline chain that calls this keeps running.
        cancelPending(false); val captured = generation
        renewalAttempts[item.contentId] = android.os.SystemClock.elapsedRealtime()
        renewing = true; message = "Checking downloaded license…"; refresh()
        // The renewal starts only after the core has stopped for the license operation, and a
        // cancel in the meantime drops it.
        core.stopForOfflineLicenseOperation {
            if (closed || generation != captured) return@stopForOfflineLicenseOperation
            try {
                pending = provider.renew(item, configuration.offline, force) { result ->
                    handler.post {
                        if (closed || generation != captured) return@post
                        pending = null; renewing = false
                        message = if (result.isSuccess) "Downloaded license ready."
                        else "License renewal failed. Existing media is retained."
                        refresh(); completion(result)
                    }
                }
            } catch (error: Exception) {
                // A synchronous throw from renew clears the flag and fails completion directly.
                renewing = false; message = "License renewal failed."
                refresh(); completion(Result.failure(error))
            }
        }
    }

    /** Sequentially renews every downloaded catalog item. */
    fun prepareForOffline(completion: (Map<String, Result<Unit>>) -> Unit = {}) {
        checkOpen(); if (offlineOperation) return
        // Each call starts a new bulk token, and cancelPending with its default argument
        // invalidates it.
        preparingOffline = true; bulkGeneration++; val captured = bulkGeneration
        val ids = catalog.filter { offline?.isDownloaded(it.contentId) == true }.map { it.contentId }
        val results = linkedMapOf<String, Result<Unit>>()
        fun next(index: Int) {
            if (closed || captured != bulkGeneration) return
            if (index == ids.size) {
                preparingOffline = false; refresh(); completion(results.toMap()); return
            }
            renewDownload(ids[index], false) { result ->
                results[ids[index]] = result; handler.post { next(index + 1) }
            }
        }
        next(0)
    }

    fun setOfflineMode(enabled: Boolean) {
        // Ignored during offline operations, while selection is blocked by the view or the core,
        // or when offline mode is requested without a delegate.
        checkOpen(); if (offlineOperation || !view.playerView.playlistSelectionEnabled || core.blocksPlaylistSelection || enabled && offline == null) return
        val filtered = catalog.filter { !enabled || offline?.isDownloaded(it.contentId) == true }
        if (enabled && filtered.isEmpty()) { message = "Download a video first."; refresh(); return }
        // Stops playback before switching, and the earlier selection is kept only if it is still
        // in the new list.
        val selected = selectedItem?.contentId; stop(); offlineMode = enabled
        view.playerView.replacePlaylist(filtered)
        filtered.indexOfFirst { it.contentId == selected }.takeIf { it >= 0 }?.let(playlist::select)
        message = "Ready"; refresh()
    }

    fun refreshDownloads() {
        checkOpen(); if (offlineMode) {
            val filtered = catalog.filter { offline?.isDownloaded(it.contentId) == true }
            // Deleting the last download leaves offline mode, while otherwise the downloaded list
            // is re-filtered.
            if (filtered.isEmpty()) setOfflineMode(false) else view.playerView.replacePlaylist(filtered)
        }
        refresh()
    }

    internal fun downloadCurrent() { selectedItem?.let { offline?.download(it) }; refresh() }
    internal fun removeDownload(item: DrmXPlaylistItem) {
        // Selection stays disabled until the delegate reports the removal, on success and on
        // failure.
        cancelPending(); view.playerView.playlistSelectionEnabled = false
        core.stopForOfflineLicenseOperation {
            if (!closed) offline?.remove(item) { result ->
                handler.post {
                    if (closed) return@post
                    view.playerView.playlistSelectionEnabled = true
                    if (result.isSuccess) { message = "Download deleted."; refreshDownloads() }
                    if (result.isFailure) fail("download_delete_failed", "The download could not be deleted. Try again.")
                }
            }
        }
    }

    /**
     * Reports an error to the view and to onError. In offline mode, with the view attached, it
     * also offers a dialog whose positive button switches online and retries play.
     */
    private fun fail(code: String, text: String) {
        view.playerView.preparing = false; message = text; refresh(); onError?.invoke(code, text)
        if (offlineMode && view.isAttachedToWindow) AlertDialog.Builder(view.context)
            .setTitle("Offline playback error").setMessage(text)
            .setNegativeButton("Stay offline", null)
            .setPositiveButton("Go online") { _, _ -> setOfflineMode(false); play() }
            .show()
    }

    private fun refresh() { if (!closed) view.render(configuration, message) }
    /**
     * Invalidates every captured callback and closes the pending request. By default it also ends
     * any bulk offline preparation.
     */
    private fun cancelPending(cancelBulk: Boolean = true) {
        generation++; pending?.close(); pending = null; renewing = false
        if (cancelBulk) { preparingOffline = false; bulkGeneration++ }
    }
    private fun checkOpen() {
        // Throws IllegalStateException off the main thread or after close.
        check(Looper.myLooper() == Looper.getMainLooper()); check(!closed)
    }

    override fun close() {
        // A second close returns early. The remaining checks run first, and closed is set only at
        // the end, after the core, backend and all callbacks are released.
        if (closed) return; checkOpen(); started = false; handler.removeCallbacks(maintenance); cancelPending(); view.playerView.unbind()
        core.close(); backend.close(); core.onPlayerExperience = null; core.onEvent = null; core.onReport = null
        core.onQuality = null; core.listener = null; view.playerView.onPlayRequested = null
        view.playerView.onPlaylistItemRequested = null; view.playerView.onPlaylistChanged = null
        view.playerView.onPlaylistOrderChanged = null; view.playerView.onUiConfigurationChanged = null
        view.owner = null; onError = null; onPlaylistChanged = null; closed = true
    }
}
