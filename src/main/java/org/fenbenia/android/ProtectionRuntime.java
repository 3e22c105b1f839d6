/*
 * Bridges the app to the native clash_mobile library for protection control, which is loaded when
 * the class is first used. sync reads the saved settings and either pauses the native side or
 * sends it a JSON request with the node, ports and secret. Every native reply is parsed as JSON,
 * and an "error" key becomes an IOException. pause and sync also store the application context,
 * which language() and the native-facing notify() later read. The notification helpers combine the
 * configured flag, TunnelService state and the native health code into a label.
 */
package org.fenbenia.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

final class ProtectionRuntime {
    /**
     * Holds the application context, never an activity. It stays null until pause or sync runs, so
     * language() falls back to "en" and notify() reports an error until then.
     */
    private static volatile Context context;
    /**
     * Written only by sync when the tunnel is connected; pause leaves it unchanged, so
     * notificationStatus keeps seeing the last synced value.
     */
    private static volatile boolean configured;

    static {
        System.loadLibrary("clash_mobile");
    }

    private ProtectionRuntime() {
    }

    /**
     * Passes the absolute path of the "client" folder under the app's files directory to the
     * native recovery call.
     */
    static synchronized void recover(Context context) throws Exception {
        JSONObject result = new JSONObject(nativeRecover(
                new File(context.getFilesDir(), "client").getAbsolutePath()
        ));
        if (result.has("error")) {
            throw new IOException(result.getString("error"));
        }
    }

    static synchronized void pause(Context context) throws Exception {
        ProtectionRuntime.context = context.getApplicationContext();
        JSONObject result = new JSONObject(nativeConfigure("{\"enabled\":false}"));
        if (result.has("error")) {
            throw new IOException(result.getString("error"));
        }
    }

    static synchronized void sync(Context context) throws Exception {
        sync(context, TunnelService.connected());
    }

    /**
     * When the tunnel is down, pause sends enabled false and no settings are read. Otherwise
     * protection is enabled only when a saved protection entry exists.
     */
    static synchronized void sync(Context context, boolean tunnelConnected) throws Exception {
        ProtectionRuntime.context = context.getApplicationContext();
        if (!tunnelConnected) {
            pause(context);
            return;
        }
        JSONObject settings = CoreBridge.savedSettings(ProtectionRuntime.context);
        JSONObject protection = CoreBridge.savedProtection(settings);
        configured = protection != null;
        JSONObject payload = new JSONObject()
                .put("enabled", configured);
        if (configured) {
            payload.put("node", protection.getString("node"))
                    .put("controller_port", settings.getInt("controller_port"))
                    .put("mixed_port", settings.getInt("mixed_port"))
                    .put("secret", settings.getString("secret"));
        }
        JSONObject result = new JSONObject(nativeConfigure(payload.toString()));
        if (result.has("error")) {
            throw new IOException(result.getString("error"));
        }
    }

    static JSONObject state() throws Exception {
        return new JSONObject(nativeState());
    }

    /**
     * Boolean.valueOf(active).equals makes a missing or non-boolean "enabled" fail the check. For
     * example, active=false passes with enabled false and an empty snapshot error, without needing
     * "connected".
     */
    static boolean guardMatches(boolean active) throws Exception {
        JSONObject state = state();
        JSONObject snapshot = state.optJSONObject("snapshot");
        return Boolean.valueOf(active).equals(state.opt("enabled"))
                && snapshot != null
                && "".equals(snapshot.opt("error"))
                && (!active || Boolean.TRUE.equals(snapshot.opt("connected")));
    }

    static native int notificationHealth();

    /**
     * Health codes: 1 gives active, 3 gives error, and any other value, such as 2, gives
     * unconfirmed. Inactive always yields an empty label.
     */
    static String notificationLabel(Context context, boolean active, int health) {
        if (!active) {
            return "";
        }
        return switch (health) {
            case 1 -> context.getString(R.string.protection_active);
            case 3 -> context.getString(R.string.protection_error);
            default -> context.getString(R.string.protection_unconfirmed);
        };
    }

    /**
     * Recovery, held forwarding or a tunnel error while configured all force the unconfirmed label
     * before native health is queried.
     */
    static String notificationStatus(Context context) {
        if (TunnelService.recoveryRequired(context)
                || TunnelService.forwardingHeld()
                || (configured && !TunnelService.error().isEmpty())) {
            return context.getString(R.string.protection_unconfirmed);
        }
        return configured ? notificationLabel(context, true, notificationHealth()) : "";
    }

    static String language() {
        return language(context);
    }

    static String language(Context context) {
        if (context == null) {
            return "en";
        }
        return AppLanguage.current(context).getResources().getConfiguration()
                .getLocales().get(0).toLanguageTag();
    }

    /**
     * Never throws. Any failure, including a missing context, is returned as {"error": quoted
     * exception text}, and success returns {"ok":true}.
     */
    static String notify(String title, String body) {
        try {
            Context notificationContext = context;
            if (notificationContext == null) {
                throw new IllegalStateException(AppLanguage.current(ClientApplication.instance())
                        .getString(R.string.notification_host_unavailable));
            }
            SystemNotifications.show(notificationContext, title, body);
            return "{\"ok\":true}";
        } catch (Exception exception) {
            return "{\"error\":" + JSONObject.quote(exception.toString()) + "}";
        }
    }

    private static native String nativeRecover(String state);

    private static native String nativeConfigure(String request);

    private static native String nativeState();
}
