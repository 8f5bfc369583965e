/*
 * Shows a test screen with the upgrade ad banner inflated into a container, plus a button that
 * flips the app's night mode. Tapping the banner opens the upgrade prompt through
 * ModeChecker.showUpgrade.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import util.NightModeUtils

class TestGoProAdBannerActivity : AppCompatActivity() {

    private fun onBannerClick(activity: TestGoProAdBannerActivity, v: View) {
        ModeChecker.showUpgrade(activity)
    }

    private fun toggleNightMode(activity: TestGoProAdBannerActivity, v: View) {
        // Picks the opposite of the current mode, so each tap alternates between night and day for
        // the whole app.
        AppCompatDelegate.setDefaultNightMode(if (NightModeUtils.isNightModeActive(activity)) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test_upper_banner)

        val adBannerContainer = findViewById<FrameLayout>(R.id.adbannercontainer)

        val activity = this
        // attached to the container, so the returned view is the container itself
        val view = layoutInflater.inflate(R.layout.go_pro_ad_banner, adBannerContainer, true)
        // The listener therefore covers the whole container area, not only the inflated banner
        // layout.
        view.setOnClickListener { onBannerClick(activity, it) }

        val ntBtn = findViewById<Button>(R.id.night_mode)
        ntBtn.setOnClickListener { toggleNightMode(activity, it) }

    }
}
