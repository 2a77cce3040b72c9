// Stands in for the device keystore: a JCA provider named "AndroidKeyStore" with a KeyStore and an
// EC KeyPairGenerator that takes android.security.keystore.KeyGenParameterSpec and keeps the pair
// under the spec's alias, as DrmXInstallation uses them. Tests and the start command install it
// (install(), through DeviceStandIns.install()); main code never does.
package com.bradavio.drmx.stubs.device;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
  /**
   * Keys live only in this map for the life of the JVM, and install() does not clear it, whereas
   * the device keystore keeps them across app restarts.
   */
  private static final Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Device keystore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", Generator.class.getName());
  }

  /** Registers the provider, after the JDK's, replacing one a previous sandbox registered. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      return entries.get(alias);
    }
    /**
     * getKey, getCertificate and getCertificateChain always throw here; the device keystore
     * answers them with the private key and its self-signed certificate.
     */
    @Override public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
    @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
    @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
    @Override public int engineSize() { return entries.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(int keySize, SecureRandom random) {
      throw new IllegalArgumentException("AndroidKeyStore key generation needs a KeyGenParameterSpec");
    }

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("AndroidKeyStore key generation needs a KeyGenParameterSpec");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        // Only the spec's curve is used. Its purposes, digests and other authorizations are not
        // enforced, and the private key is an ordinary software key, unlike a device keystore key,
        // whose getEncoded gives null.
        ec.initialize(spec.getAlgorithmParameterSpec());
        KeyPair pair = ec.generateKeyPair();
        entries.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(
            pair.getPrivate(), new Certificate[] {new KeyCertificate(pair.getPublic())}));
        return pair;
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
    }
  }

  /** The keystore's self-signed certificate, reduced to the public key its callers read. */
  private static final class KeyCertificate extends Certificate {
    private final PublicKey key;

    KeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override public PublicKey getPublicKey() { return key; }
    @Override public byte[] getEncoded() throws CertificateEncodingException {
      throw new CertificateEncodingException("This stand-in certificate has no encoding");
    }
    @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
    @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
    @Override public String toString() { return "Certificate for " + key; }
  }
}
