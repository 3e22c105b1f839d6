/*
 * Walks a non-live recovery through its operations. recovery_reserve blocks vpn_start, and
 * recovery_hold makes recovery_restore fail until recovery_release. Restore then completes the
 * rollback at generation 0. recovery_finish deletes the journal, marks the request committed and
 * lets vpn_start through again. The journal path helper is shared with the live recovery tests.
 */
package org.fenbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    /**
     * The journal lives under files/client; tests write an empty JSON object there and check that
     * recovery_finish deletes it.
     */
    static File journal(Device device) {
        return new File(device.application.getFilesDir(), "client/protection-recovery.json");
    }

    @Test
    public void nonLiveRecoveryRestoresThePlanAndCommitsTheJournal() throws Exception {
        Device device = new Device("{}");
        device.start();
        device.call("core_start", "{\"config\":\"mode: rule\\n\",\"ipv6\":true}");
        // Reserving r1 with no connection and generation 0 makes vpn_start answer "Protection
        // unconfirmed".
        assertTrue(device.call("recovery_reserve",
                "{\"request\":\"r1\",\"connected\":false,\"desired\":null,\"generation\":0}").getBoolean("ok"));
        assertEquals("Protection unconfirmed", device.call("vpn_start", "{}").getString("error"));
        // The interrupted protection change leaves its journal behind.
        Files.writeString(journal(device).toPath(), "{}");
        // While the hold lasts, restore answers "VPN connecting". Releasing r1 lets restore run,
        // yet vpn_start is still refused.
        assertTrue(device.call("recovery_hold", "{}").getBoolean("ok"));
        assertEquals("VPN connecting", device.call("recovery_restore",
                "{\"request\":\"r1\",\"live\":false,\"desired\":false,\"timeout\":5000}").getString("error"));
        device.call("recovery_release", "{\"request\":\"r1\"}");
        assertEquals("Protection unconfirmed", device.call("vpn_start", "{}").getString("error"));

        JSONObject restored = device.call("recovery_restore",
                "{\"request\":\"r1\",\"live\":false,\"desired\":false,\"timeout\":5000}");
        // A non-live restore keeps generation 0, which recovery_finish repeats below.
        assertEquals(0, restored.getLong("generation"));
        JSONObject rollback = device.call("state", "{}").getJSONObject("vpn_rollback");
        assertEquals("complete", rollback.getString("status"));
        // The request is not committed until recovery_finish succeeds.
        assertFalse(device.call("recovery_committed", "{\"request\":\"r1\"}").getBoolean("committed"));

        JSONObject finished = device.call("recovery_finish", new JSONObject()
                .put("request", "r1").put("live", false).put("desired", false).put("generation", 0)
                .put("config", "mode: rule\n").put("rule", true).put("protection", false)
                .put("deadline", restored.getLong("deadline")).toString());
        assertTrue(finished.toString(), finished.getBoolean("record_cleared"));
        assertFalse(journal(device).exists());
        assertTrue(device.call("recovery_committed", "{\"request\":\"r1\"}").getBoolean("committed"));
        // The desired value false from the restore is now stored, yet vpn_start is accepted and
        // answers with a request.
        assertFalse(device.call("state", "{}").getBoolean("vpn_desired"));
        assertTrue(device.call("vpn_start", "{}").has("request"));
        JSONObject state = device.call("state", "{}");
        assertTrue(state.getBoolean("vpn"));
        // A later start leaves the settled rollback as it ended.
        assertEquals("complete", state.getJSONObject("vpn_rollback").getString("status"));
    }
}
