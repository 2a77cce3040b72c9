// Stand-in for the IMA SDK's ad error event, which no registry here serves.
package com.google.ads.interactivemedia.v3.api

class AdErrorEvent {
    fun interface AdErrorListener { fun onAdError(event: AdErrorEvent) }
}
