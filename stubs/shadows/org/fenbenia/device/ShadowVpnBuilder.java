/*
 * Device stand-in, a Robolectric shadow registered in robolectric.properties: the part of
 * Android's VpnService.Builder that Robolectric does not play. The builder keeps the addresses,
 * routes, DNS servers and allowed or disallowed applications it is given. establish hands back a
 * real descriptor while the app is prepared as the VPN (null otherwise, as on a device) and brings
 * up a VPN network with a new tunN interface and those routes, which tells the registered network
 * callbacks. Nothing else of the device.
 */
package org.fenbenia.device;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static final AtomicInteger interfaces = new AtomicInteger();
    private static volatile ShadowVpnBuilder established;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowed = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();
    public String interfaceName;

    @RealObject
    private VpnService.Builder builder;

    /** The builder whose establish brought up the newest interface, or null. */
    public static ShadowVpnBuilder established() {
        return established;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowed.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(application) != null) return null;
        int index = interfaces.getAndIncrement();
        interfaceName = "tun" + index;
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(interfaceName);
        for (String address : addresses) {
            String[] parts = address.split("/");
            properties.addLinkAddress(
                    new LinkAddress(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1])));
        }
        for (String route : routes) {
            String[] parts = route.split("/");
            properties.addRoute(new RouteInfo(
                    new IpPrefix(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1])),
                    null,
                    interfaceName));
        }
        Network network = ShadowNetwork.newInstance(1000 + index);
        ShadowConnectivityManager connectivity =
                Shadow.extract(application.getSystemService(ConnectivityManager.class));
        connectivity.setLinkProperties(network, properties);
        established = this;
        // Robolectric tells the callbacks whose request the new capabilities satisfy.
        connectivity.setNetworkCapabilities(network, new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build());
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
