/*
 * Reports which player features a client platform supports: capabilities validates the platform
 * name, then returns that platform with a fixed feature list, adding offline only for plain
 * android.
 */
package com.bradavio.drmx.player

object DrmXPlayerContract {
    const val VERSION = 1

    fun capabilities(
        clientPlatform: String = "android",
    ): DrmXPlayerCapabilities {
        // Any other platform string, including a different letter case, throws
        // IllegalArgumentException before anything is built.
        require(clientPlatform in listOf("android", "android-tv", "fire-tv")) {
            "Unsupported Android SDK platform"
        }

        return DrmXPlayerCapabilities(
            platform = clientPlatform,
            features = buildList {
                addAll(
                    listOf(
                        "transport",
                        "playlist",
                        "audio",
                        "captions",
                        "quality",
                        "speed",
                        "chapters",
                        "transcript",
                        "thumbnails",
                        "csai",
                        "live",
                        "qualityReporting",
                        "customUi",
                    ),
                )

                // Offline playback is only offered on phones/tablets.
                if (clientPlatform == "android") {
                    // So android yields fourteen features, while android-tv and fire-tv yield
                    // thirteen.
                    add("offline")
                }
            },
        )
    }
}
