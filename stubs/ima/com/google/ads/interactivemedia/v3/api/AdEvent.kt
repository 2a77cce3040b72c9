// Stand-in for the IMA SDK's ad event types, which no registry here serves; the stand-in
// ImaAdsLoader loads no ad, so it sends none of these events.
package com.google.ads.interactivemedia.v3.api

interface AdEvent {
    val type: AdEventType
    val ad: Ad?

    enum class AdEventType {
        LOADED, STARTED, IMPRESSION, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETED, SKIPPED,
        PAUSED, RESUMED, CLICKED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED,
    }

    fun interface AdEventListener { fun onAdEvent(event: AdEvent) }
}

interface Ad {
    val adId: String
    val adPodInfo: AdPodInfo
    /** Seconds. */
    val duration: Double
}

interface AdPodInfo {
    val adPosition: Int
    val totalAds: Int
}
