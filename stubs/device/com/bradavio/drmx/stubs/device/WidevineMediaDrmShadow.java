// Stands in for the device's Widevine CDM behind android.media.MediaDrm: a Robolectric shadow
// (registered in src/test/resources/robolectric.properties) of a software (L3) Widevine module.
// It speaks JSON with the stub licence server:
//   key request data  {"type":"streaming"|"offline"|"release","initData":"<base64>","keySetId":"<id>"}
//   licence response  {"type":<the request's type>,"licenseDurationSeconds":N,"playbackDurationSeconds":N}
//                     (a release's response needs only its type)
// Offline key sets are device state. The licence duration counts down from the licence's arrival,
// the playback duration from the first MediaCrypto bound to a session holding the keys, both on
// SystemClock.elapsedRealtime(). DeviceStandIns.install() calls reset() so each test starts clean.
package com.bradavio.drmx.stubs.device;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDrm.class)
public class WidevineMediaDrmShadow {
  static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
  private static final Map<String, String> PROPERTIES = Map.of(
      "vendor", "Google", "version", "18.1.0", "securityLevel", "L3", "systemId", "4464",
      "provisioningModel", "Keybox");
  private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
  /**
   * Offline key sets live in memory until reset(), whereas the device CDM keeps offline licences
   * in storage across app restarts.
   */
  private static final Map<String, Licence> keySets = new ConcurrentHashMap<>();
  private static final AtomicInteger ids = new AtomicInteger();

  private static final class Licence {
    final long licenceSeconds, playbackSeconds, receivedAt = SystemClock.elapsedRealtime();
    long playbackStartedAt = -1;

    Licence(long licenceSeconds, long playbackSeconds) {
      this.licenceSeconds = licenceSeconds;
      this.playbackSeconds = playbackSeconds;
    }
  }

  private static final class Session {
    Licence keys;
    String keySetId;
    String pending;
    boolean cryptoBound;
  }

  public static void reset() {
    sessions.clear();
    keySets.clear();
  }

