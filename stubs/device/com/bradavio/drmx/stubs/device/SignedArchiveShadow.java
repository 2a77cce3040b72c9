// Stands in for the device package manager's check of an archive's signature: a Robolectric shadow
// (registered in src/test/resources/robolectric.properties) of getPackageArchiveInfo. Robolectric
// runs the framework's parser, but asked for signatures it gives null for every archive, since the
// framework's signature check memory-maps the file, which the JVM refuses. This asks the parser
// without the signing flags and, when they were asked, fills signingInfo and signatures from the
// archive's JAR signature, read and verified with java.util.jar.JarFile: an unsigned archive, or
// one with an entry that is unsigned or does not verify, has no signers.
package com.bradavio.drmx.stubs.device;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedArchiveShadow extends ShadowApplicationPackageManager {
  private static final int SIGNING = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNING);
    if (info != null && (flags & SIGNING) != 0) sign(info, signers(path));
    return info;
  }

  /** Gives info these signers, or none when there are none. */
  static void sign(PackageInfo info, List<Signature> signers) {
    if (signers.isEmpty()) return;
    info.signatures = signers.toArray(new Signature[0]);
    info.signingInfo = new SigningInfo();
    // Robolectric's SigningInfo shadow answers getApkContentsSigners() with these.
    Shadows.shadowOf(info.signingInfo).setSignatures(info.signatures);
  }

  private static List<Signature> signers(String path) {
    Set<Signature> signers = new LinkedHashSet<>();
    try (JarFile jar = new JarFile(path, true)) {
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        // An entry's signers are known once it is read to its end; a mismatch throws.
        try (InputStream in = jar.getInputStream(entry)) {
          in.readAllBytes();
        }
        CodeSigner[] codeSigners = entry.getCodeSigners();
        if (codeSigners == null) return List.of();
        for (CodeSigner signer : codeSigners) {
          signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
        }
      }
    } catch (Exception e) {
      return List.of();
    }
    return List.copyOf(signers);
  }
}
