/*
 * Hosts the app's main screen. It flags a launch that arrived for missing permissions and reminds
 * the user about demo mode access. onCreate builds the view binding, and onResume later hands it
 * to DemoModeHelper.updateLayout. When the intent action is "missing_permission", as set by the
 * quick settings tile, an indefinite snackbar appears. A coroutine opens a dialog whenever
 * helper.hasPermission returns false.
 */
package com.cynetor.demomode.activities

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cynetor.demomode.DemoModeHelper
import com.cynetor.demomode.R
import com.cynetor.demomode.databinding.ActivityMainBinding
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and read in onResume, which the lifecycle always runs afterwards.
     */
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        // The !! relies on setSupportActionBar just above having installed the toolbar as the
        // action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        // A null intent or null action falls back here, so the comparison below is false and no
        // snackbar appears.
        val action = intent?.action ?: ""
        // Must match exactly the action string DemoModeTile puts on its intent.
        if (action == "missing_permission") {
            Snackbar.make(
                    binding.root,
                    R.string.permissions_need_to_be_granted,
                    Snackbar.LENGTH_INDEFINITE
            ).apply {
                setAction(R.string.ok) { dismiss() }
            }.show()
        }

        // lifecycleScope cancels this coroutine when the activity is destroyed, so the dialog is
        // not built for a dead activity.
        lifecycleScope.launch {
            val helper = DemoModeHelper()
            if (!helper.hasPermission(this@MainActivity)) {
                AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.demo_mode_allowed_title)
                        .setMessage(R.string.demo_mode_allowed_message)
                        .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                        .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only at creation, so the layout is refreshed
        // after the user comes back.
        DemoModeHelper().updateLayout(binding.root)
    }
}
