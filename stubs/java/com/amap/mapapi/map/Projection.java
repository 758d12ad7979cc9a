/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * Projection: Web Mercator between GeoPoints and the MapView's pixels, around its centre at its
 * zoom level (256-pixel world at zoom 0).
 */
package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return 256.0 * (1 << mapView.zoom);
	}

	private double worldX(double lonDeg) {
		return (lonDeg + 180.0) / 360.0 * worldSize();
	}

	private double worldY(double latDeg) {
		double s = Math.sin(Math.toRadians(latDeg));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize();
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = mapView.center;
		out.x = (int) Math.round(worldX(point.getLongitudeE6() / 1E6) - worldX(c.getLongitudeE6() / 1E6))
				+ mapView.getWidth() / 2;
		out.y = (int) Math.round(worldY(point.getLatitudeE6() / 1E6) - worldY(c.getLatitudeE6() / 1E6))
				+ mapView.getHeight() / 2;
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.center;
		double wx = worldX(c.getLongitudeE6() / 1E6) + x - mapView.getWidth() / 2;
		double wy = worldY(c.getLatitudeE6() / 1E6) + y - mapView.getHeight() / 2;
		double lon = wx / worldSize() * 360.0 - 180.0;
		double n = Math.PI - 2 * Math.PI * wy / worldSize();
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	}
}
