/*
 * Switches the system UI demo mode on and off and reports which of the four permissions it
 * involves are granted. Enabling writes two global settings and then broadcasts an "enter"
 * command. Disabling broadcasts "exit" first and then clears the on flag. One private check serves
 * every permission query and the on-screen permission list.
 */
package com.cynetor.demomode

import android.Manifest.permission.*
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import android.provider.Settings.Global
import android.view.View
import android.widget.TextView

class DemoModeHelper {

    /**
     * Overlay access is checked through Settings.canDrawOverlays; every other permission goes
     * through checkSelfPermission.
     */
    private fun isGranted(context: Context, permission: String) =
            if (permission == SYSTEM_ALERT_WINDOW) Settings.canDrawOverlays(context)
            else context.checkSelfPermission(permission) == PERMISSION_GRANTED

    fun hasStoragePermission(context: Context) = isGranted(context, WRITE_EXTERNAL_STORAGE)

    fun hasOverlayPermission(context: Context) = isGranted(context, SYSTEM_ALERT_WINDOW)

    /**
     * True only when DUMP and WRITE_SECURE_SETTINGS are both granted.
     */
    fun hasPermission(context: Context) = isGranted(context, DUMP) && isGranted(context, WRITE_SECURE_SETTINGS)

    /**
     * If the setting is absent, it reads as the default 0, so demo mode counts as off.
     */
    fun isDemoModeEnabled(context: Context) = Global.getInt(context.contentResolver, "sysui_tuner_demo_on", 0) == 1

    /**
     * Both flags are written before the "enter" broadcast goes out.
     */
    fun enableDemoMode(context: Context) {
        Global.putInt(context.contentResolver, "sysui_demo_allowed", 1)
        Global.putInt(context.contentResolver, "sysui_tuner_demo_on", 1)
        sendCommand(context, "enter")
    }

    /**
     * The "sysui_demo_allowed" flag is left at 1; only the on flag is cleared after "exit".
     */
    fun disableDemoMode(context: Context) {
        sendCommand(context, "exit")
        Global.putInt(context.contentResolver, "sysui_tuner_demo_on", 0)
    }

    private fun sendCommand(context: Context, command: String) =
            context.sendBroadcast(Intent("com.android.systemui.demo").putExtra("command", command))

    fun updateLayout(view: View) {
        // Produces one line per permission, such as "android.permission.DUMP: not granted", and
        // the !! throws if the view has no R.id.permissions.
        view.findViewById<TextView>(R.id.permissions)!!.text =
                listOf(WRITE_EXTERNAL_STORAGE, SYSTEM_ALERT_WINDOW, DUMP, WRITE_SECURE_SETTINGS).joinToString("\n") {
                    "$it: " + if (isGranted(view.context, it)) "granted" else "not granted"
                }
    }
}
