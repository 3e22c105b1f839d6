/*
 * Checks two ways a live VPN rollback fails. In the first, the user refuses the consent screen. In
 * the second, the deadline passes while consent waits for the app to return to the foreground. In
 * both cases the VPN stays off and vpn_rollback carries the reason.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LiveRecoveryFailureTest {
    @Test
    public void refusedConsentAndPassedDeadlineFailTheRollback() throws Exception {
        Device device = new Device("{}");
        device.start();
        device.call("core_start", "{\"config\":\"mode: rule\\n\"}");
        // Writes the journal that an interrupted protection change leaves, which recovery_restore
        // then acts on.
        Files.writeString(RecoveryTest.journal(device).toPath(), "{}");

        // Device now answers the consent activity with RESULT_CANCELED, which surfaces as the
        // error "VPN start cancelled".
        device.grantVpn = false;
        device.call("recovery_restore", "{\"request\":\"r1\",\"live\":true,\"desired\":true,\"timeout\":60000}");
        JSONObject state = device.call("state", "{}");
        assertFalse(state.getBoolean("vpn"));
        assertEquals("failed", state.getJSONObject("vpn_rollback").getString("status"));
        assertEquals("VPN start cancelled", state.getJSONObject("vpn_rollback").getString("error"));

        // Away from the app, the consent waits for the next resume, and the deadline passes.
        device.activity.pause();
        device.call("recovery_restore", "{\"request\":\"r2\",\"live\":true,\"desired\":true,\"timeout\":1000}");
        // With the activity paused, no consent is asked yet, so the rollback stays pending.
        assertEquals("pending", device.call("state", "{}").getJSONObject("vpn_rollback").getString("status"));
        // Two seconds exceeds the 1000 ms timeout of r2, so vpn_expire cancels it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertEquals("cancelled", device.call("vpn_expire", "{\"request\":\"r2\"}").getString("status"));
        // Resuming after the expiry must not start the VPN, and the rollback error records the
        // timeout.
        device.activity.resume();
        device.settle();
        state = device.call("state", "{}");
        assertFalse(state.getBoolean("vpn"));
        assertEquals("VPN recovery timed out", state.getJSONObject("vpn_rollback").getString("error"));
    }
}
