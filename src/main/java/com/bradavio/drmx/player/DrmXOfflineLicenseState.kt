package com.bradavio.drmx.player

/** Where a stored offline licence stands. */
enum class DrmXOfflineLicenseState { STORED, USABLE, EXPIRED, RELEASED }
