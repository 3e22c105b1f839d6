/*
 * Stand-in for the native proxy core's Java binding. It keeps the core's state in memory: whether
 * it runs, the config it was given (written to config.yaml in its directory), whether forwarding
 * runs on a TUN descriptor, and the owner and protector it was handed. It moves no traffic.
 */
package org.fenbenia.nativecore.mobile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Mobile {
    private static final Pattern MODE = Pattern.compile("(?m)^mode:\\s*['\"]?([A-Za-z]+)");

    private static File directory;
    private static String config = "";
    private static int tun = -1;
    private static ConnectionOwner owner;
    private static Protector protector;

    private Mobile() {}

    public static synchronized void start(String directory, String config) throws Exception {
        Mobile.directory = new File(directory);
        write(config);
    }

    public static synchronized void reload(String config) throws Exception {
        if (directory == null) throw new IOException("core is not running");
        write(config);
    }

    private static void write(String config) throws IOException {
        Files.write(new File(directory, "config.yaml").toPath(), config.getBytes(StandardCharsets.UTF_8));
        Mobile.config = config;
    }

    static synchronized boolean running() {
        return directory != null;
    }

    public static synchronized void startTun(int descriptor, boolean ipv6) throws Exception {
        if (directory == null) throw new IOException("core is not running");
        tun = descriptor;
    }

    public static synchronized void stopTun() {
        tun = -1;
    }

    public static synchronized String notificationStatus() throws Exception {
        Matcher mode = MODE.matcher(config);
        return new JSONObject()
                .put("down", 0)
                .put("up", 0)
                .put("node", NativeCalls.node())
                .put("mode", mode.find() ? mode.group(1) : "")
                .put("application_missing_rejected", 0)
                .toString();
    }

    public static synchronized String applicationRoutingDiagnostics() throws Exception {
        return new JSONObject()
                .put("owner", owner != null)
                .put("protector", protector != null)
                .toString();
    }

    public static synchronized void setConnectionOwner(ConnectionOwner owner) {
        Mobile.owner = owner;
    }

    public static synchronized void setProtector(Protector protector) {
        Mobile.protector = protector;
    }
}
