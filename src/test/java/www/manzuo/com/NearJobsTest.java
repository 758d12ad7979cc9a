/*
 * Drives the nearby-deals screen through AppDriver's static helpers, then checks it from several
 * sides. openNearby starts the home screen with location on, taps the nearby button, gives a fix
 * at LAT/LON and waits until the list holds deals. The tests check the list's distance order, its
 * paging footer, a two-level category filter, the map pins and the deal pager's second page. deals
 * reaches through the footer wrapper to the SearchListAdapter's list. assertByDistance measures
 * every deal from the same fix that openNearby gives.
 */
package www.manzuo.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static www.manzuo.com.AppDriver.*;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.amap.mapapi.map.MapView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import www.manzuo.com.mine.domain.SimpleProduct;
import www.manzuo.com.mine.location.MyPoiOverlay;

/** Nearby deals, from the home screen's nearby button with a location fix. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceGeocoder.class)
public class NearJobsTest {

	/**
	 * JUnit runs this after each test, also after a failed one, so one test's screens and driver
	 * state don't carry into the next.
	 */
	@After
	public void close() {
		AppDriver.close();
	}
	/**
	 * The fix openNearby gives is also the origin assertByDistance measures from. If the two
	 * differ, the order check compares against a point the screen never saw.
	 */
	static final double LAT = 39.9087, LON = 116.3975;

	@Test
	public void nearbyDealsByDistanceNarrowedByCategoryOnTheMapAndOpened() throws Exception {
		NearSortActivity near = openNearby();
		ListView list = (ListView) near.findViewById(R.id.lv_near_product_list);
		// This checks the location line for the fix, with the geocoder shadow from @Config in
		// place.
		assertEquals("北京市东城区东长安街", DealJobsTest.text(near, R.id.current_location));
		assertByDistance(deals(list));
		// 15 nearest branches on the first page, their deals once each
		assertEquals(7, deals(list).size());

		// the first page's footer loads the second
		View more = near.findViewById(R.id.btn_more);
		// The footer shows while another page can be loaded. After the second page arrives it is
		// gone, and the combined 8 deals must still be in distance order.
		assertEquals(View.VISIBLE, more.getVisibility());
		Screens.tap(more);
		waitFor(() -> deals(list).size() == 8);
		assertByDistance(deals(list));
		assertEquals(View.GONE, more.getVisibility());

		// a category narrows the list: 美食, then its sub-category 火锅
		waitFor(() -> near.pca != null);
		Screens.tap(near.findViewById(R.id.iv_select_class));
		// The category lists sit in a popup window outside the activity's view tree, so they are
		// read from Robolectric's latest popup window for the application.
		View cats = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		click((ListView) cats.findViewById(R.id.par_categorie), "美食", R.id.par_name);
		click((ListView) cats.findViewById(R.id.sub_categorie), "火锅", R.id.par_name);
		// 美食 and then 火锅 leave one deal of the eight.
		waitFor(() -> deals(list).size() == 1);
		assertEquals("老北京铜锅涮肉双人套餐", deals(list).get(0).getTitle());

		Screens.tap(near.findViewById(R.id.near_tomap));
		MapView map = (MapView) near.findViewById(R.id.near_map_view);
		assertEquals(View.VISIBLE, near.findViewById(R.id.fl_map).getVisibility());
		// the own position, then its two branches
		assertEquals(3, map.getOverlays().size());
		// Overlay 2 holds the branch pins; index 0 is not used here.
		MyPoiOverlay pin = (MyPoiOverlay) map.getOverlays().get(2);
		// The pin's geo point is projected to screen pixels so the tap can hit it. Tapping 2
		// pixels above that point keeps the tap on the marker rather than exactly at its anchor.
		android.graphics.Point px = map.getProjection().toPixels(pin.poiItems.get(0).getPoint(), null);
		DealJobsTest.tap(map, px.x, px.y - 2);
		// The popup is added as the map's last child, so it is read from there.
		android.view.ViewGroup popup = (android.view.ViewGroup) map.getChildAt(map.getChildCount() - 1);
		assertTrue(texts(popup).contains(pin.poiItems.get(0).getTitle()));
		// Child 1 of the popup opens the deal as a ProductActivity.
		Screens.tap(popup.getChildAt(1));
		Activity pinned = next();
		assertEquals(ProductActivity.class, pinned.getClass());
		assertTrue(Screens.texts(pinned).contains("老北京铜锅涮肉双人套餐"));
		pinned.finish();
		// The idle after finish gives the main looper a turn before the nearby screen is used
		// again.
		idle();
		Screens.tap(near.findViewById(R.id.near_tolist));

		// The filter still holds, so row 0 is the hotpot deal, and the pager opened from it starts
		// on that deal.
		Screens.tapItem(list, null, 0);
		ProductActivity2 deal = (ProductActivity2) next();
		ViewPager pager = DealJobsTest.pager(deal);
		waitFor(() -> DealJobsTest.loaded(pager, 0));
		assertTrue(texts(pager.findViewWithTag(0)).contains("老北京铜锅涮肉双人套餐"));
	}

	@Test
	public void dealPagerLoadsTheNextNearbyPageAtItsEnd() throws Exception {
		NearSortActivity near = openNearby();
		ListView list = (ListView) near.findViewById(R.id.lv_near_product_list);
		Screens.tapItem(list, null, 0);
		ProductActivity2 deal = (ProductActivity2) next();
		ViewPager pager = DealJobsTest.pager(deal);
		int last = pager.getAdapter().getCount() - 1;
		View more = deal.findViewById(R.id.more);
		assertEquals(View.GONE, more.getVisibility());
		// Pages are stepped one at a time, each followed by an idle, so each page's load runs as
		// it would while swiping.
		for (int i = 1; i <= last; i++) {
			pager.setCurrentItem(i);
			idle();
		}
		waitFor(() -> DealJobsTest.loaded(pager, last));
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals(7, last + 1);
		Screens.tap(more);
		waitFor(() -> pager.getAdapter().getCount() == 8);
		assertEquals(View.GONE, more.getVisibility());
		pager.setCurrentItem(7);
		waitFor(() -> DealJobsTest.loaded(pager, 7));
		assertTrue(texts(pager.findViewWithTag(7)).contains("银河影城 3D电影票1张"));
	}

	@Test
	public void withoutALocationFixTheScreenSaysSo() throws Exception {
		IndexActivity home = startHome();
		locationOff();
		Screens.tap(home.findViewById(R.id.btn_photo));
		NearSortActivity near = (NearSortActivity) next();
		waitFor(() -> ShadowToast.showedToast(near.getString(R.string.no_current_location)));
		waitFor(() -> near.findViewById(R.id.iv_noDataListBack).getVisibility() == View.VISIBLE);
	}

	static NearSortActivity openNearby() throws Exception {
		IndexActivity home = startHome();
		locationOn();
		Screens.tap(home.findViewById(R.id.btn_photo));
		NearSortActivity near = (NearSortActivity) next();
		// tick(200) runs after the nearby screen opens and before the fix is given.
		tick(200);
		giveFix(LAT, LON);
		ListView list = (ListView) near.findViewById(R.id.lv_near_product_list);
		// The null check must come first: deals casts the adapter, so calling it on a null adapter
		// would throw instead of letting the wait retry.
		waitFor(() -> list.getAdapter() != null && deals(list).size() > 0);
		return near;
	}

	/**
	 * The list's adapter is a HeaderViewListAdapter wrapping a SearchListAdapter. If either type
	 * changes, these casts throw ClassCastException.
	 */
	static List<SimpleProduct> deals(ListView list) {
		return ((www.manzuo.com.mine.adapter.SearchListAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter())
				.getWrappedAdapter()).getList();
	}

	/**
	 * Distances must not decrease; equal neighbours pass. last starts at 0, so the first deal
	 * always passes. For example, 0.3, 0.3, 1.2 passes, while 1.2 followed by 0.8 fails with the
	 * second deal's title as the message. A lat or lon that isn't a number makes parseDouble
	 * throw.
	 */
	static void assertByDistance(List<SimpleProduct> deals) {
		double last = 0;
		for (SimpleProduct p : deals) {
			double d = ManzuoApp.getDistance(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLon()), LAT, LON);
			assertTrue(p.getTitle(), d >= last);
			last = d;
		}
	}

	/** Taps the row whose text view shows the name. */
	static void click(ListView lv, String name, int textId) {
		// Each row is built fresh with getView(i, null, lv), and its text under textId must equal
		// the name exactly. The first match is tapped and idled; when no row matches, the test
		// fails with the name. A row without a TextView under textId makes this line throw.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (name.equals(((android.widget.TextView) row.findViewById(textId)).getText().toString())) {
				Screens.tapItem(lv, row, i);
				idle();
				return;
			}
		}
		fail(name);
	}
}
