/*
 * Draws a feature collection as a map layer: polygons and multipolygons first, then lines, markers
 * and points, each group switched by its own flag, and last a legend of label colours in the lower
 * left corner. Selection lives on the features themselves: setSelectedId marks the features whose
 * id matches and clearSelection unmarks them all. findTargetAt hit-tests the features and wraps
 * the first match in a GeoDataTarget. showFromIntent loads a stored collection off the main
 * thread, adds a new overlay holding it and fits the map to its bounds.
 */
package app.listeners

import geo.BoundingBox
import com.miberen.mapapp.CM
import com.miberen.mapapp.MapView
import res.DimenRes
import feature.Feature
import feature.FeatureCollection
import feature.Resources2
import feature.ValueUnits
import feature.drawFeature
import res.ExportStrings
import android.content.Context
import android.content.Intent
import actions.ZoomToBoundsAction
import androidx.activity.ComponentActivity
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import app.routedb.ShapeStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View

/**
 * Every layer flag starts on and the collection starts empty. Paints, sizes and scratch objects
 * are built once here and reused on every draw.
 */
class GeoDataOverlay(ctx: Context) : MapOverlay() {

    private val fillPaint: Paint
    private val backgroundPaint: Paint
    private val borderPaint: Paint
    private val textPaint: Paint
    /**
     * Refilled with the map's visible bounds at the start of each drawContent, then handed to
     * every drawFeature call.
     */
    private val mapTransform: BoundingBox
    /**
     * One scratch Path is handed in turn to every drawFeature call instead of allocating one per
     * feature.
     */
    private val path: Path
    private val textBounds: Rect
    /**
     * setData and reset replace the reference and never copy it. While the collection is empty,
     * drawing, selection and hit tests all return at once.
     */
    private var data: FeatureCollection
    private var drawLegend: Boolean
    private var drawPoints: Boolean
    private var drawLabels: Boolean
    private var drawRoutes: Boolean
    private var drawLines: Boolean
    private var drawAreas: Boolean
    private val padding: Float
    private val labelSize: Float

    init {
        fillPaint = Paint()
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL

        backgroundPaint = Paint()
        backgroundPaint.isAntiAlias = true
        backgroundPaint.color = Color.parseColor("#66ffffff")
        backgroundPaint.style = Paint.Style.FILL

        borderPaint = Paint()
        borderPaint.isAntiAlias = true
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.parseColor("#cc333333")
        borderPaint.strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)

