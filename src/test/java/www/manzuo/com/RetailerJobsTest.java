/*
 * Follows one deal from the home list to its retailer screen, then on through dialing, SMS, the
 * branch map and a route search. It uses AppDriver's static helpers and DealJobsTest's pager
 * helpers. Each step taps a control, takes the next started activity or outside intent, and checks
 * what it shows. The @After hook closes AppDriver between tests.
 */
package www.manzuo.com;

import static org.junit.Assert.*;
import static www.manzuo.com.AppDriver.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.amap.mapapi.map.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import www.manzuo.com.route.RouteDetailActivity;
import www.manzuo.com.route.RouteToRetailerActivity;

/** A deal's retailer branches, their map and the route to one, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceGeocoder.class)
public class RetailerJobsTest {

	@After
	public void close() {
		AppDriver.close();
	}

	@Test
	public void branchesCallSmsMapAndRoute() throws Exception {
		IndexActivity home = startHome();
		locationOn();
		ListView list = DealJobsTest.homeList(home);
		// The scan starts at row 2, and the pager position is row - 2, so rows 0 and 1 of the home
		// list have no pager page. Example: the hotpot deal at row 5 is page 3. The loop has no
		// bound of its own.
		int row = 2;
		while (!texts(list.getAdapter().getView(row, null, list)).contains("老北京铜锅涮肉")) {
			row++;
		}
		Screens.tapItem(list, null, row);
		ViewPager pager = DealJobsTest.pager(next());
		int pos = row - 2;
		waitFor(() -> DealJobsTest.loaded(pager, pos));
		Screens.tap(pager.findViewWithTag(pos).findViewById(R.id.retailer_detail));
		Activity retailer = next();
		LinearLayout branches = (LinearLayout) retailer.findViewById(R.id.product_item_retailer_list);
		// texts gives one line per visible text with a trailing newline, so both branches' name,
		// address and phone must appear exactly and in this order.
		assertEquals("聚宝源铜锅涮肉(朝阳店)\n朝阳区三里屯路12号\n010-65001001\n聚宝源铜锅涮肉(海淀店)\n海淀区中关村大街8号\n010-62001001\n",
				texts(branches));

		View first = branches.getChildAt(0);
		LinearLayout phones = (LinearLayout) first.findViewById(R.id.telephone_group);
		// The phone's tap target is the last child of the telephone group; it yields a dial
		// intent, not a call.
		Screens.tap(phones.getChildAt(phones.getChildCount() - 1));
		Intent dial = nextIntent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-65001001", dial.getData().toString());
		Screens.tap(first.findViewById(R.id.product_retail_name_sms));
		Intent sms = nextIntent();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("商户名称：聚宝源铜锅涮肉(朝阳店)，地址：朝阳区三里屯路12号，电话：010-65001001", sms.getStringExtra("sms_body"));

		// the second branch's map icon: its pin is the current one, among both
		Screens.tap(branches.getChildAt(2).findViewById(R.id.map));
		Activity map = next();
		assertEquals(RetailMapActivity.class, map.getClass());
		// Three overlays: the map holds pins for both branches, the current one included.
		assertEquals(3, ((MapView) map.findViewById(R.id.retail_map_view)).getOverlays().size());
		assertEquals("2 / 2", DealJobsTest.text(map, R.id.retail_map_page));
		assertEquals("海淀区中关村大街8号", DealJobsTest.text(map, R.id.retail_map_address));
		// The page label reads 2 / 2 on the second branch, and prev moves to the first branch's
		// address.
		Screens.tap(map.findViewById(R.id.retail_map_page_prev));
		assertEquals("朝阳区三里屯路12号", DealJobsTest.text(map, R.id.retail_map_address));

		Screens.tap(map.findViewById(R.id.retail_map_btn_route));
		Activity route = next();
		assertEquals(RouteToRetailerActivity.class, route.getClass());
		assertEquals("聚宝源铜锅涮肉(朝阳店)", DealJobsTest.text(route, R.id.autotextview_roadsearch_goals));
		// the route detail before any search has nothing to show
		Screens.tap(route.findViewById(R.id.route_detail_mode));
		// Route detail before any search shows nothing and leaves the route screen open.
		assertFalse(route.isFinishing());
		giveFix(39.9087, 116.3975);
		// Once the fix arrives, the start field reads 当前位置.
		waitFor(() -> "当前位置".equals(DealJobsTest.text(route, R.id.autotextview_roadsearch_start)));
		Screens.tap(route.findViewById(R.id.imagebtn_roadsearch_search));
		Activity detail = next();
		assertEquals(RouteDetailActivity.class, detail.getClass());
		// one straight drive from the fix to the branch, 4.2 km
		assertEquals("从当前位置到聚宝源铜锅涮肉(朝阳店)全程约4.2公里", DealJobsTest.text(detail, R.id.route_distance));
		ListView steps = (ListView) detail.findViewById(R.id.listview_route_detail);
		// Three steps, the last naming the branch as the goal.
		assertEquals(3, steps.getAdapter().getCount());
		assertTrue(texts(steps.getAdapter().getView(2, null, steps)).contains("聚宝源铜锅涮肉(朝阳店)"));

		// "map" draws the route over the map, the search bar out of the way
		Screens.tap(detail.findViewById(R.id.route_map_mode));
		// Map mode works on the route screen below the detail screen. The wait holds until its
		// search bar is gone, and the route overlay is the last one drawn.
		waitFor(() -> route.findViewById(R.id.RelativeLayout_roadsearch_top).getVisibility() == View.GONE);
		MapView routeMap = (MapView) route.findViewById(R.id.route_MapView);
		assertTrue(routeMap.getOverlays().get(routeMap.getOverlays().size() - 1) instanceof com.amap.mapapi.map.RouteOverlay);
	}
}
