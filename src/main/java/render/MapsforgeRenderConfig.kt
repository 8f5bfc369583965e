package render

import android.content.Context
import com.miberen.mapapp.MapConfig
import org.mapsforge.map.rendertheme.XmlRenderTheme
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes

/**
 * The render theme of a Mapsforge map: one of the themes the Mapsforge library ships, by name
 * (DEFAULT when none or an unknown one is given).
 */
class MapsforgeRenderConfig(ctx: Context) : MapConfig() {

    var renderTheme: XmlRenderTheme = MapsforgeThemes.DEFAULT
        private set

    fun setRenderTheme(name: String?) {
        renderTheme = MapsforgeThemes.entries.firstOrNull { it.name.equals(name, true) } ?: MapsforgeThemes.DEFAULT
    }
}
