package www.manzuo.com;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Test host stand-in for the device's geocoding service (Robolectric's own keeps its answer per
 * instance, out of reach of the instances the app makes): every point resolves to the place a
 * test sets, or to nothing.
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
	static Address place;

	@Resetter
	public static void reset() {
		place = null;
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> l = new ArrayList<Address>();
		if (place != null && maxResults > 0) {
			l.add(place);
		}
		return l;
	}
}
