package com.bradavio.drmx.player

/** Receives the result of an offline licence session request. */
fun interface OfflineLicenseSessionCallback {
    fun complete(result: Result<OfflineLicenseSession>)
}
