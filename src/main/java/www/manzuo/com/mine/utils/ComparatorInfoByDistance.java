package www.manzuo.com.mine.utils;

import java.util.Comparator;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.mine.domain.LocationModel;

/**
 * Orders located items nearest first from the point given by setParams. An item whose geo
 * ("lat,lon") is missing or unreadable goes after all the others.
 */
public class ComparatorInfoByDistance<T extends LocationModel> implements Comparator<T> {
	private double latitude;
	private double longitude;

	public void setParams(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int compare(T a, T b) {
		return Double.compare(distance(a), distance(b));
	}

	private double distance(T item) {
		String geo = item == null ? null : item.getGeo();
		if (geo == null) {
			return Double.MAX_VALUE;
		}
		String[] pt = geo.split(",");
		if (pt.length != 2) {
			return Double.MAX_VALUE;
		}
		try {
			return ManzuoApp.getDistance(Double.parseDouble(pt[0].trim()), Double.parseDouble(pt[1].trim()),
					latitude, longitude);
		} catch (NumberFormatException e) {
			return Double.MAX_VALUE;
		}
	}
}
