/*
 * Simulates the system restarting the VPN service without the app in front: nothing is restored
 * until a saved desire flag and a runtime config exist. Then the restart brings back the core with
 * the saved runtime config and a first-generation VPN. The runtime config is written under the
 * app's files/client/runtime, and the flag is written to the "vpn" preferences, before the second
 * restart.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.VpnService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnRestartTest {
    @Test
    public void systemRestartFollowsTheSavedPlanAndRestoresTheCore() throws Exception {
        Device device = new Device("{\"ipv6\":false}");
        // A null prepare result stands for consent already given, so only the saved plan decides
        // whether the restart connects.
        ShadowVpnService.setPrepareResult(null);
        device.restartTunnel();
        assertNull(device.tunnel);
        assertFalse(CoreBridge.ready());

        File runtime = new File(device.application.getFilesDir(), "client/runtime");
        runtime.mkdirs();
        Files.writeString(new File(runtime, "config.yaml").toPath(), "mode: global\n");
        device.application.getSharedPreferences("vpn", VpnService.MODE_PRIVATE)
                .edit().putBoolean("desired", true).commit();
        device.restartTunnel();
        // The second argument reflects ipv6 false from the device settings the test was built
        // with.
        assertTrue(CoreBridge.matchesRuntime("mode: global\n", false));
        JSONObject state = new JSONObject();
        TunnelService.writeState(device.application, state);
        assertTrue(state.getBoolean("vpn"));
        assertEquals(1, state.getLong("vpn_generation"));
    }
}
