package www.manzuo.com.mine.domain;

import android.content.Context;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapView;

import java.util.ArrayList;
import java.util.List;

import www.manzuo.com.R;
import www.manzuo.com.mine.location.MyPoiOverlay;

/**
 * A location fix with its city and street, as ApsGetLocation reports it.
 */
public class ApsLocation {

	private double latitude = 0;
	private double longitude = 0;
	private String cityName = ""; // 城市全名, 如 "北京市"
	private String address = ""; // 街道

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Drops a trailing character equal to the first one of R.string.city; null and one-character
	 * names are returned as they are.
	 */
	public static String getSimpleCityName(String fullName, Context context) {
		if (fullName != null && fullName.length() >= 2) {
			String strCity = context.getResources().getString(R.string.city);
			if (fullName.charAt(fullName.length() - 1) == strCity.charAt(0)) {
				return fullName.substring(0, fullName.length() - 1);
			}
		}
		return fullName;
	}

	/**
	 * Pins the own (or long-pressed) position on the map and centres it.
	 */
	public static void printMySelfLocation(GeoPoint point, MapView mapView, Context context) {
		if (point != null) {
			List<PoiItem> poiItems = new ArrayList<PoiItem>();
			poiItems.add(new PoiItem(String.valueOf(1), point, "", ""));
			NearBranch nearBranch = new NearBranch();
			nearBranch.setName("###***");
			MyPoiOverlay myLocationPoiOverlay = new MyPoiOverlay(context, context.getResources().getDrawable(
					R.drawable.position_icon), poiItems, nearBranch, null);
			myLocationPoiOverlay.addToMap(mapView);
			mapView.getController().setCenter(point);
		}
	}
}
