/*
 * Robolectric tests for the main screen and the demo-mode tile. They cover the permission list,
 * the dialog shown when permissions are missing, the snackbar for the "missing_permission" action,
 * what a tile tap does, and the tile's state while listening. Each test grants permissions through
 * the shadow application and runs the main looper before checking the tile.
 */
package com.cynetor.demomode

import android.Manifest.permission.*
import android.content.Intent
import android.provider.Settings.Global
import android.service.quicksettings.Tile.*
import android.widget.TextView
import com.cynetor.demomode.activities.MainActivity
import com.cynetor.demomode.tiles.DemoModeTile
import com.google.android.material.R.id.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val app = Shadows.shadowOf(context)
    private val tile = Robolectric.buildService(DemoModeTile::class.java).create().get().also { it.qsTile }

    // Each call builds and resumes a new MainActivity from an Intent with the given action, or
    // with no action when null.
    private fun open(action: String? = null) = Robolectric.buildActivity(MainActivity::class.java, Intent(action)).setup()

    // A flag of 1 maps to ic_on and any other value maps to ic_off.
    private fun icon(on: Int) = if (on == 1) R.drawable.ic_on else R.drawable.ic_off

    @Test fun mainListsPermissionsOnEveryResume() {
        val main = open()
        // DUMP is granted only after the first resume, so the text can show "granted" only if the
        // list is rebuilt on resume.
        app.grantPermissions(DUMP)
        main.pause().resume()
        assertTrue(main.get().findViewById<TextView>(R.id.permissions)!!.text.contains("$DUMP: granted"))
    }

    @Test fun dialogOnlyWithoutDemoModePermissions() {
        open()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        app.grantPermissions(DUMP, WRITE_SECURE_SETTINGS)
        open()
        // The second open has both permissions, so no further dialog is added and the count stays
        // at 1.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test fun snackbarOnlyForMissingPermissionAction() {
        val main = open("missing_permission").get()
        assertEquals("OK", main.findViewById<TextView>(snackbar_action)!!.text)
        // Neither an unrelated action nor a missing action shows a snackbar.
        for (action in listOf("other", null)) assertNull(open(action).get().findViewById(snackbar_text))
    }

    @Test fun tapOpensMainWithoutOverlayElseTogglesDemoMode() {
        app.grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Storage is granted but overlay access is not, so the tap must start MainActivity with
        // "missing_permission" in a new, cleared task.
        tile.onClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Intent(context, MainActivity::class.java).setAction("missing_permission")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).toUri(0),
                app.nextStartedActivity.toUri(0))
        ShadowSettings.setCanDrawOverlays(true)
        // The first tap sets the flag to 1, sends "enter" and gives STATE_INACTIVE + 1, which is
        // STATE_ACTIVE, with ic_on. The second tap reverses all of this.
        for ((on, command) in listOf(1 to "enter", 0 to "exit")) {
            tile.onClick()
            ShadowLooper.idleMainLooper()
            assertEquals(on, Global.getInt(context.contentResolver, "sysui_tuner_demo_on"))
            assertEquals(command, app.broadcastIntents.last().getStringExtra("command"))
            assertEquals(STATE_INACTIVE + on, tile.qsTile.state)
            assertEquals(icon(on), tile.qsTile.icon.resId)
        }
    }

    @Test fun listeningShowsDemoModeOrUnavailable() {
        // The first pass has no demo permissions, so the tile is unavailable even though the flag
        // is 1. The grant at the end of the loop makes the second pass inactive.
        for ((on, state) in listOf(1 to STATE_UNAVAILABLE, 0 to STATE_INACTIVE)) {
            Global.putInt(context.contentResolver, "sysui_tuner_demo_on", on)
            tile.onStartListening()
            ShadowLooper.idleMainLooper()
            assertEquals(icon(on), tile.qsTile.icon.resId)
            assertEquals(state, tile.qsTile.state)
            app.grantPermissions(DUMP, WRITE_SECURE_SETTINGS)
        }
    }
}
