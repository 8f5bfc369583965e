/*
 * Backs a shape import screen with LiveData. loadShapeFile reads the file on the IO dispatcher. It
 * then publishes the features, per-kind counts and the file's display name, or a status message
 * when the file is empty or reading fails. saveLayer later stores the loaded features under the
 * current fileName value. It reports a missing name or missing data through nameError or
 * statusMessage instead.
 */
package app.features

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.detail.StyleSource
import res.ExportStrings
import feature.FeatureCollection
import app.routedb.ShapeStore
import R.AppLog
import R.ErrorMessages
import R.FileUtils
import com.miberen.mapapp.ResourceIds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShapeImportViewModel : ViewModel() {
    val features = MutableLiveData<FeatureCollection>()
    val pointCount = MutableLiveData<Int>()
    val lineCount = MutableLiveData<Int>()
    val polygonCount = MutableLiveData<Int>()
    val statusMessage = MutableLiveData<String>()
    val fileName = MutableLiveData<String>()
    val nameError = MutableLiveData<String>()

    var ready: Boolean = false
    var busy: Boolean = false

    fun loadShapeFile(ctx: Context, shapeReader: StyleSource, shapeFile: Uri) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val fc = withContext(Dispatchers.IO) {
                    shapeReader.load(ctx, shapeFile, null)
                }
                // Null and empty collections both take the no data path, so the earlier features
                // stay published.
                if (fc != null && !fc.isEmpty()) {
                    features.value = fc
                    pointCount.value = fc.points().size
                    // Single and multi polygons are counted together, e.g. 2 multi-polygons plus 3
                    // polygons gives a polygonCount of 5.
                    lineCount.value = fc.lines().size
                    polygonCount.value = fc.polygons().size + fc.multiPolygons().size
                    fileName.value = FileUtils.getDisplayName(ctx, shapeFile)
                } else {
                    statusMessage.value = "${FileUtils.getDisplayName(ctx, shapeFile)} contains no data!"
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the view model's scope stops the coroutine instead
                // of showing an error message.
                throw e
            } catch (e: Exception) {
                // Any other failure is logged and turned into a readable message for the screen.
                AppLog.logError(e)
                statusMessage.value = ErrorMessages.getMessage(e, ctx)
            }
        }
    }

    var cancelled: Boolean = false

    fun saveLayer(ctx: Context): Boolean {
        val name = fileName.value
        return when {
            // A null or blank name sets nameError and returns false without touching the store.
            name.isNullOrBlank() -> {
                nameError.value = ctx.getString(ResourceIds.nameRequired)
                false
            }

            else -> {
                // Null when no load has succeeded yet, which yields the no data message and false.
                val fc = features.value
                if (fc != null) {
                    val store = ShapeStore.get(ctx)
                    store.saveFeatureCollection(fc, name)
                    true
                } else {
                    statusMessage.value = ctx.getString(ExportStrings.noData)
                    false
                }
            }
        }
    }
}
