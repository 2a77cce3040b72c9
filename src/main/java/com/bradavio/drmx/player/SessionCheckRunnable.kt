/*
 * Runs one heartbeat check of the player's current session and, while it stays active, reschedules
 * itself on the progress handler. Without a session or heartbeat it stops silently.
 */
package com.bradavio.drmx.player

internal class SessionCheckRunnable(
    private val player: DrmXPlayer,
) : Runnable {
    override fun run() {
        val active = player.currentSession ?: return
        val heartbeat = active.heartbeat ?: return
        player.sessionClient.checkActive(active) { result ->
            if (player.released.get() || player.currentSession !== active) return@checkActive
            // A failed check yields null, not false, so it only reschedules.
            if (result.getOrNull() == false) {
                player.emitEvent("error", "stream_revoked")
                player.stop()
                player.listener?.onError(
                    PlaybackSessionException(
                        "stream_revoked",
                        "Playback stopped. This online session is no longer active.",
                    ),
                )
                return@checkActive
            }
            player.progressHandler.postDelayed(this, heartbeat.intervalSeconds * 1_000L)
        }
    }
}
