/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * RouteOverlay: a Route shown on a MapView as the line through its steps' points. Its end
 * markers are not draggable here, so the registered handler is kept but never called.
 */
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.route.Route;

public class RouteOverlay extends Overlay {
	private final Route route;
	private RouteMessageHandler handler;

	public RouteOverlay(Context context, Route route) {
		this.route = route;
	}

	public void registerRouteMessage(RouteMessageHandler handler) {
		this.handler = handler;
	}

	public void addToMap(MapView mapView) {
		if (!mapView.getOverlays().contains(this)) {
			mapView.getOverlays().add(this);
		}
		mapView.getController().setCenter(route.getStartPos());
		mapView.invalidate();
	}

	public boolean removeFromMap(MapView mapView) {
		boolean removed = mapView.getOverlays().remove(this);
		mapView.invalidate();
		return removed;
	}

	/** Shows the route as it was given (its markers never move here). */
	public void restoreOverlay(MapView mapView) {
		addToMap(mapView);
	}

	public GeoPoint getStartPos() {
		return route.getStartPos();
	}

	public GeoPoint getEndPos() {
		return route.getEndPos();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xCC3A7BD5);
		paint.setStrokeWidth(6);
		Point prev = null;
		for (int i = 0; i < route.getStepCount(); i++) {
			Point p = mapView.getProjection().toPixels(route.getStep(i).getLastPoint(), null);
			if (prev == null) {
				prev = mapView.getProjection().toPixels(route.getStep(i).getFirstPoint(), null);
			}
			canvas.drawLine(prev.x, prev.y, p.x, p.y, paint);
			prev = p;
		}
	}
}
