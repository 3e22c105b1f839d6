/*
 * Covers the VPN life cycle through the app's call interface: refused consent, granted consent
 * with the interfaces the builder receives, the status notification, and stopping. The state call
 * reports vpn, vpn_generation and vpn_desired after each step. ShadowVpnBuilder.established gives
 * the last builder the service established, or null if none was.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.fenbenia.device.ShadowVpnBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    @Test
    public void consentConnectStatusAndStop() throws Exception {
        Device device = new Device("{}");
        device.start();
        // Notification permission is requested first so that the status notification checked later
        // can be posted.
        device.call("notifications_permission", "{}");
        device.call("core_start", "{\"config\":\"mode: rule\\n\",\"ipv6\":true}");

        // With consent refused, vpn_start reports that consent was asked, emits an error event and
        // leaves no VPN established.
        device.grantVpn = false;
        assertTrue(device.call("vpn_start", "{}").getBoolean("consent"));
        assertTrue(device.events.contains("[\"error\",\"VPN permission refused\"]"));
        assertNull(ShadowVpnBuilder.established());
        assertFalse(device.call("state", "{}").getBoolean("vpn"));

        device.grantVpn = true;
        device.call("vpn_start", "{}");
        JSONObject state = device.call("state", "{}");
        assertTrue(state.getBoolean("vpn"));
        assertEquals(1, state.getLong("vpn_generation"));
        assertTrue(state.getBoolean("vpn_desired"));
        ShadowVpnBuilder vpn = ShadowVpnBuilder.established();
        // The core was started with ipv6 true, so the interface gets an IPv6 address and an IPv6
        // default route beside the IPv4 ones.
        assertEquals("[198.18.0.1/30, fdfe:dcba:9876::1/126]", vpn.addresses.toString());
        assertEquals("[0.0.0.0/0, ::/0]", vpn.routes.toString());
        // Advancing the clock lets the status notification refresh. The stub core reports zero
        // rates and, with protection not configured, an empty node, which shows as "Unknown node".
        // The mode comes from "mode: rule" in the config.
        device.pass(2500);
        assertTrue(device.notifications.toString(),
                device.notifications.contains("vpn: Rule · Unknown node | ↓ 0 B/s  ↑ 0 B/s"));

        device.call("vpn_stop", "{}");
        state = device.call("state", "{}");
        assertFalse(state.getBoolean("vpn"));
        assertFalse(state.getBoolean("vpn_desired"));
        // Stopping also clears the device's tunnel reference, and the last event announces the VPN
        // as off.
        assertNull(device.tunnel);
        assertEquals("[\"vpn\",false]", device.events.get(device.events.size() - 1));
    }
}
