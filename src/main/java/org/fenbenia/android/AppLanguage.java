/*
 * Picks the UI language tag for the app and builds a Context whose resources use it. current reads
 * the "language" field from client/settings.json under the files directory, defaulting to
 * "system". It passes that value, with the system locale list, to a native resolver and wraps the
 * context in a configuration that carries the result. The parsed preference is cached in static
 * fields keyed by file, file key, modification time and size, and those fields are read and
 * written only inside the synchronized preference method.
 */
package org.fenbenia.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

final class AppLanguage {
    static {
        System.loadLibrary("clash_mobile");
    }

    private static File cachedFile;
    private static Object cachedKey;
    private static FileTime cachedModified;
    /**
     * Starting at -1 means the first cache comparison can never match a real file size.
     */
    private static long cachedSize = -1L;
    private static String cachedPreference = "system";

    private AppLanguage() {}

    static String resolve(String preference, LocaleList locales) {
        // The locales are passed as one tag string, and a null result from native code becomes
        // "en".
        String resolved = nativeResolve(preference, locales.toLanguageTags());
        return resolved != null ? resolved : "en";
    }
    private static native String nativeResolve(String preference, String systemLocales);

    private static synchronized String preference(Context context) {
        File settings = new File(context.getFilesDir(), "client/settings.json");
        try {
            BasicFileAttributes attributes = Files.readAttributes(
                    settings.toPath(),
                    BasicFileAttributes.class
            );
            // A missing file throws and is caught below; a directory or a file over 10 MiB gives
            // "system" without being read.
            if (!attributes.isRegularFile() || attributes.size() > 10_485_760L) return "system";
            // A cache hit needs the same path, file key, modification time and size, so any
            // rewrite of the file forces a fresh parse.
            if (
                    settings.equals(cachedFile)
                    && Objects.equals(attributes.fileKey(), cachedKey)
                    && attributes.lastModifiedTime().equals(cachedModified)
                    && attributes.size() == cachedSize
            ) return cachedPreference;
            JSONObject object = new JSONObject(new String(
                    Files.readAllBytes(settings.toPath()),
                    StandardCharsets.UTF_8
            ));
            String preference = object.optString("language", "system");
            // All five cache fields are replaced together, and only after the JSON parsed
            // successfully.
            cachedFile = settings;
            cachedKey = attributes.fileKey();
            cachedModified = attributes.lastModifiedTime();
            cachedSize = attributes.size();
            cachedPreference = preference;
            return preference;
        } catch (Exception error) {
            return "system";
        }
    }

    static Context localized(Context context, String tag) {
        // Copies the configuration so that the caller's context keeps its own locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return context.createConfigurationContext(configuration);
    }

    static Context current(Context context) {
        String tag = resolve(
                preference(context),
                Resources.getSystem().getConfiguration().getLocales()
        );
        return localized(context, tag);
    }
}
