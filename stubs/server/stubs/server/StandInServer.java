/*
 * Stand-in for the outside servers the app calls, run on this machine (JDK HttpServer). With the system
 * property mapapp.server set, R.Downloader.connectUrl sends each request to <server>/<host><path>?<query>;
 * this server dispatches on that host and path like the real service:
 * XYZ tiles (OpenStreetMap, OpenTopoMap, OpenSeaMap, Waymarked Trails, Thunderforest, contours, hillshading),
 * Google tiles, WMTS (cache.kartverket.no, opencache.statkart.no), WMS (wms.geonorge.no, gis3.nve.no, earth at
 * night), Nominatim and Photon search/reverse, the tag query (tags.example), and the app's own layer server
 * (api.exampleapp.example: layer JSON by atlId, the online-layer list, elevation, routing). Tiles and maps are
 * drawn from the request; search, feature info and heights come from places.csv beside this file. The routing
 * service is a plain stand-in with no road network: its route runs straight through the given points.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public final class StandInServer {

    record Xyz(String prefix, String title, boolean overlay) {}
    record Wmts(String endpoint, String title, String sets, String format, String... layers) {}
    record Wms(String endpoint, String title, String... layers) {}
    record Feature(List<String> layers, String name, double lat, double lon, double ele, String region, String tags) {
        boolean isPlace() { return layers.contains("city") || layers.contains("town") || layers.contains("village"); }
        String kind() { return layers.get(0); }
    }
    record Reply(String type, byte[] body) {}

    /** XYZ tile services: host + path prefix, followed by /z/x/y[.ext]. */
    static final Xyz[] XYZ = {
        new Xyz("tile.openstreetmap.org", "OpenStreetMap", false), new Xyz("tile.opentopomap.org", "OpenTopoMap", false),
        new Xyz("tiles.openseamap.org/seamark", "OpenSeaMap", true),
        new Xyz("tile.waymarkedtrails.org/hiking", "Waymarked hiking", true), new Xyz("tile.waymarkedtrails.org/cycling", "Waymarked cycling", true),
        new Xyz("tile.thunderforest.com/cycle", "OpenCycleMap", false), new Xyz("tile.thunderforest.com/outdoors", "Outdoors", false),
        new Xyz("api.exampleapp.example/tiles/contours", "Contour lines", true), new Xyz("api.exampleapp.example/tiles/hillshading", "Hillshading", true),
        // the base layers the layer server names by atlId (scTopo, esTopo, esStreet, esSat, bRoad, bAerial): the app server's own tiles
        new Xyz("api.exampleapp.example/tiles/scandinavia", "Scandinavia topo", false), new Xyz("api.exampleapp.example/tiles/esri-topo", "ESRI topo", false),
        new Xyz("api.exampleapp.example/tiles/esri-street", "ESRI street", false), new Xyz("api.exampleapp.example/tiles/esri-sat", "ESRI satellite", false),
        new Xyz("api.exampleapp.example/tiles/bing-road", "Bing road", false), new Xyz("api.exampleapp.example/tiles/bing-aerial", "Bing aerial", false)};
    static final String[][] GOOGLE = {{"m", "Google road", "png"}, {"s", "Google satellite", "jpeg"}, {"p", "Google terrain", "jpeg"}};
    static final Wmts[] WMTS = {
        new Wmts("cache.kartverket.no/v1/wmts/1.0.0", "Kartverket WMTS", "webmercator,utm33n", "image/png", "topo:Topografisk norgeskart",
            "toporaster:Topografisk norgeskart raster", "topograatone:Topografisk norgeskart gråtone", "sjokartraster:Sjøkart raster"),
        new Wmts("opencache.statkart.no/gatekeeper/gk/gk.open_wmts", "Kartverket open WMTS", "EPSG:3857", "image/png",
            "norgeskart_bakgrunn2:Norgeskart bakgrunn", "norges_grunnkart:Norges grunnkart", "fjellskygge:Fjellskygge"),
        new Wmts("opencache.statkart.no/gatekeeper/gk/gk.open_nib_web_mercator_wmts_v2", "Norge i bilder", "GoogleMapsCompatible", "image/jpeg",
            "Nibcache_web_mercator_v2:Norge i bilder")};
    static final Wms[] WMS = {
        new Wms("wms.geonorge.no/skwms1/wms.ssr2", "Stedsnavn", "bebyggelse:Bebyggelse", "sjo:Sjø"),
        new Wms("wms.geonorge.no/skwms1/wms.n5raster2", "N5 raster", "n5Raster_WMS:N5 raster"),
        new Wms("wms.geonorge.no/skwms1/wms.historiskekart", "Historiske kart", "amt1:Amtskart"),
        new Wms("wms.geonorge.no/skwms1/wms.friluftsruter2", "Friluftsruter", "Ruter:Ruter", "Fotrute_Gradering:Fotrute gradering",
            "Fotrutetype:Fotrutetype", "Sykkel_Gradering:Sykkel gradering", "Skiloype_Gradering:Skiløype gradering",
            "Skiløypepreparering:Skiløypepreparering", "Ruteinfopunkt:Ruteinfopunkt"),
        new Wms("gis3.nve.no/map/services/Innsjodatabase2/MapServer/WMSServer", "Innsjødatabase", "DybdePunkt:Dybdepunkt",
            "DybdeKurve:Dybdekurve", "Dybdekart:Dybdekart"),
        new Wms("api.exampleapp.example/wms", "Earth at night", "earth_at_night_v2:Earth at night")};
    /** Layer definitions by atlId: atlId|name|urlScheme|baseUrl|imgExt|minz|maxz|layers|crs or tile matrix set. */
    static final String[] DEFS = {
        "osm|OpenStreetMap|osm|https://tile.openstreetmap.org/|.png|0|18||", "otm|OpenTopoMap|osm|https://tile.opentopomap.org/|.png|0|15||",
        "oseam|OpenSeaMap|osm|https://tiles.openseamap.org/seamark/|.png|0|17||",
        "wmkdt_h|Waymarked Trails hiking|osm|https://tile.waymarkedtrails.org/hiking/|.png|0|18||",
        "wmkdt_b|Waymarked Trails cycling|osm|https://tile.waymarkedtrails.org/cycling/|.png|0|18||",
        "tfOcm|OpenCycleMap|osm|https://tile.thunderforest.com/cycle/|.png|0|18||",
        "tfOutd|Thunderforest Outdoors|osm|https://tile.thunderforest.com/outdoors/|.png|0|18||",
        "atlOlCl|Contour lines|osm|https://api.exampleapp.example/tiles/contours/|.png|0|14||",
        "atlhll|Hillshading|osm|https://api.exampleapp.example/tiles/hillshading/|.png|0|15||",
        "scTopo|Scandinavia topo|osm|https://api.exampleapp.example/tiles/scandinavia/|.png|0|17||",
        "esTopo|ESRI topo|osm|https://api.exampleapp.example/tiles/esri-topo/|.png|0|19||", "esStreet|ESRI street|osm|https://api.exampleapp.example/tiles/esri-street/|.png|0|19||",
        "esSat|ESRI satellite|osm|https://api.exampleapp.example/tiles/esri-sat/|.png|0|19||", "bRoad|Bing road|osm|https://api.exampleapp.example/tiles/bing-road/|.png|0|19||",
        "bAerial|Bing aerial|osm|https://api.exampleapp.example/tiles/bing-aerial/|.png|0|19||",
        "grd|Google road|google|https://mt1.google.com/vt/lyrs=m&|.png|0|17||", "gst|Google satellite|google|https://mt1.google.com/vt/lyrs=s&|.jpeg|0|19||",
        "gtr|Google terrain|google|https://mt1.google.com/vt/lyrs=p&|.jpg|0|15||",
        "atlean|Earth at night|wms|https://api.exampleapp.example/wms?|.jpg|0|8|earth_at_night_v2|EPSG:900913",
        "no_topo|Topografisk norgeskart|wmts|https://cache.kartverket.no/v1/wmts/1.0.0/WMTSCapabilities.xml|.png|0|18|topo|webmercator",
        "no_bg2|Topografisk norgeskart raster|wmts|https://cache.kartverket.no/v1/wmts/1.0.0/WMTSCapabilities.xml|.png|0|18|toporaster|webmercator",
        "no_bg2_gr|Topografisk norgeskart gråtone|wmts|https://cache.kartverket.no/v1/wmts/1.0.0/WMTSCapabilities.xml|.png|0|18|topograatone|webmercator",
        "no_nc|Sjøkart raster|wmts|https://cache.kartverket.no/v1/wmts/1.0.0/WMTSCapabilities.xml|.png|0|18|sjokartraster|webmercator",
        "no_hstXXX|Historiske kart|wms|https://wms.geonorge.no/skwms1/wms.historiskekart?|.png|0|9|amt1|EPSG:25833"};
    static final List<String> KEYS = new ArrayList<>();
    static List<Feature> features;

    static { // one colour per layer, spread over the hues in table order
        for (Xyz x : XYZ) if (!x.prefix.contains("/tiles/") || x.overlay) KEYS.add(x.title);
        for (String[] g : GOOGLE) KEYS.add(g[1]);
        for (Wmts w : WMTS) for (String l : w.layers) KEYS.add(l.substring(l.indexOf(':') + 1));
        for (Wms w : WMS) for (String l : w.layers) KEYS.add(w.endpoint + "/" + l.substring(0, l.indexOf(':')));
        for (Xyz x : XYZ) if (!KEYS.contains(x.title)) KEYS.add(x.title);
    }

    /** Starts the server once (binds 127.0.0.1 on a free port), sets mapapp.server and returns its URL. */
    public static synchronized String start() { return start(0); }

    static synchronized String start(int port) {
        String running = System.getProperty("mapapp.server");
        if (running != null) return running;
        System.setProperty("java.awt.headless", "true");
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; }));
            server.start();
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("mapapp.server", url);
            return url;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("stand-in server: " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        Thread.currentThread().join();
    }

    static void handle(HttpExchange ex) {
        try {
            String raw = ex.getRequestURI().getRawPath(), rawQuery = ex.getRequestURI().getRawQuery();
            int slash = raw.indexOf('/', 1);
            String host = (slash < 0 ? raw.substring(1) : raw.substring(1, slash)).toLowerCase(Locale.ROOT);
            String path = slash < 0 ? "/" : raw.substring(slash);
            if (host.matches("mt\\d\\.google\\.com") && path.startsWith("/vt")) { // lyrs=m&x=..: query in the path
                rawQuery = path.substring(3).replaceFirst("^[/?]", "") + (rawQuery == null ? "" : "&" + rawQuery);
                path = "/vt";
            }
            Reply r;
            try { r = route(host, decode(path), params(rawQuery)); }
            catch (Exception e) {
                r = null;
                send(ex, e instanceof IllegalArgumentException ? 400 : 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
            }
            if (r != null) send(ex, 200, r.type, r.body);
            else if (ex.getResponseCode() < 0) send(ex, 404, "text/plain", ("not found: " + raw).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { e.printStackTrace(); } finally { ex.close(); }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static Reply route(String host, String path, Map<String, String> q) throws Exception {
        String hp = host + path.replaceAll("/+$", "");
        switch (hp) {
            case "nominatim.openstreetmap.org/search": return json(nominatimSearch(q));
            case "nominatim.openstreetmap.org/reverse": return json(nominatimReverse(q));
            case "photon.komoot.io/api": return json(photon(search(q.getOrDefault("q", ""), intOf(q, "limit", 10))));
            case "photon.komoot.io/reverse": return json(photon(nearest(q).stream().limit(1).toList()));
            case "tags.example/ops/queryTags": return json(tags(q));
            case "api.exampleapp.example/layers": return json("{\"result\":[" + String.join(",", defs(null)) + "]}");
            case "api.exampleapp.example/elevation": return json(elevation(q));
            case "api.exampleapp.example/route": return json(routing(q));
            default:
        }
        if (hp.startsWith("api.exampleapp.example/layers/")) {
            List<String> d = defs(hp.substring(hp.lastIndexOf('/') + 1));
            return d.isEmpty() ? null : json(d.get(0));
        }
        if (hp.matches("mt\\d\\.google\\.com/vt")) {
            for (String[] g : GOOGLE) if (g[0].equals(q.get("lyrs"))) return tile(g[1], false, intOf(q, "z", -1), intOf(q, "x", -1), intOf(q, "y", -1), g[2]);
            return null;
        }
        for (Wmts w : WMTS) if (hp.startsWith(w.endpoint)) return wmts(w, hp.substring(w.endpoint.length()), q);
        for (Wms w : WMS) if (hp.equals(w.endpoint)) return wms(w, q);
        for (Xyz x : XYZ) {
            if (!hp.startsWith(x.prefix + "/")) continue;
            String[] p = hp.substring(x.prefix.length() + 1).split("/");
            if (p.length != 3) return null;
            String y = p[2].replaceAll("(@2x)?\\.(png|jpe?g)$", "");
            return tile(x.title, x.overlay, Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(y), p[2].contains(".jp") ? "jpeg" : "png");
        }
        return null;
    }

    // ---- tiles and maps -------------------------------------------------------------------------------

    /** The layer's hue; saturation and brightness step with x and y, so neighbouring tiles differ. */
    static Color color(String key, long x, long y) {
        return Color.getHSBColor((KEYS.indexOf(key) * 0.618034f) % 1f, 0.3f + 0.1f * (x % 4), 0.95f - 0.07f * (y % 4));
    }

    /** A tile whose colour tells the layer and whose text tells z/x/y; null (404) outside the tile grid. */
    static Reply tile(String title, boolean overlay, int z, long x, long y, String fmt) throws Exception {
        if (z < 0 || z > 22 || x < 0 || y < 0 || x >= 1L << z || y >= 1L << z) return null;
        BufferedImage img = new BufferedImage(256, 256, overlay && fmt.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = color(title, x, y);
        if (!overlay) { g.setColor(c); g.fillRect(0, 0, 256, 256); }
        g.setColor(overlay ? c.darker() : Color.BLACK);
        g.setStroke(new BasicStroke(overlay ? 3 : 1));
        g.drawRect(0, 0, 255, 255);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        g.drawString(title, 8, 20);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        g.drawString(z + "/" + x + "/" + y, 8, 140);
        g.dispose();
        return image(img, fmt);
    }

    static Reply image(BufferedImage img, String fmt) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, fmt, out);
        return new Reply("image/" + fmt, out.toByteArray());
    }

    /** Tile matrix set: {crs, origin x, origin y, metres per pixel at level 0, levels}. */
    static double[] matrixSet(String id) {
        return id.equals("utm33n") ? new double[]{25833, -2500000, 9045984, 21664, 18}
            : new double[]{3857, -20037508.3427892, 20037508.3427892, 156543.03392804097, 20};
    }

    static Reply wmts(Wmts w, String rest, Map<String, String> q) throws Exception {
        if (rest.equals("/WMTSCapabilities.xml") || "getcapabilities".equalsIgnoreCase(q.get("request"))) return xml(wmtsCapabilities(w));
        String layer, set, matrix; long row, col;
        if ("gettile".equalsIgnoreCase(q.get("request"))) {
            layer = q.get("layer"); set = q.get("tilematrixset"); matrix = q.get("tilematrix");
            row = intOf(q, "tilerow", -1); col = intOf(q, "tilecol", -1);
        } else { // REST: /{layer}/{style}/{set}/{z}/{row}/{col}.{ext}
            String[] p = rest.split("/");
            if (p.length != 7) return null;
            layer = p[1]; set = p[3]; matrix = p[4]; row = Long.parseLong(p[5]); col = Long.parseLong(p[6].replaceAll("\\..*", ""));
        }
        String title = null;
        for (String l : w.layers) if (l.startsWith(layer + ":")) title = l.substring(l.indexOf(':') + 1);
        if (title == null || set == null || matrix == null || !List.of(w.sets.split(",")).contains(set)) return null;
        int z = Integer.parseInt(matrix.substring(matrix.lastIndexOf(':') + 1));
        return z < matrixSet(set)[4] ? tile(title, false, z, col, row, w.format.substring(6)) : null;
    }

    static String wmtsCapabilities(Wmts w) {
        String url = "https://" + w.endpoint + (w.endpoint.startsWith("opencache") ? "?" : "/");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\""
            + " xmlns:ows=\"http://www.opengis.net/ows/1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.0.0\">\n"
            + "<ows:ServiceIdentification><ows:Title>" + w.title + "</ows:Title><ows:Abstract>Tiles drawn by the stand-in server, "
            + w.layers.length + " layers.</ows:Abstract><ows:ServiceType>OGC WMTS</ows:ServiceType><ows:ServiceTypeVersion>1.0.0</ows:ServiceTypeVersion>"
            + "<ows:Fees>none</ows:Fees><ows:AccessConstraints>none</ows:AccessConstraints></ows:ServiceIdentification>\n"
            + "<ows:ServiceProvider><ows:ProviderName>Stand-in server</ows:ProviderName><ows:ServiceContact><ows:IndividualName>Map service</ows:IndividualName>"
            + "<ows:ContactInfo><ows:Address><ows:ElectronicMailAddress>maps@exampleapp.example</ows:ElectronicMailAddress></ows:Address></ows:ContactInfo>"
            + "</ows:ServiceContact></ows:ServiceProvider>\n<ows:OperationsMetadata>");
        for (String op : new String[]{"GetCapabilities", "GetTile"})
            sb.append("<ows:Operation name=\"").append(op).append("\"><ows:DCP><ows:HTTP><ows:Get xlink:href=\"").append(url).append("\"><ows:Constraint name=\"GetEncoding\">")
                .append("<ows:AllowedValues><ows:Value>KVP</ows:Value></ows:AllowedValues></ows:Constraint></ows:Get></ows:HTTP></ows:DCP></ows:Operation>");
        sb.append("</ows:OperationsMetadata>\n<Contents>\n");
        for (String l : w.layers) {
            String id = l.substring(0, l.indexOf(':'));
            sb.append("<Layer><ows:Title>").append(l.substring(id.length() + 1)).append("</ows:Title><ows:Abstract>Layer ").append(id)
                .append(" of ").append(w.title).append("</ows:Abstract><ows:WGS84BoundingBox><ows:LowerCorner>-180 -85.0511</ows:LowerCorner>")
                .append("<ows:UpperCorner>180 85.0511</ows:UpperCorner></ows:WGS84BoundingBox><ows:Identifier>").append(id)
                .append("</ows:Identifier><Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style><Format>").append(w.format).append("</Format>");
            for (String s : w.sets.split(",")) sb.append("<TileMatrixSetLink><TileMatrixSet>").append(s).append("</TileMatrixSet></TileMatrixSetLink>");
            if (!w.endpoint.startsWith("opencache"))
                sb.append("<ResourceURL format=\"").append(w.format).append("\" resourceType=\"tile\" template=\"").append(url).append(id)
                    .append("/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.").append(w.format.substring(6)).append("\"/>");
            sb.append("</Layer>\n");
        }
        for (String s : w.sets.split(",")) {
            double[] m = matrixSet(s);
            sb.append("<TileMatrixSet><ows:Identifier>").append(s).append("</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::")
                .append((int) m[0]).append("</ows:SupportedCRS>\n");
            for (int z = 0; z < m[4]; z++)
                sb.append(String.format(Locale.ROOT, "<TileMatrix><ows:Identifier>%s%d</ows:Identifier><ScaleDenominator>%.10f</ScaleDenominator>"
                        + "<TopLeftCorner>%.7f %.7f</TopLeftCorner><TileWidth>256</TileWidth><TileHeight>256</TileHeight>"
                        + "<MatrixWidth>%d</MatrixWidth><MatrixHeight>%d</MatrixHeight></TileMatrix>\n",
                    s.equals("EPSG:3857") ? "EPSG:3857:" : "", z, m[3] / (1 << z) / 0.00028, m[1], m[2], 1L << z, 1L << z));
            sb.append("</TileMatrixSet>\n");
        }
        return sb.append("</Contents>\n</Capabilities>\n").toString();
    }

    static Reply wms(Wms w, Map<String, String> q) throws Exception {
        String req = q.getOrDefault("request", "").toLowerCase(Locale.ROOT);
        boolean v130 = !q.getOrDefault("version", "1.3.0").startsWith("1.1");
        if (req.equals("getcapabilities")) return xml(wmsCapabilities(w, v130));
        if (!req.equals("getmap")) return null;
        List<String> layers = List.of(q.getOrDefault("layers", "").split(","));
        for (String l : layers) if (List.of(w.layers).stream().noneMatch(d -> d.startsWith(l + ":"))) throw new IllegalArgumentException("layer " + l);
        int crs = Integer.parseInt(q.getOrDefault(v130 ? "crs" : "srs", "EPSG:4326").replaceAll("\\D", ""));
        double[] b = List.of(q.getOrDefault("bbox", "").split(",")).stream().mapToDouble(Double::parseDouble).toArray();
        if (b.length != 4) throw new IllegalArgumentException("bbox");
        if (v130 && crs == 4326) b = new double[]{b[1], b[0], b[3], b[2]}; // 1.3.0 EPSG:4326 is lat,lon
        int w0 = intOf(q, "width", 256), h0 = intOf(q, "height", 256);
        if (w0 < 1 || h0 < 1 || w0 > 4096 || h0 > 4096) throw new IllegalArgumentException("size");
        double sx = w0 / (b[2] - b[0]), sy = h0 / (b[3] - b[1]);
        List<Feature> hits = new ArrayList<>();
        List<double[]> pix = new ArrayList<>();
        for (Feature f : features()) {
            double[] p = toCrs(crs, f.lat, f.lon);
            if (p != null && f.layers.stream().anyMatch(layers::contains)) { hits.add(f); pix.add(new double[]{(p[0] - b[0]) * sx, (b[3] - p[1]) * sy}); }
        }
        String fmt = q.getOrDefault("format", "image/png").contains("jp") ? "jpeg" : "png";
        boolean transparent = fmt.equals("png") && "true".equalsIgnoreCase(q.get("transparent"));
        BufferedImage img = new BufferedImage(w0, h0, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = color(w.endpoint + "/" + layers.get(0), 1, 0);
        if (!transparent) { g.setColor(c); g.fillRect(0, 0, w0, h0); }
        g.setColor(transparent ? c.darker() : Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        double step = Math.pow(10, Math.floor(Math.log10((b[2] - b[0]) / 2)));
        for (double v = Math.ceil(b[0] / step) * step; v <= b[2]; v += step) {
            int x = (int) Math.round((v - b[0]) * sx);
            g.drawLine(x, 0, x, h0); g.drawString(num(v), x + 2, h0 - 4);
        }
        for (double v = Math.ceil(b[1] / step) * step; v <= b[3]; v += step) {
            int y = (int) Math.round((b[3] - v) * sy);
            g.drawLine(0, y, w0, y); g.drawString(num(v), 2, y - 2);
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        g.drawString(String.join(",", layers) + " EPSG:" + crs, 4, 14);
        for (int i = 0; i < hits.size(); i++) {
            int x = (int) pix.get(i)[0], y = (int) pix.get(i)[1];
            g.fillOval(x - 4, y - 4, 9, 9); g.drawString(hits.get(i).name, x + 6, y + 4);
        }
        g.dispose();
        return image(img, fmt);
    }

    static String wmsCapabilities(Wms w, boolean v130) {
        String url = "https://" + w.endpoint + "?", srs = v130 ? "CRS" : "SRS";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append(v130
            ? "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n"
            : "<WMT_MS_Capabilities version=\"1.1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
        sb.append("<Service><Name>").append(v130 ? "WMS" : "OGC:WMS").append("</Name><Title>").append(w.title).append("</Title><Abstract>Maps drawn by the stand-in server.</Abstract>")
            .append("<OnlineResource xlink:href=\"").append(url).append("\"/><Fees>none</Fees><AccessConstraints>none</AccessConstraints></Service>\n<Capability><Request>\n");
        for (String op : new String[]{"GetCapabilities:text/xml", "GetMap:image/png,image/jpeg"}) {
            String name = op.substring(0, op.indexOf(':'));
            sb.append('<').append(name).append('>');
            for (String f : op.substring(name.length() + 1).split(",")) sb.append("<Format>").append(f).append("</Format>");
            sb.append("<DCPType><HTTP><Get><OnlineResource xlink:href=\"").append(url).append("\"/></Get></HTTP></DCPType></").append(name).append(">\n");
        }
        sb.append("</Request><Exception><Format>").append(v130 ? "XML" : "application/vnd.ogc.se_xml").append("</Format></Exception>\n<Layer><Title>").append(w.title).append("</Title>");
        for (String c : new String[]{"EPSG:3857", "EPSG:900913", "EPSG:4326", "EPSG:25832", "EPSG:25833", "EPSG:25835"}) sb.append('<').append(srs).append('>').append(c).append("</").append(srs).append('>');
        sb.append(v130 ? "<EX_GeographicBoundingBox><westBoundLongitude>-180</westBoundLongitude><eastBoundLongitude>180</eastBoundLongitude>"
                + "<southBoundLatitude>-85</southBoundLatitude><northBoundLatitude>85</northBoundLatitude></EX_GeographicBoundingBox>"
            : "<LatLonBoundingBox minx=\"-180\" miny=\"-85\" maxx=\"180\" maxy=\"85\"/>").append('\n');
        for (String l : w.layers) {
            String name = l.substring(0, l.indexOf(':'));
            sb.append("<Layer queryable=\"1\"><Name>").append(name).append("</Name><Title>").append(l.substring(name.length() + 1))
                .append("</Title><Abstract>Layer ").append(name).append(" of ").append(w.title).append("</Abstract><BoundingBox ").append(srs)
                .append("=\"EPSG:3857\" minx=\"-20037508.34\" miny=\"-20037508.34\" maxx=\"20037508.34\" maxy=\"20037508.34\"/></Layer>\n");
        }
        return sb.append("</Layer></Capability></").append(v130 ? "WMS_Capabilities" : "WMT_MS_Capabilities").append(">\n").toString();
    }

    /** Projects WGS84 to EPSG:4326, web mercator (3857, 900913) or UTM (258zz, 326zz, northern zones); null otherwise. */
    static double[] toCrs(int crs, double lat, double lon) {
        if (crs == 4326) return new double[]{lon, lat};
        if (crs == 3857 || crs == 900913) return new double[]{Math.toRadians(lon) * 6378137, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * 6378137};
        if (crs / 100 != 258 && crs / 100 != 326) return null;
        double a = 6378137, e2 = 0.00669438, ep2 = e2 / (1 - e2), k0 = 0.9996, phi = Math.toRadians(lat);
        double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi)), t = Math.pow(Math.tan(phi), 2), c = ep2 * Math.pow(Math.cos(phi), 2);
        double aa = Math.cos(phi) * Math.toRadians(lon - (crs % 100 * 6 - 183));
        double m = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * phi)
            + (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * phi) - 35 * e2 * e2 * e2 / 3072 * Math.sin(6 * phi));
        return new double[]{500000 + k0 * n * (aa + (1 - t + c) * Math.pow(aa, 3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120),
            k0 * (m + n * Math.tan(phi) * (aa * aa / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24 + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720))};
    }

    // ---- search, reverse geocoding, tags, elevation, layer definitions ----------------------------------

    static synchronized List<Feature> features() throws Exception {
        if (features == null) {
            List<Feature> l = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(StandInServer.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.startsWith("#") || line.isBlank()) continue;
                    String[] p = line.split(";", -1);
                    l.add(new Feature(List.of(p[0].split(",")), p[1], Double.parseDouble(p[2]), Double.parseDouble(p[3]), Double.parseDouble(p[4]), p[5], p[6]));
                }
            }
            features = l;
        }
        return features;
    }

    /** Places whose name contains the term or is contained in it, ignoring case; exact matches first. */
    static List<Feature> search(String term, int limit) throws Exception {
        String t = term.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return List.of();
        return features().stream().filter(f -> f.isPlace() && (f.name.toLowerCase(Locale.ROOT).contains(t) || t.contains(f.name.toLowerCase(Locale.ROOT))))
            .sorted(Comparator.comparing((Feature f) -> !f.name.equalsIgnoreCase(t))).limit(limit).toList();
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    /** Places within 200 km of lat/lon, nearest first. */
    static List<Feature> nearest(Map<String, String> q) throws Exception {
        double lat = dbl(q, "lat"), lon = dbl(q, "lon");
        return features().stream().filter(f -> f.isPlace() && km(lat, lon, f.lat, f.lon) <= 200)
            .sorted(Comparator.comparingDouble(f -> km(lat, lon, f.lat, f.lon))).toList();
    }

    static String nominatim(Feature f, boolean address) {
        return "{\"place_id\":" + Math.abs(f.name.hashCode()) + ",\"osm_type\":\"node\",\"lat\":\"" + f.lat + "\",\"lon\":\"" + f.lon
            + "\",\"class\":\"place\",\"type\":" + q(f.kind()) + ",\"display_name\":" + q(f.name + ", " + f.region + ", Norge")
            + (address ? ",\"address\":{" + q(f.kind()) + ":" + q(f.name) + ",\"county\":" + q(f.region) + ",\"country\":\"Norge\",\"country_code\":\"no\"}" : "") + "}";
    }

    static String nominatimSearch(Map<String, String> q) throws Exception {
        return search(q.getOrDefault("q", ""), intOf(q, "limit", 10)).stream().map(f -> nominatim(f, "1".equals(q.get("addressdetails"))))
            .collect(Collectors.joining(",", "[", "]"));
    }

    static String nominatimReverse(Map<String, String> q) throws Exception {
        List<Feature> n = nearest(q);
        return n.isEmpty() ? "{\"error\":\"Unable to geocode\"}" : nominatim(n.get(0), !"0".equals(q.get("addressdetails")));
    }

    static String photon(List<Feature> fs) {
        return fs.stream().map(f -> "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + f.lon + "," + f.lat + "]},\"properties\":{\"name\":"
                + q(f.name) + ",\"city\":" + q(f.name) + ",\"county\":" + q(f.region) + ",\"country\":\"Norge\",\"countrycode\":\"NO\",\"osm_key\":\"place\",\"osm_value\":"
                + q(f.kind()) + ",\"type\":" + q(f.kind()) + "}}")
            .collect(Collectors.joining(",", "{\"type\":\"FeatureCollection\",\"features\":[", "]}"));
    }

    /** Features of the given type within 5 km, as {"results":[{"name":type,"elements":[...]}]}. */
    static String tags(Map<String, String> q) throws Exception {
        double lat = dbl(q, "lat"), lon = dbl(q, "lon");
        String type = q.getOrDefault("type", "");
        List<Feature> fs = features().stream().filter(f -> f.layers.contains(type) && km(lat, lon, f.lat, f.lon) <= 5)
            .sorted(Comparator.comparingDouble(f -> km(lat, lon, f.lat, f.lon))).toList();
        if (fs.isEmpty()) return "{\"results\":[]}";
        return fs.stream().map(f -> "{\"name\":" + q(f.name) + ",\"description\":" + q(f.region + ", " + Math.round(km(lat, lon, f.lat, f.lon) * 1000) + " m")
                + ",\"rawTags\":" + q("name=" + f.name + (f.tags.isEmpty() ? "" : "\n" + f.tags.replace('|', '\n')))
                + ",\"centerCoord\":{\"lat\":" + f.lat + ",\"lon\":" + f.lon + "}}")
            .collect(Collectors.joining(",", "{\"results\":[{\"name\":" + q(type) + ",\"elements\":[", "]}]}"));
    }

    /** Height by inverse-distance weighting of the heights in places.csv. */
    static String elevation(Map<String, String> q) throws Exception {
        double lat = dbl(q, "lat"), lon = dbl(q, "lon"), sum = 0, weights = 0;
        for (Feature f : features()) {
            double d = km(lat, lon, f.lat, f.lon), w = 1 / Math.pow(Math.max(d, 0.01), 2);
            sum += w * f.ele; weights += w;
        }
        return "{\"result\":[{\"lat\":" + lat + ",\"lon\":" + lon + ",\"height\":" + num(Math.round(sum / weights * 10) / 10.0) + "}]}";
    }

    /**
     * A route through points=lat,lon;lat,lon;... (no road network): each leg split into steps of at most 100 m,
     * as {"points":[[lat,lon],...],"distance":metres summed over those steps,"time":ms at 50 km/h}.
     */
    static String routing(Map<String, String> q) {
        List<double[]> in = new ArrayList<>();
        for (String p : q.getOrDefault("points", "").split(";")) {
            String[] ll = p.split(",");
            try { in.add(new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])}); }
            catch (RuntimeException e) { throw new IllegalArgumentException("points"); }
        }
        if (in.size() < 2) throw new IllegalArgumentException("points");
        double[] prev = in.get(0);
        StringBuilder sb = new StringBuilder("[" + num(prev[0]) + "," + num(prev[1]) + "]");
        double km = 0;
        for (double[] to : in.subList(1, in.size())) {
            double[] from = prev;
            int steps = Math.max(1, (int) Math.ceil(km(from[0], from[1], to[0], to[1]) * 10));
            for (int s = 1; s <= steps; s++) {
                double[] p = {Double.parseDouble(num(from[0] + (to[0] - from[0]) * s / steps)), Double.parseDouble(num(from[1] + (to[1] - from[1]) * s / steps))};
                km += km(prev[0], prev[1], p[0], p[1]);
                sb.append(",[").append(num(p[0])).append(',').append(num(p[1])).append(']');
                prev = p;
            }
        }
        return "{\"points\":[" + sb + "],\"distance\":" + num(km * 1000) + ",\"time\":" + Math.round(km / 50 * 3600000) + "}";
    }

    /** Layer definitions (all, or the one with atlId id), valid for a week. */
    static List<String> defs(String id) {
        List<String> l = new ArrayList<>();
        long expires = System.currentTimeMillis() + 7 * 86400000L;
        for (String d : DEFS) {
            String[] p = d.split("\\|", -1);
            if (id != null && !id.equals(p[0])) continue;
            l.add("{\"atlId\":" + q(p[0]) + ",\"name\":" + q(p[1]) + ",\"urlScheme\":" + q(p[2]) + ",\"baseUrl\":" + q(p[3]) + ",\"urlSuffix\":\"\",\"imgExt\":" + q(p[4])
                + ",\"minz\":" + p[5] + ",\"maxz\":" + p[6] + ",\"cachingAllowed\":" + !p[2].equals("google") + ",\"localCacheName\":" + q(p[0])
                + (p[7].isEmpty() ? "" : ",\"layers\":" + q(p[7]) + (p[2].equals("wms") ? ",\"version\":\"1.1.1\",\"crs\":" : ",\"tileMatrixSet\":") + q(p[8]))
                + ",\"expires\":" + expires + "}");
        }
        return l;
    }

    // ---- small helpers ----------------------------------------------------------------------------------

    static Map<String, String> params(String rawQuery) {
        Map<String, String> m = new HashMap<>();
        if (rawQuery != null) for (String kv : rawQuery.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(decode(kv.substring(0, i)).toLowerCase(Locale.ROOT), decode(kv.substring(i + 1)));
        }
        return m;
    }

    /** URL-decodes; raw non-ASCII bytes (arriving as ISO-8859-1 chars) are read as UTF-8. */
    static String decode(String s) {
        String r = s.chars().anyMatch(c -> c > 127) ? new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : s;
        return URLDecoder.decode(r, StandardCharsets.UTF_8);
    }

    static int intOf(Map<String, String> q, String k, int def) {
        try { return q.containsKey(k) ? Integer.parseInt(q.get(k).trim()) : def; }
        catch (NumberFormatException e) { throw new IllegalArgumentException(k); }
    }

    static double dbl(Map<String, String> q, String k) {
        try { return Double.parseDouble(q.get(k)); } catch (RuntimeException e) { throw new IllegalArgumentException(k); }
    }

    static String num(double v) { return new java.math.BigDecimal(v).setScale(6, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }

    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) sb.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c < 32 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return sb.append('"').toString();
    }

    static Reply json(String s) { return new Reply("application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }

    static Reply xml(String s) { return new Reply("text/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
}
