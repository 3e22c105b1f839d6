/*
 * Follows a live recovery that succeeds. recovery_restore asks for VPN consent, which Device
 * grants, and starts the VPN with forwarding held. recovery_finish, called with the restore's own
 * deadline and generation, then deletes the journal and releases the hold while the VPN stays up.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveRecoveryTest {
    @Test
    public void liveRecoveryAsksConsentHoldsForwardingThenFinishStartsItAndCommits() throws Exception {
        Device device = new Device("{}");
        device.start();
        device.call("core_start", "{\"config\":\"mode: rule\\n\",\"ipv6\":true}");
        Files.writeString(RecoveryTest.journal(device).toPath(), "{}");

        JSONObject restored = device.call("recovery_restore",
                "{\"request\":\"r1\",\"live\":true,\"desired\":true,\"timeout\":60000}");
        JSONObject state = device.call("state", "{}");
        assertTrue(state.getBoolean("vpn"));
        // The VPN is up but held until recovery_finish, and vpn_stop is refused meanwhile with
        // "Protection unconfirmed".
        assertTrue(state.getBoolean("vpn_held"));
        assertEquals("complete", state.getJSONObject("vpn_rollback").getString("status"));
        // Generation 1 is passed back to recovery_finish below.
        assertEquals(1, state.getJSONObject("vpn_rollback").getLong("generation"));
        assertEquals("Protection unconfirmed", device.call("vpn_stop", "{}").getString("error"));

        // request, live, desired and generation repeat the restore, and the deadline is the one
        // recovery_restore answered.
        JSONObject finished = device.call("recovery_finish", new JSONObject()
                .put("request", "r1").put("live", true).put("desired", true).put("generation", 1)
                .put("config", "mode: rule\n").put("rule", true).put("protection", false)
                .put("deadline", restored.getLong("deadline")).toString());
        assertTrue(finished.toString(), finished.getBoolean("record_cleared"));
        assertFalse(RecoveryTest.journal(device).exists());
        state = device.call("state", "{}");
        assertTrue(state.getBoolean("vpn"));
        // After finish the VPN keeps running with the hold released.
        assertFalse(state.getBoolean("vpn_held"));
    }
}
