/*
 * Checks that applications_capability reports support with an empty reason. It also checks that
 * core_start hands the native core a ConnectionOwner that maps a package name to its uid and
 * answers -1 for an unknown package or an unattributed connection.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.fenbenia.nativecore.mobile.ConnectionOwner;
import org.fenbenia.nativecore.mobile.Mobile;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OwnersTest {
    @Test
    public void coreGetsAnOwnerThatAnswersPackageAndConnectionLookups() throws Exception {
        Device device = new Device(null);
        // The package is installed before the activity starts, so the lookups below can find it.
        ApplicationsTest.install(device, "com.example.browser");
        device.start();
        JSONObject capability = device.call("applications_capability", "{}");
        assertTrue(capability.getBoolean("supported"));
        assertEquals("", capability.getString("reason"));

        device.call("core_start", "{\"config\":\"mode: rule\\n\"}");
        // The core holds the owner it was handed; the test asks it as the core would.
        Field field = Mobile.class.getDeclaredField("owner");
        field.setAccessible(true);
        ConnectionOwner owner = (ConnectionOwner) field.get(null);
        // The uid must equal the one the package manager gives the installed package.
        assertEquals(device.application.getPackageManager()
                .getApplicationInfo("com.example.browser", 0).uid, owner.packageUID("com.example.browser"));
        assertEquals(-1, owner.packageUID("com.example.missing"));
        // A connection with no known owner gives -1 as well.
        assertEquals(-1, owner.owner(1, "192.0.2.1", 0, "192.0.2.2", 0));
    }
}
