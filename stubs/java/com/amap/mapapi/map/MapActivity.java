/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * MapActivity: a plain Activity that remembers the map mode it is asked for.
 */
package com.amap.mapapi.map;

import android.app.Activity;

public class MapActivity extends Activity {
	public static final int MAP_MODE_VECTOR = 2;

	private int mapMode = MAP_MODE_VECTOR;

	/** Only stores the mode; callers set it before onCreate, when there is no window yet. */
	public void setMapMode(int mode) {
		mapMode = mode;
	}
}
