/*
 * Builds the list of installed applications for per-app VPN routing and saves the user's routing
 * choice. read merges packages from getInstalledApplications with launcher activities and deletes
 * cached icons of uninstalled packages. It renders each icon into a 72-pixel PNG in the cache,
 * then returns the sorted list with the stored mode, the selection, a summary and a SHA-256
 * snapshot id. save checks the protected mode and any pending tunnel work, stores a new
 * ApplicationRouting, and calls TunnelService.start again when the tunnel is connected. A failed
 * icon is counted instead of stopping the listing.
 */
package org.fenbenia.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Build;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApplicationCatalog {
    /**
     * Counts an application as routable when it is launchable, already selected, or not a system
     * app. Example: a system package with no launcher activity that is not selected returns false.
     */
    static boolean visibleWithoutComponents(
            ApplicationInfo application,
            boolean launchable,
            boolean selectedForVPN
    ) {
        return launchable
                || selectedForVPN
                || (application.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    static String icon(
            Context context,
            PackageManager packages,
            ApplicationInfo application
    ) throws Exception {
        File directory = new File(context.getCacheDir(), "application-icons");
        // Throws only when the directory is still missing after mkdirs; the message comes from the
        // current app language.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(AppLanguage.current(context).getString(
                    R.string.applications_icon_directory
            ));
        }
        File file = new File(directory, application.packageName + ".png");
        // A package without a sourceDir gets 0, so any non-empty cached icon counts as fresh for
        // it.
        long sourceModified = application.sourceDir == null
                ? 0L
                : new File(application.sourceDir).lastModified();
        // The cached PNG is reused while it is at least as new as the package's APK file, so
        // updating the APK makes the PNG stale.
        if (file.isFile() && file.length() > 0 && file.lastModified() >= sourceModified) {
            return file.getAbsolutePath();
        }

        Drawable drawable = application.loadIcon(packages);
        int size = 72;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // AtomicFile writes to a side file and only replaces the target in finishWrite, so a
        // failed render leaves the earlier PNG in place.
        AtomicFile output = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
            stream = output.startWrite();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                throw new IOException(AppLanguage.current(context).getString(
                        R.string.applications_icon_failed
                ));
            }
            output.finishWrite(stream);
            return file.getAbsolutePath();
        } catch (Exception error) {
            // stream is still null when startWrite itself failed, and then there is no write to
            // abort.
            if (stream != null) {
                output.failWrite(stream);
            }
            throw error;
        } finally {
            // The bitmap is recycled on every path, including after a successful write.
            bitmap.recycle();
        }
    }

    static JSONObject read(Context context) throws Exception {
        PackageManager packages = context.getPackageManager();
        ApplicationRouting routing = ApplicationRouting.load(context);
        Set<String> launchable = new HashSet<>();
        // Keyed by package name, so each package appears once; launcher results put later replace
        // the ApplicationInfo for the same package.
        Map<String, ApplicationInfo> discovered = new LinkedHashMap<>();
        for (ApplicationInfo application : packages.getInstalledApplications(0)) {
            discovered.put(application.packageName, application);
        }
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo activity : packages.queryIntentActivities(launcherIntent, 0)) {
            if (activity.activityInfo != null) {
                launchable.add(activity.activityInfo.packageName);
                discovered.put(
                        activity.activityInfo.packageName,
                        activity.activityInfo.applicationInfo
                );
            }
        }

        File iconCache = new File(context.getCacheDir(), "application-icons");
        // listFiles returns null when the icon directory does not exist yet.
        File[] staleIcons = iconCache.listFiles();
        if (staleIcons != null) {
            for (File icon : staleIcons) {
                String name = icon.getName();
                if (!name.endsWith(".png")) continue;
                String packageName = name.substring(0, name.length() - 4);
                // A PNG is deleted only when its package is neither listed nor resolvable by name,
                // so packages missing only from the listing keep their icons.
                if (discovered.containsKey(packageName)) continue;
                try {
                    packages.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException missing) {
                    new AtomicFile(icon).delete();
                }
            }
        }

        JSONArray applications = new JSONArray();
        int failures = 0;
        int routableApplications = 0;
        for (ApplicationInfo application : discovered.values()) {
            String name;
            try {
                // loadLabel can throw for a broken package; the package name is then used as the
                // label.
                name = application.loadLabel(packages).toString();
            } catch (RuntimeException ignored) {
                name = application.packageName;
            }
            String icon = "";
            try {
                icon = icon(context, packages, application);
            } catch (Exception ignored) {
                failures++;
            }
            // The client's own package never counts here, so visibility_limited is true when no
            // other package is launchable, selected or non-system.
            if (
                    !context.getPackageName().equals(application.packageName)
                    && visibleWithoutComponents(
                            application,
                            launchable.contains(application.packageName),
                            routing.packages.contains(application.packageName)
                    )
            ) routableApplications++;
            applications.put(new JSONObject()
                    .put("name", name)
                    .put("package", application.packageName)
                    .put("uid", application.uid)
                    .put("icon", icon)
                    .put("system", (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    .put("launchable", launchable.contains(application.packageName))
            );
        }
        List<JSONObject> sortedApplications = new ArrayList<>();
        for (int index = 0; index < applications.length(); index++) {
            sortedApplications.add(applications.getJSONObject(index));
        }
        // Sorts by name ignoring case, then by package name, so apps with the same label always
        // come out in the same order.
        Comparator<JSONObject> comparator = Comparator
                .comparing(
                        (JSONObject item) -> item.optString("name"),
                        String.CASE_INSENSITIVE_ORDER
                )
                .thenComparing(item -> item.optString("package"));
        sortedApplications.sort(comparator);
        // The selection is sorted so that the output and its hash do not depend on HashSet
        // iteration order.
        List<String> selected = new ArrayList<>(routing.packages);
        Collections.sort(selected);
        // query_permission is true below API 30, before package visibility filtering, or when
        // QUERY_ALL_PACKAGES is granted.
        JSONObject response = new JSONObject()
                .put("applications", new JSONArray(sortedApplications))
                .put("mode", routing.mode)
                .put("selected", new JSONArray(selected))
                .put("summary", routing.summary(context))
                .put("visibility_limited", routableApplications == 0)
                .put("query_permission", Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                        || packages.checkPermission(
                                Manifest.permission.QUERY_ALL_PACKAGES,
                                context.getPackageName()
                        ) == PackageManager.PERMISSION_GRANTED
                )
                .put("icon_failures", failures);
        // The snapshot id hashes only the parts the user can change.
        JSONObject snapshot = new JSONObject()
                .put("applications", response.getJSONArray("applications"))
                .put("mode", routing.mode)
                .put("selected", response.getJSONArray("selected"));
        // The same applications, icon paths, uids, mode and selection always give the same id.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                snapshot.toString().getBytes(StandardCharsets.UTF_8)
        );
        StringBuilder checksum = new StringBuilder();
        // Each byte is masked to 0..255 and written as two lowercase hex digits, which gives 64
        // characters; for example, byte -1 becomes "ff".
        for (byte value : digest) {
            checksum.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return response.put("snapshot_id", checksum.toString());
    }

    static JSONObject save(Context context, JSONObject request) throws Exception {
        // Protected mode is checked first, before the request is read at all.
        if (CoreBridge.protectedMode(context)) {
            throw new IllegalStateException(AppLanguage.current(context).getString(
                    R.string.applications_guard_routing
            ));
        }
        Set<String> selected = new HashSet<>();
        // Duplicate entries collapse into the set, and a missing "selected" or "mode" key throws
        // JSONException.
        JSONArray submitted = request.getJSONArray("selected");
        for (int index = 0; index < submitted.length(); index++) {
            selected.add(submitted.getString(index));
        }
        // create checks only the mode name; the rule that ONLY needs at least one package is
        // enforced later in routing.save.
        ApplicationRouting routing = ApplicationRouting.create(
                context,
                request.getString("mode"),
                selected
        );
        // Refused while TunnelService reports a pending operation, before anything is written.
        if (TunnelService.pending()) {
            throw new IllegalStateException(AppLanguage.current(context).getString(
                    R.string.vpn_wait_before_save
            ));
        }
        routing.save(context);
        // TunnelService.start is called again only when the tunnel is connected; otherwise the
        // saved preferences simply wait for the next start.
        boolean connected = TunnelService.connected();
        String error = "";
        if (connected) {
            try {
                // A non-null Intent means VPN permission must be granted again; the routing stays
                // saved, and the reconnect is skipped and reported.
                if (VpnService.prepare(context) != null) {
                    throw new IllegalStateException(AppLanguage.current(context).getString(
                            R.string.applications_permission_expired
                    ));
                }
                // A start refused while a recovery blocks is a skipped reconnect too.
                if (!TunnelService.start(context, true)) {
                    throw new IllegalStateException(AppLanguage.current(context).getString(
                            R.string.protection_unconfirmed
                    ));
                }
            } catch (RuntimeException failure) {
                // Runtime failures become the reconnect_error text, because the routing was
                // already saved by this point.
                error = failure.toString();
            }
        }
        // reconnecting is true only when the tunnel was connected and no error was captured.
        return new JSONObject()
                .put("summary", routing.summary(context))
                .put("connected", connected)
                .put("reconnecting", connected && error.isEmpty())
                .put("reconnect_error", error);
    }
}
