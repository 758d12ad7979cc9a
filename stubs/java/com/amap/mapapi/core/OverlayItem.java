/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * OverlayItem: one pin of an ItemizedOverlay, a point with a title and a snippet.
 */
package com.amap.mapapi.core;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
