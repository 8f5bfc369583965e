package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher. Until the licence is accepted it shows the [LicenseDialogFragment]; then it
 * initialises the map ([MapInitializer]) and opens the map activity of the flavour.
 */
class MapAppStartActivity2 : AppCompatActivity(), LicenseDialogCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.map_app_start)
        if (ModeChecker.isReady(application)) {
            startMap()
        } else if (savedInstanceState == null) {
            val licence = LicenseDialogFragment().apply { arguments = Bundle().apply { putBoolean("euAdsConsentTab", true) } }
            supportFragmentManager.beginTransaction().add(R.id.startContent, licence, "lic").commit()
        }
    }

    override fun onLicenseAccepted() {
        ModeChecker.setReady(application)
        startMap()
    }

    override fun onLicenseClosed() {
        finish()
    }

    private fun startMap() {
        val specifics = AppContext.getMapAppSpecifics(this)
        specifics.createTileCache(application).initialize(application, object : MapInitializer.InitListener {
            override fun onInitResult(initResult: MapInitializer.InitResult) {
                if (isFinishing) return
                if (initResult.status == MapInitializer.InitResult.InitStatus.ERROR) {
                    Toast.makeText(this@MapAppStartActivity2, R.string.map_not_available, Toast.LENGTH_LONG).show()
                } else {
                    startActivity(Intent(this@MapAppStartActivity2, specifics.mapActivityClass))
                }
                finish()
            }
        })
    }
}
