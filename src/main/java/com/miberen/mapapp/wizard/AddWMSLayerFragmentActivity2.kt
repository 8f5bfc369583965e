/*
 * Hosts an AddWMSLayerFragment2 tagged "fragWMS". Back presses go to its goBack, and URLs arriving
 * through UrlSelectionListener go to its fetchCapabilities. onCreate adds the fragment on first
 * creation or restores it by tag, then runs the tile cache consent check. On success the
 * ExportFragment flag is set and listening is marked; on failure the activity finishes. onDestroy
 * clears the flag only when listening is true.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import callbacks.UrlSelectionListener
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.getAppContext
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import util.ExportFragment
import res.LayoutIds
import com.miberen.mapapp.ViewIds

class AddWMSLayerFragmentActivity2 : BaseMapActivity(), UrlSelectionListener {

    /**
     * handleBack and onUrlSelected read this, and either throws
     * UninitializedPropertyAccessException if it runs before onCreate assigns it.
     */
    private lateinit var frag: AddWMSLayerFragment2
    private var listening = false

    override fun handleBack() {
        if (!frag.goBack()) super.handleBack()
    }

    override fun onUrlSelected(url: String) {
        frag.fetchCapabilities(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.main)

        with(EdgeToEdgeHelper) {
            if (isSupported()) {
                val container = findViewById<LinearLayout>(ViewIds.container)
                installInsetsListener(container)
                enableEdgeToEdge()
            }
        }

        supportFragmentManager.apply {
            if (savedInstanceState == null) {
                val f = AddWMSLayerFragment2()
                beginTransaction().add(ViewIds.container, f, "fragWMS").commit()
                frag = f
            } else {
                // Uses the same tag as the add above; the cast throws if the fragment was not
                // restored.
                frag = findFragmentByTag("fragWMS") as AddWMSLayerFragment2
            }
        }

        val tileCache = getAppContext(this).createTileCache(application)
        if (tileCache.ensureConsent(this, 8)) {
            ExportFragment.setFlag(this, true)
            listening = true
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        if (listening) {
            ExportFragment.setFlag(this, false)
        }
        super.onDestroy()
    }

    companion object
}
