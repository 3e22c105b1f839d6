/*
 * Posts rate-limited system notifications for three runtime incident types (recovery, critical and
 * application-target-missing) and keeps a persisted record of the latest incident so the app can
 * show it until it is acknowledged. publish validates the type, applies a per-type 60-second
 * window, optionally records the incident in SharedPreferences, checks permission and the global
 * and channel switches, then posts a notification whose tap opens MainActivity with the type as an
 * extra. opened records the incident again when that activity receives it, state reports the
 * counters plus the stored incident, and acknowledge hides it. The counters live in memory and
 * reset with the process.
 */
package org.fenbenia.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

final class IncidentNotifications {
    static final String RECOVERY_CHANNEL = "runtime-recovery";
    static final String CRITICAL_CHANNEL = "runtime-critical";
    static final int RECOVERY_ID = 3;
    static final int CRITICAL_ID = 4;
    static final int APPLICATION_ID = 5;
    private static final long MINIMUM_INTERVAL_MILLISECONDS = 60_000;
    /**
     * One slot per type, indexed 0 for recovery, 1 for critical and 2 for
     * application-target-missing; -1 means never attempted.
     */
    private static final long[] lastAttempts = {-1, -1, -1};
    private static long attempted;
    private static long sent;
    private static long suppressed;
    private static long denied;
    /**
     * Outcome of the latest publish call, as reported by state.
     */
    private static String delivery = "not_requested";

    private IncidentNotifications() {}

    static String message(Context context, String type) {
        if ("application-target-missing".equals(type)) {
            return context.getString(R.string.notification_application_message);
        }
        // Any other type, including unknown ones, gets the recovery message.
        return context.getString("critical".equals(type)
                ? R.string.notification_critical_message
                : R.string.notification_recovery_message);
    }

    private static synchronized void record(Context context, String type, boolean critical) {
        SharedPreferences preferences = context.getSharedPreferences("runtime-incidents", Context.MODE_PRIVATE);
        // The sequence always grows. With a stored 5000 and a clock reading 4000 it becomes 5001,
        // so a clock moved backwards cannot make a new incident look older than the acknowledged
        // one.
        long sequence = Math.max(System.currentTimeMillis(), preferences.getLong("sequence", 0) + 1);
        preferences.edit()
                .putLong("sequence", sequence)
                .putString("code", type)
                .putBoolean("critical", critical)
                .apply();
    }

    static void opened(Context context, Intent intent) {
        String type = intent.getStringExtra("runtime_incident");
        // The type comes from an Intent extra, so only the three known types are recorded and
        // anything else is ignored.
        if (!"recovery".equals(type)
                && !"critical".equals(type)
                && !"application-target-missing".equals(type)) {
            return;
        }
        try {
            // A failure to record is logged and swallowed, so opening the activity never fails
            // because of it.
            record(context, type, "critical".equals(type));
        } catch (RuntimeException ignored) {
            Log.w("FenbeNia", "Incident reminder unavailable");
        }
    }

