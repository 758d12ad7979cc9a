/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * PoiOverlay: pins of PoiItems that add themselves to a MapView; a tap on a pin shows that
 * item's popup view (getPopupView on getPopupBackground, placed by getLayoutParam) as a child
 * of the map until closePopupWindow.
 */
package com.amap.mapapi.map;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;

import java.util.List;

public class PoiOverlay extends ItemizedOverlay<PoiItem> {
	private final List<PoiItem> pois;
	private MapView mapView;
	private View popup;

	public PoiOverlay(Drawable defaultMarker, List<PoiItem> pois) {
		super(boundCenterBottom(defaultMarker));
		this.pois = pois;
		populate();
	}

	@Override
	public int size() {
		return pois.size();
	}

	@Override
	protected PoiItem createItem(int i) {
		return pois.get(i);
	}

	public void addToMap(MapView mapView) {
		this.mapView = mapView;
		mapView.getOverlays().add(this);
		mapView.invalidate();
	}

	public boolean removeFromMap() {
		if (mapView == null) {
			return false;
		}
		closePopupWindow();
		boolean removed = mapView.getOverlays().remove(this);
		mapView.invalidate();
		return removed;
	}

	public boolean closePopupWindow() {
		if (popup == null) {
			return false;
		}
		if (mapView != null) {
			mapView.removeView(popup);
		}
		popup = null;
		return true;
	}

	protected Drawable getPopupBackground() {
		return null;
	}

	protected View getPopupView(PoiItem item) {
		TextView v = new TextView(mapView.getContext());
		v.setText(item.getTitle());
		return v;
	}

	/** Just above the pin's marker, centred on it. */
	protected MapView.LayoutParams getLayoutParam(int index) {
		Drawable m = getMarker();
		int h = m == null ? 0 : m.getBounds().height();
		return new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, getItem(index).getPoint(), 0, -h,
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
	}

	protected Drawable getPopupMarker(PoiItem item) {
		return getMarker();
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		this.mapView = mapView;
		return super.onTap(point, mapView);
	}

	@Override
	protected boolean onTap(int index) {
		if (mapView == null) {
			return false;
		}
		closePopupWindow();
		View v = getPopupView(getItem(index));
		Drawable bg = getPopupBackground();
		if (bg != null) {
			v.setBackgroundDrawable(bg);
		}
		mapView.addView(v, getLayoutParam(index));
		popup = v;
		return true;
	}
}
