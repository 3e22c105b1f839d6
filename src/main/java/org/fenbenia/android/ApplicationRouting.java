/*
 * Holds the per-app VPN routing choice: all apps, only the listed packages, or every app except
 * them. It is stored in the "vpn" shared preferences. load reads the stored mode and package set.
 * apply passes them to a VpnService.Builder, skips packages that are no longer installed and
 * writes the reduced set back. save checks a new choice before persisting it. Instances never
 * change after construction.
 */
package org.fenbenia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class ApplicationRouting {
    static final String ALL = "all";
    static final String ONLY = "only";
    static final String EXCLUDE = "exclude";

    final String mode;
    final Set<String> packages;

    ApplicationRouting(String mode, Set<String> packages) {
        // Rejects any mode other than the three constants; the package set is copied into an
        // unmodifiable set, so later changes to the argument are not seen.
        if (!ALL.equals(mode) && !ONLY.equals(mode) && !EXCLUDE.equals(mode)) {
            throw new IllegalArgumentException("无法识别应用分流模式");
        }
        this.mode = mode;
        this.packages = Collections.unmodifiableSet(new HashSet<>(packages));
    }

    static ApplicationRouting load(SharedPreferences preferences) {
        // When application_mode is absent, the "excluded" set decides the mode: non-empty gives
        // EXCLUDE and empty gives ALL. That set is also the default for selected_apps.
        Set<String> excluded = preferences.getStringSet("excluded", Collections.emptySet());
        String mode = preferences.getString(
                "application_mode",
                excluded.isEmpty() ? ALL : EXCLUDE
        );
        Set<String> packages = preferences.getStringSet("selected_apps", excluded);
        return new ApplicationRouting(mode, packages);
    }

    static ApplicationRouting load(Context context) {
        try {
            return load(context.getSharedPreferences("vpn", Context.MODE_PRIVATE));
        } catch (IllegalArgumentException invalid) {
            // Rethrows with a localized message and keeps the original exception as its cause.
            throw new IllegalArgumentException(AppLanguage.current(context).getString(
                    R.string.applications_invalid_mode
            ), invalid);
        }
    }

    static ApplicationRouting create(Context context, String mode, Set<String> packages) {
        try {
            return new ApplicationRouting(mode, packages);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException(AppLanguage.current(context).getString(
                    R.string.applications_invalid_mode
            ), invalid);
        }
    }

    String summary(Context context) {
        Context localized = AppLanguage.current(context);
        // Example: ONLY with 3 packages formats applications_only with 3, while ALL ignores the
        // package count.
        return ALL.equals(mode)
                ? localized.getString(R.string.applications_all)
                : localized.getString(
                        ONLY.equals(mode) ? R.string.applications_only
                                : R.string.applications_excluded,
                        packages.size()
                );
    }

    void persist(Context context, SharedPreferences preferences) throws IOException {
        // "excluded" is written too, filled only in EXCLUDE mode, so load rebuilds the same state.
        // commit writes synchronously, and a false result becomes an IOException.
        if (!preferences.edit()
                .putString("application_mode", mode)
                .putStringSet("selected_apps", packages)
                .putStringSet(
                        "excluded",
                        EXCLUDE.equals(mode) ? packages : Collections.emptySet()
                )
                .commit()) {
            throw new IOException(AppLanguage.current(context).getString(
                    R.string.applications_save_failed
            ));
        }
    }

    void save(Context context) throws Exception {
        if (CoreBridge.protectedMode(context)) {
            throw new IllegalStateException(AppLanguage.current(context).getString(
                    R.string.applications_guard_routing
            ));
        }
        // An ONLY choice must name at least one package before it is stored.
        if (ONLY.equals(mode) && packages.isEmpty()) {
            throw new IllegalArgumentException(AppLanguage.current(context).getString(
                    R.string.applications_select_one
            ));
        }
        persist(context, context.getSharedPreferences("vpn", Context.MODE_PRIVATE));
    }

    static ApplicationRouting effective(
            ApplicationRouting configured,
            boolean bypassApplications
    ) {
        // With bypassApplications set, every app is routed whatever is stored, and the stored
        // preferences are not touched.
        return bypassApplications
                ? new ApplicationRouting(ALL, Collections.emptySet())
                : configured;
    }

    static void apply(Context context, VpnService.Builder builder, boolean bypassApplications)
            throws Exception {
        ApplicationRouting loaded = load(context);
        ApplicationRouting routing = effective(loaded, bypassApplications);
        // ALL adds no allowed or disallowed entries, so nothing is checked or removed.
        if (ALL.equals(routing.mode)) return;

        Set<String> active = new HashSet<>();
        for (String packageName : routing.packages) {
            try {
                // Packages that no longer resolve are skipped; the NameNotFoundException that the
                // builder methods can throw is caught by the same handler.
                context.getPackageManager().getApplicationInfo(packageName, 0);
                if (ONLY.equals(routing.mode)) {
                    builder.addAllowedApplication(packageName);
                } else {
                    builder.addDisallowedApplication(packageName);
                }
                active.add(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
                Log.i("FenbeNia", "Removed an uninstalled application from VPN routing");
            }
        }

        // When any package was dropped, the reduced set is saved under the loaded mode, so the
        // next load no longer lists it.
        if (!active.equals(loaded.packages)) {
            ApplicationRouting cleaned = new ApplicationRouting(loaded.mode, active);
            cleaned.persist(context, context.getSharedPreferences("vpn", Context.MODE_PRIVATE));
        }

        // When no ONLY package is left, the build fails with an IOException after the empty set
        // has already been saved.
        if (ONLY.equals(routing.mode) && active.isEmpty()) {
            throw new IOException(AppLanguage.current(context).getString(
                    R.string.applications_removed
            ));
        }
    }
}
