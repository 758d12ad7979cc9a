/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * PoiPagedResult: the pages of a PoiSearch, numbered from 1; with no place directory every page
 * is empty.
 */
package com.amap.mapapi.poisearch;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiPagedResult {

	PoiPagedResult() {
	}

	public List<PoiItem> getPage(int page) throws AMapException {
		if (page < 1) {
			throw new AMapException("pages start at 1");
		}
		return new ArrayList<PoiItem>();
	}
}
