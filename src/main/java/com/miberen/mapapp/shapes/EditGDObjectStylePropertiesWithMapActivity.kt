package com.miberen.mapapp.shapes

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.detail.CacheHolder
import app.detail.DetailFragment
import app.detail.FeatureInfoViewModel
import app.detail.MarkerStyleFragment
import app.detail.MarkerStyleViewModel
import com.miberen.mapapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Style editor of the stored shape "shapeId": the map of the shape, the selected feature and its
 * style controls. The styles are stored when the screen is left.
 */
class EditGDObjectStylePropertiesWithMapActivity : AppCompatActivity() {

    private val styleModel: MarkerStyleViewModel by viewModels()
    private val infoModel: FeatureInfoViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_style_activity)
        val holder = CacheHolder.get(this)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { holder.load(this@EditGDObjectStylePropertiesWithMapActivity, intent.getLongExtra("shapeId", -1L)) }
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.map_container, ShapeMapFragment())
                    .add(R.id.details_container, DetailFragment())
                    .add(R.id.style_container, MarkerStyleFragment())
                    .commitNow()
            }
            holder.mgr?.features()?.firstOrNull()?.let { select(it.id()) }
        }
    }

    fun getMapFragment(): ShapeMapFragment = supportFragmentManager.findFragmentById(R.id.map_container) as ShapeMapFragment

    /** Makes the feature [id] the one shown and styled. */
    fun select(id: Long) {
        val f = CacheHolder.get(this).mgr?.features()?.firstOrNull { it.id() == id }
        styleModel.selection.value = f
        infoModel.feature.value = f
    }

    override fun onPause() {
        super.onPause()
        CacheHolder.get(this).save()
    }
}
