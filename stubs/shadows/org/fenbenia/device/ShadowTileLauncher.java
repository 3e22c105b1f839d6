/*
 * Device stand-in, a Robolectric shadow registered in robolectric.properties: what the quick
 * settings panel does for TileService.startActivityAndCollapse(PendingIntent), which Robolectric
 * leaves to a system service it does not have. The panel collapses and sends the PendingIntent.
 */
package org.fenbenia.device;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowTileLauncher extends ShadowTileService {
    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent activity) throws PendingIntent.CanceledException {
        activity.send();
    }
}
