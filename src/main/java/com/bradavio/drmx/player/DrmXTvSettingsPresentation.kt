package com.bradavio.drmx.player

/** How settings open on television. */
enum class DrmXTvSettingsPresentation { Automatic }
