/*
 * Stand-in for the native proxy core's JNI functions: libclash_mobile (stubs/jni) hands each
 * native method of AppLanguage, CoreBridge and ProtectionRuntime to the method of the same purpose
 * here. Every answer is computed from the arguments and the files they name.
 */
package org.fenbenia.nativecore.mobile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.json.JSONObject;
import org.json.JSONTokener;

final class NativeCalls {
    private static final String[] GEO = {"GeoIP.dat", "GeoSite.dat", "Country.mmdb", "ASN.mmdb"};
    private static final String MANIFEST = "geodata.json";

    private static boolean enabled;
    private static String node = "";
    private static int controllerPort;
    private static int mixedPort;
    private static String secret = "";

    private NativeCalls() {}

    static String resolve(String preference, String systemLocales) {
        if (preference != null && !preference.isEmpty() && !"system".equals(preference)) {
            return preference;
        }
        String first = systemLocales == null ? "" : systemLocales.split(",")[0].trim();
        return first.isEmpty() ? null : first;
    }

    private static String error(Exception failure) {
        return new JSONObject(java.util.Map.of("error", String.valueOf(failure.getMessage()))).toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String coldRuntime(String client, boolean vpnAvailable) {
        try {
            JSONObject settings = new JSONObject(read(new File(client, "settings.json")));
            String config = read(new File(client, "runtime/config.yaml"));
            return new JSONObject()
                    .put("config", config)
                    .put("ipv6", settings.optBoolean("ipv6", true))
                    .put("protected", !settings.isNull("claude_protection") && vpnAvailable)
                    .toString();
        } catch (Exception failure) {
            return error(failure);
        }
    }

    static String prepareGeo(String assets, String runtime, boolean preserve, boolean commit) {
        try {
            File source = new File(assets);
            File target = new File(runtime);
            if (!commit) {
                boolean missing = Arrays.stream(GEO).anyMatch(name -> !new File(target, name).isFile());
                File installed = new File(target, MANIFEST);
                boolean differs = !installed.isFile()
                        || !read(installed).equals(read(new File(source, MANIFEST)));
                return new JSONObject().put("needed", missing || differs && !preserve).toString();
            }
            boolean same = source.getCanonicalFile().equals(target.getCanonicalFile());
            for (String name : GEO) {
                if (same && !new File(target, name).isFile()) {
                    throw new java.io.FileNotFoundException(name);
                }
            }
            if (!same) {
                for (String name : GEO) copy(source, target, name);
                copy(source, target, MANIFEST);
            }
            return new JSONObject().put("committed", true).toString();
        } catch (Exception failure) {
            return error(failure);
        }
    }

    private static void copy(File source, File target, String name) throws Exception {
        Files.copy(new File(source, name).toPath(), new File(target, name).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    static String recover(String client) {
        File journal = new File(client, "protection-recovery.json");
        try {
            if (journal.exists()) {
                Object value = new JSONTokener(read(journal)).nextValue();
                if (!(value instanceof JSONObject)) {
                    throw new java.io.IOException("recovery journal is not a JSON object");
                }
            }
            return "{}";
        } catch (Exception failure) {
            return error(failure);
        }
    }

    static synchronized String configure(String request) {
        try {
            JSONObject settings = new JSONObject(request);
            boolean enable = settings.getBoolean("enabled");
            if (enable && settings.optString("node").isEmpty()) {
                throw new IllegalArgumentException("protection needs a node");
            }
            enabled = enable;
            if (enable) {
                node = settings.getString("node");
                controllerPort = settings.optInt("controller_port");
                mixedPort = settings.optInt("mixed_port");
                secret = settings.optString("secret");
            }
            return "{}";
        } catch (Exception failure) {
            return error(failure);
        }
    }

    private static synchronized boolean connected() {
        return enabled && Mobile.running();
    }

    static synchronized String state() throws Exception {
        return new JSONObject()
                .put("enabled", enabled)
                .put("snapshot", new JSONObject().put("error", "").put("connected", connected()))
                .toString();
    }

    static synchronized int health() {
        return connected() ? 1 : 2;
    }

    static synchronized String node() {
        return enabled ? node : "";
    }
}
