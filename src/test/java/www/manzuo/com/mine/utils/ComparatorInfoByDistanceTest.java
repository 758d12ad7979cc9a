/*
 * Sorts five places by distance from 39.90,116.40 and checks the nearest-first order of the three
 * whose geo text reads as "lat,lon".
 */
package www.manzuo.com.mine.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import www.manzuo.com.mine.domain.LocationModel;

public class ComparatorInfoByDistanceTest {

	@Test
	public void nearestFirstAndUnknownPlacesLast() {
		List<LocationModel> list = new ArrayList<LocationModel>();
		// Null and "x,y" give no position and must land at indices 3 and 4, whose order is not
		// asserted. 39.91 is 0.01 degree away, 39.95 is 0.05, and 31.23,121.47 is farthest.
		for (String geo : new String[] { "31.23,121.47", null, "39.95,116.40", "x,y", "39.91,116.40" }) {
			LocationModel m = new LocationModel();
			m.setGeo(geo);
			list.add(m);
		}
		ComparatorInfoByDistance<LocationModel> c = new ComparatorInfoByDistance<LocationModel>();
		c.setParams(39.90, 116.40);
		Collections.sort(list, c);
		assertEquals("39.91,116.40", list.get(0).getGeo());
		assertEquals("39.95,116.40", list.get(1).getGeo());
		assertEquals("31.23,121.47", list.get(2).getGeo());
	}
}
