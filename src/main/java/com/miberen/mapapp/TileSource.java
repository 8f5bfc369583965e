package com.miberen.mapapp;

/**
 * Interface to the different tile sources.
 */
public interface TileSource {
    /**
     * Returns the URL for a tile.
     *
     * @param x  tile x position.
     * @param y  tile y position.
     * @param z  zoom level.
     * @return The url to load the tile from.
     */
    String getTileUrl(long x, long y, int z);

    /**
     * Returns the max zoom level.
     *
     * @return max zoom level.
     */
    int getMaxZoom();

    /**
     * Returns the size of the tile for a given zoom level.
     *
     * @param zoomlevel  zoom level.
     * @return tile size.
     */
    int getTileSize(int zoomlevel);

    /**
     * Returns the name of the tile source.
     *
     * @return name of the tile source.
     */
    String getName();

    /**
     * Returns the tile count for a given zoomlevel.
     *
     * @param zoomlevel zoom level.
     * @return tile count for the given zoomlevel.
     */
    int getTileCount(int zoomlevel);

    /**
     * Returns the attribution String.
     *
     * @return attribution String
     */
    String getAttribution();

    /**
     * Returns the copyright
     *
     * @return copyright
     */
    String getCopyright();
}
