/*
 * Shows the page from the assets in a WebView and hands each operation the page asks for to the
 * class that carries it. The page calls Android.call with an operation name and a JSON payload and
 * gets JSON back: the operation's result, or {"error": text}. emit posts events to the live page
 * on the main thread. The activity also carries the round trips that need an activity: VPN consent
 * for a start or a live recovery, the notification permission and the update install permission.
 */
package org.fenbenia.android;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance exists per shown page. The static live and resumed fields let static callers and
 * services reach whichever instance owns the page or the foreground, and each instance clears them
 * only while it is still the one recorded.
 */
public final class MainActivity extends Activity {
    /**
     * onActivityResult checks these two consent codes first and hands any other code to
     * UpdateInstaller.PermissionRequest.handles; onRequestPermissionsResult answers only
     * NOTIFICATION_PERMISSION.
     */
    private static final int VPN_CONSENT = 1;
    private static final int RECOVERY_CONSENT = 2;
    private static final int NOTIFICATION_PERMISSION = 3;
    /**
     * Bundle key under which onSaveInstanceState stores consentRequest and onCreate reads it back.
     */
    private static final String CONSENT_REQUEST = "org.fenbenia.android.vpn-consent";
    /**
     * emit and dispatchRecoveryConsent post to this main-looper handler, so the WebView and the
     * activity fields are touched on the main thread whichever thread calls them;
     * JavascriptInterface calls arrive on a WebView background thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The activity whose page receives events, and the one in the foreground, which alone may
     * ask for consent or continue an update.
     */
    private static volatile MainActivity live;
    private static volatile MainActivity resumed;

    /**
     * Built in onCreate from the "update" preferences and the saved state, which is null on a
     * first launch, and written back in onSaveInstanceState; it is package-private, so the rest of
     * the package can reach it.
     */
    UpdateInstaller.PermissionRequest installPermission;
    private WebView page;
    private NetworkOverview network;
    /**
     * Token of the start or rollback that waits for the VPN consent screen; kept in the saved
     * state so that it survives the activity being recreated meanwhile.
     */
    private String consentRequest;

    /**
     * Null between an activity's onPause and the next onResume, so callers must handle having no
     * foreground activity.
     */
    static MainActivity resumedActivity() {
        return resumed;
    }

    static void emit(String type, Object value) {
        // The type and value become a two-element JSON array, which the page applies as arguments:
        // emit("notifications", true) runs window.androidEvent.apply(null,
        // ["notifications",true]).
        String event = new JSONArray().put(type).put(value).toString();
        main.post(() -> {
            // live is read when the posted task runs, not when emit is called; if no activity
            // holds the page by then, the event is dropped, not queued.
            MainActivity activity = live;
            if (activity != null) {
                activity.page.evaluateJavascript("window.androidEvent.apply(null, " + event + ")", null);
            }
        });
    }

