/*
 * Device stand-in, a Robolectric shadow registered in robolectric.properties: the one thing that
 * Robolectric's package manager lacks here, the signers. Asked for signing certificates, it reads
 * them from the APK's own JAR signature, for an archive (getPackageArchiveInfo) and for an
 * installed package (the APK at its sourceDir). An unsigned APK, or one whose entries do not all
 * verify under the same signers, has no signing info. An archive is read as it is at the time of
 * the call. No other package-manager behaviour.
 */
package org.fenbenia.device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowArchiveSigners extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        // Robolectric keeps what it once read at a path, while a device reads the archive as it
        // is now, so Robolectric is handed a fresh copy to parse.
        PackageInfo info;
        try {
            Path copy = Files.createTempFile("archive", ".apk");
            try {
                Files.copy(Path.of(path), copy, StandardCopyOption.REPLACE_EXISTING);
                info = super.getPackageArchiveInfo(
                        copy.toString(), flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
            } finally {
                Files.delete(copy);
            }
        } catch (IOException unreadable) {
            return null;
        }
        if (info != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            info.signingInfo = signers(path);
        }
        return info;
    }

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        // Robolectric's installed packages carry an empty SigningInfo at most.
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0
                && (info.signingInfo == null || info.signingInfo.getApkContentsSigners() == null)
                && info.applicationInfo != null && info.applicationInfo.sourceDir != null) {
            info.signingInfo = signers(info.applicationInfo.sourceDir);
        }
        return info;
    }

    private static SigningInfo signers(String path) {
        try (JarFile archive = new JarFile(path, true)) {
            Certificate[] common = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Certificates are known only once the entry has been read through and verified.
                try (InputStream input = archive.getInputStream(entry)) {
                    while (input.read(buffer) != -1) {
                        // Reading is what verifies the entry.
                    }
                }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null) return null;
                if (common != null && !Arrays.equals(common, certificates)) return null;
                common = certificates;
            }
            if (common == null) return null;
            Signature[] signatures = new Signature[common.length];
            for (int index = 0; index < common.length; index++) {
                signatures[index] = new Signature(common[index].getEncoded());
            }
            SigningInfo signing = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(signatures);
            return signing;
        } catch (IOException | SecurityException | CertificateEncodingException unsigned) {
            return null;
        }
    }
}
