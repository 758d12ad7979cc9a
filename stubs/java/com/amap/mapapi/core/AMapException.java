/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * AMapException: the checked failure of the SDK's services.
 */
package com.amap.mapapi.core;

public class AMapException extends Exception {
	private static final long serialVersionUID = 1L;

	public AMapException(String message) {
		super(message);
	}
}
