/*
 * Builds a player on a new view, lays it out at 1080 by 1920 and checks that the media3 surface is
 * bound to the core's player, that both panes take height and that the expected labels exist. The
 * provider never answers, so nothing plays.
 */
package com.bradavio.drmx.player

import android.app.Activity
import android.view.View
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrmXUniversalPlayerViewTest {
    @Test
    fun viewOpensWithPlayerSurfaceDownloadsAndPlaylist() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = DrmXUniversalPlayerView(activity)
        activity.setContentView(view)
        val player = DrmXUniversalPlayer(view, "https://localhost/playback", "layout", authenticate = { _, _ -> null })
        player.loadPlaylist(listOf(DrmXPlaylistItem("a", "First"), DrmXPlaylistItem("b", "Second")))
        // Measured and laid out by hand so the heights checked below are not zero.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)

        val surface = view.playerView.getChildAt(0) as PlayerView
        assertNotNull(surface.overlayFrameLayout)
        // The surface may hold a ForwardingPlayer around the core's player, so it is unwrapped
        // before comparing.
        assertEquals(player.core.media3Player, surface.player?.let { (it as? androidx.media3.common.ForwardingPlayer)?.wrappedPlayer ?: it })
        assertTrue(view.playerView.height > 0 && view.playlistPanel.height > 0)
        val texts = mutableListOf<String>()
        // Collects the text of every TextView, visible or not, so this checks that labels exist
        // rather than that they show.
        fun collect(v: View) { if (v is android.widget.TextView) texts += v.text.toString(); if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(view)
        assertTrue(texts.containsAll(listOf("Downloaded videos", "Download", "First", "Second")))
        // Closed here because this class has no teardown.
        player.close()
    }
}
