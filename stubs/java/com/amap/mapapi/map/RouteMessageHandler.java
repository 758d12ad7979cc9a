/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * RouteMessageHandler: what a RouteOverlay reports about drags of its end markers and taps.
 */
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

public interface RouteMessageHandler {
	void onDrag(MapView mapView, RouteOverlay overlay, int index, GeoPoint pos);

	void onDragBegin(MapView mapView, RouteOverlay overlay, int index, GeoPoint pos);

	void onDragEnd(MapView mapView, RouteOverlay overlay, int index, GeoPoint pos);

	boolean onRouteEvent(MapView mapView, RouteOverlay overlay, int index, int event);
}
