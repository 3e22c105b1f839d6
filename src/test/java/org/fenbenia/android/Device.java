/*
 * Plays the Android system and the page around the app, for the tests and the start runner: it
 * writes client/settings.json, starts MainActivity, calls the page's JavaScript interface, and
 * after each call runs the main looper, delivers the services that the app started (destroying one
 * that stopped itself), answers the activities, permission requests and installer launches, and
 * waits for the VPN work and the update check. It keeps every event sent to the page, every
 * notification posted and what the installer was handed.
 */
package org.fenbenia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

final class Device {
    final Application application = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    final List<String> notifications = new ArrayList<>();
    /** What the system installer was handed: the URI and the number of bytes it read there. */
    final List<String> installs = new ArrayList<>();
    /** Whether the user grants the VPN consent screen, notifications and installs from the app. */
    boolean grantVpn = true;
    boolean grantNotifications = true;
    boolean grantInstalls = true;
    ActivityController<MainActivity> activity;
    ServiceController<TunnelService> tunnel;
    private String lastEvent;
    private ShadowActivity.PermissionsRequest answered;
    private int startId;
    /** The text last seen for each posted notification object. */
    private final Map<Integer, String> posted = new HashMap<>();

    Device(String settings) throws Exception {
        if (settings != null) settings(settings);
    }

    void settings(String json) throws Exception {
        File client = new File(application.getFilesDir(), "client");
        client.mkdirs();
        Files.write(new File(client, "settings.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    MainActivity start() {
        return start(new Intent(application, MainActivity.class));
    }

    MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return activity.get();
    }

    JSONObject call(String operation, String payload) throws Exception {
        String answer = activity.get().call(operation, payload);
        settle();
        return new JSONObject(answer);
    }

    /** Places an APK where the app caches its update, as a download would. */
    void cacheUpdate(String apk) throws IOException {
        File cached = UpdateProvider.apk(application);
        cached.getParentFile().mkdirs();
        Files.copy(Path.of(apk), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The user reads the dialog on screen and presses one of its buttons; gives its title. */
    String dialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(dialog).getTitle().toString();
        dialog.getButton(button).performClick();
        settle();
        return title;
    }

    /** A Wi-Fi network with one address and one DNS server, as the system reports it. */
    void physicalNetwork(String address, String dns) throws Exception {
        ConnectivityManager manager = application.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(manager);
        Network network = ShadowNetwork.newInstance(100);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("wlan0");
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 24));
        properties.addDnsServer(InetAddress.getByName(dns));
        shadow.setNetworkCapabilities(network, new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build());
        shadow.setLinkProperties(network, properties);
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            callback.onLinkPropertiesChanged(network, properties);
        }
        settle();
    }

    /** The system restarting the VPN service on its own, with a null intent. */
    void restartTunnel() {
        if (tunnel == null) tunnel = Robolectric.buildService(TunnelService.class).create();
        tunnel.get().onStartCommand(null, 0, ++startId);
        settle();
    }

    void revoke() {
        tunnel.get().onRevoke();
        settle();
    }

    /** The quick settings tile as the system shows it: state and label, or a tap and then both. */
    String tile(boolean tap) {
        VpnTileService service = Robolectric.buildService(VpnTileService.class).create().get();
        service.onStartListening();
        if (tap) {
            service.onClick();
            settle();
            service.onStartListening();
        }
        Tile tile = service.getQsTile();
        return (tile.getState() == Tile.STATE_ACTIVE ? "active " : "inactive ") + tile.getLabel();
    }

    /** Runs the system until nothing is left for it to do, or about thirty seconds have gone. */
    void settle() {
        for (int round = 0; round < 600; round++) {
            boolean acted = idle();
            acted |= deliverServices();
            acted |= answerActivities();
            acted |= install();
            // Work that ended meanwhile may have posted to the main thread before it ended.
            if (!acted && !busy() && !idle()) {
                record();
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        record();
    }

    /** Waits in real time, so that the VPN status task gets its turns, then settles. */
    void pass(long milliseconds) throws InterruptedException {
        long end = System.currentTimeMillis() + milliseconds;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        settle();
    }

    /**
     * Whether the VPN service or the update check has work queued or under way; a consent wait is
     * not such work.
     */
    private static boolean busy() {
        try {
            Method pending = TunnelService.class.getDeclaredMethod("serviceWorkPending");
            pending.setAccessible(true);
            Field lock = TunnelService.class.getDeclaredField("requests");
            lock.setAccessible(true);
            // Read under the service's own lock, as its bookkeeping is written.
            synchronized (lock.get(null)) {
                if ((boolean) pending.invoke(null)) return true;
            }
            return Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getName().equals("apk-update-verify"));
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private boolean idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean ran = false;
        while (!looper.isIdle()) {
            looper.runOneTask();
            ran = true;
            recordEvent();
        }
        return ran;
    }

    private void recordEvent() {
        if (activity == null) return;
        String script = shadowOf(pageOf(activity.get())).getLastEvaluatedJavascript();
        if (script != null && script != lastEvent) {
            lastEvent = script;
            events.add(script.substring(script.indexOf('['), script.lastIndexOf(')')));
        }
    }

    private static WebView pageOf(Activity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    private boolean deliverServices() {
        boolean acted = false;
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            acted = true;
            if (!TunnelService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (tunnel == null) tunnel = Robolectric.buildService(TunnelService.class, intent).create();
            tunnel.withIntent(intent).startCommand(0, ++startId);
        }
        if (tunnel != null && shadowOf(tunnel.get()).isStoppedBySelf()) {
            tunnel.destroy();
            tunnel = null;
            acted = true;
        }
        return acted;
    }

    private boolean answerActivities() {
        if (activity == null) return false;
        ShadowActivity shadow = shadowOf(activity.get());
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            if (grantNotifications) shadowOf(application).grantPermissions(asked.requestedPermissions);
            int[] results = new int[asked.requestedPermissions.length];
            Arrays.fill(results, grantNotifications
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            return true;
        }
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) return false;
        int result = Activity.RESULT_CANCELED;
        // Permission requests travel as activities too; they are answered above.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) return true;
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.intent.getAction())) {
            shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(grantInstalls);
        } else if (grantVpn) {
            ShadowVpnService.setPrepareResult(null);
            result = Activity.RESULT_OK;
        }
        // The activity comes back to the foreground with the result.
        activity.pause();
        shadow.receiveResult(started.intent, result, null);
        activity.resume();
        return true;
    }

    /** The system installer opens the content URI it was handed and reads the APK through. */
    private boolean install() {
        Intent next = shadowOf(application).peekNextStartedActivity();
        if (next == null || !Intent.ACTION_VIEW.equals(next.getAction())) return false;
        shadowOf(application).getNextStartedActivity();
        try (InputStream apk = application.getContentResolver().openInputStream(next.getData())) {
            installs.add(next.getData() + " " + apk.readAllBytes().length + " bytes");
        } catch (IOException failure) {
            installs.add(next.getData() + " " + failure);
        }
        return true;
    }

    private void record() {
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            String text = notification.getChannelId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!text.equals(posted.put(notification.hashCode(), text))) notifications.add(text);
        }
    }
}
