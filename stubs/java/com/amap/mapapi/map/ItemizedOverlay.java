/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * ItemizedOverlay: an overlay of pins, each painted with the marker at its point; a tap on a
 * marker's bounds reaches onTap(index).
 */
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/** Half the side of the square hit on a pin that has no marker, in pixels. */
	private static final int HIT_HALF = 16;

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Puts the drawable's bottom centre at (0, 0) and returns it. */
	protected static Drawable boundCenterBottom(Drawable d) {
		if (d != null) {
			int w = d.getIntrinsicWidth();
			int h = d.getIntrinsicHeight();
			d.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return d;
	}

	/** Reads the items from createItem(0 .. size()-1). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public abstract int size();

	protected abstract Item createItem(int i);

	public Item getItem(int i) {
		return items.get(i);
	}

	Drawable getMarker() {
		return defaultMarker;
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (defaultMarker == null) {
			return;
		}
		for (Item item : items) {
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(p.x, p.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point t = mapView.getProjection().toPixels(point, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			Point p = mapView.getProjection().toPixels(items.get(i).getPoint(), null);
			Rect r = defaultMarker != null ? new Rect(defaultMarker.getBounds()) : new Rect();
			if (r.isEmpty()) {
				r.set(-HIT_HALF, -HIT_HALF, HIT_HALF, HIT_HALF);
			}
			r.offset(p.x, p.y);
			if (r.contains(t.x, t.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
