/*
 * Two-method contract: put takes a String key and a BitmapTileData, and clear takes and returns
 * nothing.
 */
package com.miberen.mapapp;

public interface ResultCache {
	void put(String key, BitmapTileData btd);
	void clear();
}
