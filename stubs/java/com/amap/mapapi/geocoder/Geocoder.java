/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * Geocoder: reverse geocoding handed on to android.location.Geocoder (under Robolectric its
 * shadow answers what a test sets, else nothing); a failure comes out as AMapException.
 */
package com.amap.mapapi.geocoder;

import android.content.Context;
import android.location.Address;

import com.amap.mapapi.core.AMapException;

import java.io.IOException;
import java.util.List;

public class Geocoder {
	private final android.location.Geocoder geocoder;

	public Geocoder(Context context, String apiKey) {
		geocoder = new android.location.Geocoder(context);
	}

	public List<Address> getFromLocation(double latitude, double longitude, int maxResults)
			throws AMapException {
		try {
			return geocoder.getFromLocation(latitude, longitude, maxResults);
		} catch (IOException e) {
			throw new AMapException(e.getMessage());
		}
	}
}
