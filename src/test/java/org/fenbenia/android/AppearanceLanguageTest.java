/*
 * Checks how the theme and language are chosen from the settings and the system. An explicit light
 * mode gives the light theme. An unrecognised or unreadable setting gives mode 2, which reads as
 * dark while the system night mode is on, and the teal default accent. An explicit language
 * overrides the system locale, "system" follows it, and an empty setting with no locales gives
 * English.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.os.LocaleList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppearanceLanguageTest {
    @Test
    public void themeModeFollowsSettingsAndTheSystem() throws Exception {
        Device device = new Device("{\"theme_mode\":\"light\"}");
        assertEquals(R.style.ClientLight, (int) shadowOf(device.start()).callGetThemeResId());
        assertFalse(Appearance.dark(device.application, Appearance.mode(device.application)));

        // "sepia" is not a known mode, so Appearance.mode falls back to 2, and with the system
        // night mode set to yes, dark reports true.
        device.settings("{\"theme_mode\":\"sepia\"}");
        device.application.getSystemService(UiModeManager.class)
                .setNightMode(UiModeManager.MODE_NIGHT_YES);
        assertEquals(2, Appearance.mode(device.application));
        assertTrue(Appearance.dark(device.application, 2));

        // Settings that do not parse as JSON still give a full startup answer with the same
        // fallback mode and the teal accent.
        device.settings("not json");
        JSONObject startup = device.call("startup", "{}");
        assertEquals(2, startup.getInt("mode"));
        assertTrue(startup.getBoolean("dark"));
        assertEquals("teal", startup.getString("accent_color"));
    }

    @Test
    public void languageComesFromSettingsOrTheSystem() throws Exception {
        Device device = new Device("{\"language\":\"fr\"}");
        assertEquals("fr", tag(AppLanguage.current(device.application)));
        device.settings("{\"language\":\"system\"}");
        assertEquals(LocaleList.getDefault().get(0).toLanguageTag(),
                tag(AppLanguage.current(device.application)));
        // An empty setting with an empty locale list resolves to "en"; an explicit "de" wins over
        // a system "fr-FR".
        assertEquals("en", AppLanguage.resolve("", LocaleList.getEmptyLocaleList()));
        assertEquals("de", AppLanguage.resolve("de", LocaleList.forLanguageTags("fr-FR")));

        NotificationManager manager = device.application.getSystemService(NotificationManager.class);
        // A channel created with another name is renamed by refreshNotificationChannel to the name
        // from the current language's resources.
        manager.createNotificationChannel(
                new NotificationChannel("vpn", "VPN-Status", NotificationManager.IMPORTANCE_LOW));
        TunnelService.refreshNotificationChannel(AppLanguage.current(device.application));
        assertEquals("VPN status", manager.getNotificationChannel("vpn").getName());
    }

    private static String tag(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }
}
