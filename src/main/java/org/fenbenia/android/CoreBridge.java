/*
 * Bridges the Android app to the native proxy core. It loads the native library, seeds Geo data
 * into the runtime directory on the first start, then starts or reloads the core and records which
 * configuration and IPv6 choice are running. The static fields are shared state guarded by the
 * class lock, so every method that reads or writes them is synchronized. Saved settings in
 * client/settings.json are checked against the native cold runtime, so callers can confirm that
 * protected mode matches what is actually running.
 */
package org.fenbenia.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.fenbenia.nativecore.mobile.Mobile;
import org.json.JSONObject;

public final class CoreBridge {
    static {
        // The library must load in the static initializer, before any native method of this class
        // is called.
        System.loadLibrary("clash_mobile");
    }

    /**
     * Set only after Mobile.start returns, so a failed start leaves it false and the next start
     * seeds Geo data again.
     */
    private static boolean started;
    private static String lastConfig = "";
    private static boolean ipv6Enabled = true;
    /**
     * Incremented on every successful start or reload, so callers can tell the running
     * configuration was applied again even when the text is the same.
     */
    private static long generation;

    private CoreBridge() {}

    private static native String nativeColdRuntime(String clientDirectory, boolean vpnAvailable);
    private static native String nativePrepareGeo(
            String assets,
            String runtime,
            boolean preserve,
            boolean commit
    );

    private static JSONObject prepareGeo(
            File assets,
            File runtime,
            boolean preserve,
            boolean commit
    ) throws Exception {
        // The native side answers with JSON. An "error" key becomes an IOException; otherwise the
        // object is returned, and a call with commit false carries the "needed" flag that seedGeo
        // reads.
        JSONObject result = new JSONObject(nativePrepareGeo(
                assets.getAbsolutePath(), runtime.getAbsolutePath(), preserve, commit
        ));
        if (result.has("error")) throw new IOException(result.getString("error"));
        return result;
    }

