/*
 * Hosts one AddMBTilesLayerFragment in the main layout's container, handing it the launching
 * intent's extras on first creation and finding it again by the tag "frag" after recreation. Once
 * the fragment is in place, a tile cache is created and its consent check runs. On success the
 * ExportFragment flag is set and recorded in listening. onDestroy clears the flag only when this
 * instance set it, so each set is paired with one clear.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.StringResIds
import com.miberen.mapapp.getAppContext
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import util.ExportFragment
import res.LayoutIds
import com.miberen.mapapp.ViewIds

/**
 * Activity hosting an [AddMBTilesLayerFragment].
 *
 * Finishes with a toast if the tile cache check fails.
 */
class AddMBTilesLayerFragmentActivity : BaseMapActivity() {
    private lateinit var fragment: AddMBTilesLayerFragment
    /**
     * Becomes true only after the flag is set, so an instance that finished early never clears a
     * flag it did not set.
     */
    private var listening = false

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
            // A null state means first creation; on recreation the fragment manager restores the
            // fragment itself, and adding again would put a second copy in the container.
            if (savedInstanceState == null) {
                AddMBTilesLayerFragment().apply {
                    arguments = intent.extras
                    beginTransaction().add(ViewIds.container, this, "frag").commit()
                    fragment = this
                }
            } else {
                // The cast throws if no fragment with this tag was restored or it has another
                // type.
                fragment = findFragmentByTag("frag") as AddMBTilesLayerFragment
            }
        }

        val tileCache = getAppContext(this).createTileCache(application)
        // The fragment transaction is already committed here, so even a refused check leaves it
        // added before finish().
        if (tileCache.ensureConsent(this, 2048)) {
            ExportFragment.setFlag(this, true)
            listening = true
        } else {
            Toast.makeText(this, StringResIds.featureUnavailable, Toast.LENGTH_SHORT).show()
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
