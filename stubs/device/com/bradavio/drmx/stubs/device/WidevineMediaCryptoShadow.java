// Stands in for the device's Widevine crypto plug-in behind android.media.MediaCrypto: a
// Robolectric shadow (registered in src/test/resources/robolectric.properties) that binds a
// WidevineMediaDrmShadow session, which starts the playback clock of the session's licence, and
// asks for no secure decoder (L3).
package com.bradavio.drmx.stubs.device;

import android.media.MediaCrypto;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaCrypto.class)
public class WidevineMediaCryptoShadow {
  @Implementation
  protected void native_setup(byte[] uuid, byte[] sessionId) {
    WidevineMediaDrmShadow.bindCrypto(sessionId);
  }

  @Implementation
  protected void setMediaDrmSession(byte[] sessionId) {
    WidevineMediaDrmShadow.bindCrypto(sessionId);
  }

  @Implementation
  protected boolean requiresSecureDecoderComponent(String mime) {
    return false;
  }
}
