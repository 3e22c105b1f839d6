/*
 * Checks a cached update APK against the running app, then walks it through user consent,
 * install-source permission and a final background digest check before handing it to the system
 * installer. request inspects the file and shows a dialog; confirm stores a persisted request in
 * PermissionRequest and either resumes at once or opens the unknown-sources settings screen;
 * permissionReturned marks that request ready. resume then runs twice: the first pass starts
 * verify on a worker thread, and the second, triggered by the posted result, launches the
 * installer with the provider URI. The static verification field carries the job between those
 * passes. The URL-safe SHA-256 fingerprint ties the dialog, the stored request and the provider's
 * own check to one exact file content.
 */
package org.fenbenia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.system.Os;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;
import java.util.zip.ZipFile;

/** Final APK verification plus private-cache installer handoff. */
final class UpdateInstaller {

    /**
     * Shared across resume calls: null means no job, incomplete means the background digest is
     * still running, and complete holds the error (or none) for the request code it names.
     */
    private static Verification verification;

    /** Removes a cached APK once the installed version has caught up with it. */
    static void pruneInstalled(MainActivity activity) {
        var apk = UpdateProvider.apk(activity);
        if (!apk.isFile()) return;
        try {
            var pm = activity.getPackageManager();
            var archive = pm.getPackageArchiveInfo(apk.toString(), 0);
            var installed = pm.getPackageInfo(activity.getPackageName(), 0);
            long installedVersion =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? installed.getLongVersionCode()
                            : installed.versionCode;
            // An unparseable archive counts as 0, so it always falls at or below the installed code
            // and gets deleted.
            long archiveCode =
                    archive == null
                            ? 0
                            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                    ? archive.getLongVersionCode()
                                    : archive.versionCode;
            // Deletes when the cache is not newer, for example cached 41 against installed 42, or
            // equal codes; a failed delete is only logged.
            if (archiveCode <= installedVersion && !apk.delete())
                Log.w("FenbeNia", "Could not clear installed update cache");
        } catch (Exception pruneFailure) {
            // Any failure, such as an unreadable archive or package lookup, is logged and the
            // cached file is left in place.
            Log.w("FenbeNia", "Read update cache", pruneFailure);
        }
    }

    /** Validates the complete APK contract required before the system installer is offered it. */
    private static PackageInfo validate(Context context, File apk) throws Exception {
        var appLanguage = AppLanguage.current(context);
        // API 28 replaced the signatures field with signingInfo, so the flag and the signer reads
        // below follow the same SDK split.
        var flags =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES;
        var pm = context.getPackageManager();
        var archive = pm.getPackageArchiveInfo(apk.toString(), flags);
        var installed = pm.getPackageInfo(context.getPackageName(), flags);
        // Rejects an archive Android cannot parse, or one built for a different package name.
        if (archive == null || !context.getPackageName().equals(archive.packageName))
            throw new IOException(appLanguage.getString(R.string.update_invalid_package));
        long archiveCode =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? archive.getLongVersionCode()
                        : archive.versionCode;
        long installedCode =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? installed.getLongVersionCode()
                        : installed.versionCode;
        // Lower version codes are downgrades; equal codes pass only when versionName differs, e.g.
        // installed 7 "1.2" accepts 7 "1.3" but rejects 7 "1.2".
        if (archiveCode < installedCode)
            throw new IOException(appLanguage.getString(R.string.update_downgrade));
        if (archiveCode == installedCode
                && Objects.equals(archive.versionName, installed.versionName))
            throw new IOException(appLanguage.getString(R.string.update_same_version));
        // A null signingInfo yields null signers, which the check below always rejects.
        var archiveSigners =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? archive.signingInfo == null
                                ? null
                                : archive.signingInfo.getApkContentsSigners()
                        : archive.signatures;
        var installedSigners =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? installed.signingInfo == null
                                ? null
                                : installed.signingInfo.getApkContentsSigners()
                        : installed.signatures;
        // Signer sets must match in size and content, in any order.
        if (archiveSigners == null
                || installedSigners == null
                || archiveSigners.length != installedSigners.length
                || !Arrays.asList(archiveSigners).containsAll(Arrays.asList(installedSigners)))
            throw new IOException(appLanguage.getString(R.string.update_wrong_signature));
        // The archive must carry the native library for at least one ABI this device supports,
        // e.g. lib/arm64-v8a/libclash_mobile.so on an arm64 device.
        try (var archiveFile = new ZipFile(apk)) {
            if (Arrays.stream(Build.SUPPORTED_ABIS)
                    .noneMatch(
                            abi ->
                                    archiveFile.getEntry("lib/" + abi + "/libclash_mobile.so")
                                            != null))
                throw new IOException(appLanguage.getString(R.string.update_wrong_architecture));
        }
        // The caller reads versionName from this for the confirmation dialog.
        return archive;
    }

