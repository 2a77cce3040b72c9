package com.bradavio.drmx.player

/** A transcript line starting at startMs. */
data class DrmXTranscriptCue(
    val startMs: Long,
    val text: String,
)
