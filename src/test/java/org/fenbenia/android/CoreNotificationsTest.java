/*
 * Checks the order of refusals in ProtectionRuntime.notify: not ready before protection_sync, then
 * the missing permission, then invalid content, then the protection channel being turned off. It
 * also checks that notifications_permission emits the refusal and grant events, and that a
 * successful notification is posted with id 2 on the "protection" channel.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreNotificationsTest {
    /**
     * notify answers with a JSON string; this helper returns its error text.
     */
    private static String error(String answer) throws Exception {
        return new JSONObject(answer).getString("error");
    }

    @Test
    public void coreNotificationsNeedContextPermissionValidContentAndChannel() throws Exception {
        Device device = new Device("{}");
        device.start();
        // Before protection_sync, notify has no context and reports that the app is not ready.
        assertEquals("java.lang.IllegalStateException: The app is not ready to notify",
                error(ProtectionRuntime.notify("Title", "Body")));
        device.call("protection_sync", "{}");
        assertEquals("java.lang.SecurityException: Notification permission is missing",
                error(ProtectionRuntime.notify("Title", "Body")));

        device.grantNotifications = false;
        // With the grant switched off, the request is made and onRequestPermissionsResult emits
        // the refusal text as an error event.
        JSONObject asked = device.call("notifications_permission", "{}");
        assertTrue(asked.getBoolean("requested"));
        assertTrue(device.events.contains("[\"error\",\"Notification permission was refused\"]"));
        device.grantNotifications = true;
        device.call("notifications_permission", "{}");
        assertTrue(device.events.contains("[\"notifications\",true]"));

        assertEquals("{\"ok\":true}", ProtectionRuntime.notify("Guard", "Node reachable again"));
        NotificationManager manager = device.application.getSystemService(NotificationManager.class);
        assertEquals("protection", shadowOf(manager).getNotification(2).getChannelId());
        // A title of 129 characters is rejected as invalid content.
        assertEquals("java.lang.IllegalArgumentException: Invalid notification content",
                error(ProtectionRuntime.notify("x".repeat(129), "Body")));
        NotificationChannel channel = manager.getNotificationChannel("protection");
        // Lowering the existing channel's importance to none makes notify report the protection
        // notifications as turned off.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        manager.createNotificationChannel(channel);
        assertEquals("java.lang.SecurityException: Protection notifications are turned off",
                error(ProtectionRuntime.notify("Guard", "Body")));
    }
}
