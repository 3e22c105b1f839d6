/*
 * Exercises in-app update installation end to end on a simulated device: caching an APK, consent
 * dialog, install-permission detour, verification and hand-off to the installer through the update
 * content provider. A cached APK is identified by UpdateInstaller.fingerprint of its bytes, and
 * that digest becomes a path segment of the provider URI. The installer is fed only through that
 * URI. Each test builds its own Device and calls cacheUpdate and start in the order the scenario
 * needs, since start also prunes the cache. The last test drives PermissionRequest directly
 * against the "update" preferences to check its request codes and saved-state rules.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * APK fixtures are read from this build output folder by cacheUpdate.
     */
    private static final String UPDATES = "target/update/";

    @Test
    public void consentPermissionVerificationAndInstallerThroughTheProvider() throws Exception {
        Device device = new Device(null);
        // Caching before start means the APK is already present when the app comes up.
        device.cacheUpdate(UPDATES + "update.apk");
        device.start();
        File cached = UpdateProvider.apk(device.application);
        assertTrue(cached.isFile());
        String digest;
        try (FileInputStream input = new FileInputStream(cached)) {
            digest = UpdateInstaller.fingerprint(input);
        }

        // Without setCanRequestPackageInstalls the app first sends the user to settings. The
        // notice below records that, and the install still follows once the device grants
        // permission.
        device.call("update_install", "{}");
        assertEquals("Install version 2.0?", device.dialog(DialogInterface.BUTTON_POSITIVE));
        assertTrue(device.events.contains("[\"notice\",\"Allow installs from this app, then come back\"]"));
        // The installer receives the provider URI built from the digest and file name, followed by
        // the file's length, so a mismatch in either shows here.
        assertEquals("content://org.fenbenia.android.updates/" + digest + "/update.apk "
                + cached.length() + " bytes", device.installs.get(0));
        // A digest that matches no cached file must not resolve to any content.
        Uri other = UpdateProvider.uri(device.application, "A".repeat(43));
        assertThrows(FileNotFoundException.class,
                () -> device.application.getContentResolver().openInputStream(other));
    }

    /**
     * Makes the app's own installed package report the given version code and name. It then caches
     * the fixture and returns the error that update_install gives, so each refusal rule is tested
     * against a chosen installed version.
     */
    private static String refusal(Device device, String apk, long installedCode, String installedName)
            throws Exception {
        PackageInfo installed = shadowOf(device.application.getPackageManager())
                .getInternalMutablePackageInfo(device.application.getPackageName());
        installed.setLongVersionCode(installedCode);
        installed.versionName = installedName;
        device.cacheUpdate(UPDATES + apk);
        return device.call("update_install", "{}").getString("error");
    }

    @Test
    public void refusesDowngradesSameVersionOtherPackagesSignersAndArchitectures() throws Exception {
        Device device = new Device(null);
        device.start();
        // Installed code 3 is above the fixture's version 2.0, so this is a downgrade. Code 2 in
        // the next line is an equal version.
        assertEquals("The update is older than the installed app", refusal(device, "update.apk", 3, "3.0"));
        assertEquals("This version is already installed", refusal(device, "update.apk", 2, "2.0"));
        assertEquals("The update is not a package of this app", refusal(device, "other-package.apk", 1, "1.0"));
        assertEquals("The update is signed by someone else", refusal(device, "other-signer.apk", 1, "1.0"));
        // The installed version is set to 1.0 for the last three cases, so only the package name,
        // signer or native library support can cause the refusal.
        assertEquals("The update does not support this device", refusal(device, "no-library.apk", 1, "1.0"));
    }

    @Test
    public void aFileChangedAfterConsentIsRefusedByVerificationAndTheProvider() throws Exception {
        Device device = new Device(null);
        device.start();
        device.cacheUpdate(UPDATES + "update.apk");
        String digest;
        try (FileInputStream input = new FileInputStream(UpdateProvider.apk(device.application))) {
            digest = UpdateInstaller.fingerprint(input);
        }
        // Granting install permission up front skips the settings detour, so consent leads
        // straight to verification.
        shadowOf(device.application.getPackageManager()).setCanRequestPackageInstalls(true);
        device.call("update_install", "{}");
        // Replacing the cached file after the dialog was shown but before it is confirmed: the
        // recorded digest no longer matches, so verification fails and nothing is installed.
        device.cacheUpdate(UPDATES + "update-3.apk");
        device.dialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(device.events.toString(), device.events
                .contains("[\"error\",\"Update failed: java.io.IOException: APK SHA-256 mismatch\"]"));
        assertTrue(device.installs.isEmpty());
        // The provider checks the file against the digest in its URI too, and refuses with the
        // same message.
        FileNotFoundException refused = assertThrows(FileNotFoundException.class, () -> device.application
                .getContentResolver().openInputStream(UpdateProvider.uri(device.application, digest)));
        assertEquals("APK SHA-256 mismatch", refused.getMessage());
    }

    @Test
    public void permissionStillMissingAfterSettingsEndsTheRequest() throws Exception {
        Device device = new Device(null);
        device.start();
        device.cacheUpdate(UPDATES + "update.apk");
        // The simulated settings screen returns without granting, so the pending permission
        // request must be closed rather than left waiting.
        device.grantInstalls = false;
        device.call("update_install", "{}");
        device.dialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(device.events.contains("[\"notice\",\"Install permission is still missing\"]"));
        assertFalse(device.activity.get().installPermission.pending());
        assertTrue(device.installs.isEmpty());
    }

    @Test
    public void cachedUpdateNoNewerThanTheInstalledAppIsPrunedAtStart() throws Exception {
        Device device = new Device(null);
        // The installed.apk fixture is no newer than the running app, so start deletes it from the
        // cache.
        device.cacheUpdate(UPDATES + "installed.apk");
        device.start();
        assertFalse(UpdateProvider.apk(device.application).exists());
    }

    @Test
    public void permissionRequestCodesAdvanceAndSurviveSavedStateOnlyWhenCurrent() throws Exception {
        Device device = new Device(null);
        var store = device.application.getSharedPreferences("update", 0);
        var first = new UpdateInstaller.PermissionRequest(store, null);
        // Request codes start at 4096. A second begin while one is outstanding returns 0 and
        // leaves the first in place.
        assertEquals(4096, first.begin("digest", false));
        assertEquals(0, first.begin("again", false));
        Bundle state = new Bundle();
        first.save(state);
        // A restored request is pending only when the bundle and the store agree. Built from the
        // store alone (next line) it is not.
        var restored = new UpdateInstaller.PermissionRequest(store, state);
        assertTrue(restored.pending());
        assertFalse(new UpdateInstaller.PermissionRequest(store, null).pending());
        restored.returned(4096);
        assertEquals(4096, restored.readyCode());
        assertEquals("digest", restored.source());
        // Finishing advances the stored state, so the bundle saved before no longer restores a
        // pending request.
        assertTrue(restored.finish(4096));
        assertFalse(new UpdateInstaller.PermissionRequest(store, state).pending());
        // The code advances to 4097. With the second argument true the request is ready at once,
        // without a returned call.
        assertEquals(4097, restored.begin("next", true));
        assertEquals(4097, restored.readyCode());
    }
}
