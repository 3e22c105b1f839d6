/*
 * Exercises IncidentNotifications together with the incidents and incident_acknowledge operations.
 * It covers publishing each incident type to its channel, refusing a repeat of the same type right
 * away, and counting attempts, sends and suppressions. It also covers acknowledging by sequence
 * and recording the incident whose notification the user opened.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class IncidentsTest {
    @Test
    public void publishesPerTypeRateLimitsAcknowledgesAndRecordsOpening() throws Exception {
        Device device = new Device(null);
        device.start();
        // Asks for the notification permission, which Device grants by default, before anything is
        // published.
        device.call("notifications_permission", "{}");
        NotificationManager manager = device.application.getSystemService(NotificationManager.class);

        assertTrue(IncidentNotifications.publish(device.application, "recovery", false));
        assertTrue(IncidentNotifications.publish(device.application, "critical", true));
        assertTrue(IncidentNotifications.publish(device.application, "application-target-missing", false));
        // Notification ids follow publish order, 3, 4 and 5, and application-target-missing shares
        // the recovery channel.
        assertEquals("runtime-recovery", shadowOf(manager).getNotification(3).getChannelId());
        assertEquals("runtime-critical", shadowOf(manager).getNotification(4).getChannelId());
        assertEquals("runtime-recovery", shadowOf(manager).getNotification(5).getChannelId());
        // A second critical right after the first is suppressed, and publish returns false.
        assertFalse(IncidentNotifications.publish(device.application, "critical", true));
        // Moving the simulated clock sixty seconds on lets recovery publish again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        assertTrue(IncidentNotifications.publish(device.application, "recovery", true));

        JSONObject incidents = device.call("incidents", "{}");
        // Five attempts are the four sent plus the one suppressed critical, and code names the
        // latest incident.
        assertEquals(5, incidents.getLong("attempted"));
        assertEquals(4, incidents.getLong("sent"));
        assertEquals(1, incidents.getLong("suppressed"));
        assertEquals("recovery", incidents.getString("code"));
        assertEquals("enabled", incidents.getString("critical_channel"));
        long sequence = incidents.getLong("sequence");
        // Acknowledging an older sequence leaves the current one in place; acknowledging the
        // current one below resets it to 0.
        device.call("incident_acknowledge", "{\"sequence\":" + (sequence - 1) + "}");
        assertEquals(sequence, device.call("incidents", "{}").getLong("sequence"));
        device.call("incident_acknowledge", "{\"sequence\":" + sequence + "}");
        assertEquals(0, device.call("incidents", "{}").getLong("sequence"));

        Notification critical = shadowOf(manager).getNotification(4);
        // Delivering the critical notification's saved content intent makes the activity record
        // critical again, with a sequence above the old one.
        device.activity.newIntent(shadowOf(critical.contentIntent).getSavedIntent());
        incidents = device.call("incidents", "{}");
        assertEquals("critical", incidents.getString("code"));
        assertTrue(incidents.getLong("sequence") > sequence);
    }
}
