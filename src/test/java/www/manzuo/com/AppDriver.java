package www.manzuo.com;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The Screens host as the deal, retailer and nearby tests use it: the home screen reached by
 * picking Beijing, the screens the app opens one after the other, and the device's location.
 */
public class AppDriver {
	static Screens screens;
	private static Activity shown;

	/** Starts the replacement server, on a device that has been up a while. */
	public static void startServer() throws Exception {
		screens = new Screens();
		shown = null;
		// targetSdk 22: Android grants the manifest's permissions at install.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		screens.startServer("stubs/server/data");
		// The session daemon logs in once 30 s of uptime have passed, at once on a phone.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
	}

	/** Starts the app and picks Beijing; returns the home screen. */
	public static IndexActivity startHome() throws Exception {
		startServer();
		IndexActivity home = screens.home();
		shown = home;
		return home;
	}

	/** Closes every screen, as exit does. */
	public static void close() {
		if (screens != null) {
			screens.close();
		}
	}

	/** Waits for the next screen the app opens. */
	public static Activity next() throws Exception {
		final Activity before = shown;
		waitFor(() -> screens.top() != null && screens.top() != before);
		shown = screens.top();
		return shown;
	}

	/** Waits for the next intent the app hands to another app (dialer, SMS). */
	public static Intent nextIntent() throws Exception {
		waitFor(() -> !screens.outside.isEmpty());
		return screens.outside.remove(0);
	}

	/** The user turns the device's location on (gps and network providers). */
	public static void locationOn() {
		LocationManager lm = locationManager();
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** The user turns the device's location off. */
	public static void locationOff() {
		shadowOf(locationManager()).setLocationEnabled(false);
	}

	/** The device's location providers report a fix in Beijing, as Android gives one. */
	public static void giveFix(double lat, double lon) {
		Address a = new Address(Locale.CHINA);
		a.setAdminArea("北京市");
		a.setLocality("北京市");
		a.setAddressLine(0, "北京市东城区东长安街");
		ShadowDeviceGeocoder.place = a;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setAccuracy(10);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locationManager()).simulateLocation(l);
		}
		idle();
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	public static void idle() {
		screens.idle();
	}

	/** Lets the emulated clock run with real time for a while. */
	public static void tick(long ms) throws InterruptedException {
		Thread.sleep(ms);
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		idle();
	}

	public static void waitFor(BooleanSupplier cond) throws Exception {
		screens.waitFor(cond::getAsBoolean);
	}

	public static String texts(View v) {
		return Screens.texts(v);
	}
}
