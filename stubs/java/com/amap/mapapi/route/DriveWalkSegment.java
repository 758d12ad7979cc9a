/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * DriveWalkSegment: a driving step along one road.
 */
package com.amap.mapapi.route;

import com.amap.mapapi.core.GeoPoint;

public class DriveWalkSegment extends Segment {
	private final String action;
	private final String roadName;

	public DriveWalkSegment(GeoPoint first, GeoPoint last, int length, String action, String roadName) {
		super(first, last, length);
		this.action = action;
		this.roadName = roadName;
	}

	public String getActionDescription() {
		return action;
	}

	public String getRoadName() {
		return roadName;
	}
}
