package com.bradavio.drmx.player

/** The offline licence operations the customer backend is asked for. */
enum class OfflineLicenseOperation(val wireValue: String) {
    ACQUIRE("acquire"),
    RENEW("renew"),
    RELEASE("release"),
}
