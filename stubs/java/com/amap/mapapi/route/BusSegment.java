/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * BusSegment: a ride on one bus line. The stand-in has no transit data, so Route never makes one;
 * the type is here for the app's route parser.
 */
package com.amap.mapapi.route;

import com.amap.mapapi.core.GeoPoint;

public class BusSegment extends Segment {
	private final String lineName;
	private final String onStation;
	private final String offStation;
	private final String firstStation;
	private final String lastStation;
	private final int stopNumber;

	public BusSegment(GeoPoint first, GeoPoint last, int length, String lineName, String onStation,
			String offStation, String firstStation, String lastStation, int stopNumber) {
		super(first, last, length);
		this.lineName = lineName;
		this.onStation = onStation;
		this.offStation = offStation;
		this.firstStation = firstStation;
		this.lastStation = lastStation;
		this.stopNumber = stopNumber;
	}

	public String getLineName() {
		return lineName;
	}

	public String getOnStationName() {
		return onStation;
	}

	public String getOffStationName() {
		return offStation;
	}

	public String getFirstStationName() {
		return firstStation;
	}

	public String getLastStationName() {
		return lastStation;
	}

	public int getStopNumber() {
		return stopNumber;
	}
}
