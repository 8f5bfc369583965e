package com.miberen.mapapp

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The about screen: the app's name and version.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        setContentView(TextView(this).apply {
            id = R.id.aboutText
            text = getString(R.string.about_text, getString(R.string.app_name), version)
            setPadding(48, 48, 48, 48)
        })
    }
}
