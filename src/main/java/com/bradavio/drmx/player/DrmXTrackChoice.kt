package com.bradavio.drmx.player

/**
 * 播放器轨道的选择项。
 */
public data class DrmXTrackChoice(
    val id: String,
    val label: String,
    val selected: Boolean,
    val available: Boolean,
    val unavailableReason: String? = null,
    val height: Int? = null,
    val language: String? = null,
)
