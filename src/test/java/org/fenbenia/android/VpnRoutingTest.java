/*
 * Checks per-app routing: the saved mode and selection are applied when the VPN connects, and
 * saving new routing while connected rebuilds the interface. The first save uses mode "only" with
 * one installed and one uninstalled package. The second switches to "exclude", and a third save
 * meets a recovery reservation that blocks the reconnect. Each established builder is compared
 * with the one before to prove a new interface was made.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.Set;

import org.fenbenia.device.ShadowVpnBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnRoutingTest {
    @Test
    public void appliesSavedRoutingAtConnectAndReconnectsAfterASave() throws Exception {
        Device device = new Device("{}");
        ApplicationsTest.install(device, "com.example.browser");
        ApplicationsTest.install(device, "com.example.mail");
        device.start();
        // com.example.gone is not installed, so it is dropped from both the applied allowed list
        // and the saved selected_apps set.
        device.call("applications_save",
                "{\"mode\":\"only\",\"selected\":[\"com.example.browser\",\"com.example.gone\"]}");
        device.call("core_start", "{\"config\":\"mode: rule\\n\",\"ipv6\":false}");
        device.call("vpn_start", "{}");

        ShadowVpnBuilder first = ShadowVpnBuilder.established();
        assertEquals("[com.example.browser]", first.allowed.toString());
        // ipv6 is false for this core start, so only the IPv4 default route is added.
        assertEquals("[0.0.0.0/0]", first.routes.toString());
        SharedPreferences vpn = device.application.getSharedPreferences("vpn", 0);
        assertEquals(Set.of("com.example.browser"), vpn.getStringSet("selected_apps", null));

        JSONObject saved = device.call("applications_save",
                "{\"mode\":\"exclude\",\"selected\":[\"com.example.mail\"]}");
        // Saving while connected reconnects at once: a new interface name, the excluded package
        // moved to the disallowed list, and vpn_generation raised to 2.
        assertTrue(saved.getBoolean("reconnecting"));
        ShadowVpnBuilder second = ShadowVpnBuilder.established();
        assertNotEquals(first.interfaceName, second.interfaceName);
        assertEquals("[com.example.mail]", second.disallowed.toString());
        assertEquals("[]", second.allowed.toString());
        JSONObject state = device.call("state", "{}");
        assertTrue(state.getBoolean("vpn"));
        assertEquals(2, state.getLong("vpn_generation"));

        // A reconnect that a recovery reservation refuses is reported, not shown as under way.
        device.call("recovery_reserve",
                "{\"request\":\"r1\",\"connected\":true,\"desired\":true,\"generation\":2}");
        // With the reservation held for generation 2, the save succeeds but the reconnect is
        // refused. The reply carries the reason, and the generation stays at 2.
        saved = device.call("applications_save", "{\"mode\":\"all\",\"selected\":[]}");
        assertFalse(saved.getBoolean("reconnecting"));
        assertTrue(saved.getString("reconnect_error").contains("Protection unconfirmed"));
        assertEquals(2, device.call("state", "{}").getLong("vpn_generation"));
    }
}
