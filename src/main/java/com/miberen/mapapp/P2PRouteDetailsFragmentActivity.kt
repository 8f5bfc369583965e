package com.miberen.mapapp

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.routedb.RouteDatabase
import R.GeoCalc
import R.MeasureValue
import R.UnitFormatter

/**
 * The table of the routes "routeIds": each route's name, then one line per route point with its
 * label, its coordinates, the distance from the point before and from the start.
 */
class P2PRouteDetailsFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val db = RouteDatabase.get(this)
        val coords = CoordFormatFactory.fromDefaultPreferences(this)
        val calc = GeoCalc()
        val mv = MeasureValue()
        val table = StringBuilder()
        for (id in intent.getLongArrayExtra("routeIds") ?: LongArray(0)) {
            table.append(db.getRouteInfo(id)?.name).append('\n')
            var total = 0.0
            val points = db.getRoutePoints(id) ?: emptyList()
            points.forEachIndexed { i, p ->
                val leg = if (i == 0) 0.0 else calc.distance(points[i - 1], p)
                total += leg
                table.append("${i + 1}\t${p.getAttribute("label") ?: ""}\t${coords.format(p)}\t")
                    .append(UnitFormatter.formatDistance(leg, mv).format(this)).append('\t')
                    .append(UnitFormatter.formatDistance(total, mv).format(this)).append('\n')
            }
        }
        setContentView(ScrollView(this).apply { addView(TextView(context).apply { id = R.id.route_table; text = table }) })
    }
}
