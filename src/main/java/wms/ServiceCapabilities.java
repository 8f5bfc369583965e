package wms;

import java.util.ArrayList;
import java.util.List;

import geo.BoundingBox;
import geo.BoundingBox2;

/**
 * A WMS capabilities document as {@link CapabilitiesLoader} reads it: the service section, the
 * GetMap formats and URL, and the layer tree with the reference systems and boxes each layer has
 * (inherited from its parents, as WMS defines).
 */
public class ServiceCapabilities {

    /** The service section: name, title, abstract, constraints, fees and contact. */
    public static class ServiceInfo {
        String name, title, abstractText, constraints, fees, contact;

        public String getName() { return name; }
        public String getTitle() { return title; }
        public String getAbstract() { return abstractText; }
        public String getConstraints() { return constraints; }
        public String getFees() { return fees; }
        public String getContact() { return contact; }
    }

    /** The capability section: the formats of GetMap and the layers. */
    public static class Capability {

        /** One layer: [name] is null for a group that cannot be requested itself. */
        public static class Layer {
            String name, title, abstractText;
            final List<String> crs = new ArrayList<>();
            BoundingBox bbox;
            BoundingBox2 projBounds;
            final List<Layer> childLayers = new ArrayList<>();

            public String getName() { return name; }
            public String getTitle() { return title; }
            public String getAbstract() { return abstractText; }
            /** The layer's area in WGS84; null when unknown. */
            public BoundingBox getBbox() { return bbox; }
            /** The layer's box in a projected reference system; null when the document gives none. */
            public BoundingBox2 getProjBounds() { return projBounds; }
            /** The layers' previews need no URL of their own; none is given. */
            public String getPreviewUrl() { return null; }
            public List<Layer> getChildLayers() { return childLayers; }
        }

        final List<String> formats = new ArrayList<>();
        Layer rootLayer;

        public String getTitle() { return rootLayer == null ? null : rootLayer.title; }
        public List<String> getFormats() { return formats; }
        public Layer getRootLayer() { return rootLayer; }
        /** The reference systems of the top layer. */
        public List<String> getCrs() { return rootLayer == null ? new ArrayList<>() : rootLayer.crs; }

        /** Every layer that can be requested (has a name), in document order. */
        public List<Layer> getLayers() {
            List<Layer> result = new ArrayList<>();
            collect(rootLayer, result);
            return result;
        }

        private static void collect(Layer l, List<Layer> out) {
            if (l == null) return;
            if (l.name != null) out.add(l);
            for (Layer c : l.childLayers) collect(c, out);
        }
    }

    String capsUrl, wmsVersion, mapUrl;
    final ServiceInfo serviceInfo = new ServiceInfo();
    final Capability capability = new Capability();

    /** The URL the document was read from. */
    public String getCapsUrl() { return capsUrl; }
    public String getWmsVersion() { return wmsVersion; }
    /** The GetMap URL. */
    public String getMapUrl() { return mapUrl; }
    /** The URL of the service: where GetMap is sent. */
    public String getServiceUrl() { return mapUrl; }
    public ServiceInfo getServiceInfo() { return serviceInfo; }
    public Capability getCapability() { return capability; }
}
