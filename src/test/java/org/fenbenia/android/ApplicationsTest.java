/*
 * Checks the per-app routing bridge. With one package installed, "applications" lists two entries,
 * each with a non-empty icon file, in mode "all". An "exclude" choice is saved, summarised and
 * read back. Saving is refused for an empty "only" selection, for an unknown mode, and for any
 * mode while protection settings are present, and a refused save leaves the stored mode unchanged.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {
    /**
     * Registers a minimal PackageInfo with the shadow package manager; it is static and
     * package-private, so other tests in the package can install packages the same way.
     */
    static void install(Device device, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        shadowOf(device.application.getPackageManager()).installPackage(info);
    }

    @Test
    public void listsAppsWithIconsAndSavesTheChoice() throws Exception {
        Device device = new Device("{}");
        install(device, "com.example.browser");
        device.start();

        JSONObject listed = device.call("applications", "{}");
        JSONArray applications = listed.getJSONArray("applications");
        // One package was installed, yet two entries are expected, so the listing holds one entry
        // besides the browser.
        assertEquals(2, applications.length());
        for (int index = 0; index < applications.length(); index++) {
            assertTrue(new File(applications.getJSONObject(index).getString("icon")).length() > 0);
        }
        assertEquals("all", listed.getString("mode"));
        assertFalse(listed.getBoolean("visibility_limited"));

        JSONObject saved = device.call("applications_save",
                "{\"mode\":\"exclude\",\"selected\":[\"com.example.browser\"]}");
        // The summary counts the one selected app, and reconnecting is false in this test, where
        // no VPN was started.
        assertEquals("1 apps bypass the VPN", saved.getString("summary"));
        assertFalse(saved.getBoolean("reconnecting"));
        listed = device.call("applications", "{}");
        assertEquals("exclude", listed.getString("mode"));
        assertEquals("[\"com.example.browser\"]", listed.getJSONArray("selected").toString());
    }

    @Test
    public void refusesEmptyOnlyUnknownModesAndProtectedMode() throws Exception {
        Device device = new Device("{}");
        device.start();
        assertEquals("Select at least one app", device.call("applications_save",
                "{\"mode\":\"only\",\"selected\":[]}").getString("error"));
        assertEquals("Unknown per-app routing mode", device.call("applications_save",
                "{\"mode\":\"some\",\"selected\":[]}").getString("error"));
        // Once the settings carry a protection entry, even a save of mode "all" is refused, and
        // the stored mode stays "all".
        device.settings("{\"claude_protection\":{\"node\":\"guard\"}}");
        assertEquals("Per-app routing cannot change while protection is on", device.call(
                "applications_save", "{\"mode\":\"all\",\"selected\":[]}").getString("error"));
        assertEquals("all", device.call("applications", "{}").getString("mode"));
    }
}
