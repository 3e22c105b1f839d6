/*
 * Reads theme settings from client/settings.json and turns them into the integer modes listed
 * below. It also reports whether the system is dark and pushes the chosen mode to UiModeManager.
 * settings returns an empty object when the file is missing, larger than 1 MiB or not valid JSON,
 * so mode then falls back to 2 and startup uses its defaults. startup puts the mode, the system
 * dark flag and the accent colour into one JSON object.
 */
package org.fenbenia.android;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

// Theme modes: 0 = dark, 1 = light, 2 = follow system.
final class Appearance {
    /**
     * -1 matches no mode, so the first persistSystemMode call on API 31+ always applies.
     */
    private static int appliedMode = -1;

    private static JSONObject settings(Context context) {
        File preferences = new File(context.getFilesDir(), "client/settings.json");
        if (preferences.isFile() && preferences.length() <= 1_048_576L) {
            try {
                return new JSONObject(new String(
                        Files.readAllBytes(preferences.toPath()),
                        StandardCharsets.UTF_8
                ));
            } catch (Exception error) {
                Log.w("FenbeNia", "Could not read startup appearance", error);
            }
        }
        return new JSONObject();
    }

    private static int mode(JSONObject preferences) {
        // optString gives an empty string when the key is absent, which maps to 2 like any other
        // unknown value.
        String value = preferences.optString("theme_mode");
        if (value.equals("dark")) return 0;
        if (value.equals("light")) return 1;
        return 2;
    }

    static int mode(Context context) {
        return mode(settings(context));
    }

    static JSONObject startup(Context context) throws JSONException {
        JSONObject preferences = settings(context);
        return new JSONObject()
                .put("mode", mode(preferences))
                .put("dark", systemDark(context))
                .put(
                        "accent_color",
                        preferences.optString("accent_color", "teal")
                );
    }

    static boolean systemDark(Context context) {
        UiModeManager manager = context.getSystemService(UiModeManager.class);
        // An explicit YES or NO night setting decides at once; any other value falls through to
        // the night bit of the system resource configuration.
        int night = manager.getNightMode();
        if (night == UiModeManager.MODE_NIGHT_YES) return true;
        if (night == UiModeManager.MODE_NIGHT_NO) return false;
        return (
                Resources.getSystem().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK
        ) == Configuration.UI_MODE_NIGHT_YES;
    }

    static boolean dark(Context context, int mode) {
        // Example: mode 1 is never dark, mode 0 always is, and mode 2 is dark only when systemDark
        // returns true.
        return mode == 0
                || (
                        mode == 2
                        && systemDark(context)
                );
    }

    static void persistSystemMode(Context context, int mode) {
        // setApplicationNightMode exists only from API 31. Repeating the last applied mode is
        // skipped, and that mode is recorded before the system call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mode != appliedMode) {
            appliedMode = mode;
            context.getSystemService(UiModeManager.class).setApplicationNightMode(
                    mode == 0
                            ? UiModeManager.MODE_NIGHT_YES
                            : mode == 1
                                    ? UiModeManager.MODE_NIGHT_NO
                                    : UiModeManager.MODE_NIGHT_AUTO
            );
        }
    }
}
