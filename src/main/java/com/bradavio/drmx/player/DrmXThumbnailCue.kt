package com.bradavio.drmx.player

/** A preview thumbnail shown between startMs and endMs. */
data class DrmXThumbnailCue(
    val startMs: Long,
    val endMs: Long,
    val url: String,
)