    /** Validates the cached APK and digests the same opened file. */
    private static CheckedApk inspect(Context context) throws Exception {
        var apk = UpdateProvider.apk(context);
        // The stream is opened before validation so the digest below reads through this descriptor
        // rather than reopening the path.
        try (var input = new FileInputStream(apk)) {
            // fstat records the identity of the opened file before validate reads the APK by path.
            var openedApk = Os.fstat(input.getFD());
            var archive = validate(context, apk);
            var pathApk = Os.stat(apk.toString());
            // The fd and pathname must name the same inode; otherwise the digest could describe a
            // different file than the one that was validated.
            if (openedApk.st_dev != pathApk.st_dev || openedApk.st_ino != pathApk.st_ino)
                throw new IOException("Update APK changed during verification");
            // validate never touches this stream, so fingerprint still reads it from the start.
            return new CheckedApk(archive.versionName, fingerprint(input));
        }
    }

    /** Shows the final Android-native prompt, then continues to install permission explicitly. */
    static void request(MainActivity activity) throws Exception {
        // Full validation and hashing run on the calling thread before any UI appears; failures
        // propagate to the caller.
        var apk = inspect(activity);
        var appLanguage = AppLanguage.current(activity);
        activity.runOnUiThread(
                () -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // A request already awaiting the settings screen blocks a second dialog.
                    if (activity.installPermission.pending()) return;
                    // The title shows the archive's versionName, and Continue carries the digest
                    // the user is agreeing to into confirm.
                    new AlertDialog.Builder(activity)
                            .setTitle(
                                    appLanguage.getString(
                                            R.string.update_install_title, apk.version()))
                            .setMessage(appLanguage.getString(R.string.update_install_message))
                            .setNegativeButton(appLanguage.getString(R.string.cancel), null)
                            .setPositiveButton(
                                    appLanguage.getString(R.string.update_continue),
                                    (dialog, button) -> confirm(activity, apk.source()))
                            .show();
                });
    }

    /** Handles the final consent and install-permission handoff on the Android UI thread. */
    private static void confirm(MainActivity activity, String source) {
        // Guards against a second tap or dialog while a request is outstanding.
        if (activity.installPermission.pending()) return;
        // Starting at 0 makes the cleanup in the catch a no-op when begin itself failed, since no
        // stored request ever matches 0.
        int code = 0;
        try {
            boolean granted = activity.getPackageManager().canRequestPackageInstalls();
            // begin persists the digest and whether permission is already held; 0 means another
            // request won the race.
            code = activity.installPermission.begin(source, granted);
            if (code == 0) return;
            // With permission already held the request was stored as ready, so resume can go
            // straight to verification.
            if (granted) {
                resume(activity);
                return;
            }
            // The request code doubles as the activity result code, identifying this request when
            // Android returns.
            activity.startActivityForResult(
                    new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.fromParts("package", activity.getPackageName(), null)),
                    code);
        } catch (Exception requestFailure) {
            try {
                // Retires the stored request so a later attempt can start afresh.
                activity.installPermission.finish(code);
            } catch (IOException cleanupFailure) {
                requestFailure.addSuppressed(cleanupFailure);
            }
            reportFailure(activity, requestFailure);
            return;
        }
        // Reached only on the settings path, telling the user to allow installs there.
        MainActivity.emit(
                "notice", AppLanguage.current(activity).getString(R.string.update_allow_install));
    }

    /**
     * Marks the matching stored request ready; failures are reported, not thrown.
     */
    static void permissionReturned(MainActivity activity, int code) {
        try {
            activity.installPermission.returned(code);
        } catch (Exception permissionFailure) {
            reportFailure(activity, permissionFailure);
        }
    }

    /**
     * Hashes from the stream's current position to its end in 64 KiB chunks; the 32-byte digest
     * encodes to 43 characters, the form UpdateProvider accepts.
     */
    static String fingerprint(InputStream input)
            throws IOException, NoSuchAlgorithmException {
        var digest = MessageDigest.getInstance("SHA-256");
        var buffer = new byte[65_536];
        for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        // This value is used as a URL path segment; keep it path-safe without padding.
        return Base64.encodeToString(digest.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Continues verification or installation after Android returns to the foreground. */
    static void resume(MainActivity activity) {
        // Only the currently resumed, live activity proceeds; the verify callback passes
        // resumedActivity(), which may be null.
        if (activity == null
                || MainActivity.resumedActivity() != activity
                || activity.isFinishing()
                || activity.isDestroyed()) return;
        var permission = activity.installPermission;
        var readyCode = permission.readyCode();
        // Nothing to do until a persisted request is marked ready.
        if (readyCode == 0) return;
        try {
            // Permission still missing after returning: retire the request, and notify only if
            // this call was the one that retired it.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                if (permission.finish(readyCode))
                    MainActivity.emit(
                            "notice",
                            AppLanguage.current(activity)
                                    .getString(R.string.update_permission_missing));
                return;
            }
            // A job is still hashing; its completion calls resume again.
            if (verification != null && !verification.complete) return;
            // First pass for this code, or a finished job left from an older code: start
            // verification and return. E.g. readyCode 4097 with no job starts job 4097; its
            // callback marks it complete, and the next pass sees a matching complete job and
            // installs.
            if (verification == null || verification.code != readyCode) {
                var verified = new Verification(readyCode, permission.source());
                verify(activity.getApplicationContext(), verified);
                // verify writes results into this same object through the main looper, so the
                // field holds the job from the start.
                verification = verified;
                return;
            }
            var result = verification;
            // Cleared before launching so the next request starts a new job.
            verification = null;
            // Acts only if this call retired the matching request, so a request replaced meanwhile
            // cannot launch the installer.
            if (permission.finish(readyCode)) {
                // A verification error is thrown into the catch below for cleanup and reporting.
                if (result.error != null) throw result.error;
                // The URI embeds the consented digest, so the provider re-hashes before serving;
                // the read grant lets the installer open it.
                activity.startActivity(
                        new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(
                                        UpdateProvider.uri(activity, result.source),
                                        "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        } catch (Exception installFailure) {
            try {
                permission.finish(readyCode);
            } catch (IOException cleanupFailure) {
                installFailure.addSuppressed(cleanupFailure);
            }
            reportFailure(activity, installFailure);
        }
    }

    /** Keeps the SHA-256 pass off Android's main thread. */
    private static void verify(Context context, Verification result) {
        // Created here so the worker can hand its result back to the main thread.
        var mainThread = new Handler(Looper.getMainLooper());
        new Thread(
                        () -> {
                            Exception error = null;
                            try {
                                // Re-inspects the whole file and requires its digest to equal the
                                // one the user consented to.
                                if (!result.source.equals(inspect(context).source()))
                                    throw new IOException("APK SHA-256 mismatch");
                            } catch (Exception verificationFailure) {
                                error = verificationFailure;
                            }
                            var failure = error;
                            // Result fields and the follow-up resume are set and run on the main
                            // thread.
                            mainThread.post(
                                    () -> {
                                        result.error = failure;
                                        result.complete = true;
                                        resume(MainActivity.resumedActivity());
                                    });
                        },
                        "apk-update-verify")
                .start();
    }

    private static void reportFailure(MainActivity activity, Exception failure) {
        // The failure's string form is inserted into the localized error message.
        MainActivity.emit(
                "error",
                AppLanguage.current(activity)
                        .getString(R.string.update_launch_failed, failure));
    }

    /** Exact verification job admitted by the current persisted permission-request code. */
    private static final class Verification {
        /**
         * Ties the job to one request code; source is the digest the file must still produce.
         */
        final int code;
        final String source;
        boolean complete;
        Exception error;

        Verification(int code, String source) {
            this.code = code;
            this.source = source;
        }
    }

    /**
     * Durable Android permission-resume locator.
     *
     * <p>The bundle code is only a hint; the stored code and source must agree before install authority survives.
     */
    static final class PermissionRequest {

        /**
         * Codes run from 4096 to 16383, and the counter is never reset, so begin can issue at most
         * 12288 requests over the store's lifetime before it throws.
         */
        private static final int FIRST_CODE = 4_096;
        private static final int LAST_ALLOWED_CODE = 16_383;
        private static final String SAVED_CODE = "org.fenbenia.android.update-permission";
        private static final String LAST_CODE = "last-code";
        private static final String SOURCE = "source";
        private static final String READY = "ready";

        private final SharedPreferences store;
        /**
         * The in-memory request code; 0 means none is held.
         */
        private int code;

        PermissionRequest(SharedPreferences store, Bundle state) {
            this.store = store;
            // Without saved state a new activity holds no request, even if the store still has
            // one.
            if (state == null) return;
            int saved = state.getInt(SAVED_CODE);
            // Restores only a code in range that equals the last issued code and still has a
            // stored source.
            if (handles(saved)
                    && saved == store.getInt(LAST_CODE, 0)
                    && store.contains(SOURCE)) code = saved;
        }

        boolean pending() {
            return matches(code);
        }

        int begin(String source, boolean alreadyAllowed) throws IOException {
            if (pending()) return 0;
            // The first request gets 4096 (default 4095 plus one), the next 4097.
            int next = store.getInt(LAST_CODE, FIRST_CODE - 1) + 1;
            if (!handles(next))
                throw new IOException("Update permission request codes exhausted");
            // commit writes synchronously, so the source survives process death while the user is
            // in settings.
            if (!store.edit()
                    .putInt(LAST_CODE, next)
                    .putString(SOURCE, source)
                    .putBoolean(READY, alreadyAllowed)
                    .commit())
                throw new IOException("Could not save the update permission request");
            // The in-memory code changes only after the store write succeeds.
            code = next;
            return next;
        }

        void save(Bundle state) {
            state.putInt(SAVED_CODE, code);
        }

        private boolean matches(int candidate) {
            // Memory and store must agree; once finish removes SOURCE, no code matches.
            return code != 0
                    && code == candidate
                    && code == store.getInt(LAST_CODE, 0)
                    && store.contains(SOURCE);
        }

        void returned(int candidate) throws IOException {
            // Unknown codes and requests already ready are ignored.
            if (!matches(candidate) || store.getBoolean(READY, false)) return;
            // If readiness cannot be saved, the request is retired and the cleanup failure
            // attached as suppressed.
            if (!store.edit().putBoolean(READY, true).commit()) {
                var failure =
                        new IOException(
                                "Could not save the returned update permission request");
                try {
                    finish(candidate);
                } catch (IOException cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
                throw failure;
            }
        }

        int readyCode() {
            // Returns the code only when it is current and marked ready, otherwise 0.
            return matches(code) && store.getBoolean(READY, false) ? code : 0;
        }

        String source() {
            return matches(code) ? store.getString(SOURCE, null) : null;
        }

        /**
         * Returns false when the candidate is not current, so callers use the result to act
         * exactly once.
         */
        boolean finish(int candidate) throws IOException {
            if (!matches(candidate)) return false;
            code = 0;
            // Keep the monotonic request counter; only the source/readiness state is retired.
            if (!store.edit().remove(SOURCE).remove(READY).commit())
                throw new IOException("Could not clear the update permission request");
            return true;
        }

        static boolean handles(int candidate) {
            return candidate >= FIRST_CODE && candidate <= LAST_ALLOWED_CODE;
        }
    }

    /** Exact APK instance whose version and digest are being offered to Android. */
    private record CheckedApk(String version, String source) {}
}
