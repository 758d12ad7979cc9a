/*
 * Checks that ApsGetLocation, once started with a Handler on the main looper, reports a simulated
 * GPS fix as a message with what 125. That message's obj is an ApsLocation carrying the fix's
 * latitude and longitude.
 */
package www.manzuo.com.mine.thread;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import www.manzuo.com.mine.domain.ApsLocation;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApsGetLocationTest {

	@Test
	public void aFixReachesTheHandlerAsMessage125() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final Message[] got = new Message[1];
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// A copy is kept because the looper recycles msg after handleMessage returns,
				// which would clear what and obj before the asserts.
				got[0] = Message.obtain(msg);
			}
		};
		new ApsGetLocation(h, h.obtainMessage(), 1, app).start();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The fix is sent again on each pass because the started thread may not have registered
		// for updates yet. At most 100 rounds of 50 ms bound the wait near 5 seconds. Idling the
		// main looper delivers the queued location callback and the handler's message.
		for (int i = 0; i < 100 && got[0] == null; i++) {
			Thread.sleep(50);
			shadowOf(lm).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(125, got[0].what);
		assertEquals(39.9, ((ApsLocation) got[0].obj).getLatitude(), 1e-9);
		assertEquals(116.4, ((ApsLocation) got[0].obj).getLongitude(), 1e-9);
	}
}
