/*
 * Checks a cold start with a saved dark theme and an incident extra on the launching intent. The
 * test expects the dark theme, the bundled page loaded with the activity as its Android bridge,
 * and a cached update APK removed by onCreate. It also expects the incident recorded with a
 * positive sequence, the saved accent colour in the startup answer, and an error for an unknown
 * operation.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsInSavedThemeLoadsPageRecordsIncidentAndPrunesInstalledUpdate() throws Exception {
        Device device = new Device("{\"theme_mode\":\"dark\",\"accent_color\":\"amber\"}");
        // The application's onCreate applies the saved dark mode as the app's night mode before
        // any activity starts.
        ClientApplication.instance().onCreate();
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(device.application
                .getSystemService(UiModeManager.class)).getApplicationNightMode());
        // A three-byte file is placed where UpdateProvider.apk points, so its deletion by
        // onCreate's prune can be observed.
        File cached = UpdateProvider.apk(device.application);
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1, 2, 3});

        MainActivity activity = device.start(new Intent(device.application, MainActivity.class)
                .putExtra("runtime_incident", "critical"));

        assertEquals(R.style.ClientDark, (int) shadowOf(activity).callGetThemeResId());
        // The WebView is the only child of the content view, because onCreate passes it to
        // setContentView.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("Android") == activity);
        assertFalse(cached.exists());
        JSONObject incidents = device.call("incidents", "{}");
        assertEquals("critical", incidents.getString("code"));
        assertTrue(incidents.getLong("sequence") > 0);
        assertEquals("amber", device.call("startup", "{}").getString("accent_color"));
        assertEquals("Unknown operation", device.call("nonsense", "{}").getString("error"));
    }
}
