/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * LocationManagerProxy: handed on to android's LocationManager (Robolectric's shadow gives the
 * fixes); the SDK's own "lbs" provider is android's network provider. Updates come on the main
 * looper.
 */
package com.amap.mapapi.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationManagerProxy {
	private final LocationManager locationManager;

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context.getApplicationContext());
	}

	public String getBestProvider(Criteria criteria, boolean enabledOnly) {
		return locationManager.getBestProvider(criteria, enabledOnly);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			LocationListener listener) {
		if ("lbs".equals(provider)) {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		locationManager.requestLocationUpdates(provider, minTime, minDistance, listener,
				Looper.getMainLooper());
	}

	public void removeUpdates(LocationListener listener) {
		locationManager.removeUpdates(listener);
	}
}
