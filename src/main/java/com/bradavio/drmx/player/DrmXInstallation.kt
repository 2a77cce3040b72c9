/*
 * Keeps one P-256 signing key in the Android keystore, created on first use, and signs messages
 * for launch, pairing, sample enrollment and license requests with it. Each public signer checks
 * that its inputs are hex, joins them under a versioned first line with newlines, and passes the
 * result to sign. boundToken reads the JWT payload from an Authorization header and keeps only
 * claims whose device_id starts with "native.". licenseProof then requires that device_id to name
 * this key before it signs.
 */
package com.bradavio.drmx.player

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject

/**
 * Creates and signs with installation-bound native protected-content launches.
 *
 * The private key remains in the Android keystore.
 */
object DrmXInstallation {
  private const val alias = "drmx.native.installation.v1"

  /**
   * The key pair is generated only when the alias is missing, so later reads reuse the stored key;
   * getEntry then reads the private key and certificate back from the keystore.
   */
  private val entry by lazy {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    if (!store.containsAlias(alias)) {
      val spec = KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_SIGN,
      )
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .build()
      KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        .apply { initialize(spec); generateKeyPair() }
    }
    store.getEntry(alias, null) as KeyStore.PrivateKeyEntry
  }

  /** Returns the keystore-backed X.509 public key as Base64. */
  fun publicKey(): String =
    Base64.encodeToString(entry.certificate.publicKey.encoded, Base64.NO_WRAP)

  /**
   * Builds the two `X-DRMX-Launch-*` headers from a short-lived launch code.
   */
  fun launchHeaders(code: String): Map<String, String> {
    // Only exactly 64 lowercase hex characters (32 bytes) pass; uppercase or any other length
    // throws IllegalArgumentException.
    require(code.matches(Regex("[0-9a-f]{64}")))
    return mapOf(
      "X-DRMX-Launch-Code" to code,
      "X-DRMX-Launch-Proof" to sign("DRMX-NATIVE-LAUNCH/1\n$code"),
    )
  }

  /** Signs a pairing code with the installation key. */
  fun pairingProof(code: String): String {
    require(code.matches(Regex("[0-9a-f]{64}")))
    return sign("DRMX-NATIVE-PAIR/1\n$code")
  }

  /** Signs a sample enrollment attempt, state and challenge. */
  fun sampleEnrollmentProof(attempt: String, state: String, challenge: String): String {
    require(listOf(attempt, state, challenge).all { it.matches(Regex("[0-9a-f]{64}")) })
    return sign("DRMX-PHP-AUTO/1\n$attempt\n$state\n$challenge")
  }

  internal fun boundToken(headers: Map<String, String>): JSONObject? {
    val authorization = headers
      .entries
      .firstOrNull { (key, _) -> key.equals("Authorization", true) }
      ?.value
      ?: return null
    // removePrefix leaves the value unchanged when "Bearer " is absent, so a bare token is still
    // split on its dots.
    val token = authorization.removePrefix("Bearer ")
    val parts = token.split('.')
    if (parts.size != 3) {
      return null
    }
    // Malformed Base64 or JSON in the payload gives null instead of throwing.
    val claims = runCatching {
      JSONObject(
        String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP)),
      )
    }.getOrNull()
    return claims?.takeIf { it.optString("device_id").startsWith("native.") }
  }

  internal fun licenseProof(claims: JSONObject, system: String, challenge: ByteArray): String {
    // The expected id is "native." plus 64 hex characters from digest of this key's encoded public
    // key; a token issued for another installation's key fails here.
    require(claims.getString("device_id") == "native.${digest(entry.certificate.publicKey.encoded)}")
    val message = "DRMX-NATIVE-LICENSE/1\n${claims.getString("jti")}\n$system\n${digest(challenge)}"
    return sign(message)
  }

  /**
   * Each byte becomes two lowercase hex digits, so byte 0x0A gives "0a" and a 32-byte SHA-256
   * gives 64 characters.
   */
  private fun digest(data: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

  private fun sign(message: String): String {
    val signature = Signature.getInstance("SHA256withECDSA")
    signature.initSign(entry.privateKey)
    signature.update(message.toByteArray())
    return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
  }
}
