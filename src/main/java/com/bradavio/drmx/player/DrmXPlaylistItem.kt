package com.bradavio.drmx.player

/* -------------------------- Playlist ------------------------------------- */

data class DrmXPlaylistItem(
    val contentId: String,
    val title: String,
    val contentType: String = "vod",
    val chapters: List<DrmXChapter> = emptyList(),
    val transcript: List<DrmXTranscriptCue> = emptyList(),
    val presentation: DrmXPresentation = DrmXPresentation(),
    val advertising: DrmXAdvertisingConfiguration? = null,
)
