/*
 * Implements a quick settings tile that toggles demo mode through DemoModeHelper. onStartListening
 * sets the tile's state and icon from the helper's permission and demo mode checks. onClick first
 * checks storage and overlay permissions. If either is missing, it opens MainActivity with the
 * "missing_permission" action. Otherwise it flips the tile and calls enableDemoMode or
 * disableDemoMode. Each handler creates a fresh helper inside a GlobalScope coroutine on the main
 * dispatcher.
 */
package com.cynetor.demomode.tiles

import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.cynetor.demomode.DemoModeHelper
import com.cynetor.demomode.R
import com.cynetor.demomode.activities.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DemoModeTile : TileService() {

    override fun onClick() {
        super.onClick()
        // This coroutine is not tied to the service lifecycle, so qsTile may be null by the time
        // it runs; the code below allows for that with ?.
        GlobalScope.launch(Dispatchers.Main) {
            val helper = DemoModeHelper()

            val hasStoragePermission = helper.hasStoragePermission(applicationContext)
            val hasOverlayPermission = helper.hasOverlayPermission(applicationContext)

            // If either permission is missing, the tile is left untouched and the user is sent to
            // the activity instead.
            if (!hasStoragePermission || !hasOverlayPermission) {
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.action = "missing_permission"
                // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
                // replaces any existing task of that activity.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else {
                qsTile?.let { tile ->
                    if (tile.state == Tile.STATE_ACTIVE) {
                        tile.state = Tile.STATE_INACTIVE
                        tile.icon = Icon.createWithResource(applicationContext, R.drawable.ic_off)
                        helper.disableDemoMode(applicationContext)
                    } else {
                        tile.state = Tile.STATE_ACTIVE
                        tile.icon = Icon.createWithResource(applicationContext, R.drawable.ic_on)
                        helper.enableDemoMode(applicationContext)
                    }
                    // Changes to state and icon are not shown until this call.
                    tile.updateTile()
                }
            }
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        GlobalScope.launch(Dispatchers.Main) {
            val helper = DemoModeHelper()

            // Unlike onClick, this uses the single hasPermission check rather than the separate
            // storage and overlay checks.
            val hasPermission = helper.hasPermission(applicationContext)
            val isDemoMode = helper.isDemoModeEnabled(applicationContext)

            qsTile?.let {
                // A missing permission takes precedence. With no permission and demo mode on, the
                // tile is UNAVAILABLE yet gets the ic_on icon.
                it.state = when {
                    !hasPermission -> Tile.STATE_UNAVAILABLE
                    !isDemoMode -> Tile.STATE_INACTIVE
                    else -> Tile.STATE_ACTIVE
                }
            }

            // The icon follows the demo mode state even when permissions are missing
            qsTile?.icon = Icon.createWithResource(
                    applicationContext,
                    if (isDemoMode) R.drawable.ic_on else R.drawable.ic_off
            )

            // Pushes the state and icon set above to the system in one update.
            qsTile?.updateTile()
        }
    }
}
