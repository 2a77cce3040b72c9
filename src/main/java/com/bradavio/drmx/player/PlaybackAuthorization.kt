package com.bradavio.drmx.player

/** A header sent as `headerName: scheme value`. */
data class PlaybackAuthorization(
    val headerName: String,
    val scheme: String,
    val value: String,
)
