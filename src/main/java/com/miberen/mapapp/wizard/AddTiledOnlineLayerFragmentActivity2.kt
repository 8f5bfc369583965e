package com.miberen.mapapp.wizard

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.activity.EdgeToEdge
import callbacks.ActionResultOwner
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.getAppContext
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import export.ExportFragment
import app.features.TileCacheWizardFragment
import res.LayoutIds
import com.miberen.mapapp.ViewIds

class AddTiledOnlineLayerFragmentActivity2 : BaseMapActivity(), ActionResultOwner.ResultListener {

    private lateinit var frag: AddTiledOnlineLayerFragment2
    private var listening = false

    override fun handleBackNavigation() {
        // The fragment handles back while it can step to an earlier page. The default handling
        // runs only when goBack returns false.
        if (!frag.goBack()) super.handleBackNavigation()
    }

    override fun onActionResult(actionCode: Int, selected: Int, returnData: Intent?) {
        // Only action code 1 is handled, and only while the current page is a
        // TileCacheWizardFragment. Other results are dropped.
        if (actionCode == 1) {
            val f = frag.currentFragment
            if (f is TileCacheWizardFragment) {
                f.onTileCacheSelected(selected)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is set before super.onCreate and setContentView.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.main)

        with(EdgeToEdgeHelper.instance) {
            if (isSupported()) {
                val container = findViewById<LinearLayout>(ViewIds.container)
                installInsetsListener(container)
                EdgeToEdge.enable(this@AddTiledOnlineLayerFragmentActivity2)
            }
        }

        supportFragmentManager.apply {
            // After recreation the restored fragment is found by tag rather than added again.
            if (savedInstanceState == null) {
                val f = AddTiledOnlineLayerFragment2()
                beginTransaction().add(ViewIds.container, f, "fragATOL").commit()
                frag = f
            } else {
                frag = findFragmentByTag("fragATOL") as AddTiledOnlineLayerFragment2
            }
        }

        val tileCache = getAppContext(this).createTileCache(application)
        if (tileCache.ensureConsent(this, 1)) {
            ExportFragment.instance.setFlag(this, true)
            // onDestroy clears the flag only when it was set here, not after finish.
            listening = true
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        if (listening) {
            ExportFragment.instance.setFlag(this, false)
        }
        super.onDestroy()
    }

    companion object
}
