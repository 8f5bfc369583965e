package app.features;

import androidx.lifecycle.ViewModel;

import java.util.List;

import app.routedb.LayerManager;
import com.miberen.mapapp.CustomWMSTiledMapLayer;
import com.miberen.mapapp.ProjectionRegistry;
import wms.ServiceCapabilities;
import wms.WmsUrls;

/**
 * The state the pages of the WMS wizard share (one per activity): the capabilities read
 * (CapsInputFragment), the preview layer with its WMS parameters (WmsLayersFragment), the name
 * and kind of the new layer and the layer created from them (WmsLayerEditFragment).
 */
public class WmsViewModel extends ViewModel {

    private String capsUrl;
    private ServiceCapabilities capabilities;
    private CustomWMSTiledMapLayer mapController;
    private CustomWMSTiledMapLayer.WmsLayerParams wmsExtra;
    private final LayerManager.LayerDefinition layerDefinition = new LayerManager.LayerDefinition();
    private LayerManager.EventType createdLayer;

    public String getCapsUrl() { return capsUrl; }
    public void setCapsUrl(String capsUrl) { this.capsUrl = capsUrl; }

    public ServiceCapabilities getCapabilities() { return capabilities; }
    public void setCapsInfo(ServiceCapabilities capabilities) { this.capabilities = capabilities; }

    /** The GetMap URL of the service; null before the capabilities are read. */
    public String getMapUrl() { return capabilities == null ? null : capabilities.getMapUrl(); }

    /** True when the top layer offers a web mercator reference system, which the map draws in. */
    public boolean hasSupportedProjection() {
        if (capabilities == null) return false;
        List<String> crs = capabilities.getCapability().getCrs();
        for (String c : crs) if (ProjectionRegistry.Companion.isWebMercatorCode(WmsUrls.WmsUrlsHelper.parseCrsCode(c))) return true;
        return false;
    }

    /** The preview layer of the chosen WMS layers. */
    public CustomWMSTiledMapLayer getMapController() { return mapController; }
    public void setMapController(CustomWMSTiledMapLayer mapController) { this.mapController = mapController; }
    public CustomWMSTiledMapLayer getLayer() { return mapController; }

    /** The WMS parameters of the preview layer. */
    public CustomWMSTiledMapLayer.WmsLayerParams getWmsExtra() { return wmsExtra; }
    public void setWmsExtra(CustomWMSTiledMapLayer.WmsLayerParams wmsExtra) { this.wmsExtra = wmsExtra; }
    public CustomWMSTiledMapLayer.WmsLayerParams getWmsLayerParams() { return wmsExtra; }

    public LayerManager.LayerDefinition getLayerDefinition() { return layerDefinition; }

    /** The layer the wizard added; the map shows it when the wizard closes. */
    public LayerManager.EventType getCreatedLayer() { return createdLayer; }
    public void setCreatedLayer(LayerManager.EventType createdLayer) { this.createdLayer = createdLayer; }
}
