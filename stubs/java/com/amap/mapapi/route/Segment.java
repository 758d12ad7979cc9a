/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * Segment: one step of a Route, from its first point to its last, with its length in metres. A
 * plain Segment is a walk.
 */
package com.amap.mapapi.route;

import com.amap.mapapi.core.GeoPoint;

public class Segment {
	private final GeoPoint first;
	private final GeoPoint last;
	private final int length;

	public Segment(GeoPoint first, GeoPoint last, int length) {
		this.first = first;
		this.last = last;
		this.length = length;
	}

	public GeoPoint getFirstPoint() {
		return first;
	}

	public GeoPoint getLastPoint() {
		return last;
	}

	public int getLength() {
		return length;
	}
}
