/*
 * Checks a VPN start with protection saved in the settings. While the saved ipv6 flag is false,
 * the start fails: no VPN, an error ending in "Protection unconfirmed", and a critical incident.
 * Once the flag is true, the VPN runs unheld with a connected protection snapshot. After the clock
 * advances, its notification shows protection active with the rule mode, the guard node and zero
 * traffic rates.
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
public class ConservativeStartTest {
    /**
     * The %s takes the ipv6 flag, so one template gives both settings the test compares.
     */
    private static final String PROTECTED = "{\"claude_protection\":{\"node\":\"guard\"},"
            + "\"controller_port\":9090,\"mixed_port\":7890,\"secret\":\"s\",\"ipv6\":%s}";

    @Test
    public void savedProtectionWaitsForTheGuardOrFailsUnconfirmed() throws Exception {
        Device device = new Device(String.format(PROTECTED, "false"));
        device.start();
        device.call("notifications_permission", "{}");
        // The core is started with ipv6 true in both halves of the test; only the saved settings'
        // ipv6 value changes between the two starts.
        device.call("core_start", "{\"config\":\"mode: rule\\n\",\"ipv6\":true}");
        device.call("vpn_start", "{}");
        JSONObject state = device.call("state", "{}");
        assertFalse(state.getBoolean("vpn"));
        assertTrue(state.getString("vpn_error"), state.getString("vpn_error").endsWith("Protection unconfirmed"));
        assertEquals("critical", device.call("incidents", "{}").getString("code"));

        device.settings(String.format(PROTECTED, "true"));
        device.call("vpn_start", "{}");
        state = device.call("state", "{}");
        assertTrue(state.getBoolean("vpn"));
        assertFalse(state.getBoolean("vpn_held"));
        assertTrue(state.getJSONObject("protection").getJSONObject("snapshot").getBoolean("connected"));
        // After the clock advances by 2500 ms, the VPN notification is expected to carry the
        // status line and the traffic rates.
        device.pass(2500);
        assertTrue(device.notifications.toString(), device.notifications
                .contains("vpn: Protection active | Rule · guard\n↓ 0 B/s  ↑ 0 B/s"));
    }
}
