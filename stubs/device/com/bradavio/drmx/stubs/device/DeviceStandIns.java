// Stands in for the device's media decoders: an H.264 decoder that passes each access unit through
// as its frame and an AAC decoder that turns each access unit into its 1024 frames of silent 16-bit
// PCM, registered with Robolectric's ShadowMediaCodec and ShadowMediaCodecList for the stub media.
// install() also puts the other device stand-ins in place and gives the installed app the signing
// certificate of target/stub-signing.p12 (made by stubs/server/tls.sh), as a device holds it: tests
// call it in @Before, the start command once. (The shadows are registered in robolectric.properties.)
package com.bradavio.drmx.stubs.device;

import android.content.Context;
import android.content.pm.Signature;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class DeviceStandIns {
  private static final String KEY = "com.bradavio.drmx.stubs.device.signing";

  private DeviceStandIns() {}

  public static void install() {
    WidevineMediaDrmShadow.reset();
    AndroidKeyStoreStandIn.install();
    CodecProfileLevel avcHigh = new CodecProfileLevel();
    avcHigh.profile = CodecProfileLevel.AVCProfileHigh;
    avcHigh.level = CodecProfileLevel.AVCLevel52;
    decoder("stub.video.avc", capabilities(MediaFormat.MIMETYPE_VIDEO_AVC)
        .setProfileLevels(new CodecProfileLevel[] {avcHigh})
        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}),
        (in, out) -> out.put(in));
    decoder("stub.audio.aac", capabilities(MediaFormat.MIMETYPE_AUDIO_AAC),
        new ShadowMediaCodec.CodecConfig.Codec() {
          private int channels;

          @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          }

          @Override public void process(ByteBuffer in, ByteBuffer out) {
            if (in.hasRemaining()) out.put(new byte[1024 * channels * 2]);
          }
        });
    MediaCodecUtil.clearDecoderInfoCache();
    Context app = RuntimeEnvironment.getApplication();
    try (InputStream in = new FileInputStream(System.getProperty(KEY, "target/stub-signing.p12"))) {
      KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
      keys.load(in, "changeit".toCharArray());
      SignedArchiveShadow.sign(Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(
          app.getPackageName()), List.of(new Signature(keys.getCertificate("app").getEncoded())));
    } catch (Exception e) {
      throw new IllegalStateException("The app's signing certificate could not be read.", e);
    }
  }

  private static CodecCapabilitiesBuilder capabilities(String mimeType) {
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, mimeType);
    return CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
  }

  private static void decoder(String name, CodecCapabilitiesBuilder capabilities,
      ShadowMediaCodec.CodecConfig.Codec codec) {
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
    ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, codec));
  }
}
