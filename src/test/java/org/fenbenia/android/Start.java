/*
 * The start: runs the app under Robolectric as a user would, outside the default test pattern.
 * It writes the settings file given by -Dstart.settings into client/, starts the application and
 * MainActivity, then runs each line of the script given by -Dstart.script through the page's
 * JavaScript interface, "operation {payload}", and prints each answer, each event and each
 * notification. Lines starting with @ play the system: "@network ADDRESS DNS" brings up a
 * physical network, "@consent grant|refuse" and "@notifications grant|refuse" answer the VPN
 * consent screen and the notification permission, "@wait MS" lets
 * time pass, "@tile" shows the quick settings tile and "@tile tap" taps it, "@restart" restarts
 * the VPN service as the system does, "@revoke" revokes the VPN, "@update FILE" places an APK in
 * the app's update cache, "@dialog continue|cancel" answers the dialog on screen, and
 * "@installs grant|refuse" answers the setting that allows installs from the app. The start
 * prints what the system installer was handed, too. "@journal" writes the recovery journal that
 * an interrupted protection change leaves, and "$name" in a payload stands for the value of
 * "name" in the latest answer that had it.
 */
package org.fenbenia.android;

import android.content.DialogInterface;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private int shownEvents;
    private int shownNotifications;
    private int shownInstalls;
    /** The values of the answers so far, which "$name" in a later payload stands for. */
    private final Map<String, String> values = new HashMap<>();

    @Test
    public void run() throws Exception {
        String settings = System.getProperty("start.settings");
        Device device = new Device(settings == null
                ? null : Files.readString(Path.of(settings), StandardCharsets.UTF_8));
        device.start();
        show(device);
        for (String line : Files.readAllLines(Path.of(System.getProperty("start.script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            System.out.println("> " + line);
            switch (parts[0]) {
                case "@network" -> device.physicalNetwork(argument.split("\\s+")[0], argument.split("\\s+")[1]);
                case "@consent" -> device.grantVpn = argument.equals("grant");
                case "@notifications" -> device.grantNotifications = argument.equals("grant");
                case "@wait" -> device.pass(Long.parseLong(argument));
                case "@tile" -> System.out.println("< tile: " + device.tile(argument.equals("tap")));
                case "@restart" -> device.restartTunnel();
                case "@revoke" -> device.revoke();
                case "@journal" -> Files.writeString(
                        device.application.getFilesDir().toPath().resolve("client/protection-recovery.json"),
                        "{}");
                case "@update" -> device.cacheUpdate(argument);
                case "@installs" -> device.grantInstalls = argument.equals("grant");
                case "@dialog" -> System.out.println("< dialog: " + device.dialog(argument.equals("continue")
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE));
                default -> {
                    for (var value : values.entrySet()) {
                        argument = argument.replace("$" + value.getKey(), value.getValue());
                    }
                    JSONObject answer = device.call(parts[0], argument);
                    System.out.println("< " + answer);
                    for (var keys = answer.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        values.put(key, String.valueOf(answer.get(key)));
                    }
                }
            }
            show(device);
        }
    }

    private void show(Device device) {
        for (; shownEvents < device.events.size(); shownEvents++) {
            System.out.println("  event " + device.events.get(shownEvents));
        }
        for (; shownInstalls < device.installs.size(); shownInstalls++) {
            System.out.println("  installer " + device.installs.get(shownInstalls));
        }
        for (; shownNotifications < device.notifications.size(); shownNotifications++) {
            System.out.println("  notification " + device.notifications.get(shownNotifications));
        }
    }
}