        textPaint = Paint()
        textPaint.isAntiAlias = true
        textPaint.color = Color.parseColor("#ff111111")
        textPaint.textSize = ctx.resources.getDimension(DimenRes.legendTextSize)
        textPaint.textAlign = Paint.Align.LEFT
        mapTransform = BoundingBox()
        path = Path()
        textBounds = Rect()
        data = FeatureCollection()
        drawLegend = true
        drawPoints = true
        drawLabels = true
        drawRoutes = true
        drawLines = true
        drawAreas = true
        padding = ctx.resources.getDimension(DimenRes.legendPadding)
        labelSize = ctx.resources.getDimension(DimenRes.legendTextSize)
    }

    /**
     * Draws a legend of the label colors in the lower left corner of the map view.
     */
    private fun drawLegendBox(canvas: Canvas, c: MapView) {
        val labelColors = data.labelColors()
        if (labelColors.isNullOrEmpty()) return

        // The map view must also be an Android View, because the legend is anchored to its height.
        val h = (c as View).height
        var boxBottom = h.toFloat() - padding
        val entryHeight = 1.5f * textPaint.textSize
        // Stack the rows upward from the bottom padding. With height 1000, padding 10, text size
        // 20 (row height 30) and 3 labels, the first baseline lands at 990 − 90 = 900.
        boxBottom -= labelColors.size * entryHeight
        var innerTop = boxBottom
        val labels = labelColors.keys.toTypedArray()
        val outerRect = RectF()
        // The widest label text is measured before anything is drawn, so that the background box
        // fits every row.
        var maxWidth = 0

        for (label in labels) {
            val text = CM.displayName(label)
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            maxWidth = Math.max(maxWidth, textBounds.width())
        }
        // The box starts at padding and the swatch at 2·padding. The swatch, a padding gap, the
        // text and a trailing padding follow, which leaves equal margins on both sides.
        val labelWidth = maxWidth + 3f * padding + labelSize

        outerRect.set(0f, 0f, labelWidth, labels.size * entryHeight + 2f * padding)
        // The box is moved up by 2·padding above the first baseline. In the example it spans y 880
        // to 990, i.e. the rows plus one padding above and below.
        outerRect.offset(padding, innerTop - 2f * padding)
        canvas.drawRect(outerRect, backgroundPaint)

        val drawRect = RectF()
        for (label in labels) {
            val text = CM.displayName(label)
            // The swatch is a labelSize square centred on the baseline and then lifted by 0.3 of
            // the text size, so it sits level with the letters rather than on the baseline.
            drawRect.set(0f, -labelSize / 2f, labelSize, labelSize / 2f)
            drawRect.offset(2f * padding, innerTop)
            drawRect.offset(0f, -textPaint.textSize * 0.3f)
            // Every label comes from this same map's keys, so the lookup finds an entry.
            fillPaint.color = labelColors[label]!!
            canvas.drawRect(drawRect, fillPaint)
            canvas.drawRect(drawRect, borderPaint)
            canvas.drawText(text, 3f * padding + labelSize, innerTop, textPaint)
            innerTop += entryHeight
        }
    }

    fun setDrawPoints(b: Boolean) {
        drawPoints = b
    }

    fun setDrawLines(b: Boolean) {
        drawLines = b
    }

    /**
     * Select the object with the id [id].
     */
    fun setSelectedId(id: Long) {
        // Each flag is set to whether the id matches, so the previous selection is cleared in the
        // same pass. Every feature sharing the id becomes selected. Markers are left untouched.
        if (data.isEmpty()) return

        for (f in data.points()) f.isSelected = f.id() == id
        for (f in data.lines()) f.isSelected = f.id() == id
        for (f in data.polygons()) f.isSelected = f.id() == id
        for (f in data.multiPolygons()) f.isSelected = f.id() == id
    }

    fun setData(data: FeatureCollection) {
        this.data = data
    }

    override fun getLabel(ctx: Context): String = ctx.getString(ExportStrings.geoData)

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        if (data.isEmpty()) return

        // This must run before any feature is drawn, because every drawFeature below reads these
        // bounds.
        mapView.getVisibleBoundingBox(mapTransform)

        // The drawing order sets the stacking: areas at the bottom, then lines, markers and
        // points, with the legend on top.
        if (drawAreas) {
            for (f in data.polygons()) {
                f.drawFeature(c, mapView, mapTransform, path)
            }
        }
        if (drawAreas) {
            for (f in data.multiPolygons()) {
                f.drawFeature(c, mapView, mapTransform, path)
            }
        }
        if (drawLines) {
            for (f in data.lines()) {
                f.drawFeature(c, mapView, mapTransform, path)
            }
        }
        // The label flag switches the markers.
        if (drawLabels) {
            for (f in data.markers()) {
                f.drawFeature(c, mapView, mapTransform, path)
            }
        }
        if (drawPoints) {
            for (f in data.points()) {
                f.drawFeature(c, mapView, mapTransform, path)
            }
        }
        if (drawLegend) {
            drawLegendBox(c, mapView)
        }
    }

    fun clearSelection() {
        if (data.isEmpty()) return

        for (f in data.points()) f.isSelected = false
        for (f in data.lines()) f.isSelected = false
        for (f in data.polygons()) f.isSelected = false
        for (f in data.multiPolygons()) f.isSelected = false
    }

    fun getData() = data

    fun findTargetAt(x: Float, y: Float): UnknownMarket? {
        // Points win over polygons, multipolygons and lines when they overlap. A feature must be
        // both selectable and touchable to count. Markers are never hit-tested, and null means
        // nothing was hit.
        if (data.isEmpty()) return null

        for (f in data.points()) {
            if (f.isSelectable && f.isTouchable && f.hitTest(x, y)) {
                val target = GeoDataTarget(f)
                target.setLocation(f.location())
                return target
            }
        }

        for (f in data.polygons()) {
            if (f.isSelectable && f.isTouchable && f.hitTest(x, y)) {
                val target = GeoDataTarget(f)
                target.setLocation(f.location())
                return target
            }
        }

        for (f in data.multiPolygons()) {
            if (f.isSelectable && f.isTouchable && f.hitTest(x, y)) {
                val target = GeoDataTarget(f)
                target.setLocation(f.location())
                return target
            }
        }

        for (f in data.lines()) {
            if (f.isSelectable && f.isTouchable && f.hitTest(x, y)) {
                val target = GeoDataTarget(f)
                target.setLocation(f.location())
                return target
            }
        }
        return null
    }

    /**
     * The feature's id and its ValueUnits type are passed to the UnknownMarket constructor.
     */
    class GeoDataTarget(gdObject: Feature) : UnknownMarket(gdObject.id(), ValueUnits.typeOf(gdObject)) {
        // Without a title the value of a "name" property is used; the last matching key wins.
        private val name: String? = gdObject.title() ?: gdObject.properties()?.let { props ->
            var value: String? = null
            if (props.isNotEmpty()) {
                for (key in props.keys) {
                    if (key.trim().lowercase() == "name") {
                        value = props[key]
                    }
                }
            }
            value
        }
        private val description = gdObject.description() ?: gdObject.description()

        /**
         * Without a title or a "name" property, the label falls back to Resources2 for the id.
         */
        override fun getLabel(ctx: Context) = name ?: Resources2.label(ctx, id)
    }

    fun reset() {
        // Drops the current collection without emptying it, so its owner keeps its data.
        data = FeatureCollection()
    }

    fun setDrawLabels(b: Boolean) {
        drawLabels = b
    }

    fun setDrawAreas(b: Boolean) {
        drawAreas = b
    }

    fun setDrawRoutes(b: Boolean) {
        drawRoutes = b
    }

    companion object {
        /**
         * Shows the stored shape that a "show on map" [intent] names ("com.miberen.view.what" =
         * "com.miberen.view.vector_fts", "shapeId") on [mapView] and fits the map to it.
         */
        fun showFromIntent(host: ComponentActivity, mapView: MapView, intent: Intent) {
            // Any other kind of intent is ignored without effect.
            if (intent.getStringExtra("com.miberen.view.what") != "com.miberen.view.vector_fts") return
            // This is −1 when the intent carries no shapeId.
            val id = intent.getLongExtra("shapeId", -1L)
            // The launch is tied to the activity's lifecycle, so it is cancelled when the activity
            // is destroyed.
            host.lifecycleScope.launch {
                // The collection is loaded on the IO dispatcher. A null result ends the coroutine
                // before any overlay is added.
                val fc = withContext(Dispatchers.IO) { ShapeStore.get(host).loadFeatureCollection(host, id) } ?: return@launch
                // Each call adds another overlay, even when the same shape is already shown.
                mapView.addOverlay(GeoDataOverlay(host).apply { setData(fc) })
                // the zoom that fits needs the view's size: it waits for the map's first layout
                (mapView as View).doOnLayout { mapView.execute(ZoomToBoundsAction(host, fc.boundingBox())) }
            }
        }
    }
}
