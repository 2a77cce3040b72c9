/*
 * Chooses tracks for offline use. For video it picks the best permitted track. For playlists it
 * keeps only downloaded on-demand items.
 */
package com.bradavio.drmx.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

object DrmXDownloadSelection {
    @JvmStatic
    @JvmOverloads
    fun video(
        tracks: Tracks,
        securityLevel: String?,
        licensedHeight: Int,
        allowedTrackTypes: List<String>,
        deviceHeight: Int = 4320,
        drmSystem: String = "widevine",
    ): TrackSelectionOverride? {
        // The height cap starts at the lower of the licensed and device heights. For example,
        // licensed 1080 with the default 4320 gives 1080, which the capabilities check may lower
        // further.
        val maxHeight = DrmXCapabilities.maximumPlaybackHeight(
            DrmXDrmSystem.fromName(drmSystem),
            securityLevel,
            minOf(licensedHeight, deviceHeight),
        )
        // Expands each video group into (group, index) pairs and drops unsupported or disallowed
        // heights. It takes the tallest track, breaking ties by bitrate, and returns null when
        // nothing qualifies.
        return tracks.groups
            .filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group -> (0 until group.length).map { group to it } }
            .filter { (group, index) ->
                group.isTrackSupported(index) &&
                    DrmXTrackSelection.permitsHeight(group.getTrackFormat(index).height, maxHeight, allowedTrackTypes)
            }
            .maxWithOrNull(
                compareBy<Pair<Tracks.Group, Int>> { it.first.getTrackFormat(it.second).height }
                    .thenBy { it.first.getTrackFormat(it.second).bitrate },
            )
            ?.let { (group, index) ->
                TrackSelectionOverride(group.mediaTrackGroup, index)
            }
    }

    /**
     * Keeps only items whose type is "vod" and whose content id has been downloaded, preserving
     * the input order.
     */
    @JvmStatic
    fun offlinePlaylist(items: List<DrmXPlaylistItem>, downloadedContentIds: Set<String>): List<DrmXPlaylistItem> =
        items.filter { it.contentType == "vod" && it.contentId in downloadedContentIds }
}
