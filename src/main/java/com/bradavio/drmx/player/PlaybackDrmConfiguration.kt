package com.bradavio.drmx.player

/** DRM configuration for a playback session. */
data class PlaybackDrmConfiguration(
    val system: String,
    val licenseServerUrl: String,
    val drmLicenseToken: String?,
    val tokenType: String,
    val fairPlayCertificateUrl: String?,
    val integrationMode: String,
    val authorization: PlaybackAuthorization,
)
