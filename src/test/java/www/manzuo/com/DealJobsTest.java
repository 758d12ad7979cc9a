package www.manzuo.com;

import static org.junit.Assert.*;
import static www.manzuo.com.AppDriver.*;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class DealJobsTest {

	@Test
	public void dealFromHomeList() throws Exception {
		IndexActivity home = startHome();
		ListView list = (ListView) home.findViewById(R.id.index_listview_content);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		ProductActivity2 deal = (ProductActivity2) next();
		ViewGroup parent = (ViewGroup) deal.findViewById(R.id.viewPagerParent);
		ViewPager pager = (ViewPager) parent.getChildAt(0);
		waitFor(() -> page(pager, 0) != null && ((TextView) page(pager, 0).findViewById(R.id.product_text_timer_value)).getText().length() > 0);
		System.out.println("PAGE0: " + texts(page(pager, 0)));
		System.out.println("TS: " + ManzuoApp.app.svrTime);
		pager.setCurrentItem(1);
		waitFor(() -> page(pager, 1) != null && page(pager, 1).findViewById(R.id.product_contentid).getVisibility() == View.VISIBLE);
		System.out.println("PAGE1: " + texts(page(pager, 1)));
		System.out.println("NUM: " + texts(deal.findViewById(R.id.product_text_page)));
		page(pager, 1).findViewById(R.id.product_detail).performClick();
		Activity web = next();
		System.out.println("WEB: " + texts(web.getWindow().getDecorView()) + " " + org.robolectric.Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.product_item_desc_url)).getLastLoadedUrl());
	}

	@Test
	public void topicFromBanner() throws Exception {
		IndexActivity home = startHome();
		waitFor(() -> home.findViewById(R.id.adv_asg) != null);
		android.widget.AdapterView<?> banner = (android.widget.AdapterView<?>) home.findViewById(R.id.adv_asg);
		banner.performItemClick(null, 0, 0);
		Activity topic = next();
		waitFor(() -> topic.findViewById(R.id.product_list_normal_list) != null && ((ListView) topic.findViewById(R.id.product_list_normal_list)).getCount() > 0);
		System.out.println("TOPIC: " + texts(topic.getWindow().getDecorView()));
		ListView rows = (ListView) topic.findViewById(R.id.product_list_normal_list);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Activity deal = next();
		tick(600);
		System.out.println("TDEAL: " + texts(deal.getWindow().getDecorView()));
		banner.performItemClick(null, 1, 1);
		Activity web = next();
		System.out.println("TWEB: " + texts(web.getWindow().getDecorView()) + " " + org.robolectric.Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.topics_webview)).getLastLoadedUrl());
	}

	@Test
	public void homeMap() throws Exception {
		IndexActivity home = startHome();
		ListView list = (ListView) home.findViewById(R.id.index_listview_content);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		home.findViewById(R.id.index_tomap).performClick();
		Activity map = next();
		com.amap.mapapi.map.MapView mv = (com.amap.mapapi.map.MapView) map.findViewById(R.id.index_map_view);
		System.out.println("MAP overlays: " + mv.getOverlays().size() + " " + mv.getWidth() + "x" + mv.getHeight());
		com.amap.mapapi.map.Overlay o = mv.getOverlays().get(1);
		com.amap.mapapi.core.GeoPoint gp = ((www.manzuo.com.mine.location.MyPoiOverlay) o).poiItems.get(0).getPoint();
		android.graphics.Point px = mv.getProjection().toPixels(gp, null);
		tap(mv, px.x, px.y - 2);
		System.out.println("POPUP: " + mv.getChildCount() + " " + texts(mv));
		View popup = mv.getChildAt(mv.getChildCount() - 1);
		((ViewGroup) popup).getChildAt(1).performClick();
		Activity deal = next();
		tick(600);
		System.out.println("MDEAL: " + texts(deal.getWindow().getDecorView()));
	}

	static void tap(View v, int x, int y) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static View page(ViewPager pager, int position) {
		return pager.findViewWithTag(position);
	}
}
