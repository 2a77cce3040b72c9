/*
 * Launches WatchActivity under Robolectric against StubServer. The tests cover a link that loads
 * the backend playlist and plays it, the welcome screen without a link, and the update flow:
 * offer, download, install intent and a failing digest. Before each test the server offers update
 * 1, which shows no dialog. Tests that need an update switch it to 17 first. Every launched
 * controller is kept in opened and torn down after the test, and dialogs are found as the latest
 * AlertDialog still showing.
 */
package com.bradavio.drmx.universalplayer

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.media3.common.Player
import com.bradavio.drmx.player.idleUntil
import com.bradavio.drmx.stubs.device.DeviceStandIns
import com.bradavio.drmx.stubs.server.StubServer
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WatchActivityTest {
    private val server = StubServer.start()

    @Before
    fun standIns() { DeviceStandIns.install(); server.updates(1, false) }

    private val opened = mutableListOf<ActivityController<WatchActivity>>()

    /** Destroying closes each activity's PlayerUpdates, so no check outlives its test. */
    @After
    fun destroy() { opened.forEach { it.pause().stop().destroy() } }

    /**
     * Without a link the intent holds only ACTION_VIEW; with one, the link becomes its data and
     * the backend playlist is added as an extra.
     */
    private fun open(link: String? = null) = Robolectric.buildActivity(
        WatchActivity::class.java,
        Intent(Intent.ACTION_VIEW).apply {
            if (link != null) data = Uri.parse(link).also { putExtra(WatchActivity.EXTRA_PLAYLIST, StubServer.PLAYLIST) }
        },
    ).setup().also { opened += it }

    /**
     * A dismissed dialog counts as none.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    @Test
    fun linkOpensThePlayerLoadsTheBackendPlaylistAndPlaysTheFirstItem() {
        val controller = open(StubServer.SESSION)
        val player = controller.get().player!!
        idleUntil { player.items.size == StubServer.CATALOGUE.size }
        // Playback starts only after the media3 play/pause control is tapped; the 30-second wait
        // allows for preparing the stream.
        controller.get().requireViewById<android.view.View>(androidx.media3.ui.R.id.exo_play_pause).performClick()
        idleUntil(30_000) { player.core.media3Player.isPlaying }
        assertEquals(StubServer.CATALOGUE[0].id(), player.core.media3Player.currentMediaItem?.mediaId)
        // Taken out of opened so the teardown doesn't destroy it again; destroying the activity
        // leaves the player idle.
        opened.remove(controller); controller.pause().stop().destroy()
        assertEquals(Player.STATE_IDLE, player.core.media3Player.playbackState)
    }

    @Test
    fun withoutALinkTheWelcomeScreenShowsTheVersion() {
        val activity = open().get()
        assertNull(activity.player)
        assertEquals(BuildConfig.VERSION_NAME, activity.requireViewById<TextView>(R.id.player_version).text)
        assertEquals(activity.getString(R.string.welcome), activity.requireViewById<TextView>(R.id.watch_status).text)
        assertEquals("Update", activity.getString(R.string.update))
    }

    @Test
    fun newerBuildIsOfferedDownloadedAndVerified() {
        server.updates(17, false)
        val activity = open().get()
        idleUntil { dialog() != null }
        // The confirm message names the offered build, 17.
        assertEquals(activity.getString(R.string.update_confirm, 17), message(dialog()!!))
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming replaces the offer with the updating dialog, which shows progress and closes
        // at 100 percent.
        idleUntil { dialog()?.let { shadowOf(it).title } == activity.getString(R.string.updating) }
        val progress = dialog()!!
        idleUntil { !progress.isShowing }
        assertEquals(activity.getString(R.string.download_progress, 100), message(progress))
        // The installer intent opens the APK through a content URI from the app's updates
        // authority and grants read access.
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("com.bradavio.drmx.universalplayer.updates", installer.data!!.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The served file's path comes from a system property; the bytes read back through the
        // content resolver must match it.
        val served = File(System.getProperty("com.bradavio.drmx.stubs.server.update")).readBytes()
        assertArrayEquals(served, activity.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })
        assertNull(dialog())
    }

    @Test
    fun olderBuildShowsNothingAndAWrongDigestFailsLeavingNoFile() {
        open()
        // Gives the update check time to run before asserting that no dialog appeared.
        Thread.sleep(1_000); idleUntil { true }
        assertNull(dialog())
        opened.removeAt(0).pause().stop().destroy()

        // The tests pair true with a wrong digest: the download fails, the retry message shows and
        // no file is left.
        server.updates(17, true)
        val activity = open().get()
        idleUntil { dialog() != null }
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { dialog()?.let { message(it) } == activity.getString(R.string.retry_update) }
        // orEmpty covers a missing directory, where listFiles returns null.
        assertTrue(File(activity.cacheDir, "player-updates").listFiles().orEmpty().isEmpty())
    }
}
