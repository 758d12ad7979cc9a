/*
 * Starts each screen from the home screen with an explicit Intent, after setting the app state or
 * extras it reads, then polls shown text until the server's data has arrived. Lists are located by
 * visible content with a recursive search, because one screen can hold several lists on pager
 * pages or hidden frames. Location-based screens get their GPS fix repeatedly while the test
 * waits.
 */
package www.manzuo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.concurrent.Callable;

import com.amap.mapapi.map.MapView;

import www.manzuo.com.mine.domain.CinemaDesc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens nothing in the code opens, started by an explicit Intent (with the state
 * or extras they read) from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UnopenedScreensTest {

	private final Screens screens = new Screens();

	/**
	 * System properties are global to the JVM, so the page size one test sets is cleared before
	 * the next test runs.
	 */
	@After
	public void pageSize() {
		System.clearProperty("stubserver.pagesize");
		screens.close();
	}

	private IndexActivity home() throws Exception {
		return screens.home();
	}

	private void waitForTexts(final View v, final String shown) throws Exception {
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(v).contains(shown);
			}
		});
	}

	/** The visible list that shows the text. */
	private static ListView listShowing(View v, String text) {
		// Depth first, skipping any subtree whose root is not VISIBLE, so lists on hidden pages or
		// frames are never returned. The first match in child order wins, and null means none was
		// found.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof ListView && Screens.texts(v).contains(text))
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = listShowing(((ViewGroup) v).getChildAt(i), text);
				if (l != null)
					return l;
			}
		return null;
	}

	@Test
	public void productListShowsAPromotionTypePagesAndOpensADeal() throws Exception {
		// A page of 3 makes the more button load a second page.
		System.setProperty("stubserver.pagesize", "3");
		IndexActivity home = home();
		// These indexes choose which channel and promotion type the list screen requests.
		ManzuoApp.app.curChannelIndex = 0;
		ManzuoApp.app.curPromotionTypeIndex = 2;
		home.startActivity(new Intent(home, ProductListActivity.class));
		ProductListActivity screen = screens.waitForScreen(ProductListActivity.class);
		waitForTexts(screen.getWindow().getDecorView(), "欢唱量贩KTV");
		ListView leisure = listShowing(screen.getWindow().getDecorView(), "欢唱量贩KTV");
		// The more button is a footer row, so footers are subtracted to count deals: 3, the page
		// size.
		assertEquals(3, leisure.getAdapter().getCount() - leisure.getFooterViewsCount());
		assertTrue(Screens.texts(leisure).contains("星光国际影城 2D电影票1张\n"));
		assertTrue(!Screens.texts(leisure).contains("银河影城"));

		Screens.tap(leisure.findViewById(R.id.d_btn_more));
		// 银河影城 is absent before the tap and appears only with the second page.
		waitForTexts(leisure, "银河影城 3D电影票1张");

		screens.clickItem(leisure, "城市电玩城 100枚游戏币");
		ProductActivity deal = screens.waitForScreen(ProductActivity.class);
		waitForTexts(deal.getWindow().getDecorView(), "城市电玩城");
	}

	@Test
	public void nearListsTheDealsNearAFixWithItsPagerAndMap() throws Exception {
		IndexActivity home = home();
		home.startActivity(new Intent(home, NearActivity.class));
		final NearActivity near = screens.waitForScreen(NearActivity.class);
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.91);
		fix.setLongitude(116.40);
		final LocationManager lm = (LocationManager) near.getSystemService(Context.LOCATION_SERVICE);
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The fix is sent on every poll, because the screen may start listening after the
				// test starts and a single early fix would then be missed.
				shadowOf(lm).simulateLocation(fix);
				return Screens.texts(near).contains("老北京");
			}
		});
		ListView all = listShowing(near.getWindow().getDecorView(), "老北京");
		assertTrue(Screens.texts(all).startsWith("意式菲力牛排单人套餐\n"));

		((ViewPager) near.findViewById(R.id.product_list_viewpager)).setCurrentItem(1);
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Page 1 shows a different list object; the wait ends once that visible list holds
				// the deal.
				ListView food = listShowing(near.getWindow().getDecorView(), "老北京");
				return food != null && food != all;
			}
		});
		String food = Screens.texts(listShowing(near.getWindow().getDecorView(), "老北京"));
		// The second page holds the food deal and leaves out the KTV deal.
		assertTrue(food.contains("意式菲力牛排单人套餐") && !food.contains("欢唱量贩KTV"));

		Screens.tap(near.findViewById(R.id.near_tomap));
		screens.idle();
		assertEquals(View.VISIBLE, near.findViewById(R.id.mapFrameLayout).getVisibility());
		// The map frame becomes visible and carries at least one overlay.
		assertTrue(((MapView) near.findViewById(R.id.product_list_map_view)).getOverlays().size() > 0);
	}

	@Test
	public void movieDealShowsACinemaDealAndBuyLeadsToCheckout() throws Exception {
		IndexActivity home = home();
		// Loads cinema c1 first so that getCinemaDesc has it; its first product becomes the deal
		// shown.
		ManzuoApp.app.downCinemaDesc("c1");
		CinemaDesc cinema = ManzuoApp.app.getCinemaDesc("c1");
		Intent intent = new Intent(home, MovieDealActivity.class);
		intent.putExtra("CinemaDesc", cinema);
		intent.putExtra("Product", cinema.getProducts().getProducts().get(0));
		home.startActivity(intent);
		final MovieDealActivity deal = screens.waitForScreen(MovieDealActivity.class);
		// Before any fix the distance reads 无法定位.
		assertTrue(Screens.texts(deal).contains("星光国际影城\n无法定位\n星光影城2D\n80 元\n35 元\n"));
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.91);
		fix.setLongitude(116.40);
		final LocationManager lm = (LocationManager) deal.getSystemService(Context.LOCATION_SERVICE);
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(lm).simulateLocation(fix);
				// (?s) lets .* cross the newlines of the joined text; the fix at 39.91, 116.40
				// must give a distance of 6.x km.
				return Screens.texts(deal).matches("(?s).*距离：6\\.\\d公里.*");
			}
		});
		Screens.tap(deal.findViewById(R.id.buyButton));
		DealActivity checkout = screens.waitForScreen(DealActivity.class);
		// Buy opens checkout with the cinema product's unit price of 35.
		assertTrue(Screens.texts(checkout).contains("提交订单\n商品名称：\n星光影城2D\n单价：\n￥35\n"));
	}
}
