/*
 * A Quick Settings tile that shows and toggles MultiSimSelector's enabled flag. The tile state is
 * refreshed when the tile is added, when it starts listening, and whenever the REFRESH_TO_TILE
 * broadcast arrives, such as from KeepAliveSchedule's periodic job. A click flips the flag,
 * redraws the tile and, if that succeeded, broadcasts REFRESH_FROM_TILE to the rest of the app.
 */
package com.mivezo.multisimselector;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class MyTileService extends TileService {
    /**
     * Keeps the last non-null tile from getQsTile, so a refresh can still apply its state when
     * getQsTile returns null.
     */
    Tile tile;

    BroadcastReceiver mToggleReceiver
            = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTile();
        }
    };

    @Override
    public void onCreate () {
        super.onCreate();
        IntentFilter filter = new IntentFilter("com.mivezo.multisimselector.REFRESH_TO_TILE");
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(mToggleReceiver, filter);

        try
        {
            // Asks the system to bind the tile so it can be updated outside the panel; any failure
            // is ignored.
            TileService.requestListeningState(this, new ComponentName(this,
                    MyTileService.class));
        }
        catch (Exception ignored)
        {
        }
    }
    @Override
    public IBinder onBind (Intent intent) {
        IBinder result = null;
        try {
            // If the superclass bind fails, null is returned as the binder.
            result = super.onBind(intent);
        } catch (Exception e) {

        }
        try {
            TileService.requestListeningState(this, new ComponentName(this,
                    MyTileService.class));
        } catch (Exception e) {

        }
        return result;
    }

    @Override
    public void onTileAdded () {
            super.onTileAdded();
            updateTile();
    }

    /**
     * Copies the enabled flag into the tile state and returns true only when a tile was available
     * to update.
     */
    public boolean updateTile() {
        if ((MultiSimSelector.getAppContext() == null) && (getApplicationContext() != null)) {
            MultiSimSelector.setAppContext(getApplicationContext());
        }
        if (getQsTile() != null) {
            tile = getQsTile();
        }
        if (tile != null) {
            if (MultiSimSelector.getEnabled()) {
                tile.setState(Tile.STATE_ACTIVE);
            } else {
                tile.setState(Tile.STATE_INACTIVE);
            }
            tile.updateTile();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onStartListening() {
            super.onStartListening();
            updateTile();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mToggleReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(){
        super.onClick();
        MultiSimSelector.setEnabled(!MultiSimSelector.getEnabled());
        // The broadcast goes out only when the tile was actually updated, although the flag is
        // toggled either way.
        if (updateTile()) {
            sendBroadcast(new Intent("com.mivezo.multisimselector.REFRESH_FROM_TILE"));
        }
    }
}
