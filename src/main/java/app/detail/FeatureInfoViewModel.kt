/*
 * Holds the data the feature detail screen observes: the layer's name and description, a
 * FeatureCollection for the statistics, and the single feature shown in detail. setLayer copies
 * the name and description in, while statistics and feature are set directly by callers.
 */
package app.detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.miberen.mapapp.FeatureLayer
import feature.Feature
import feature.FeatureCollection

/**
 * Feature information view model.
 */
class FeatureInfoViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Current layer if any.
     */
    private var currentLayer: FeatureLayer? = null

    private val nameData = MutableLiveData<String?>()
    private val descriptionData = MutableLiveData<String?>()
    val name: MutableLiveData<String?>
        get() = nameData
    val description: MutableLiveData<String?>
        get() = descriptionData

    private val statisticsData = MutableLiveData<FeatureCollection?>()
    val statistics: MutableLiveData<FeatureCollection?>
        get() = statisticsData

    /**
     * The feature shown in detail.
     */
    val feature = MutableLiveData<Feature?>()

    /**
     * A null layer only clears currentLayer; the previous name and description stay in LiveData,
     * so observers keep showing the last layer's text.
     */
    fun setLayer(l: FeatureLayer?) {
        if (l != null) {
            nameData.value = l.name()
            descriptionData.value = l.description()
        }
        currentLayer = l
    }

}
