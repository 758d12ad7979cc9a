/*
 * Gets one location fix in the background and reports it to a handler. run registers a listener,
 * then waits on this object's monitor until the listener stores a fix, stopGps sets stopped, or
 * the timeout runs out. It then stops listening, geocodes outside the lock, and sends the caller's
 * message unless stopped. fix, stopped and proxy are shared with the listener callback and stopGps
 * under the same monitor, and notifyAll wakes the wait.
 */
package www.manzuo.com.mine.thread;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.location.LocationManagerProxy;

import java.util.List;

import www.manzuo.com.R;
import www.manzuo.com.mine.domain.ApsLocation;
import www.manzuo.com.mine.location.LocationListenerProxy;

/**
 * Waits for one location fix, looks up its city and street, and reports them to the handler as
 * message 125 with an ApsLocation; with no fix within TIMEOUT the object is null. stopGps stops
 * listening and suppresses the report. Starting it again does nothing.
 */
public class ApsGetLocation extends Thread {
	public static final int LOCATION_RESULT = 125;
	/**
	 * In milliseconds: the wait for a fix lasts at most 20 seconds.
	 */
	private static final long TIMEOUT = 20000;
	private Handler handler;
	private Message msg;
	private int mode;
	private Context context;
	private LocationListenerProxy proxy;
	private Location fix;
	private boolean started = false;
	private boolean stopped = false;

	public ApsGetLocation(Handler handler, Message msg, int mode, Context context) {
		this.handler = handler;
		this.msg = msg;
		this.mode = mode;
		this.context = context;
	}

	/**
	 * Thread.start throws IllegalThreadStateException on a second call; the flag turns that into a
	 * no-op.
	 */
	@Override
	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		super.start();
	}

	@Override
	public void run() {
		// Registering under the lock means stopGps either runs first and prevents listening, or
		// runs later and finds proxy set so it can stop it.
		synchronized (this) {
			if (stopped) {
				return;
			}
			proxy = new LocationListenerProxy(LocationManagerProxy.getInstance(context));
			// If listening cannot start, there is no wait, and a null location is reported at
			// once.
			if (proxy.startListening(new FixListener(), 0, 0)) {
				long end = System.currentTimeMillis() + TIMEOUT;
				long left;
				// The deadline is fixed before the loop, so wakeups without a fix wait only the
				// remaining time. If woken after 5 s with no fix, the next wait is about 15 s.
				while (fix == null && !stopped && (left = end - System.currentTimeMillis()) > 0) {
					try {
						wait(left);
					} catch (InterruptedException e) {
						// An interrupt ends the wait early, and whatever fix exists so far is
						// used.
						break;
					}
				}
			}
			proxy.stopListening();
			if (stopped) {
				return;
			}
		}
		// Geocoding runs outside the lock so that stopGps and the listener are not blocked during
		// the lookup.
		ApsLocation apsLocation = null;
		if (fix != null) {
			apsLocation = new ApsLocation();
			apsLocation.setLatitude(fix.getLatitude());
			apsLocation.setLongitude(fix.getLongitude());
			lookUpAddress(apsLocation);
		}
		// Checked again so that a stop during geocoding still suppresses the message.
		synchronized (this) {
			if (stopped) {
				return;
			}
			msg.what = LOCATION_RESULT;
			msg.obj = apsLocation;
			handler.sendMessage(msg);
		}
	}

	/** City (the locality, else the province) and street of the fix; left empty when unknown. */
	private void lookUpAddress(ApsLocation apsLocation) {
		// Asks for up to three addresses and takes the first with a locality, or else an admin
		// area. For example, a locality of "" and an admin area of "X" give the city "X", together
		// with that address's first line.
		try {
			Geocoder coder = new Geocoder(context, context.getString(R.string.maps_api_key));
			List<Address> addresses = coder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 3);
			if (addresses == null) {
				return;
			}
			for (Address address : addresses) {
				String city = address.getLocality();
				if (city == null || city.length() == 0) {
					city = address.getAdminArea();
				}
				if (city != null && city.length() > 0) {
					apsLocation.setCityName(city);
					apsLocation.setAddress(address.getAddressLine(0));
					return;
				}
			}
		} catch (AMapException e) {
			// On a lookup failure the fields stay unset, and the location is still reported with
			// its coordinates.
			e.printStackTrace();
		}
	}

	/**
	 * Wakes the waiting run so that it sees stopped and returns without sending.
	 */
	public synchronized void stopGps() {
		stopped = true;
		if (proxy != null) {
			proxy.stopListening();
		}
		notifyAll();
	}

	/**
	 * Each new fix overwrites the last one and wakes run; only the fix present when run wakes is
	 * used.
	 */
	private class FixListener implements LocationListener {
		public void onLocationChanged(Location location) {
			synchronized (ApsGetLocation.this) {
				fix = location;
				ApsGetLocation.this.notifyAll();
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
