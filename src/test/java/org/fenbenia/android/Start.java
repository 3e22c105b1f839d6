/*
 * The start: runs the app under Robolectric as a user would, outside the default test pattern.
 * It writes the settings file given by -Dstart.settings into client/, starts the application and
 * MainActivity, then runs each line of the script given by -Dstart.script through the page's
 * JavaScript interface, "operation {payload}", and prints each answer, each event and each
 * notification. Lines starting with @ play the system: "@network ADDRESS DNS" brings up a
 * physical network, "@consent grant|refuse" and "@notifications grant|refuse" answer the VPN
 * consent screen and the notification permission, "@wait MS" lets
 * time pass, "@tile" shows the quick settings tile and "@tile tap" taps it, "@restart" restarts
 * the VPN service as the system does, and "@revoke" revokes the VPN.
 */
package org.fenbenia.android;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private int shownEvents;
    private int shownNotifications;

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
                default -> System.out.println("< " + device.call(parts[0], argument));
            }
            show(device);
        }
    }

    private void show(Device device) {
        for (; shownEvents < device.events.size(); shownEvents++) {
            System.out.println("  event " + device.events.get(shownEvents));
        }
        for (; shownNotifications < device.notifications.size(); shownNotifications++) {
            System.out.println("  notification " + device.notifications.get(shownNotifications));
        }
    }
}
