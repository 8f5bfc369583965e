/*
 * Hosts a LayerPickerFragment tagged "fragATOL" and passes activity-level callbacks on to it. Back
 * presses first go to its goBack. A selection result with action code 1 sends the first selected
 * index to the picker's current fragment when that is a TileCacheWizardFragment. A dialog result
 * with action 123 opens the returned "url" extra with ACTION_VIEW. onCreate sets pan input mode,
 * adds or restores the picker, then runs the tile cache consent check, which sets the
 * ExportFragment flag or finishes; onDestroy clears the flag only when listening is true.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import app.features.LayerPickerFragment
import dialogs.MessageDialogFragment
import dialogs.SelectionResultListener
import android.net.Uri
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.getAppContext
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import util.ExportFragment
import app.features.TileCacheWizardFragment
import res.LayoutIds
import com.miberen.mapapp.ViewIds

class AddTiledOnlineLayerFragmentActivity2 : BaseMapActivity(), SelectionResultListener, MessageDialogFragment.ResultListener {

    private lateinit var frag: LayerPickerFragment
    private var listening = false

    override fun handleBack() {
        // A false return means the picker had nothing to step back from, so the default back
        // handling runs instead.
        if (!frag.goBack()) super.handleBack()
    }

    override fun onSelectionResult(actionCode: Int, selected: IntArray) {
        if (actionCode == 1) {
            val f = frag.getCurrentFragment()
            if (f is TileCacheWizardFragment) {
                // Only the first index is used; an empty array throws
                // ArrayIndexOutOfBoundsException.
                f.onTileCacheSelected(selected[0])
            }
        }
    }

    /** The "open URL" button of the tile check's error dialogs (action 123) opens the checked URL. */
    override fun onDialogResult(action: Int, returnData: Intent?) {
        // A null intent or a missing "url" extra returns early, so no action code does anything
        // without a URL.
        val url = returnData?.getStringExtra("url") ?: return
        if (action == 123) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and setContentView, so pan mode is in place when the layout
        // attaches; it shifts content to keep the focused field visible instead of resizing the
        // window.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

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
                val f = LayerPickerFragment()
                beginTransaction().add(ViewIds.container, f, "fragATOL").commit()
                frag = f
            } else {
                frag = findFragmentByTag("fragATOL") as LayerPickerFragment
            }
        }

        val tileCache = getAppContext(this).createTileCache(application)
        if (tileCache.ensureConsent(this, 1)) {
            ExportFragment.setFlag(this, true)
            listening = true
        } else {
            // Unlike a toast-and-finish path, this finishes silently after the picker has already
            // been added.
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
