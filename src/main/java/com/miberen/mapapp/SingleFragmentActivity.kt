package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.wizard.ImportLauncher

/**
 * Abstract base class for an Activity that creates and handles just one fragment.
 */
abstract class SingleFragmentActivity : BaseMapActivity() {

    private var consentManager: ConsentChecker? = null

    private lateinit var frg: AbstractFolderSupportingItemSelectListFragment<*>

    /**
     * The fragment instance.
     *
     * @return the single fragment being handled.
     */
    abstract fun createFragment(): AbstractFolderSupportingItemSelectListFragment<*>

    /**
     * The fragment gets the back event first. Only if it declines is the consent checker told and
     * the activity finished.
     */
    override fun handleBack() {
        // global handle back, fragments might catch it first
        if (!frg.handleBack()) {
            consentManager?.onBackRequested(this)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only OK results with data reach ImportLauncher. Other results go neither there nor to
        // super.
        if (resultCode == RESULT_OK && data != null) {
            val resultHandled = ImportLauncher.handleActivityResult(
                this, requestCode, resultCode, data
            )
            if (!resultHandled) {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate. The insets listener is installed later,
        // once the content view exists.
        val edgeToEdge = EdgeToEdgeHelper.isSupported()
        if (edgeToEdge) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)

        // On first creation the fragment gets the intent extras as arguments. After recreation the
        // fragment manager restores it, so it is looked up by the same "frg" tag instead of being
        // added twice.
        if (savedInstanceState == null) {
            frg = createFragment()
            intent?.also { intent ->
                intent.extras?.also { frg.arguments = it }
            }

            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, frg, "frg")
                .commit()
        } else {
            frg = supportFragmentManager.findFragmentByTag("frg") as AbstractFolderSupportingItemSelectListFragment<*>
        }

        if (edgeToEdge) {
            val content = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.installInsetsListener(content)
        }

        // Consent checks run only when ModeChecker is not enabled. Otherwise consentManager stays
        // null and the null-safe calls do nothing.
        if (!ModeChecker.isEnabled(application)) {
            consentManager = AppContext.getMapAppSpecifics(this).getConsentChecker(this)
            consentManager?.startChecks(this)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is always consumed here and routed through handleBack.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onPause() {
        super.onPause()
        consentManager?.pauseChecks()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        ImportLauncher.handlePermissionResult(this, requestCode)
    }

    override fun onResume() {
        super.onResume()
        consentManager?.resumeChecks()
    }
}
