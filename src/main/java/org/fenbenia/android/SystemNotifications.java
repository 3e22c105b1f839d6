package org.fenbenia.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

final class SystemNotifications {
    static final String CHANNEL = "protection";

    private SystemNotifications() {
    }

    static boolean permitted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void renameChannel(
            NotificationManager notifications,
            NotificationChannel channel,
            String name
    ) {
        if (channel == null || TextUtils.equals(channel.getName(), name)) {
            return;
        }
        channel.setName(name);
        notifications.createNotificationChannel(channel);
    }

    static void show(Context context, String title, String body) {
        Context localized = AppLanguage.current(context);
        if (!permitted(context)) {
            throw new SecurityException(localized.getString(R.string.notification_permission));
        }
        if (title.length() > 128 || body.length() > 2048
                || title.indexOf('\u0000') >= 0 || body.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException(localized.getString(
                    R.string.notification_invalid_content));
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (!notifications.areNotificationsEnabled()) {
            throw new SecurityException(localized.getString(R.string.notification_disabled));
        }
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                localized.getString(R.string.notification_protection_channel),
                NotificationManager.IMPORTANCE_HIGH
        ));
        if (notifications.getNotificationChannel(CHANNEL).getImportance()
                == NotificationManager.IMPORTANCE_NONE) {
            throw new SecurityException(localized.getString(
                    R.string.notification_protection_disabled));
        }
        Intent open = new Intent(context, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(
                context,
                2,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        notifications.notify(2, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build());
    }
}
