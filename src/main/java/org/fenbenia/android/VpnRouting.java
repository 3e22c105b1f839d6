/*
 * Waits for the VPN network that TunnelService has just established. The callback registered when
 * this is made watches VPN networks; await returns the interface name of the first one whose name
 * differs from the interface being replaced and that, when IPv6 is routed, carries an IPv6 route.
 * The wait ends early, with null, once the caller's predicate turns true, and fails after a bounded
 * time. close unregisters the callback.
 */
package org.fenbenia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;

import java.io.IOException;
import java.net.Inet6Address;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class VpnRouting implements AutoCloseable {
    private static final long WAIT_MILLISECONDS = 10_000;

    private final Context context;
    private final ConnectivityManager manager;
    private final String previous;
    private final boolean ipv6;
    /**
     * The interface found so far; guarded by this object's monitor, written on the callback
     * thread.
     */
    private String ready;
    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(
                        Network network,
                        NetworkCapabilities capabilities
                ) {
                    // A VPN network arrives with its link properties already set.
                    LinkProperties properties = manager.getLinkProperties(network);
                    if (properties != null) offer(properties);
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
                    offer(properties);
                }
            };

    VpnRouting(Context context, String previous, boolean ipv6) {
        this.context = context;
        this.previous = previous;
        this.ipv6 = ipv6;
        manager = context.getSystemService(ConnectivityManager.class);
        manager.registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                callback
        );
    }

    private synchronized void offer(LinkProperties properties) {
        String name = properties.getInterfaceName();
        if (name == null || name.equals(previous)) return;
        if (ipv6) {
            boolean routed = false;
            for (RouteInfo route : properties.getRoutes()) {
                routed |= route.getDestination().getAddress() instanceof Inet6Address;
            }
            if (!routed) return;
        }
        ready = name;
        notifyAll();
    }

    synchronized String await(BooleanSupplier cancelled) throws Exception {
        // Real time, not the uptime clock, bounds the wait, in 100 ms steps so that the predicate
        // is read again while nothing arrives.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(WAIT_MILLISECONDS);
        while (ready == null) {
            if (cancelled.getAsBoolean()) return null;
            if (System.nanoTime() >= deadline) {
                throw new IOException(AppLanguage.current(context).getString(R.string.vpn_route_pending));
            }
            wait(100);
        }
        return ready;
    }

    @Override
    public void close() {
        manager.unregisterNetworkCallback(callback);
    }
}
