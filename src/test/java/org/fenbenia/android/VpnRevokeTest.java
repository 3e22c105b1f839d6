/*
 * Checks that losing VPN permission to the system stops the tunnel but keeps the wish to be
 * connected. It records the reason in state and as an error event, and logs an incident whose code
 * is "recovery".
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnRevokeTest {
    @Test
    public void revokeStopsKeepsThePlanAndRecordsARecoveryIncident() throws Exception {
        Device device = new Device("{}");
        device.start();
        device.call("core_start", "{\"config\":\"mode: rule\\n\"}");
        device.call("vpn_start", "{}");
        assertTrue(device.call("state", "{}").getBoolean("vpn"));

        device.revoke();
        JSONObject state = device.call("state", "{}");
        assertFalse(state.getBoolean("vpn"));
        // vpn_desired staying true is what lets a later recovery reconnect.
        assertTrue(state.getBoolean("vpn_desired"));
        assertEquals("VPN permission was revoked", state.getString("vpn_error"));
        assertTrue(device.events.contains("[\"error\",\"VPN permission was revoked\"]"));
        assertEquals("recovery", device.call("incidents", "{}").getString("code"));
    }
}
