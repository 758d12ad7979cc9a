/*
 * Formats the distance between a target coordinate and a reference coordinate as localized text,
 * using string resources from a Context. That Context must be set through init on the shared
 * instance before any getDistanceText call. Each overload computes the distance with
 * ManzuoApp.getDistance and picks the kilometre or metre format. The overloads differ in where the
 * coordinates come from and in whether a distance label is prefixed.
 */
package www.manzuo.com.mine.utils;

import android.content.Context;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.R;

public class Distance{
    /**
     * Created eagerly, so instance() never returns null, but mContext stays null until init runs.
     */
    private static Distance distance=new Distance();
    
    private Distance(){};
    
    public static Distance instance(){
        return distance;
    }
    //使用前需要调用该方法进行初始化。
	private Context mContext;
	public void init(Context mContext){
		this.mContext=mContext;
	}
	/**
	 * 根据当前位置和目标位置计算距离
	 * @param cinemaGeo
	 * @return
	 */
	public String getDistanceText(String cinemaGeo,double geoLatitude ,double geoLongitude) {
		String r = "";
		String distanceText = "";
		if(mContext==null){
		    throw new RuntimeException("没有进行初始化,请先调用init(Context mContext),进行初始化");
		}
		// cinemaGeo is expected as "latitude,longitude". Any other number of parts, or a zero user
		// latitude or longitude, falls through to the no-location text.
		String[] cinema_pt = cinemaGeo.split(",");
		if (cinema_pt.length == 2) {
			double latitude = Double.parseDouble(cinema_pt[0]);// 获取纬度
			double longitude = Double.parseDouble(cinema_pt[1]);// 获取经度
			if (geoLatitude != 0
					&& geoLongitude != 0) {
				distanceText = mContext.getText(R.string.distance_tag)
						.toString();
				double dis = ManzuoApp.getDistance(latitude, longitude,
						geoLatitude,
						geoLongitude);
				
				// Distances above 1000 are divided by 1000 for the kilometre format, and others
				// are truncated to int for the metre format: 1500 gives 1.5, while exactly 1000
				// gives 1000 in the metre format.
				r = distanceText
						+ (dis > 1000 ? String.format(mContext.getText(R.string.distance_km_mode_format).toString(),
								dis / 1000) : String.format(mContext.getText(R.string.distance_m_mode_format).toString(),
								(int) dis));
				return r;
			}
		}
		return r = mContext.getText(R.string.no_location).toString();
	}
	/**
	 * Same formatting without the distance label. A non-numeric or null coordinate string throws
	 * from Double.parseDouble before the zero check.
	 */
	public String getDistanceText(String proLatitude , String proLongitude,double mylat ,double mylon) {
        String r = "";
        if(mContext==null){
            throw new RuntimeException("没有进行初始化,请先调用init(Context mContext),进行初始化");
        }
        double latitude = Double.parseDouble(proLatitude);// 获取纬度
        double longitude = Double.parseDouble(proLongitude);// 获取经度
        if (mylat != 0
                && mylon != 0) {
            double dis = ManzuoApp.getDistance(latitude, longitude,
                    mylat,
                    mylon);
            
            r = (dis > 1000 ? String.format(mContext.getText(R.string.distance_km_mode_format).toString(),
                            dis / 1000) : String.format(mContext.getText(R.string.distance_m_mode_format).toString(),
                            (int) dis));
            return r;
                
        }else{
            return r = mContext.getText(R.string.no_location).toString();
        }
    }

	public String getDistanceText(String lat, String lon) {
		String r;
		if (mContext == null) {
			throw new RuntimeException("没有进行初始化,请先调用init(Context mContext),进行初始化");
		}
		double latitude = Double.parseDouble(lat);// 获取纬度
		double longitude = Double.parseDouble(lon);// 获取经度
		// The reference point is the user's stored location; if either of its coordinates is 0,
		// the no-location text is returned.
		if (ManzuoApp.app.userInfo.getLocation().getLatitude() != 0
				&& ManzuoApp.app.userInfo.getLocation().getLongitude() != 0) {
			double dis = ManzuoApp.getDistance(latitude, longitude,
					ManzuoApp.app.userInfo.getLocation().getLatitude(),
					ManzuoApp.app.userInfo.getLocation().getLongitude());

			r = (dis > 1000 ? String.format(mContext.getText(
					R.string.distance_km_mode_format).toString(),
					dis / 1000) : String.format(mContext.getText(
					R.string.distance_m_mode_format).toString(), (int) dis));
			return r;

		} else {
			return r = mContext.getText(R.string.no_location).toString();
		}
	}
}
