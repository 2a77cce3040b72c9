package com.bradavio.drmx.player

import androidx.media3.common.MediaItem

/** Offline media item with its license and an optional selected rendition height. */
data class DrmXOfflinePlayback @JvmOverloads constructor(
    val license: DrmXOfflineLicenseInfo,
    val mediaItem: MediaItem,
    val selectedHeight: Int? = null,
)
