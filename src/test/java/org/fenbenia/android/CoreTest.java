/*
 * Checks the core lifecycle through the page's interface. A reload before any start is refused. A
 * start seeds the geo files into the runtime directory and leaves no geo-bundle in the cache. A
 * reload then rewrites config.yaml, changes the mode the native core reports and raises the bridge
 * generation. Device.call settles the looper and services after each call, so every assertion sees
 * finished work.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.fenbenia.nativecore.mobile.Mobile;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test
    public void startSeedsGeoThenReloadsAndReportsState() throws Exception {
        Device device = new Device(null);
        device.start();
        // A reload before core_start must fail with exactly this error text.
        assertEquals("The core is not running",
                device.call("core_reload", "{\"config\":\"mode: rule\\n\"}").getString("error"));

        // The runtime field of the answer names the directory that the seeded files and
        // config.yaml are read from below.
        String runtime = device.call("core_start",
                "{\"config\":\"mode: rule\\n\",\"ipv6\":false}").getString("runtime");
        for (String name : new String[] {"geodata.json", "GeoIP.dat", "GeoSite.dat", "Country.mmdb", "ASN.mmdb"}) {
            assertTrue(name, new File(runtime, name).isFile());
        }
        // Seeding must leave no geo-bundle entry behind in the cache directory.
        assertFalse(new File(device.application.getCacheDir(), "geo-bundle").exists());
        // The first start gives generation 1, and the single reload below raises it to 2.
        assertEquals(1, CoreBridge.generation());

        assertTrue(device.call("core_reload", "{\"config\":\"mode: direct\\n\"}").getBoolean("ok"));
        assertEquals("mode: direct\n", Files.readString(new File(runtime, "config.yaml").toPath()));
        assertEquals("direct", new JSONObject(Mobile.notificationStatus()).getString("mode"));
        assertTrue(CoreBridge.matchesRuntime("mode: direct\n", false));
        assertEquals(2, CoreBridge.generation());
        JSONObject state = device.call("state", "{}");
        assertTrue(state.getBoolean("running"));
        assertTrue(state.getJSONObject("application_routing").getBoolean("owner"));
    }
}
