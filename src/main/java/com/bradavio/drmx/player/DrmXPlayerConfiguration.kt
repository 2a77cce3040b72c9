package com.bradavio.drmx.player

/**
 * Consumer-facing composition object for DrmXPlayer.
 *
 * All nested values have defaults.
 */
data class DrmXPlayerConfiguration(
    val ui: DrmXPlayerUiConfiguration = DrmXPlayerUiConfiguration(),
    val playback: DrmXPlaybackDefaults = DrmXPlaybackDefaults(),
    val preferences: DrmXPlaybackPreferences = DrmXPlaybackPreferences(),
    val ads: DrmXAdsConfiguration = DrmXAdsConfiguration(),
    val downloadControlsVisible: Boolean = true,
    val offline: DrmXOfflineConfiguration = DrmXOfflineConfiguration(),
) {
    /**
     * singleVideo hides the playlist, previous and next buttons and the download controls. catalog
     * is the same as the no-argument constructor, so every nested default applies unchanged.
     */
    companion object {
        /** Standard DRMX UI preset for one title/video detail page. */
        @JvmStatic
        fun singleVideo(): DrmXPlayerConfiguration = DrmXPlayerConfiguration(
            ui = DrmXPlayerUiConfiguration(
                playlistVisible = false,
                navigationVisible = false,
            ),
            downloadControlsVisible = false,
        )

        /** Standard DRMX UI preset for a catalog/listing page. */
        @JvmStatic
        fun catalog(): DrmXPlayerConfiguration = DrmXPlayerConfiguration()
    }
}
