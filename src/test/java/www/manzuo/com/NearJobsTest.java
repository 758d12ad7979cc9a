package www.manzuo.com;

import static org.junit.Assert.*;
import static www.manzuo.com.AppDriver.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceGeocoder.class)
public class NearJobsTest {

	@Test
	public void nearbyDeals() throws Exception {
		IndexActivity home = startHome();
		locationOn();
		home.findViewById(R.id.btn_photo).performClick();
		Activity near = next();
		tick(300);
		giveFix(39.9087, 116.3975);
		ListView list = (ListView) near.findViewById(R.id.lv_near_product_list);
		try { waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1); } catch (AssertionError e) {
			System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " / " + texts(near.getWindow().getDecorView()));
			android.location.LocationManager lm = (android.location.LocationManager) near.getSystemService(android.content.Context.LOCATION_SERVICE);
			android.location.Criteria c = new android.location.Criteria(); c.setAccuracy(android.location.Criteria.ACCURACY_COARSE); c.setPowerRequirement(android.location.Criteria.POWER_LOW); c.setCostAllowed(true);
			System.out.println("BEST " + lm.getBestProvider(c, true) + " " + lm.getProviders(true) + " city=" + ManzuoApp.app.userInfo.getLocation().getLatitude());
			for (String f : new String[]{"cityName","city","street","geoLatitude"}) { java.lang.reflect.Field fl = NearSortActivity.class.getDeclaredField(f); fl.setAccessible(true); System.out.println(f + "=" + fl.get(near)); }
			System.out.println(new android.location.Geocoder(near).getFromLocation(39.9, 116.4, 3));
			throw e; }
		System.out.println("NEAR: " + texts(near.getWindow().getDecorView()));
		near.findViewById(R.id.iv_select_class).performClick();
		idle();
		System.out.println("CATS: " + texts(near.findViewById(R.id.par_categorie).getRootView()));
	}
}
