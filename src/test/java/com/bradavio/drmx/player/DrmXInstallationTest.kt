/*
 * Exercises the per-installation key in AndroidKeyStore. Repeated calls give the same public key,
 * and every proof verifies against that key over its own fixed-prefix text. Codes that are not 64
 * lowercase hex characters throw. DrmXDrmSessions adds a licence proof only when the bearer
 * token's device_id names this installation's key, and refuses a native id for any other key.
 */
package com.bradavio.drmx.player

import android.net.Uri
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.ExoMediaDrm
import com.bradavio.drmx.stubs.device.DeviceStandIns
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrmXInstallationTest {
    /**
     * 64 lowercase hex characters, the form of code the API accepts.
     */
    private val code = "0123456789abcdef".repeat(4)

    @Before
    fun device() = DeviceStandIns.install()

    /**
     * Rebuilds the public key from its base64 X.509 encoding and checks a base64 SHA256withECDSA
     * signature over text. A proof passes only if this installation's private key signed exactly
     * that text.
     */
    private fun verifies(text: String, proof: String): Boolean = Signature.getInstance("SHA256withECDSA").run {
        initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(DrmXInstallation.publicKey(), Base64.NO_WRAP))))
        update(text.toByteArray()); verify(Base64.decode(proof, Base64.NO_WRAP))
    }

    private fun hex(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    @Test
    fun installationKeyIsMadeOnceAndSignsLaunchPairingAndEnrollmentProofs() {
        val publicKey = DrmXInstallation.publicKey()
        assertEquals(publicKey, DrmXInstallation.publicKey())
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The exported key matches the certificate of the keystore entry
        // drmx.native.installation.v1, so the key is kept in the keystore rather than remade per
        // call.
        assertArrayEquals(Base64.decode(publicKey, Base64.NO_WRAP),
            (store.getEntry("drmx.native.installation.v1", null) as KeyStore.PrivateKeyEntry).certificate.publicKey.encoded)
        val launch = DrmXInstallation.launchHeaders(code)
        assertEquals(code, launch["X-DRMX-Launch-Code"])
        // Each signed text is a distinct prefix line followed by the inputs, one per line. A
        // signature over one prefix therefore does not verify for another.
        assertTrue(verifies("DRMX-NATIVE-LAUNCH/1\n$code", launch.getValue("X-DRMX-Launch-Proof")))
        assertTrue(verifies("DRMX-NATIVE-PAIR/1\n$code", DrmXInstallation.pairingProof(code)))
        val (attempt, state) = code.reversed() to "f".repeat(64)
        assertTrue(verifies("DRMX-PHP-AUTO/1\n$attempt\n$state\n$code", DrmXInstallation.sampleEnrollmentProof(attempt, state, code)))
    }

    @Test
    fun codesThatAreNot64LowercaseHexAreRefused() {
        // An uppercase code, a 63-character code and a trailing newline each throw. For the
        // enrollment proof, the bad value goes in the middle argument.
        listOf(code.uppercase(), code.drop(1), "$code\n").forEach { bad ->
            assertThrows(IllegalArgumentException::class.java) { DrmXInstallation.launchHeaders(bad) }
            assertThrows(IllegalArgumentException::class.java) { DrmXInstallation.pairingProof(bad) }
            assertThrows(IllegalArgumentException::class.java) { DrmXInstallation.sampleEnrollmentProof(code, bad, code) }
        }
    }

    @Test
    fun boundTokenLicenceRequestCarriesNativeProofOnlyForThisInstallation() {
        val sent = mutableListOf<DataSpec>()
        // A data source factory whose sources record each DataSpec they open and answer with the
        // bytes "licence".
        val server = DataSource.Factory {
            val answer = ByteArrayDataSource("licence".toByteArray())
            object : DataSource by answer { override fun open(dataSpec: DataSpec): Long { sent += dataSpec; return answer.open(dataSpec) } }
        }
        // A three-part bearer token whose middle part is URL-safe, unpadded base64 of JSON
        // carrying device_id and jti.
        fun token(deviceId: String) = "Bearer h." + Base64.encodeToString(JSONObject().put("device_id", deviceId).put("jti", "j-1")
            .toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".s"
        // Sends a Widevine key request whose own URL points elsewhere. The assertions below show
        // the configured licence URI and headers are used instead.
        fun request(authorization: String) = DrmXDrmSessions.callback(MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
            .setLicenseUri("https://localhost/license/a").setLicenseRequestHeaders(mapOf("Authorization" to authorization)).build(), server, null)
            .executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest("challenge".toByteArray(), "https://elsewhere.example/"))
        // device_id is "native." plus the SHA-256 hex of this installation's public key bytes.
        val own = token("native." + hex(Base64.decode(DrmXInstallation.publicKey(), Base64.NO_WRAP)))

        assertArrayEquals("licence".toByteArray(), request(own).data)
        val headers = sent.single().httpRequestHeaders
        assertEquals(Uri.parse("https://localhost/license/a"), sent.single().uri)
        assertEquals(own, headers["Authorization"])
        // The proof signs the prefix, the jti, the DRM system name and the challenge's SHA-256
        // hex, one per line.
        assertTrue(verifies("DRMX-NATIVE-LICENSE/1\nj-1\nwidevine\n${hex("challenge".toByteArray())}", headers.getValue("X-DRMX-Native-Proof")))

        // A native device_id for another key throws before anything is opened, so sent still holds
        // one request.
        assertThrows(IllegalArgumentException::class.java) { request(token("native." + "0".repeat(64))) }
        assertEquals(1, sent.size)
        // A token without a decodable device_id goes out with no proof header.
        request("Bearer plain-token")
        assertNull(sent.last().httpRequestHeaders["X-DRMX-Native-Proof"])
    }
}
