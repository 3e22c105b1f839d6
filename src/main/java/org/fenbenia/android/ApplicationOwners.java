/*
 * Answers the native core's questions about which app owns a connection, and is registered through
 * Mobile.setConnectionOwner. On API 29 and later, owner asks
 * ConnectivityManager.getConnectionOwnerUid about TCP and UDP flows. On earlier versions no owner
 * is installed, and capability gives a localized reason instead. Every failed lookup returns -1.
 */
package org.fenbenia.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.system.OsConstants;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.fenbenia.nativecore.mobile.ConnectionOwner;
import org.fenbenia.nativecore.mobile.Mobile;
import org.json.JSONObject;

final class ApplicationOwners implements ConnectionOwner {
    private final Context context;

    private ApplicationOwners(Context context) {
        // Keeps the application context, so a passed Activity context is not held.
        this.context = context.getApplicationContext();
    }

    static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    static JSONObject capability(Context context) throws Exception {
        return new JSONObject()
                .put("supported", supported())
                .put("reason", supported() ? "" : AppLanguage.current(context).getString(
                        R.string.applications_capability
                ));
    }

    static void install(Context context) {
        // Unsupported versions register null instead of an owner.
        Mobile.setConnectionOwner(supported() ? new ApplicationOwners(context) : null);
    }

    @Override
    public int packageUID(String packageName) {
        try {
            // An unknown or uninstalled package returns -1.
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException ignored) {
            return -1;
        }
    }

    @Override
    public int owner(
            int protocol,
            String sourceAddress,
            int sourcePort,
            String targetAddress,
            int targetPort
    ) throws Exception {
        // Only TCP and UDP can be looked up.
        if (!supported() || protocol != OsConstants.IPPROTO_TCP && protocol != OsConstants.IPPROTO_UDP) return -1;
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity == null) return -1;
        try {
            // An address that getByName cannot parse throws out of this method; a
            // SecurityException from the system returns -1.
            return connectivity.getConnectionOwnerUid(
                    protocol,
                    new InetSocketAddress(InetAddress.getByName(sourceAddress), sourcePort),
                    new InetSocketAddress(InetAddress.getByName(targetAddress), targetPort)
            );
        } catch (SecurityException ignored) {
            return -1;
        }
    }
}
