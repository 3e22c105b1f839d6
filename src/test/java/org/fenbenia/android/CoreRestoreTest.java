/*
 * Checks core_restore. Without a saved runtime it answers with the missing-configuration error.
 * With a runtime config.yaml and local Geo files in place, and no protection in the settings, it
 * restores and runs the saved config with ipv6 false. The local ASN.mmdb and geodata.json contents
 * are left unchanged.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRestoreTest {
    @Test
    public void restoresTheSavedRuntimeColdAndKeepsLocalGeoData() throws Exception {
        Device device = new Device(null);
        device.start();
        // Null settings and no runtime directory give the localized error from the restorable
        // check.
        assertEquals("No saved core configuration to restore",
                device.call("core_restore", "{}").getString("error"));

        // ipv6 false in the settings is the flag that matchesRuntime confirms after the restore.
        device.settings("{\"ipv6\":false}");
        File runtime = new File(device.application.getFilesDir(), "client/runtime");
        runtime.mkdirs();
        Files.writeString(new File(runtime, "config.yaml").toPath(), "mode: global\n");
        for (String name : new String[] {"GeoIP.dat", "GeoSite.dat", "Country.mmdb", "ASN.mmdb"}) {
            Files.writeString(new File(runtime, name).toPath(), "local " + name);
        }
        Files.writeString(new File(runtime, "geodata.json").toPath(), "{\"version\":0}");

        // running reports CoreBridge.ready after the restore.
        assertTrue(device.call("core_restore", "{}").getBoolean("running"));
        assertTrue(CoreBridge.matchesRuntime("mode: global\n", false));
        // Without saved protection the local Geo data is preserved, manifest and all.
        assertEquals("local ASN.mmdb", Files.readString(new File(runtime, "ASN.mmdb").toPath()));
        assertEquals("{\"version\":0}", Files.readString(new File(runtime, "geodata.json").toPath()));
    }
}
