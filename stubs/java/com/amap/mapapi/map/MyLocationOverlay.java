/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * MyLocationOverlay: the own-position dot. Location is handed on to android's LocationManager
 * (gps and network providers); each fix reaches onLocationChanged and the first one runs the
 * runOnFirstFix runnable once, on its own thread. There is no compass.
 */
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.mapapi.core.GeoPoint;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private volatile GeoPoint myLocation;
	private Runnable firstFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	public boolean enableMyLocation() {
		boolean any = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (locationManager.getAllProviders().contains(provider)) {
					locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
					any = true;
				}
			} catch (RuntimeException e) {
				// provider refused (no permission or not enabled)
			}
		}
		return any;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	/** Null before the first fix. */
	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/** Runs r once on the first fix (at once when there is one); null cancels a pending one. */
	public synchronized boolean runOnFirstFix(Runnable r) {
		if (r != null && myLocation != null) {
			new Thread(r).start();
			firstFix = null;
			return true;
		}
		firstFix = r;
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		Runnable r;
		synchronized (this) {
			r = firstFix;
			firstFix = null;
		}
		if (r != null) {
			new Thread(r).start();
		}
		mapView.postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint p = myLocation;
		if (p == null) {
			return;
		}
		Point px = mapView.getProjection().toPixels(p, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF3A7BD5);
		canvas.drawCircle(px.x, px.y, 8, paint);
	}
}
