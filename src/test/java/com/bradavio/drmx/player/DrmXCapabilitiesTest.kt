/*
 * Checks how DrmXCapabilities and WidevineCapabilities report the DRM system, security level and
 * height ceilings on the device set up before each test. It also checks that customer height
 * limits outside the allowed range throw.
 */
package com.bradavio.drmx.player

import android.util.DisplayMetrics
import com.bradavio.drmx.stubs.device.DeviceStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrmXCapabilitiesTest {
    /**
     * A 1920x1080 screen, passed to the capability builders.
     */
    private val metrics = DisplayMetrics().apply { widthPixels = 1920; heightPixels = 1080 }

    @Before
    fun device() = DeviceStandIns.install()

    @Test
    fun softwareWidevineDeviceIsInspectedAndCappedAtSd() {
        // The device has only the software level L3 of Widevine, so playback asked at 1080 lines
        // is capped at 576.
        assertEquals(DrmXDrmSystem.WIDEVINE, DrmXCapabilities.preferredSystem())
        assertEquals(DrmXDeviceProfile(DrmXDrmSystem.WIDEVINE, true, "L3", "Google", "18.1.0"), DrmXCapabilities.inspect(DrmXDrmSystem.WIDEVINE))
        assertFalse(DrmXCapabilities.inspect(DrmXDrmSystem.WISEPLAY).supported)
        assertEquals(WidevineDeviceProfile(true, "L3", "4464", "Google", "18.1.0"), WidevineCapabilities.inspect())
        val streaming = PlaybackPlatformCapabilities("android", listOf("widevine"), listOf("dash"), 576, false, false, "L3", "2.0", "1.0.0-beta.29")
        assertEquals(streaming, DrmXCapabilities.playbackCapabilities("android", metrics, "2.0", 1080))
        // The offline capabilities equal the streaming ones except that persistentState is true.
        assertEquals(streaming.copy(persistentState = true), WidevineCapabilities.offlinePlaybackCapabilities("android", metrics, "2.0", 1080))
        assertEquals(576, DrmXCapabilities.maximumPlaybackHeight(DrmXDrmSystem.WIDEVINE, "L3", 1080))
        assertEquals("other", WidevineCapabilities.provisioningModel())
    }

    @Test
    fun customerCeilingsOutside144To4320AreRefusedAndLevelsCapHeights() {
        // On android the third argument, 720, wins over 2160. On android-tv 2160 stays.
        assertEquals(720, WidevineCapabilities.customerMaximumHeight("android", 2160, 720))
        assertEquals(2160, WidevineCapabilities.customerMaximumHeight("android-tv", 2160, 720))
        // 143 and 4321 fall just outside 144 to 4320. The mobile values 100 and 5000 are refused
        // too, through both entry points.
        listOf(143 to null, 4321 to null, 1080 to 100, 1080 to 5000).forEach { (height, mobile) ->
            assertThrows(IllegalArgumentException::class.java) { WidevineCapabilities.playbackCapabilities("android", metrics, null, height, mobile) }
            assertThrows(IllegalArgumentException::class.java) { DrmXCapabilities.playbackCapabilities("android-tv", metrics, null, height, mobile) }
        }
        // Levels are matched after trimming and ignoring case. " l1 " keeps 2160, WisePlay " hw "
        // keeps 1080, and "SW" drops to 576.
        assertEquals(2160, DrmXCapabilities.maximumPlaybackHeight(DrmXDrmSystem.WIDEVINE, " l1 ", 2160))
        assertEquals(1080, DrmXCapabilities.maximumPlaybackHeight(DrmXDrmSystem.WISEPLAY, " hw ", 1080))
        assertEquals(576, DrmXCapabilities.maximumPlaybackHeight(DrmXDrmSystem.WISEPLAY, "SW", 1080))
        // At L1, 2160 and 1080 give a download ceiling of 1080.
        assertEquals(1080, WidevineCapabilities.maximumDownloadHeight("L1", 2160, 1080))
    }
}
