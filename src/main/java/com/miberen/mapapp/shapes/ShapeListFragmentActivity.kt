package com.miberen.mapapp.shapes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.detail.ShapeListFragment

/**
 * The list of stored shapes.
 */
class ShapeListFragmentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, ShapeListFragment()).commit()
        }
    }
}
