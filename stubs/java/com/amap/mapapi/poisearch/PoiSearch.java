/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * PoiSearch: the stand-in holds no place directory, so a search by name finds nothing (an empty
 * first page).
 */
package com.amap.mapapi.poisearch;

import android.content.Context;

import com.amap.mapapi.core.AMapException;

public class PoiSearch {

	public PoiSearch(Context context, Query query) {
	}

	public PoiPagedResult searchPOI() throws AMapException {
		return new PoiPagedResult();
	}

	public static class Query {

		public Query(String query, String category, String city) {
		}
	}
}
