// Stand-in for the media3 IMA extension (ImaAdsLoader), which no registry here serves.
// It requests no ad from any server: starting the ads source reports the ad load as failed and
// hands the content an ad playback state without ads, so the content plays.
package androidx.media3.exoplayer.ima

import android.content.Context
import androidx.media3.common.AdPlaybackState
import androidx.media3.common.AdViewProvider
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import java.io.IOException

class ImaAdsLoader private constructor(private val adErrorListener: AdErrorEvent.AdErrorListener?) : AdsLoader {
    class Builder(context: Context) {
        private var adErrorListener: AdErrorEvent.AdErrorListener? = null
        fun setVastLoadTimeoutMs(ms: Int) = this
        fun setMediaLoadTimeoutMs(ms: Int) = this
        fun setAdPreloadTimeoutMs(ms: Int) = this
        fun setFocusSkipButtonWhenAvailable(focus: Boolean) = this
        // No ad is loaded, so no ad event is ever sent.
        fun setAdEventListener(listener: AdEvent.AdEventListener) = this
        fun setAdErrorListener(listener: AdErrorEvent.AdErrorListener) = apply { adErrorListener = listener }
        fun build() = ImaAdsLoader(adErrorListener)
    }

    override fun setPlayer(player: Player?) {}
    override fun release() {}
    override fun setSupportedContentTypes(vararg contentTypes: Int) {}

    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener,
    ) {
        adErrorListener?.onAdError(AdErrorEvent())
        eventListener.onAdPlaybackState(AdPlaybackState(adsId))
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {}
    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {}
    override fun handlePrepareError(
        adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int, exception: IOException,
    ) {}
}
