package www.manzuo.com;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;

/**
 * Test helper: starts the replacement server, points HTTP at it, starts Main and goes through the
 * first-run city choice to the home screen, then opens each screen the app asks for, as Android
 * would.
 */
public class AppDriver {

	/** Starts the replacement server and points HTTP at it, on a device that has been up a while. */
	public static void startServer() throws Exception {
		top = null;
		// targetSdk 22: Android grants the manifest's permissions at install.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		int port = StubServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		// The session daemon logs in once 30 s of uptime have passed, at once on a phone.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
	}

	/** Starts the server and the app; returns the home screen, reached by picking Beijing. */
	public static IndexActivity startHome() throws Exception {
		startServer();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent pick = nextIntent();
		SelectCityActivity select = (SelectCityActivity) open(pick);
		AdapterView<?> list = (AdapterView<?>) select.findViewById(R.id.city_listview);
		waitFor(() -> list.getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("北京".equals(list.getAdapter().getItem(i))) {
				View row = list.getAdapter().getView(i, null, list);
				list.performItemClick(row, i, i);
				break;
			}
		}
		ShadowActivity s = shadowOf(select);
		shadowOf(main).receiveResult(pick, s.getResultCode(), s.getResultIntent());
		IndexActivity home = (IndexActivity) next();
		waitFor(() -> ManzuoApp.app.isRanMain);
		return home;
	}

	/** Builds and shows the activity the intent names, as the system would. */
	public static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (top != null && !top.get().isFinishing()) {
			top.pause().stop();
		}
		top = Robolectric.buildActivity(c, intent).setup();
		idle();
		return top.get();
	}

	/** The screen in front; the one behind it is paused and stopped when another opens, as Android does. */
	private static ActivityController<? extends Activity> top;

	/** Waits for the next screen the app starts and opens it. */
	public static Activity next() throws Exception {
		return open(nextIntent());
	}

	/** Waits for the next intent the app starts an activity with. */
	public static Intent nextIntent() throws Exception {
		final Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return i[0];
	}

	/** The user turns the device's location on (gps and network providers). */
	public static void locationOn() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** The user turns the device's location off. */
	public static void locationOff() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(false);
	}

	/** The device's location providers report a fix, as Android gives one. */
	public static void giveFix(double lat, double lon) {
		Address a = new Address(java.util.Locale.CHINA);
		a.setAdminArea("北京市");
		a.setLocality("北京市");
		a.setAddressLine(0, "北京市东城区东长安街");
		ShadowDeviceGeocoder.place = a;
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setAccuracy(10);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the emulated clock run with real time, so delayed messages are handled as on a device. */
	public static void tick(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper while the app's threads work, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			idle();
			if (cond.getAsBoolean()) {
				return;
			}
			tick(25);
		}
		throw new AssertionError("timed out");
	}

	/** The visible texts under the view, joined with "|". */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
