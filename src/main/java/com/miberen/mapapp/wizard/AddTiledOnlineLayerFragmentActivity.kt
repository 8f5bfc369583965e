/*
 * Hosts an AddTiledOnlineLayerFragment full-screen, reusing it after recreation, and holds
 * WakeLockHelper from a successful permission request until onDestroy. Leaving goes through the
 * fragment's canExit check.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.Toast
import com.miberen.mapapp.AppComponentLocator
import com.miberen.mapapp.BaseMapActivity
import res.StringRes
import util.WakeLockHelper
import wizard.AddTiledOnlineLayerFragment

class AddTiledOnlineLayerFragmentActivity : BaseMapActivity() {

    private lateinit var frg: AddTiledOnlineLayerFragment

    /**
     * Set only when the lock was taken, so onDestroy releases it only in that case.
     */
    private var permissionGranted: Boolean = false

    override fun confirmExit() {
        if (frg.canExit())
            finish()
        else {
            Toast.makeText(this, StringRes.cannot_exit_message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager
        // On recreation the fragment manager has already restored the fragment, so it is looked up
        // rather than added a second time.
        if (savedInstanceState == null) {
            frg = AddTiledOnlineLayerFragment()
            val ft = fm.beginTransaction()
            ft.add(android.R.id.content, frg).commit()
        } else {
            var temp = fm.findFragmentById(android.R.id.content) as AddTiledOnlineLayerFragment
            frg = temp
        }

        val c = AppComponentLocator.locate(this)
        // A false result finishes the activity without taking the lock.
        if (c.permissionHelper(this.application).requestPermission(this, 1)) {
            WakeLockHelper.instance.setHeld(this, true)
            permissionGranted = true
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        if (permissionGranted) {
            WakeLockHelper.instance.setHeld(this, false)
        }
        super.onDestroy()
    }
}
