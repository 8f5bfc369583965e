package com.miberen.mapapp.shapes

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.detail.FeatureInfoFragment
import app.detail.FeatureInfoViewModel
import app.routedb.ShapeStore
import com.miberen.mapapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Details of the stored shape "shapeId": its name, description, bounds and counts; its menu opens
 * the style editor.
 */
class ShapeDetailsActivity : AppCompatActivity() {

    private val viewModel: FeatureInfoViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, FeatureInfoFragment()).commit()
        }
        val id = intent.getLongExtra("shapeId", -1L)
        lifecycleScope.launch {
            val fc = withContext(Dispatchers.IO) { ShapeStore.get(this@ShapeDetailsActivity).loadFeatureCollection(this@ShapeDetailsActivity, id) }
            viewModel.setLayer(fc)
            viewModel.statistics.value = fc
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.edit_style)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != 1) return super.onOptionsItemSelected(item)
        startActivity(Intent(this, EditGDObjectStylePropertiesWithMapActivity::class.java).putExtras(intent))
        return true
    }
}
