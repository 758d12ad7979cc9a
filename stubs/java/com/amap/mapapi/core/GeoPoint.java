/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * GeoPoint: a map position in microdegrees, latitude first.
 */
package com.amap.mapapi.core;

public class GeoPoint {
	private final int latE6;
	private final int lonE6;

	public GeoPoint(int latE6, int lonE6) {
		this.latE6 = latE6;
		this.lonE6 = lonE6;
	}

	public int getLatitudeE6() {
		return latE6;
	}

	public int getLongitudeE6() {
		return lonE6;
	}

	public String toString() {
		return latE6 + "," + lonE6;
	}
}
