/*
 * Tracks the device's non-VPN internet networks through a ConnectivityManager callback and turns
 * their link properties into JSON. The callback keeps a map from each network to its latest
 * LinkProperties and bumps a revision counter on every change, so a caller can poll revision() and
 * call read() only when it moved. read collects usable interface addresses and DNS servers, with
 * the active network first. diagnostics summarizes each network without listing any addresses. The
 * callback is registered in the constructor and stays active until close is called.
 */
package org.fenbenia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class NetworkOverview implements AutoCloseable {
    private final ConnectivityManager manager;
    /**
     * Written on the callback thread and read by callers, so every access holds its monitor;
     * insertion order is kept.
     */
    private final Map<Network, LinkProperties> links = new LinkedHashMap<>();
    /**
     * Atomic so it can be read without taking the map lock; it only grows.
     */
    private final AtomicLong revision = new AtomicLong();
    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLinkPropertiesChanged(
                        Network network,
                        LinkProperties properties
                ) {
                    synchronized (links) {
                        // Replaces any earlier properties for the same network, so only the latest
                        // are kept.
                        links.put(network, properties);
                    }
                    revision.incrementAndGet();
                }

                @Override
                public void onLost(Network network) {
                    synchronized (links) {
                        links.remove(network);
                    }
                    revision.incrementAndGet();
                }
            };

    NetworkOverview(Context context) {
        manager = context.getSystemService(ConnectivityManager.class);
        // The request asks for internet-capable networks that are not VPNs, so a VPN tunnel,
        // including the app's own, is not tracked.
        manager.registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                callback
        );
    }

    long revision() {
        return revision.get();
    }

    private static void add(Set<String> values, InetAddress address) {
        // Wildcard, loopback, link-local and multicast addresses are dropped.
        if (address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isLinkLocalAddress()
                || address.isMulticastAddress()) {
            return;
        }
        String resolved = address.getHostAddress();
        if (resolved == null) return;
        // The scope suffix after '%' is removed, so "2001:db8::1%2" is stored as "2001:db8::1".
        int scope = resolved.indexOf('%');
        // Adding to a set drops addresses seen on several networks while keeping first-seen order.
        values.add(scope >= 0 ? resolved.substring(0, scope) : resolved);
    }

    JSONObject read() throws Exception {
        LinkedHashSet<String> addresses = new LinkedHashSet<>();
        LinkedHashSet<String> dns = new LinkedHashSet<>();
        // Read before taking the lock. It may be null, in which case no entry matches and the
        // original order stays.
        Network active = manager.getActiveNetwork();
        synchronized (links) {
            List<Map.Entry<Network, LinkProperties>> entries =
                    new ArrayList<>(links.entrySet());
            // The sort key is false for the active network and true otherwise, and false sorts
            // first. The sort is stable, so the other networks keep their insertion order.
            entries.sort(Comparator.comparing(entry -> !entry.getKey().equals(active)));
            for (Map.Entry<Network, LinkProperties> entry : entries) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(entry.getKey());
                // Capabilities are fetched fresh, so a network that has gone away returns null and
                // is skipped even if the callback has not yet removed it; a network carrying VPN
                // transport is skipped too.
                if (capabilities == null || capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN
                )) {
                    continue;
                }
                for (LinkAddress link : entry.getValue().getLinkAddresses()) {
                    add(addresses, link.getAddress());
                }
                for (InetAddress address : entry.getValue().getDnsServers()) {
                    add(dns, address);
                }
            }
        }
        return new JSONObject()
                .put("addresses", new JSONArray(new ArrayList<>(addresses)))
                .put("dns", new JSONArray(new ArrayList<>(dns)));
    }

    JSONObject diagnostics() throws Exception {
        Network active = manager.getActiveNetwork();
        NetworkCapabilities activeCapabilities = active == null
                ? null
                : manager.getNetworkCapabilities(active);
        JSONArray physical = new JSONArray();
        synchronized (links) {
            for (Map.Entry<Network, LinkProperties> entry : links.entrySet()) {
                // At most 8 networks are reported.
                if (physical.length() >= 8) break;
                NetworkCapabilities capabilities =
                        manager.getNetworkCapabilities(entry.getKey());
                if (capabilities == null || capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN
                )) {
                    continue;
                }
                LinkProperties properties = entry.getValue();
                int ipv4 = 0;
                int ipv6 = 0;
                for (InetAddress address : properties.getDnsServers()) {
                    // Any DNS server that is not IPv6 counts as IPv4.
                    if (address instanceof Inet6Address) ipv6++;
                    else ipv4++;
                }
                JSONObject item = new JSONObject()
                        .put("wifi", capabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_WIFI
                        ))
                        .put("cellular", capabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_CELLULAR
                        ))
                        .put("ethernet", capabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_ETHERNET
                        ))
                        .put("validated", capabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_VALIDATED
                        ))
                        .put("dns_ipv4", ipv4)
                        .put("dns_ipv6", ipv6);
                // MTU needs API 29 and the private DNS fields need API 28, so older devices simply
                // omit them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    item.put("mtu", properties.getMtu());
                }
                // private_dns_strict is derived from whether a server name is set, not read as a
                // flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    item.put("private_dns_active", properties.isPrivateDnsActive())
                            .put("private_dns_strict",
                                    properties.getPrivateDnsServerName() != null);
                }
                physical.put(item);
            }
        }
        // The active-network fields describe whatever network is active, VPN included, unlike the
        // physical list.
        return new JSONObject()
                .put("schema", 1)
                .put("active_available", activeCapabilities != null)
                .put("active_vpn", activeCapabilities != null
                        && activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                .put("active_validated", activeCapabilities != null
                        && activeCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED
                ))
                .put("physical_networks", physical);
    }

    @Override
    public void close() {
        // Must be called to stop the callbacks; because the class is AutoCloseable,
        // try-with-resources can do this.
        manager.unregisterNetworkCallback(callback);
    }
}