  @Implementation
  protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType, int level) {
    ByteBuffer bytes = ByteBuffer.wrap(uuid);
    return new UUID(bytes.getLong(), bytes.getLong()).equals(WIDEVINE);
  }

  @Implementation
  protected void native_setup(Object mediaDrm, byte[] uuid, String appPackageName)
      throws UnsupportedSchemeException {
    if (!isCryptoSchemeSupportedNative(uuid, null, 0)) {
      throw new UnsupportedSchemeException("Failed to instantiate drm object.");
    }
  }

  @Implementation
  protected String getPropertyString(String name) {
    String value = PROPERTIES.get(name);
    if (value == null) throw new IllegalStateException("Failed to get drm plugin property " + name);
    return value;
  }

  @Implementation
  protected byte[] openSessionNative(int level) {
    // The requested security level is ignored; every session reports SW_SECURE_CRYPTO through
    // getSecurityLevel.
    String id = "session-" + ids.incrementAndGet();
    sessions.put(id, new Session());
    return id.getBytes(UTF_8);
  }

  @Implementation
  protected void closeSessionNative(byte[] sessionId) {
    sessions.remove(new String(sessionId, UTF_8));
  }

  @Implementation
  protected int getSecurityLevel(byte[] sessionId) {
    return MediaDrm.SECURITY_LEVEL_SW_SECURE_CRYPTO;
  }

  @Implementation
  protected boolean requiresSecureDecoder(String mime, int level) {
    return false;
  }

  @Implementation
  protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] initData, String mimeType,
      int keyType, HashMap<String, String> optionalParameters) {
    Map<String, String> request = new HashMap<>();
    int requestType;
    if (keyType == MediaDrm.KEY_TYPE_RELEASE) {
      request.put("type", "release");
      request.put("keySetId", new String(scope, UTF_8));
      requestType = MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE;
    } else {
      Session session = session(scope);
      session.pending = keyType == MediaDrm.KEY_TYPE_OFFLINE ? "offline" : "streaming";
      request.put("type", session.pending);
      if (session.keySetId != null) request.put("keySetId", session.keySetId);
      requestType = session.keys == null
          ? MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL : MediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL;
    }
    request.put("initData", Base64.getEncoder().encodeToString(initData == null ? new byte[0] : initData));
    MediaDrm.KeyRequest keyRequest = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
    ReflectionHelpers.setField(keyRequest, "mData", new JSONObject(request).toString().getBytes(UTF_8));
    ReflectionHelpers.setField(keyRequest, "mDefaultUrl", "");
    ReflectionHelpers.setField(keyRequest, "mRequestType", requestType);
    return keyRequest;
  }

  @Implementation
  protected byte[] provideKeyResponse(byte[] scope, byte[] response) {
    String id = new String(scope, UTF_8);
    Session session = sessions.get(id);
    String expected = session != null ? session.pending : keySets.containsKey(id) ? "release" : null;
    Licence licence = null;
    try {
      JSONObject json = new JSONObject(new String(response, UTF_8));
      if (expected == null || !expected.equals(json.getString("type"))) {
        throw new JSONException("not a licence for the pending request");
      }
      if (session != null) {
        licence = new Licence(json.getLong("licenseDurationSeconds"), json.getLong("playbackDurationSeconds"));
      }
    } catch (JSONException e) {
      throw new MediaDrm.MediaDrmStateException(MediaDrm.ErrorCodes.ERROR_LICENSE_PARSE, e.getMessage());
    }
    if (session == null) {
      keySets.remove(id);
      return new byte[0];
    }
    session.pending = null;
    load(session, licence);
    if (expected.equals("streaming")) return new byte[0];
    if (session.keySetId == null) session.keySetId = "keyset-" + ids.incrementAndGet();
    keySets.put(session.keySetId, licence);
    return session.keySetId.getBytes(UTF_8);
  }

  @Implementation
  protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
    Licence licence = keySets.get(new String(keySetId, UTF_8));
    if (licence == null) {
      throw new MediaDrm.MediaDrmStateException(
          MediaDrm.ErrorCodes.ERROR_LICENSE_RESTORE, "No offline licence for this key set id");
    }
    Session session = session(sessionId);
    session.keySetId = new String(keySetId, UTF_8);
    load(session, licence);
  }

  @Implementation
  protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
    // Only the two duration entries are reported, and nothing is reported before keys are loaded;
    // the device's Widevine plug-in also reports entries such as LicenseType and PlayAllowed.
    HashMap<String, String> status = new HashMap<>();
    Licence keys = session(sessionId).keys;
    if (keys != null) {
      long now = SystemClock.elapsedRealtime();
      status.put("LicenseDurationRemaining", remaining(keys.licenceSeconds, keys.receivedAt, now));
      status.put("PlaybackDurationRemaining", keys.playbackStartedAt < 0
          ? Long.toString(keys.playbackSeconds) : remaining(keys.playbackSeconds, keys.playbackStartedAt, now));
    }
    return status;
  }

  @Implementation
  protected void removeOfflineLicense(byte[] keySetId) {
    keySets.remove(new String(keySetId, UTF_8));
  }

  /** A MediaCrypto bound to this session: playback of the session's keys begins. */
  static void bindCrypto(byte[] sessionId) {
    Session session = sessions.get(new String(sessionId, UTF_8));
    if (session == null) return;
    session.cryptoBound = true;
    load(session, session.keys);
  }

  private static void load(Session session, Licence keys) {
    session.keys = keys;
    if (keys != null && session.cryptoBound && keys.playbackStartedAt < 0) {
      keys.playbackStartedAt = SystemClock.elapsedRealtime();
    }
  }

  private static String remaining(long seconds, long since, long now) {
    return Long.toString(Math.max(0, seconds - (now - since) / 1000));
  }

  private static Session session(byte[] sessionId) {
    Session session = sessions.get(new String(sessionId, UTF_8));
    if (session == null) {
      throw new MediaDrm.MediaDrmStateException(MediaDrm.ErrorCodes.ERROR_SESSION_NOT_OPENED, "Session not opened");
    }
    return session;
  }
}
