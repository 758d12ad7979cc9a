/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * MapController: moves the MapView's centre and zoom level.
 */
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoom) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoom));
		mapView.requestLayout();
		mapView.invalidate();
		return mapView.zoom;
	}

	/** A null point (no fix yet) leaves the map where it is. */
	public void setCenter(GeoPoint point) {
		if (point == null) {
			return;
		}
		mapView.center = point;
		mapView.requestLayout();
		mapView.invalidate();
	}

	/** Nothing is animated: the map jumps to the point. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
