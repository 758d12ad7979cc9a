/*
 * Drives the app through Robolectric from the home screen to check four journeys: swiping a deal's
 * detail pages, the home banner's topics, the home map's pins, and which buy button a deal shows.
 * The static AppDriver helpers (startHome, next, waitFor, texts, idle) hold the driver state the
 * tests share, and close() releases it after every test. The package-level helpers homeList,
 * pager, loaded and timer read the deal pager's pages by their position tag; JobSteps reuses
 * loaded.
 */
package www.manzuo.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static www.manzuo.com.AppDriver.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.map.MapView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.location.MyPoiOverlay;
import www.manzuo.com.mine.widget.BuyImageView;

/** Deal detail, topics and the home map, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class DealJobsTest {

	/**
	 * JUnit runs this after every test, failed ones too, so no test starts on screens an earlier
	 * one left open.
	 */
	@After
	public void close() {
		AppDriver.close();
	}

	@Test
	public void dealFromHomeListSwipesAndOpensItsWebDetail() throws Exception {
		ListView list = homeList(startHome());
		// The row at position 2 is built by the adapter itself, so its texts match what the tap on
		// the next line opens.
		String first = texts(list.getAdapter().getView(2, null, list));
		Screens.tapItem(list, null, 2);
		ProductActivity2 deal = (ProductActivity2) next();
		ViewPager pager = pager(deal);
		// A page counts as ready only when its content panel shows and its countdown has ticked at
		// least once. Until then the timer text is empty and the format check below would fail.
		waitFor(() -> loaded(pager, 0) && timer(pager, 0).length() > 0);
		String page = texts(pager.findViewWithTag(0));
		// The first text of the row is the deal's title. If the row held one text only, indexOf
		// would give -1 and substring would throw.
		String title = first.substring(0, first.indexOf('\n'));
		assertTrue(page, page.contains(title) && page.contains("人已购买") && page.contains("立即购买"));
		// The countdown is two digits per unit, for example "00天05小时30分00秒".
		assertTrue(timer(pager, 0), timer(pager, 0).matches("\\d\\d天\\d\\d小时\\d\\d分\\d\\d秒"));
		// The indicator reads current page over the number of deals the pager holds, counted from
		// 1.
		assertEquals("1/8", text(deal, R.id.product_text_page));
		assertTrue("the session synchronised the clock", ManzuoApp.app.svrTime > 0);
		// The deal's picture loads after its text, so the test waits separately for the bitmap.
		waitFor(() -> ((BuyImageView) pager.findViewWithTag(0).findViewById(R.id.product_item_img)).getBitmap() != null);

		pager.setCurrentItem(1);
		// Each page loads its own deal only when it is reached, so page 1 has to be awaited again.
		waitFor(() -> loaded(pager, 1));
		assertEquals("2/8", text(deal, R.id.product_text_page));
		// A different deal is on page 1, so the first deal's title must not show there.
		assertFalse(texts(pager.findViewWithTag(1)).contains(title));
		Screens.tap(pager.findViewWithTag(1).findViewById(R.id.product_detail));
		Activity web = next();
		// The shadow reports the URL the WebView was last told to load, without any page being
		// fetched.
		String url = shadowOf((WebView) web.findViewById(R.id.product_item_desc_url)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://mp.dealhub.example/china/desc.html?id="));
	}

	@Test
	public void bannerTopicsOpenTheirDealListOrWebPage() throws Exception {
		IndexActivity home = startHome();
		// The banner is added to the home screen only after its data arrives.
		waitFor(() -> home.findViewById(R.id.adv_asg) != null);
		AdapterView<?> banner = (AdapterView<?>) home.findViewById(R.id.adv_asg);
		// a touch that a parent takes over ends in a cancel; the banner slides on afterwards
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		idle();
		int before = banner.getSelectedItemPosition();
		// The banner must move on by itself from the slot it held after the cancel.
		waitFor(() -> banner.getSelectedItemPosition() != before);
		Screens.tapItem(banner, null, 0);
		Activity topic = next();
		assertEquals(TopicsListActivity.class, topic.getClass());
		waitFor(() -> topic.findViewById(R.id.product_list_normal_list) != null
				&& ((ListView) topic.findViewById(R.id.product_list_normal_list)).getCount() > 0);
		ListView rows = (ListView) topic.findViewById(R.id.product_list_normal_list);
		// Topic 0 opens a deal list whose title comes from the topic.
		assertEquals("北京周末精选", text(topic, R.id.topics_title));
		String row = texts(rows.getAdapter().getView(0, null, rows));
		Screens.tapItem(rows, null, 0);
		Activity deal = next();
		assertEquals(ProductActivity.class, deal.getClass());
		// The deal screen must show the first text of the tapped row, its title.
		assertTrue(texts(deal.getWindow().getDecorView()).contains(row.substring(0, row.indexOf('\n'))));

		Screens.tapItem(banner, null, 1);
		Activity web = next();
		assertEquals(TopicsWebActivity.class, web.getClass());
		assertEquals("新用户指南", text(web, R.id.topics_title));
		assertEquals("http://mp.dealhub.example/china/guide.html",
				shadowOf((WebView) web.findViewById(R.id.topics_webview)).getLastLoadedUrl());
		// type 3 goes by its target: movie tickets, then the recommended apps
		web.finish();
		// Each topic screen is finished before the next banner tap, so next() returns the screen
		// that tap opens.
		Screens.tapItem(banner, null, 2);
		Activity movies = next();
		assertEquals(MovieTicketActivity.class, movies.getClass());
		movies.finish();
		Screens.tapItem(banner, null, 3);
		assertEquals(AppActivity.class, next().getClass());
	}

	@Test
	public void homeMapPinsOpenTheirDeal() throws Exception {
		IndexActivity home = startHome();
		// The map shows one pin per listed deal, so the home list has to be loaded before the map
		// is opened.
		homeList(home);
		Screens.tap(home.findViewById(R.id.index_tomap));
		Activity map = next();
		MapView mv = (MapView) map.findViewById(R.id.index_map_view);
		// the own-position overlay, then one pin per retailer of each listed deal
		assertTrue(mv.getOverlays().size() > 8);
		// Index 0 is the own-position overlay, so index 1 holds the first deal's pins.
		MyPoiOverlay pin = (MyPoiOverlay) mv.getOverlays().get(1);
		android.graphics.Point px = mv.getProjection().toPixels(pin.poiItems.get(0).getPoint(), null);
		// The tap lands 2 px above the pin's geographic point, projected to screen pixels.
		tap(mv, px.x, px.y - 2);
		// The popup is the view the tap added last to the MapView.
		ViewGroup popup = (ViewGroup) mv.getChildAt(mv.getChildCount() - 1);
		String title = pin.poiItems.get(0).getTitle();
		assertTrue(texts(popup).contains(title));
		// The popup's second child opens the deal.
		Screens.tap(popup.getChildAt(1));
		Activity deal = next();
		assertEquals(ProductActivity.class, deal.getClass());
		assertTrue(texts(deal.getWindow().getDecorView()).contains(title));
	}

	@Test
	public void buyButtonFollowsStockAndFlashSaleStart() throws Exception {
		startServer();
		// Flag "0" shows the buy button and "1" the sold-out one, when no flash-sale time is set.
		assertEquals(R.id.buy_button, shownButton(deal("0", "")));
		assertEquals(R.id.nobuy_button, shownButton(deal("1", "")));
		long now = System.currentTimeMillis();
		// Nothing has synchronised the clock yet, so svrTime is still 0.
		assertEquals(0, ManzuoApp.app.svrTime);
		// A sale that starts an hour from now shows the not-started button.
		assertEquals(R.id.button_nostart, shownButton(deal("0", time(now + 3600000))));
		// a flash sale first sets the clock by the server's
		waitFor(() -> ManzuoApp.app.svrTime > 0);
		// Once the clock is synchronised, a sale that started an hour ago can be bought.
		assertEquals(R.id.buy_button, shownButton(deal("0", time(now - 3600000))));
	}

	private static Product deal(String flag, String skTime) {
		Product p = new Product();
		p.setId("1001");
		p.setMultipagetitle("测试团购");
		p.setFlag(flag);
		p.setHassub("1");
		p.setSkTime(skTime);
		// The deal ends 86400000 ms, one day, from now, so only its flag and sale start decide the
		// button.
		p.setEndTime(time(System.currentTimeMillis() + 86400000L));
		return p;
	}

	private static String time(long t) {
		// Uses the default time zone, so a value reads like "2024-01-02 15:04:05" in local time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	/** Opens the deal as a notification or topic does and says which of the three buttons shows. */
	private static int shownButton(Product p) throws Exception {
		// The deal reaches the screen through the app's curProduct field and not through the
		// intent. The "recommond" extra picks that path.
		ManzuoApp.app.curProduct = p;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("type", "recommond");
		// setup() takes the activity through create, start and resume before the buttons are read.
		Activity a = Robolectric.buildActivity(ProductActivity.class, i).setup().get();
		idle();
		// Stays 0 if no button shows. The assertion fails if a second one is visible.
		int shown = 0;
		for (int id : new int[] { R.id.buy_button, R.id.nobuy_button, R.id.button_nostart }) {
			if (a.findViewById(id).getVisibility() == View.VISIBLE) {
				assertEquals("one button at a time", 0, shown);
				shown = id;
			}
		}
		a.finish();
		return shown;
	}

	static ListView homeList(IndexActivity home) throws Exception {
		ListView list = (ListView) home.findViewById(R.id.index_listview_content);
		// More than 3 rows are needed because the tests tap position 2.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		return list;
	}

	static ViewPager pager(Activity deal) {
		// The pager is the first child of its parent layout.
		return (ViewPager) ((ViewGroup) deal.findViewById(R.id.viewPagerParent)).getChildAt(0);
	}

	/** The page at the position shows its full detail. */
	static boolean loaded(ViewPager pager, int position) {
		// Each page view is tagged with its position.
		View page = pager.findViewWithTag(position);
		return page != null && page.findViewById(R.id.product_contentid).getVisibility() == View.VISIBLE;
	}

	static String timer(ViewPager pager, int position) {
		return ((TextView) pager.findViewWithTag(position).findViewById(R.id.product_text_timer_value)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void tap(View v, int x, int y) {
		long t = android.os.SystemClock.uptimeMillis();
		// The up event comes 50 ms after the down event at the same point, so the view sees a
		// single tap. idle() then runs what the tap posted.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
