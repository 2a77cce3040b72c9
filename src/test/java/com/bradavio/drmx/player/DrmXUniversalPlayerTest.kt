/*
 * Drives DrmXUniversalPlayer end to end under Robolectric against StubServer. It covers
 * authorization, playback, playlist editing, remote configuration, offline downloads, layout
 * variants and lifecycle. Every player comes from player(), which sets a new
 * DrmXUniversalPlayerView as the activity's content, records error codes in errors and registers
 * the player so tearDown closes it. The shared provider logs each requested content id in asked.
 * It either answers at once or, when deferred is set, keeps the callback in answer so a test
 * decides when and how authorization ends. Asynchronous steps are awaited with idleUntil, and
 * tearDown resets the server experience with null.
 */
package com.bradavio.drmx.player

import android.app.Activity
import android.app.AlertDialog
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.bradavio.drmx.stubs.device.DeviceStandIns
import com.bradavio.drmx.stubs.server.StubServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class DrmXUniversalPlayerTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own set-up activity,
     * server handle and empty lists.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = StubServer.start()
    /**
     * The tests rely on this order: items[0] to items[4] are vod-plain, vod-heartbeat, vod-ads,
     * vod-watermark and vod-short.
     */
    private val items = StubServer.CATALOGUE.map { DrmXPlaylistItem(it.id(), it.title()) }
    /**
     * Every player built through player() lands here and is closed in tearDown, even when a test
     * fails.
     */
    private val players = mutableListOf<DrmXUniversalPlayer>()
    /**
     * Content ids in the order the provider was asked, so its size counts authorizations and its
     * contents show which item each one was for.
     */
    private val asked = mutableListOf<String>()
    /**
     * Only the error code is kept; most tests end by asserting this stays empty.
     */
    private val errors = mutableListOf<String>()
    /**
     * Counts how often a handle returned by the provider was closed, which is how a cancelled
     * pending authorization shows up.
     */
    private var cancelled = 0

    /** The caller's provider: answers at once, or holds the answer in [answer] when [deferred]. */
    private var deferred = false
    /**
     * Each deferred request overwrites this, so calling it always answers the most recent request.
     */
    private var answer: ((Result<Map<String, String>>) -> Unit)? = null
    /**
     * Each call returns a handle whose close increments cancelled, so the player can drop a
     * request it no longer wants.
     */
    private val provider = DrmXAuthenticationProvider { item, callback ->
        asked += item.contentId
        // The immediate answer carries an X-Viewer header that the player forwards to the server's
        // session request.
        if (deferred) answer = callback else callback(Result.success(mapOf("X-Viewer" to "viewer-1")))
        AutoCloseable { cancelled++ }
    }

    @Before fun setUp() = DeviceStandIns.install()
    /**
     * Closing each player releases it, and experience(null) drops any configuration a test gave
     * the server.
     */
    @After fun tearDown() { players.forEach { it.close() }; server.experience(null) }

    /**
     * Each call replaces the activity's content view with a new one, but earlier players stay open
     * until tearDown, so several players can coexist in one test.
     */
    private fun player(
        configuration: DrmXPlayerConfiguration = DrmXPlayerConfiguration(),
        offline: DrmXOfflineDelegate? = null,
        namespace: String = "viewer-a",
    ) = DrmXUniversalPlayer(DrmXUniversalPlayerView(activity).also(activity::setContentView), StubServer.SESSION,
        namespace, configuration, provider, offline = offline).also { players += it; it.onError = { code, _ -> errors += code } }

    /**
     * The media3 player inside the core, used to read playback state and the loaded media items.
     */
    private val DrmXUniversalPlayer.media get() = core.media3Player
    /**
     * True only while playback is actually running on the item with that media id; a paused or
     * merely loaded item counts as false.
     */
    private fun DrmXUniversalPlayer.playing(id: String) = media.isPlaying && media.currentMediaItem?.mediaId == id
    /**
     * The content ids of the playlist being played, which in offline mode can be shorter than
     * items.
     */
    private val DrmXUniversalPlayer.ids get() = playlist.items.map { it.contentId }
    /**
     * Flattens the view tree depth first, parent before children, including views that are not
     * visible.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * single throws unless exactly one TextView has this exact text, so each lookup also checks
     * that the label is unique.
     */
    private fun View.text(text: String) = all().filterIsInstance<TextView>().single { it.text == text }
    /**
     * Matches on part of the content description, so a prefix such as "Shuffle: " finds the button
     * whatever state it shows.
     */
    private fun View.described(text: String) = all().first { it.contentDescription?.contains(text) == true }
    private fun DrmXUniversalPlayer.switch() = view.all().filterIsInstance<Switch>().single()
    /**
     * The visibility of media3's previous-item button inside the PlayerView that is the first
     * child of playerView.
     */
    private fun DrmXUniversalPlayer.navigation() = (view.playerView.getChildAt(0) as PlayerView)
        .findViewById<View>(androidx.media3.ui.R.id.exo_prev)!!.visibility

    @Test
    fun loadedPlaylistPlaysThroughTheStubServerAndTheNextItemPlays() {
        val player = player()
        player.loadPlaylist(items.take(2))
        player.play()
        // The provider answers at once, so play() reaches playback without any deferred step.
        idleUntil { player.playing("vod-plain") }
        player.next()
        idleUntil { player.playing("vod-heartbeat") }
        // Each item is authorized exactly once: once for the first play and once for next().
        assertEquals(listOf("vod-plain", "vod-heartbeat"), asked)
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun playAuthorizesThenPreparesResumesKeepsTheLoadedItemAdvancesAndReportsProviderFailures() {
        // The experience turns on autoNext from the backend's playback defaults, which is used
        // later in this test.
        server.experience("""{"playback":{"autoNext":true}}""")
        deferred = true
        val player = player(DrmXPlayerConfiguration(playback = DrmXPlaybackDefaults(autoplay = true)))
        player.loadPlaylist(items.take(3))
        // autoplay asked the provider; nothing is prepared until it answers.
        assertEquals(listOf("vod-plain"), asked)
        // No media item is loaded while authorization is pending.
        assertEquals(0, player.media.mediaItemCount)
        assertEquals(View.VISIBLE, player.view.text("Authorizing…").visibility)
        assertTrue(player.view.playerView.preparing)
        // Answering the held callback lets the player prepare and start the item.
        answer!!(Result.success(mapOf("X-Viewer" to "viewer-1")))
        idleUntil { player.playing("vod-plain") }
        // The stream URL is built from ORIGIN plus /media/<contentId>/manifest.mpd.
        assertEquals("${StubServer.ORIGIN}/media/vod-plain/manifest.mpd", player.media.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The provider's header reaches the server's session request, which records it under the
        // key X-viewer.
        assertEquals(listOf("viewer-1"), server.lastSession().getJSONObject("headers").getJSONArray("X-viewer").let { h -> List(h.length()) { h.getString(it) } })
        assertFalse(player.view.playerView.preparing)

        player.pause(); assertFalse(player.media.playWhenReady)
        player.play(); idleUntil { player.playing("vod-plain") }
        assertEquals("a second play resumes without authorizing", 1, asked.size)

        // The loaded item stays loaded while the new list still holds it.
        player.replacePlaylist(listOf(items[4], items[0], items[1]))
        // The new list is vod-short, vod-plain and vod-heartbeat; vod-plain is still in it, so it
        // stays selected and keeps playing.
        assertEquals("vod-plain", player.selectedItem?.contentId)
        assertTrue(player.playing("vod-plain"))

        // autoNext (from the backend's playback defaults) moves on when the item ends.
        idleUntil(30_000) { asked.size == 2 }
        assertEquals("vod-heartbeat", asked[1])
        // answer now holds the vod-heartbeat request, and an empty header map is still a success.
        answer!!(Result.success(emptyMap()))
        idleUntil { player.playing("vod-heartbeat") }

        player.replacePlaylist(items.take(1))
        // The new list holds only vod-plain, so the playing vod-heartbeat is gone and the media
        // player is emptied.
        assertEquals(0, player.media.mediaItemCount)

        // A failed authorization is reported as authentication_failed, shows a sign-in message and
        // leaves nothing loaded.
        player.play(); answer!!(Result.failure(IllegalStateException("signed out")))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("authentication_failed"), errors)
        assertEquals(View.VISIBLE, player.view.text("Sign in and try again.").visibility)
        assertEquals(0, player.media.mediaItemCount)
    }

    @Test
    fun playlistEditsSelectionMovesShuffleAndRepeatAreReportedAndKeptPerNamespace() {
        deferred = true
        // A separate namespace, so the order, shuffle and repeat stored here are read back later
        // only by players that share it.
        val player = player(namespace = "edits")
        val reported = mutableListOf<List<String>>()
        player.onPlaylistChanged = { list -> reported += list.map { it.contentId } }
        // startIndex 1 selects vod-heartbeat, and since nothing plays yet the provider is not
        // asked.
        player.loadPlaylist(items.take(3), startIndex = 1)
        assertEquals("vod-heartbeat", player.selectedItem?.contentId)
        player.add(items[3]); player.insert(0, items[4])
        // Worked case: plain, heartbeat, ads, then add appends watermark and insert(0) puts short
        // first.
        assertEquals(listOf("vod-short", "vod-plain", "vod-heartbeat", "vod-ads", "vod-watermark"), reported.last())
        // The first remove finds vod-plain and returns true; the second finds nothing and returns
        // false.
        assertTrue(player.remove("vod-plain")); assertFalse(player.remove("vod-plain"))
        assertEquals(listOf("vod-short", "vod-heartbeat", "vod-ads", "vod-watermark"), player.ids)
        // Removing an item before the selection keeps the same item selected.
        assertEquals("vod-heartbeat", player.selectedItem?.contentId)
        assertEquals(emptyList<String>(), asked)

        player.select(0); player.next(); player.previous()
        // select, next and previous each ask the provider, even though the deferred answers never
        // arrive.
        assertEquals(listOf("vod-short", "vod-heartbeat", "vod-short"), asked)
        player.view.described("Play Advertised VOD").performClick()
        assertEquals("a tap on a row plays it", "vod-ads", asked.last())
        player.clear()
        assertEquals(emptyList<String>() to null, player.items to player.selectedItem)

        // The reload starts from plain, heartbeat, ads, watermark; move puts vod-ads first, giving
        // ads, plain, heartbeat, watermark.
        player.loadPlaylist(items.take(4))
        assertTrue(player.move("vod-ads", 0))
        player.view.described("Reorder Plain VOD").performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Menu item 1 moves vod-plain one place down, giving ads, heartbeat, plain, watermark.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(1)) // Move down
        // The panel's private drag payload is built by reflection, so the drop handler sees
        // vod-watermark as the dragged item.
        val drag = Class.forName("com.bradavio.drmx.player.DrmXPlaylistPanel\$CatalogDrag").declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(player.view.playlistPanel, "vod-watermark")
        val target = player.view.described("Play Advertised VOD")
        // A drag start followed by a drop on the vod-ads row puts vod-watermark in front of it.
        listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP)
            .forEach { target.dispatchDragEvent(DragEvent.obtain(it, 0f, 0f, 0f, 0f, 0, drag, null, null, null, null, true)) }
        ShadowLooper.idleMainLooper()
        // The combined result of the move, the menu step and the drop.
        val moved = listOf("vod-watermark", "vod-ads", "vod-heartbeat", "vod-plain")
        assertEquals(moved, player.ids)
        assertEquals(moved, reported.last())
        assertEquals(moved, player.items.map { it.contentId })

        player.view.described("Shuffle: Off").performClick()
        assertTrue(player.playlist.shuffle)
        assertNotNull(player.view.described("Shuffle: On"))
        // Two taps on the repeat button leave it at one.
        repeat(2) { player.view.described("Repeat: ").performClick() }
        assertEquals("one", player.playlist.repeat)
        // Another player in the same namespace reads the stored order, shuffle and repeat back.
        val same = player(namespace = "edits").view.playerView.apply { setPlaylist(items.take(4)) }
        assertEquals(moved, same.playlist.items.map { it.contentId })
        assertEquals(true to "one", same.playlist.shuffle to same.playlist.repeat)
        // A different namespace has no stored state, so the list stays as given and shuffle is
        // off.
        val other = player(namespace = "others").view.playerView.apply { setPlaylist(items.take(4)) }
        assertEquals(items.take(4), other.playlist.items)
        assertFalse(other.playlist.shuffle)

        // The setters override the stored state, and the repeat button's description follows.
        player.setShuffle(false); player.setRepeat("all")
        assertEquals(false to "all", player.playlist.shuffle to player.playlist.repeat)
        assertNotNull(player.view.described("Repeat: All"))
    }

    @Test
    fun remotePlaylistAndConfigurationComeFromTheBackendAndARepeatedRevisionIsSkipped() {
        val player = player()
        val results = mutableListOf<Result<Unit>>()
        player.refreshRemotePlaylist(StubServer.PLAYLIST, "android", mapOf("Authorization" to "Bearer viewer")) { results += it }
        idleUntil { results.size == 1 }
        // The whole catalogue replaces the list and its first item is selected.
        assertEquals(StubServer.CATALOGUE.map { it.id() }, player.items.map { it.contentId })
        assertEquals("vod-plain", player.selectedItem?.contentId)

        // The backend sets the theme, renames Playlist to Queue, hides shuffle and sets the
        // playback defaults.
        server.experience("""{"ui":{"theme":"light","labelOverrides":{"Playlist":"Queue"},"hiddenControls":["shuffle"]},
            "playback":{"autoNext":true,"repeat":"all","shuffle":true,"qualityHeight":360}}""")
        val capabilities = DrmXCapabilities.playbackCapabilities("android", activity.resources.displayMetrics)
        // Each call adds exactly one entry to results, so the waits below count to 2, 3 and 4.
        val refresh = { player.refreshRemoteConfiguration(StubServer.CONFIGURATION, capabilities, emptyMap()) { results += it } }
        refresh(); idleUntil { results.size == 2 }
        assertTrue(results.all { it.isSuccess })
        val ui = player.view.playerView.uiConfiguration
        assertEquals(DrmXPlayerTheme.light, ui.theme)
        assertEquals(View.VISIBLE, player.view.text("Queue").visibility)
        assertEquals(View.GONE, player.view.described("Shuffle: ").visibility)
        assertEquals(360, player.core.playbackDefaults.qualityHeight)
        assertTrue(player.view.playerView.autoPlayNext)
        assertEquals(true to "all", player.playlist.shuffle to player.playlist.repeat)

        // The server experience is unchanged, so the local repeat value survives this refresh.
        player.setRepeat("one"); refresh(); idleUntil { results.size == 3 }
        assertEquals("the same revision is not applied again", "one", player.playlist.repeat)
        // A new experience with only repeat set applies repeat off, and the theme goes back to
        // midnight because it names none.
        server.experience("""{"playback":{"repeat":"off"}}""")
        refresh(); idleUntil { results.size == 4 }
        assertEquals("off", player.playlist.repeat)
        assertEquals(DrmXPlayerTheme.midnight, player.view.playerView.uiConfiguration.theme)
    }

    /** The caller's downloads: licences through a real DrmXOfflineManager, renewals answered by [renewal]. */
    private inner class Downloads(private val manager: DrmXOfflineManager? = null) : DrmXOfflineRenewalDelegate {
        /**
         * Keeps insertion order and no duplicates, which fixes the order of the maintenance
         * renewals below.
         */
        val downloaded = linkedSetOf<String>()
        val calls = mutableListOf<String>()
        /**
         * Returned by every renew call; tests switch it between success and failure.
         */
        var renewal = Result.success(Unit)
        override val canRenew = true
        override fun isDownloaded(contentId: String) = contentId in downloaded
        override fun state(contentId: String) = if (contentId in downloaded) "Downloaded" else null
        override fun open(item: DrmXPlaylistItem, callback: (Result<DrmXOfflinePlayback>) -> Unit): AutoCloseable? {
            // Answers synchronously with the manager's playback, catching any thrown error as a
            // failure, and returns no handle to cancel.
            calls += "open ${item.contentId}"; callback(runCatching { manager!!.createPlayback(item.contentId) }); return null
        }
        override fun download(item: DrmXPlaylistItem) {
            calls += "download ${item.contentId}"
            // The content is marked downloaded only once the licence request succeeds, which the
            // test waits for.
            manager!!.acquireLicense(StubServer.SESSION, item.contentId,
                WidevineCapabilities.offlinePlaybackCapabilities("android", activity.resources.displayMetrics)) {
                if (it.isSuccess) downloaded += item.contentId
            }
        }
        override fun remove(item: DrmXPlaylistItem, callback: (Result<Unit>) -> Unit) {
            calls += "remove ${item.contentId}"; downloaded -= item.contentId; callback(Result.success(Unit))
        }
        override fun renew(item: DrmXPlaylistItem, configuration: DrmXOfflineConfiguration, force: Boolean, callback: (Result<Unit>) -> Unit): AutoCloseable? {
            // The force flag is recorded so tests can tell an explicit renewal from a routine one.
            calls += "renew ${item.contentId} $force"; callback(renewal); return null
        }
    }

    @Test
    fun offlineModeOpensDownloadsThroughTheDelegateAndItsButtonsDownloadRenewAndDelete() {
        val manager = DrmXOfflineManager(activity, storageNamespace = "offline-ui")
        val downloads = Downloads(manager)
        val player = player(DrmXPlayerConfiguration(offline = DrmXOfflineConfiguration(retryIntervalSeconds = 60)), downloads)
        player.loadPlaylist(items.take(3))
        val view = player.view
        // Turning offline mode on with nothing downloaded is refused and a hint is shown.
        player.switch().performClick()
        assertFalse("nothing downloaded yet", player.offlineMode)
        assertEquals(View.VISIBLE, view.text("Download a video first.").visibility)

        (view.text("Download") as Button).performClick()
        idleUntil { "vod-plain" in downloads.downloaded }
        // The player re-reads the delegate's download states before offline mode is tried again.
        player.refreshDownloads()
        player.switch().performClick()
        assertTrue(player.offlineMode && player.switch().isChecked)
        // Offline playback lists only vod-plain, while items still holds all three entries.
        assertEquals(listOf("vod-plain"), player.ids)
        assertEquals(3, player.items.size)
        assertEquals(View.VISIBLE, view.text("Offline Mode").visibility)

        player.play()
        idleUntil { player.playing("vod-plain") }
        // Playing offline renews the licence without force before opening the download.
        assertEquals(listOf("download vod-plain", "renew vod-plain false", "open vod-plain"), downloads.calls)
        // The media item carries a key set id, and the provider is never asked.
        assertNotNull(player.media.currentMediaItem!!.localConfiguration!!.drmConfiguration!!.keySetId)
        assertEquals(emptyList<String>(), asked)

        (view.text("Renew offline license") as Button).performClick()
        idleUntil { !player.renewing }
        assertEquals("renew vod-plain true", downloads.calls.last())
        assertEquals(0, player.media.mediaItemCount)
        assertEquals(View.VISIBLE, view.text("Downloaded license ready.").visibility)
        (view.text("Prepare offline licenses") as Button).performClick()
        idleUntil { !player.offlineOperation }
        assertEquals("renew vod-plain false", downloads.calls.last())
        downloads.renewal = Result.failure(IllegalStateException("offline"))
        var prepared: Map<String, Result<Unit>>? = null
        player.prepareForOffline { prepared = it }
        idleUntil { prepared != null }
        // With every renewal failing, prepareForOffline reports vod-plain as failed, keyed by
        // content id.
        assertEquals(listOf("vod-plain"), prepared!!.filterValues { it.isFailure }.keys.toList())
        var renewed: Result<Unit>? = null
        player.renewDownload("vod-short") { renewed = it }
        // vod-short is not in the loaded three items, so the failure arrives synchronously and no
        // wait is needed.
        assertTrue("not in the catalog, so not renewed", renewed!!.isFailure)

        // The maintenance loop renews one due download per 15-second tick while started.
        downloads.renewal = Result.success(Unit); downloads.downloaded += listOf("vod-heartbeat", "vod-ads")
        val before = downloads.calls.size
        // The first due download is renewed soon after start; the second needs the clock moved on
        // by 15 seconds.
        player.onStart()
        idleUntil { downloads.calls.size == before + 1 }
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        idleUntil { downloads.calls.size == before + 2 }
        assertEquals(listOf("renew vod-heartbeat false", "renew vod-ads false"), downloads.calls.drop(before))
        // After onStop, 120 seconds of idling bring no further calls.
        player.onStop(); ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS)
        assertEquals(before + 2, downloads.calls.size)

        // With the others gone, deleting vod-plain removes the last download.
        downloads.downloaded -= listOf("vod-heartbeat", "vod-ads")
        (view.text("Delete download") as Button).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete download?", shadowOf(confirm).title)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits both for the removal and for playlist selection to be enabled again.
        idleUntil { "remove vod-plain" in downloads.calls && view.playerView.playlistSelectionEnabled }
        assertFalse("the last download gone, the online list is back", player.offlineMode)
        assertEquals(items.take(3), player.playlist.items)
        assertEquals(emptyList<String>(), errors)
        // The manager is not closed by tearDown, so the test closes it.
        manager.close()
    }

    @Test
    fun viewRendersLabelsHiddenControlsAndPlaylistRows() {
        deferred = true
        // Without a manager; only isDownloaded and state are used here.
        val downloads = Downloads().apply { downloaded += "vod-plain" }
        val ui = DrmXPlayerUiConfiguration(hiddenControls = setOf("repeat", "download"), labelOverrides = mapOf(
            "Online Mode" to "Streaming", "Downloaded videos" to "Saved only", "Delete download" to "Remove",
            "Playlist" to "Queue", "videos" to "titles", "Now playing" to "Playing"))
        val player = player(DrmXPlayerConfiguration(ui = ui), downloads)
        player.loadPlaylist(items.take(3))
        val view = player.view
        // "3 titles" comes from the "videos" override; the renew button shows because the selected
        // vod-plain is downloaded.
        listOf("Streaming", "Saved only", "Remove", "Queue", "3 titles", "Renew offline license")
            .forEach { assertEquals(it, View.VISIBLE, view.text(it).visibility) }
        // Hiding download hides the Downloaded label too.
        assertEquals(View.GONE, view.text("Downloaded").visibility)
        assertEquals(View.GONE, view.described("Repeat: ").visibility)
        assertEquals(View.VISIBLE, view.described("Shuffle: ").visibility)
        assertEquals(3, view.all().count { it.contentDescription?.startsWith("Play ") == true })
        // The "Now playing" label, renamed Playing, shows only on the first row.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), view.all().filter { (it as? TextView)?.text == "Playing" }.map { it.visibility })
        assertNotNull(view.described("Play Plain VOD, Playing"))

        player.select(2)
        assertNotNull(view.described("Play Advertised VOD, Playing"))
        // vod-ads is not downloaded, so the renamed delete button hides.
        assertEquals(View.GONE, view.text("Remove").visibility)
        player.remove("vod-plain"); player.remove("vod-heartbeat")
        // One item left gives the singular "1 video", which the "videos" override does not change.
        assertEquals(View.VISIBLE, view.text("1 video").visibility)
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionLetsTheVideoFillTheViewWithoutPanelOrDownloadControls() {
        val player = player(offline = Downloads())
        player.loadPlaylist(items.take(2))
        val view = player.view
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the window lays the view out
        // On television the panel, the Online Mode label and the switch's container are all
        // hidden.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(view.playlistPanel, view.text("Online Mode"), player.switch().parent as View).map { it.visibility })
        assertTrue(view.height > 0)
        // The player view fills the whole view and asks for fullscreen.
        assertEquals(view.width to view.height, view.playerView.width to view.playerView.height)
        @Suppress("DEPRECATION")
        assertTrue(view.playerView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
    }

    @Test
    fun singleVideoHidesPlaylistNavigationAndDownloadsWhileCatalogShowsThem() {
        val downloads = Downloads()
        val single = player(DrmXPlayerConfiguration.singleVideo(), downloads)
        single.loadPlaylist(items.take(2))
        // navigation() is the previous-button visibility; single video hides all three, and the
        // catalog shows all three.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(single.view.playlistPanel.visibility, (single.switch().parent as View).visibility, single.navigation()))
        val catalog = player(DrmXPlayerConfiguration.catalog(), downloads)
        catalog.loadPlaylist(items.take(2))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), listOf(catalog.view.playlistPanel.visibility, (catalog.switch().parent as View).visibility, catalog.navigation()))

        // Without a delegate there are no download controls and offline mode stays off.
        val online = player()
        // Without a delegate, setOfflineMode(true) has no effect.
        online.loadPlaylist(items.take(2)); online.setOfflineMode(true)
        assertFalse(online.offlineMode)
        assertEquals(View.GONE, (online.switch().parent as View).visibility)
    }

    @Test
    fun stopPausesStartLeavesItPausedAndCloseDropsCallbacksAndReleasesThePlayer() {
        val player = player()
        player.loadPlaylist(items.take(2)); player.onStart(); player.play()
        idleUntil { player.playing("vod-plain") }
        // onStop pauses, and a later onStart does not resume playback.
        player.onStop()
        assertFalse(player.media.playWhenReady)
        player.onStart(); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(player.media.isPlaying)
        player.play(); idleUntil { player.playing("vod-plain") }

        deferred = true
        // deferred is on, so selecting vod-heartbeat leaves its authorization pending.
        player.select(1)
        val view = player.view
        // The second close adds nothing: cancelled stays at one.
        player.close(); player.close()
        assertEquals("the pending authorization is cancelled", 1, cancelled)
        // An answer arriving after close starts nothing and reports no error.
        answer!!(Result.success(emptyMap())); ShadowLooper.idleMainLooper()
        assertThrows(IllegalStateException::class.java) { player.core.play() }
        assertThrows(IllegalStateException::class.java) { player.play() }
        assertNull(view.owner)
        // The elvis chain is null only if all three view callbacks were cleared.
        assertNull(view.playerView.onPlayRequested ?: view.playerView.onPlaylistItemRequested ?: view.playerView.onPlaylistChanged)
        assertEquals(listOf("vod-plain", "vod-heartbeat"), asked)
        assertEquals(emptyList<String>(), errors)
        // The view takes a new owner.
        DrmXUniversalPlayer(view, StubServer.SESSION, "viewer-a", authenticate = provider).close()
    }
}
