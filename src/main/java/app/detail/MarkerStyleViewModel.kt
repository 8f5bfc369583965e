/*
 * Holds the feature selection shared by the style editor's activity and fragments, plus a feature
 * collection taken once from a cache holder at construction.
 */
package app.detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import feature.Feature
import feature.FeatureCollection

class MarkerStyleViewModel(app: Application): AndroidViewModel(app) {

    val styleSet: FeatureCollection?
    private val manager = CacheHolder.get(app.applicationContext)

    val selection = MutableLiveData<Feature?>()


    init {
        styleSet = manager.mgr
    }
}
