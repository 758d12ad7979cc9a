/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * Route: worked out from its two points alone, as one straight step from start to end (a walk
 * for transit mode 0, a drive otherwise) between the start and end placeholder steps.
 */
package com.amap.mapapi.route;

import android.content.Context;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class Route {
	private static final double EARTH_RADIUS_M = 6371000;

	private final List<Segment> steps = new ArrayList<Segment>();
	private final List<String> descriptions = new ArrayList<String>();

	private Route() {
	}

	public static List<Route> calculateRoute(Context context, FromAndTo fromAndTo, int mode)
			throws AMapException {
		GeoPoint from = fromAndTo.from;
		GeoPoint to = fromAndTo.to;
		if (from == null || to == null) {
			throw new AMapException("start or end point missing");
		}
		int length = (int) Math.round(distance(from, to));
		Route route = new Route();
		route.add(new Segment(from, from, 0), "起点");
		if (mode == 0) {
			route.add(new Segment(from, to, length), "步行" + length + "米");
		} else {
			route.add(new DriveWalkSegment(from, to, length, "直行", ""), "直行" + length + "米");
		}
		route.add(new Segment(to, to, 0), "终点");
		List<Route> routes = new ArrayList<Route>();
		routes.add(route);
		return routes;
	}

	/** Great-circle distance in metres. */
	private static double distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
	}

	private void add(Segment step, String description) {
		steps.add(step);
		descriptions.add(description);
	}

	public int getStepCount() {
		return steps.size();
	}

	public Segment getStep(int i) {
		return steps.get(i);
	}

	public String getStepedDescription(int i) {
		return descriptions.get(i);
	}

	public GeoPoint getStartPos() {
		return steps.get(0).getFirstPoint();
	}

	public GeoPoint getEndPos() {
		return steps.get(steps.size() - 1).getLastPoint();
	}

	public static class FromAndTo {
		final GeoPoint from;
		final GeoPoint to;

		public FromAndTo(GeoPoint from, GeoPoint to) {
			this.from = from;
			this.to = to;
		}
	}
}
