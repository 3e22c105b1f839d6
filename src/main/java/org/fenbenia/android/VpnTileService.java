/*
 * Quick settings tile for the VPN. It shows whether TunnelService is connected, and a tap stops a
 * connected VPN or starts it, opening the app instead when Android first needs the user's consent.
 * refresh asks the system to let the tile listen again, so it shows the new state.
 */
package org.fenbenia.android;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class VpnTileService extends TileService {
    static void refresh(Context context) {
        TileService.requestListeningState(context, new ComponentName(context, VpnTileService.class));
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        show();
    }

    @Override
    public void onClick() {
        super.onClick();
        if (TunnelService.connected()) {
            TunnelService.stop(this);
        } else if (VpnService.prepare(this) == null) {
            TunnelService.start(this, false);
        } else {
            Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(PendingIntent.getActivity(
                        this, 0, open, PendingIntent.FLAG_IMMUTABLE));
            } else {
                startActivityAndCollapse(open);
            }
        }
        show();
    }

    private void show() {
        Tile tile = getQsTile();
        if (tile == null) return;
        boolean connected = TunnelService.connected();
        tile.setState(connected ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(AppLanguage.current(this).getString(
                connected ? R.string.vpn_connected : R.string.vpn_disconnected));
        tile.updateTile();
    }
}
