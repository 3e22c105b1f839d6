/*
 * Drives the quick settings tile through a simulated device and checks its state label after each
 * step. The label reads "inactive VPN disconnected" until a VPN runs. The tile(true) call taps the
 * tile, so one test covers the tap before and after consent.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileTest {
    @Test
    public void tileShowsTheVpnAndTogglesIt() throws Exception {
        Device device = new Device("{}");
        device.start();
        // The core must be running before the tile or vpn_start has anything to control.
        device.call("core_start", "{\"config\":\"mode: rule\\n\"}");
        assertEquals("inactive VPN disconnected", device.tile(false));
        // Without consent yet, a tap opens the app instead of starting.
        assertEquals("inactive VPN disconnected", device.tile(true));
        assertEquals(MainActivity.class.getName(), shadowOf(device.application)
                .getNextStartedActivity().getComponent().getClassName());
        // Starting the VPN through the app records the consent that the earlier tap lacked.
        device.call("vpn_start", "{}");
        assertEquals("active VPN connected", device.tile(false));
        // Once consent exists, a tap toggles directly: first stopping the running VPN, then
        // starting it again.
        assertEquals("inactive VPN disconnected", device.tile(true));
        assertEquals("active VPN connected", device.tile(true));
    }
}