    /**
     * Hands a live recovery's rollback token to the consent screen, or starts it at once when the
     * app is still prepared. Without a resumed activity it waits for the next onResume.
     */
    static void dispatchRecoveryConsent() {
        main.post(() -> {
            MainActivity activity = resumed;
            // A non-null consentRequest means a consent screen is already open. Returning before
            // takeRecoveryConsent leaves the recovery token unclaimed for a later onResume.
            if (activity == null || activity.consentRequest != null) return;
            String request = TunnelService.takeRecoveryConsent(activity);
            if (request == null) return;
            // VpnService.prepare returns null when the app is already the prepared VPN, so no
            // consent screen is needed.
            Intent consent = VpnService.prepare(activity);
            if (consent == null) {
                // true marks this start as a recovery, matching the RECOVERY_CONSENT path in
                // onActivityResult.
                TunnelService.start(activity, true, request);
            } else {
                activity.askConsent(consent, request, RECOVERY_CONSENT);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before any view exists; Appearance.dark
        // picks ClientDark or ClientLight from the saved mode.
        setTheme(Appearance.dark(this, Appearance.mode(this)) ? R.style.ClientDark : R.style.ClientLight);
        super.onCreate(savedInstanceState);
        installPermission = new UpdateInstaller.PermissionRequest(
                getSharedPreferences("update", MODE_PRIVATE), savedInstanceState);
        // Only a fresh launch reports its intent to IncidentNotifications, so a recreated activity
        // does not report the same intent again. A recreated one instead restores the consent
        // token that was pending when it was destroyed.
        if (savedInstanceState == null) {
            IncidentNotifications.opened(this, getIntent());
        } else {
            consentRequest = savedInstanceState.getString(CONSENT_REQUEST);
        }
        // Deletes an update package left from an earlier install; AppStartTest sees a cached APK
        // gone after onCreate.
        UpdateInstaller.pruneInstalled(this);
        network = new NetworkOverview(this);
        page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        // The interface is added before loadUrl, so the page has Android.call from its first load;
        // every public @JavascriptInterface method of this activity is exposed under that name.
        page.addJavascriptInterface(this, "Android");
        setContentView(page);
        page.loadUrl("file:///android_asset/index.html");
        // live is set last, once page exists, because emit's posted task dereferences
        // activity.page.
        live = this;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one the
        // activity was created with.
        setIntent(intent);
        IncidentNotifications.opened(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed must be set before dispatchRecoveryConsent and UpdateInstaller.resume, which
        // both act only on the resumed activity.
        resumed = this;
        dispatchRecoveryConsent();
        UpdateInstaller.resume(this);
    }

    @Override
    protected void onPause() {
        // The identity check leaves resumed alone when another instance has already registered
        // itself.
        if (resumed == this) resumed = null;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        installPermission.save(state);
        // consentRequest may be null, in which case onCreate reads null back and no consent is
        // pending.
        state.putString(CONSENT_REQUEST, consentRequest);
    }

    @Override
    protected void onDestroy() {
        // The same guard as in onPause keeps a newer page's registration; after this, emit finds
        // no page until another onCreate.
        if (live == this) live = null;
        network.close();
        page.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_CONSENT || requestCode == RECOVERY_CONSENT) {
            // The token is read and cleared before branching, so startVpn accepts a new start
            // whatever the answer was.
            String request = consentRequest;
            consentRequest = null;
            // Any result other than RESULT_OK, including the user backing out, cancels the start
            // for this token and posts a short error to the page.
            if (resultCode != RESULT_OK) {
                TunnelService.cancelStart(this, request);
                emit("error", text(R.string.vpn_authorization_cancelled_short));
                return;
            }
            // Only a fresh start resumes its prepared request; a recovery token goes straight to
            // start with the recovery flag true.
            if (requestCode == VPN_CONSENT) TunnelService.resumeRequest(this, request);
            TunnelService.start(this, requestCode == RECOVERY_CONSENT, request);
        } else if (UpdateInstaller.PermissionRequest.handles(requestCode)) {
            UpdateInstaller.permissionReturned(this, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != NOTIFICATION_PERMISSION) return;
        // An empty results array, which Android gives when the request is interrupted, counts as a
        // refusal. The page gets "notifications" false, then the refusal text as an error.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        emit("notifications", granted);
        if (!granted) emit("error", text(R.string.notification_permission_denied));
    }

    private String text(int id) {
        // Messages come from the context that AppLanguage.current returns, so they follow the
        // app's language setting.
        return AppLanguage.current(this).getString(id);
    }

    private void askConsent(Intent consent, String request, int code) {
        // The token is recorded before the screen opens, so startVpn refuses a second start and
        // onActivityResult knows which request to finish. If no activity can show consent, the
        // token is rolled back and its start cancelled, so nothing stays pending.
        consentRequest = request;
        try {
            startActivityForResult(consent, code);
        } catch (ActivityNotFoundException failure) {
            consentRequest = null;
            TunnelService.cancelStart(this, request);
            emit("error", text(R.string.vpn_authorization_open_failed));
        }
    }

    @JavascriptInterface
    public String call(String operation, String payload) {
        try {
            // A null or empty payload becomes an empty object. Any exception, including a payload
            // that is not valid JSON or a missing key, becomes {"error": message}, or the
            // exception's toString when it has no message. For example, "nonsense" yields
            // {"error":"Unknown operation"}.
            return operate(
                    operation,
                    payload == null || payload.isEmpty() ? new JSONObject() : new JSONObject(payload)
            ).toString();
        } catch (Exception failure) {
            String message = failure.getMessage();
            return "{\"error\":" + JSONObject.quote(message != null ? message : failure.toString()) + "}";
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("ok", true);
    }

    /** A JSON null or a missing key gives null, for the three-state plan and live flags. */
    private static Boolean flag(JSONObject payload, String name) throws JSONException {
        // isNull is true both for a missing key and for JSON null; any other value goes through
        // getBoolean, which throws JSONException unless the value reads as a boolean.
        return payload.isNull(name) ? null : payload.getBoolean(name);
    }

    private JSONObject operate(String operation, JSONObject payload) throws Exception {
        // A null operation makes this switch throw NullPointerException, which call turns into an
        // error answer.
        switch (operation) {
            case "startup":
                return Appearance.startup(this);
            case "state":
                return CoreBridge.state(this);
            case "core_start":
                // ipv6 defaults to true when the payload omits it.
                return new JSONObject().put("runtime", CoreBridge.start(
                        this, payload.getString("config"), payload.optBoolean("ipv6", true)));
            case "core_reload":
                // The two-argument reload is used when ipv6 is absent, so the page can reload
                // without restating the flag.
                if (payload.has("ipv6")) {
                    CoreBridge.reload(this, payload.getString("config"), payload.getBoolean("ipv6"));
                } else {
                    CoreBridge.reload(this, payload.getString("config"));
                }
                return ok();
            case "core_restore":
                // The restorable check comes first, so a missing saved configuration gives the
                // localized error that CoreRestoreTest expects instead of a failure inside
                // restore.
                if (!CoreBridge.restorable(this)) {
                    throw new IOException(text(R.string.core_restore_missing));
                }
                CoreBridge.restore(this);
                // running reports CoreBridge.ready after the restore, not whatever restore itself
                // returns.
                return new JSONObject().put("running", CoreBridge.ready());
            case "vpn_start":
                return startVpn();
            case "vpn_stop":
                // A stop that TunnelService does not confirm is reported to the page as protection
                // unconfirmed.
                if (!TunnelService.stop(this)) {
                    throw new IllegalStateException(text(R.string.protection_unconfirmed));
                }
                return ok();
            case "vpn_expire":
                return TunnelService.expireVpnStart(this, payload.getString("request"));
            case "applications":
                return ApplicationCatalog.read(this);
            case "applications_save":
                return ApplicationCatalog.save(this, payload);
            case "applications_capability":
                return ApplicationOwners.capability(this);
            case "network":
                return network.read().put("revision", network.revision());
            case "network_diagnostics":
                return network.diagnostics();
            case "incidents":
                return IncidentNotifications.state(this);
            case "incident_acknowledge":
                IncidentNotifications.acknowledge(this, payload.getLong("sequence"));
                return ok();
            case "protection_sync":
                ProtectionRuntime.sync(this);
                return ok();
            case "recovery_reserve":
                TunnelService.reserveRecovery(this, payload.getString("request"),
                        payload.getBoolean("connected"), flag(payload, "desired"),
                        payload.getLong("generation"));
                return ok();
            case "recovery_hold":
                TunnelService.holdRecovery(this);
                return ok();
            case "recovery_restore": {
                // The relative timeout becomes an absolute elapsedRealtime deadline. This clock
                // keeps counting through deep sleep and ignores wall-clock changes. For example, a
                // timeout of 5000 at elapsed 100000 gives a deadline of 105000, which the answer
                // returns so the page can pass it to recovery_finish.
                long deadline = SystemClock.elapsedRealtime() + payload.getLong("timeout");
                return TunnelService.restoreNetwork(this, payload.getString("request"),
                        flag(payload, "live"), flag(payload, "desired"), deadline)
                        .put("deadline", deadline);
            }
            case "recovery_finish":
                // deadline here is the value recovery_restore returned, so both steps share one
                // bound.
                return TunnelService.finishRecovery(this, payload.getString("request"),
                        payload.getBoolean("live"), flag(payload, "desired"),
                        payload.getLong("generation"), payload.getString("config"),
                        payload.getBoolean("rule"), payload.getBoolean("protection"),
                        payload.getLong("deadline"));
            case "recovery_committed":
                return new JSONObject().put("committed",
                        TunnelService.recoveryCommitted(this, payload.getString("request")));
            case "recovery_release":
                TunnelService.releaseRecovery(payload.getString("request"));
                return ok();
            case "notifications_permission": {
                // call runs off the main thread, so the system dialog is posted to it. The answer
                // returns at once with requested true, and the outcome arrives later as a
                // "notifications" event from onRequestPermissionsResult.
                boolean permitted = SystemNotifications.permitted(this);
                if (!permitted) {
                    runOnUiThread(() -> requestPermissions(
                            new String[] {Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION));
                }
                return new JSONObject().put("permitted", permitted).put("requested", !permitted);
            }
            case "update_install":
                UpdateInstaller.request(this);
                return ok();
            default:
                throw new IllegalArgumentException(text(R.string.android_operation_unknown));
        }
    }

    /**
     * Mints the start's token, then starts at once while the app is prepared as the VPN, or
     * opens Android's consent screen; onActivityResult carries the answer on.
     */
    private JSONObject startVpn() throws Exception {
        // Only one consent screen may be pending at a time.
        if (consentRequest != null) {
            throw new IllegalStateException(text(R.string.vpn_authorization_pending));
        }
        // A null token means TunnelService refused the start; it is reported as protection
        // unconfirmed before any consent screen opens.
        String request = TunnelService.prepareStart(this);
        if (request == null) throw new IllegalStateException(text(R.string.protection_unconfirmed));
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            // When the app is already prepared, the start runs now and started carries its result.
            return new JSONObject().put("request", request)
                    .put("started", TunnelService.start(this, false, request));
        }
        // askConsent runs on the main thread, so consentRequest is set only after this answer is
        // built. The user's decision reaches the page through onActivityResult: a refusal is
        // emitted as an error.
        runOnUiThread(() -> askConsent(consent, request, VPN_CONSENT));
        return new JSONObject().put("request", request).put("consent", true);
    }
}
