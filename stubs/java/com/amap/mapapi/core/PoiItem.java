/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * PoiItem: a point of interest, an OverlayItem with an id (the app never reads the id back).
 */
package com.amap.mapapi.core;

public class PoiItem extends OverlayItem {

	public PoiItem(String poiId, GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}
