package com.bradavio.drmx.player

/** Thrown when offline playback would need a key or provisioning request. */
class DrmXOfflineLicenseUnavailable :
    IllegalStateException("The stored offline license cannot be used; it needs a network request.")