    private static void copyGeoAsset(Context context, File destination, String name)
            throws IOException {
        try (
                InputStream input = context.getAssets().open(name);
                FileOutputStream output = new FileOutputStream(new File(destination, name))
        ) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            // Syncing before the stream closes puts the bytes on disk before the native side reads
            // or commits them.
            output.getFD().sync();
        }
    }

    private static void seedGeo(Context context, File runtime) throws Exception {
        boolean startupRecovery = TunnelService.recoveryRequired(context);
        // Preserve starts as the opposite of recovery, so local Geo data is never kept during
        // recovery.
        boolean preserve = !startupRecovery;
        // Local Geo data is not preserved during recovery or once protection settings are saved.
        if (!startupRecovery) {
            try {
                Path clientState = new File(context.getFilesDir(), "client/settings.json").toPath();
                // The existence check runs first because protectedMode throws when settings.json
                // is missing. With no settings, or settings without protection, local data is
                // kept; any failure reading them drops preservation.
                preserve = Files.notExists(clientState, LinkOption.NOFOLLOW_LINKS)
                        || !protectedMode(context);
            } catch (Exception ignored) {
                preserve = false;
            }
        }
        String[] geo = {
                "GeoIP.dat", "GeoSite.dat", "Country.mmdb", "ASN.mmdb"
        };
        // Staging directory in the cache. The finally block removes it and the staged files
        // however the method ends.
        File assets = new File(context.getCacheDir(), "geo-bundle");
        try {
            try {
                Files.createDirectories(assets.toPath());
                copyGeoAsset(context, assets, "geodata.json");
                // A dry run with commit false, using only the manifest, decides whether the
                // bundled Geo files are needed, so the four large assets are copied only when they
                // will be used.
                boolean updateAssets = prepareGeo(assets, runtime, preserve, false)
                        .getBoolean("needed");
                if (!updateAssets) return;
                for (String name : geo) copyGeoAsset(context, assets, name);
            } catch (IOException failure) {
                try {
                    // Staging failed, so the existing runtime data is committed as its own source.
                    // If that also fails, the original failure is rethrown with the cleanup
                    // failure attached as suppressed.
                    prepareGeo(runtime, runtime, false, true);
                } catch (Exception cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                    throw failure;
                }
                // Fall back to the Geo data already in the runtime directory.
                Log.w("FenbeNia", "Kept local Geo data after APK staging failed", failure);
                return;
            }
            // This sits outside the inner try, so a failure of the real commit propagates instead
            // of falling back to local data.
            prepareGeo(assets, runtime, preserve, true);
        } finally {
            // Delete results are ignored. The directory delete can only succeed once its files are
            // gone, hence the order.
            for (String name : geo) new File(assets, name).delete();
            new File(assets, "geodata.json").delete();
            assets.delete();
        }
    }

    /**
     * Acts as start-or-reload. The first call creates the runtime directory, seeds Geo data and
     * starts the core; later calls reload the new config. Stored state changes only after the core
     * call succeeds, and the runtime directory path is returned.
     */
    public static synchronized String start(
            Context context,
            String config,
            boolean includeIPv6
    ) throws Exception {
        ApplicationOwners.install(context);
        File directory = new File(context.getFilesDir(), "client/runtime");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(AppLanguage.current(context).getString(R.string.core_directory_failed));
        }
        if (!started) seedGeo(context, directory);
        if (started) {
            Mobile.reload(config);
        } else {
            Mobile.start(directory.toString(), config);
            started = true;
        }
        generation++;
        lastConfig = config;
        ipv6Enabled = includeIPv6;
        return directory.toString();
    }

    public static synchronized void reload(Context context, String config) throws Exception {
        // Keeps the IPv6 choice that is currently running.
        reload(context, config, ipv6Enabled);
    }

    public static synchronized void reload(
            Context context,
            String config,
            boolean includeIPv6
    ) throws Exception {
        // Reload never starts the core, so callers must have gone through start or restore first.
        if (!started) throw new IOException(AppLanguage.current(context).getString(R.string.core_not_started));
        Mobile.reload(config);
        generation++;
        lastConfig = config;
        ipv6Enabled = includeIPv6;
    }

    public static synchronized boolean ready() {
        return started;
    }

    static boolean restorable(Context context) {
        // Only a cheap check of presence and size: config.yaml up to 20 MiB (20,971,520 bytes) and
        // settings.json up to 10 MiB. The contents are not parsed here.
        File runtime = new File(context.getFilesDir(), "client/runtime/config.yaml");
        File settings = new File(context.getFilesDir(), "client/settings.json");
        return runtime.isFile()
                && settings.isFile()
                && runtime.length() <= 20L * 1024 * 1024
                && settings.length() <= 10L * 1024 * 1024;
    }

    public static synchronized void restore(Context context) throws Exception {
        // Does nothing once the core is running, so a restore never overrides a live
        // configuration.
        if (started) return;
        ProtectionRuntime.recover(context);
        // The native cold runtime supplies the config text and IPv6 flag that start then applies.
        JSONObject runtime = checkedRuntime(context);
        start(context, runtime.getString("config"), runtime.getBoolean("ipv6"));
    }

    private static JSONObject checkedRuntime(Context context) throws Exception {
        // ApplicationOwners.supported() is passed as the vpnAvailable flag, and a JSON "error" key
        // becomes an IOException.
        JSONObject result = new JSONObject(nativeColdRuntime(
                new File(context.getFilesDir(), "client").getAbsolutePath(),
                ApplicationOwners.supported()
        ));
        if (result.has("error")) throw new IOException(result.getString("error"));
        return result;
    }

    static synchronized boolean vpnProtectedMode(Context context) throws Exception {
        // Without saved protection the answer is simply false. With it, the result is true only if
        // the native side reports protected and the running config and IPv6 flag equal the saved
        // ones; otherwise the method throws rather than returning false.
        if (!protectedMode(context)) return false;
        JSONObject runtime = checkedRuntime(context);
        if (!runtime.getBoolean("protected")
                || !matchesRuntime(runtime.getString("config"), runtime.getBoolean("ipv6"))) {
            throw new IOException(AppLanguage.current(context).getString(R.string.protection_unconfirmed));
        }
        return true;
    }

    static JSONObject savedSettings(Context context) throws Exception {
        Path path = new File(context.getFilesDir(), "client/settings.json").toPath();
        // NOFOLLOW_LINKS makes a symbolic link fail the regular-file test instead of being
        // followed.
        BasicFileAttributes attributes = Files.readAttributes(
                path,
                BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS
        );
        if (!attributes.isRegularFile() || attributes.size() > 10L * 1024 * 1024) {
            throw new IOException(AppLanguage.current(context).getString(R.string.protection_settings_large));
        }
        // The length is checked again after reading, since the file can grow between the attribute
        // read and the read itself.
        byte[] bytes = Files.readAllBytes(path);
        if (bytes.length > 10 * 1024 * 1024) {
            throw new IOException(AppLanguage.current(context).getString(R.string.protection_settings_large));
        }
        // A fresh decoder reports malformed input, so bytes that are not valid UTF-8 raise
        // CharacterCodingException instead of being replaced.
        String text = StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        return new JSONObject(text);
    }

    static JSONObject savedProtection(JSONObject settings) throws Exception {
        // isNull is true both for a missing key and for a JSON null, so either yields null. A
        // value that is not an object makes getJSONObject throw.
        return settings.isNull("claude_protection")
                ? null
                : settings.getJSONObject("claude_protection");
    }

    static boolean protectedMode(Context context) throws Exception {
        // Throws, rather than returning false, when settings.json is missing, too large or
        // unreadable.
        return savedProtection(savedSettings(context)) != null;
    }

    public static synchronized String config() {
        return lastConfig;
    }

    static synchronized long generation() {
        return generation;
    }

    public static synchronized boolean ipv6() {
        return ipv6Enabled;
    }

    static synchronized boolean matchesRuntime(String config, boolean includeIPv6) {
        // Never matches before the core has started, even if the stored values happen to equal the
        // arguments.
        return started && ipv6Enabled == includeIPv6 && lastConfig.equals(config);
    }

    public static JSONObject state(Context context) throws Exception {
        // Not synchronized as a whole. The running flag is read under the lock, then
        // TunnelService, ProtectionRuntime and the native diagnostics add their fields, so the
        // parts can reflect slightly different moments.
        JSONObject state = new JSONObject().put("running", ready());
        TunnelService.writeState(context, state);
        return state
                .put("protection", ProtectionRuntime.state())
                .put(
                        "application_routing",
                        new JSONObject(Mobile.applicationRoutingDiagnostics())
                );
    }
}
