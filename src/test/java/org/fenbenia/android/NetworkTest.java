/*
 * Checks the network and network_diagnostics operations. Inputs are networks that Robolectric's
 * connectivity shadow reports, plus link changes pushed to every callback the app registered.
 * Addresses and DNS servers are taken only from non-VPN networks, with link-local and loopback
 * entries dropped. A lost network gives up its addresses. The revision field follows the callback
 * rounds.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Test
    public void reportsAddressesAndDnsOfPhysicalNetworks() throws Exception {
        Device device = new Device(null);
        device.start();
        // One Wi-Fi network with an IPv4 address and an IPv6 DNS server.
        device.physicalNetwork("192.0.2.10", "2001:db8::53");
        JSONObject network = device.call("network", "{}");
        assertEquals("[\"192.0.2.10\"]", network.getJSONArray("addresses").toString());
        // The expected text goes through InetAddress, so the IPv6 form matches what getHostAddress
        // writes.
        assertEquals(InetAddress.getByName("2001:db8::53").getHostAddress(),
                network.getJSONArray("dns").getString(0));
        // One link change so far, so the revision is 1.
        assertEquals(1, network.getLong("revision"));
        JSONObject physical = device.call("network_diagnostics", "{}")
                .getJSONArray("physical_networks").getJSONObject(0);
        assertTrue(physical.getBoolean("wifi"));
        // The only DNS server is IPv6, so dns_ipv4 is 0 and dns_ipv6 is 1.
        assertEquals(0, physical.getInt("dns_ipv4"));
        assertEquals(1, physical.getInt("dns_ipv6"));
    }

    @Test
    public void dropsLocalAddressesVpnNetworksAndLostNetworks() throws Exception {
        Device device = new Device(null);
        device.start();
        ShadowConnectivityManager shadow =
                shadowOf(device.application.getSystemService(ConnectivityManager.class));
        // Network 200 has only the VPN transport, so its link properties must yield no addresses.
        Network vpn = ShadowNetwork.newInstance(200);
        shadow.setNetworkCapabilities(vpn, new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN).build());
        // The properties mix a link-local IPv6 address, an ordinary IPv4 address and a loopback
        // DNS server, to show what gets filtered.
        LinkProperties local = new LinkProperties();
        local.addLinkAddress(new LinkAddress(InetAddress.getByName("fe80::1"), 64));
        local.addLinkAddress(new LinkAddress(InetAddress.getByName("198.51.100.7"), 24));
        local.addDnsServer(InetAddress.getByName("127.0.0.1"));
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            callback.onLinkPropertiesChanged(vpn, local);
        }
        // The VPN network contributes nothing.
        assertEquals(0, device.call("network", "{}").getJSONArray("addresses").length());

        device.physicalNetwork("192.0.2.10", "192.0.2.53");
        // Id 100 is the network that physicalNetwork registered, so this round replaces its link
        // properties.
        Network wifi = ShadowNetwork.newInstance(100);
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            callback.onLinkPropertiesChanged(wifi, local);
        }
        JSONObject network = device.call("network", "{}");
        assertEquals("[\"198.51.100.7\"]", network.getJSONArray("addresses").toString());
        assertEquals(0, network.getJSONArray("dns").length());
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            callback.onLost(wifi);
        }
        network = device.call("network", "{}");
        // Four callback rounds give revision 4: the VPN change, physicalNetwork, the replaced
        // properties and the loss.
        assertEquals(4, network.getLong("revision"));
        // Losing the Wi-Fi network removes its address.
        assertFalse(network.getJSONArray("addresses").length() > 0);
    }
}
