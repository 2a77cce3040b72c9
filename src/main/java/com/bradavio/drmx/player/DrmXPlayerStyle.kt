package com.bradavio.drmx.player

/** Layout family of the player controls. */
enum class DrmXPlayerStyle { YouTube, Universal }
