package com.bradavio.drmx.player

/** Receives the result of an offline licence operation. */
fun interface DrmXOfflineLicenseCallback {
    fun complete(result: Result<DrmXOfflineLicenseInfo>)
}