    static synchronized boolean publish(Context context, String type, boolean record) {
        Context localized = AppLanguage.current(context);
        switch (type) {
            case "application-target-missing":
            case "recovery":
            case "critical":
                break;
            default:
                // An unknown type throws before any counter changes.
                throw new IllegalArgumentException(localized.getString(R.string.notification_invalid_type));
        }
        attempted++;
        long now = SystemClock.elapsedRealtime();
        // Each type has its own slot, so a burst of recovery notices does not block a critical
        // one.
        int index = "critical".equals(type) ? 1 : "application-target-missing".equals(type) ? 2 : 0;
        if (!eligible(lastAttempts[index], now)) {
            suppressed++;
            delivery = "rate_limited";
            return false;
        }
        // The attempt time is stored before any delivery check, so an attempt that is denied or
        // fails still starts the 60-second window.
        lastAttempts[index] = now;
        boolean critical = "critical".equals(type);
        try {
            // Recording happens before the permission checks, so the incident stays visible in the
            // app even when no notification can be shown.
            if (record) record(context, type, critical);
            if (!SystemNotifications.permitted(context)) {
                denied++;
                delivery = "permission_denied";
                return false;
            }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (!manager.areNotificationsEnabled()) {
                denied++;
                delivery = "notifications_disabled";
                return false;
            }
            // application-target-missing shares the recovery channel; only critical incidents use
            // the high-importance channel.
            String id = critical ? CRITICAL_CHANNEL : RECOVERY_CHANNEL;
            NotificationChannel channel = new NotificationChannel(
                    id,
                    localized.getString(critical ? R.string.notification_critical_channel : R.string.notification_recovery_channel),
                    critical ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT
            );
            // Creating an existing channel again keeps the importance the user chose, so the
            // importance is read back to detect a channel the user turned off.
            manager.createNotificationChannel(channel);
            if (manager.getNotificationChannel(id).getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                denied++;
                delivery = "channel_disabled";
                return false;
            }
            int notificationId = critical
                    ? CRITICAL_ID
                    : "application-target-missing".equals(type)
                    ? APPLICATION_ID
                    : RECOVERY_ID;
            // The notification id doubles as the request code, keeping one PendingIntent per id.
            // FLAG_UPDATE_CURRENT replaces its extras with the latest type.
            PendingIntent target = PendingIntent.getActivity(
                    context,
                    notificationId,
                    new Intent(context, MainActivity.class)
                            .putExtra("runtime_incident", type)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            String title = localized.getString(
                    "application-target-missing".equals(type)
                            ? R.string.notification_application_unavailable
                            : critical
                            ? R.string.notification_critical_title
                            : R.string.notification_recovery_title
            );
            String text = message(localized, type);
            manager.notify(
                    notificationId,
                    new Notification.Builder(context, id)
                            .setSmallIcon(R.drawable.ic_app)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setStyle(new Notification.BigTextStyle().bigText(text))
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setContentIntent(target)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .build()
            );
            sent++;
            delivery = "posted";
            return true;
        } catch (RuntimeException failure) {
            // A SecurityException counts as a denial; every other runtime failure reports
            // delivery_failed.
            if (failure instanceof SecurityException) denied++;
            delivery = failure instanceof SecurityException ? "permission_denied" : "delivery_failed";
            // Only the exception type is logged.
            Log.w("FenbeNia", "Incident notification unavailable: " + failure.getClass().getSimpleName());
            return false;
        }
    }

    static synchronized JSONObject state(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("runtime-incidents", Context.MODE_PRIVATE);
        String type = preferences.getString("code", "");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The sequence is reported only while it is newer than the acknowledged one, otherwise 0:
        // sequence 5001 with acknowledged 5001 reads 0. The message is empty when no incident was
        // ever stored.
        return new JSONObject()
                .put("attempted", attempted)
                .put("sent", sent)
                .put("suppressed", suppressed)
                .put("denied", denied)
                .put("delivery", delivery)
                .put("permitted", SystemNotifications.permitted(context))
                .put("notifications_enabled", manager.areNotificationsEnabled())
                .put("recovery_channel", channelState(manager, RECOVERY_CHANNEL))
                .put("critical_channel", channelState(manager, CRITICAL_CHANNEL))
                .put("sequence", preferences.getLong("sequence", 0)
                        > preferences.getLong("acknowledged", 0)
                        ? preferences.getLong("sequence", 0) : 0)
                .put("code", type)
                .put("critical", preferences.getBoolean("critical", false))
                .put("message", type.isEmpty() ? "" : message(AppLanguage.current(context), type));
    }

    private static String channelState(NotificationManager manager, String id) {
        NotificationChannel channel = manager.getNotificationChannel(id);
        // Null means the channel does not exist yet; publish creates it only after the permission
        // and global checks pass.
        return channel == null
                ? "not_created"
                : channel.getImportance() == NotificationManager.IMPORTANCE_NONE
                        ? "disabled" : "enabled";
    }

    static synchronized void acknowledge(Context context, long sequence) {
        SharedPreferences preferences = context.getSharedPreferences("runtime-incidents", Context.MODE_PRIVATE);
        // Only the current sequence can be acknowledged, so an acknowledgement for an older
        // incident does not hide a newer one recorded since.
        if (preferences.getLong("sequence", 0) == sequence) {
            preferences.edit().putLong("acknowledged", sequence).apply();
        }
    }

    static boolean eligible(long lastAttempt, long now) {
        // True when nothing was attempted, when now is earlier than the stored time, or when at
        // least 60,000 ms have passed. With a last attempt at 100,000 ms, now at 159,999 gives
        // false and 160,000 gives true.
        return lastAttempt < 0 || now < lastAttempt
                || now - lastAttempt >= MINIMUM_INTERVAL_MILLISECONDS;
    }
}
