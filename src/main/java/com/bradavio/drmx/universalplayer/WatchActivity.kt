package com.bradavio.drmx.universalplayer

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import com.bradavio.drmx.player.BackInvokedDispatcherHelper
import com.bradavio.drmx.player.DrmXAuthenticationProvider
import com.bradavio.drmx.player.DrmXUniversalPlayer
import com.bradavio.drmx.player.DrmXUniversalPlayerView

/**
 * The app's start. Opened with a link to the customer playback endpoint (the Intent's data) and
 * the playlist endpoint in [EXTRA_PLAYLIST], it plays that backend's playlist; without a link it
 * shows the welcome screen.
 */
class WatchActivity : Activity() {
    var player: DrmXUniversalPlayer? = null
        private set
    private var updates: PlayerUpdates? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val endpoint = intent.dataString
        if (endpoint == null) {
            setContentView(R.layout.player_welcome)
            requireViewById<TextView>(R.id.player_version).text = BuildConfig.VERSION_NAME
            requireViewById<TextView>(R.id.watch_status).setText(R.string.welcome)
        } else {
            val view = DrmXUniversalPlayerView(this)
            setContentView(view)
            // The app has no sign-in of its own: it asks for playback without customer headers.
            val authenticate = DrmXAuthenticationProvider { _, callback -> callback(Result.success(emptyMap())); null }
            player = DrmXUniversalPlayer(view, endpoint, "watch", authenticate = authenticate).also {
                it.refreshRemotePlaylist(intent.getStringExtra(EXTRA_PLAYLIST) ?: endpoint, "android", emptyMap())
            }
        }
        updates = PlayerUpdates(this).also { it.check() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackInvokedDispatcherHelper.onBackInvokedDispatcher(this)
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { finish() }
        }
    }

    override fun onStart() {
        super.onStart()
        player?.onStart()
    }

    override fun onStop() {
        player?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        player?.close()
        updates?.close()
        super.onDestroy()
    }

    companion object {
        /** The customer playlist endpoint, when it differs from the playback endpoint. */
        const val EXTRA_PLAYLIST = "playlist"
    }
}
