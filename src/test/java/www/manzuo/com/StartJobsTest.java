/*
 * Drives the app end to end under Robolectric: each test launches from the launcher through a
 * Screens helper, clicks rows, buttons and popups as a user would, and then polls the shown text
 * until the server's replies have redrawn the screen. JUnit makes a new test instance for each
 * method, so each test gets its own helper, and the After hook closes it. Tests that need other
 * catalogue data copy the server's data directory, change the copy and start the server on it
 * before launching.
 */
package www.manzuo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start, the city list, the home deal list and exit, from Main through the screens' own buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	private final Screens screens = new Screens();

	/**
	 * JUnit runs this after every test, also after a failed assertion, so the helper is closed in
	 * every case.
	 */
	@After
	public void close() {
		screens.close();
	}

	/**
	 * Clicks the row showing the name, then waits for the home screen and returns that instance.
	 */
	private IndexActivity pickCity(Activity cityScreen, String name) throws Exception {
		screens.clickItem((ListView) cityScreen.findViewById(R.id.city_listview), name);
		return screens.waitForScreen(IndexActivity.class);
	}

	/**
	 * Polls until the whole screen text contains shown and, unless gone is null, no longer
	 * contains gone. The second check matters after a filter: the old rows can still hold the
	 * wanted text, so the wait also needs a text that only the old list had to vanish.
	 */
	private void waitForTexts(final Activity a, final String shown, final String gone) throws Exception {
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String t = Screens.texts(a);
				return t.contains(shown) && (gone == null || !t.contains(gone));
			}
		});
	}

	@Test
	public void firstStartListsCitiesAndPickingOneOpensItsHome() throws Exception {
		Activity cities = screens.launch();
		assertTrue(cities instanceof SelectCityActivity);
		// Texts are joined row by row with newlines, so this checks the heading and the order of
		// the four cities together.
		assertTrue(Screens.texts(cities).contains("全部城市\n北京\n广州\n上海\n深圳\n"));
		assertTrue(cities.findViewById(R.id.MyLetterListView01).isShown());
		// The filter runs as the field changes, leaving exactly the two rows asserted below.
		Screens.type(cities.findViewById(R.id.select_city_edit), "sh");
		assertEquals("上海\n深圳\n", Screens.texts(cities.findViewById(R.id.city_listview)));
		// Clears the filter so that the pick below runs on the full list.
		Screens.type(cities.findViewById(R.id.select_city_edit), "");

		IndexActivity home = pickCity(cities, "上海");
		// The picked city's code is kept under city_code, which the second-start test relies on.
		assertEquals("shanghai", ManzuoApp.app.loadSharedString("city_code"));
		waitForTexts(home, "川味麻辣火锅4人套餐", null);
	}

	@Test
	public void homeListsTheCityDealsByCategoryAndSortAndRefreshes() throws Exception {
		IndexActivity home = pickCity(screens.launch(), "上海");
		waitForTexts(home, "法式简餐双人下午茶", null);

		((CompoundButton) home.findViewById(R.id.btn_sort)).setChecked(true);
		// Lets the popup open before the latest popup window is read.
		screens.idle();
		screens.clickItem((ListView) shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sort_lv), "价格最低");
		// The expected text is the first rows after sorting, field by field in screen order.
		waitForTexts(home, "环球影城 2D电影票1张\n39\n￥90\n150\n￥\n浦东新区\n不锈钢保温杯", null);

		((CompoundButton) home.findViewById(R.id.btn_today_categorie)).setChecked(true);
		screens.idle();
		// Clicking a parent category fills the sub list, so the sub list is looked up only after
		// that click.
		ListView parents = (ListView) shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.par_categorie);
		screens.clickItem(parents, "美食");
		ListView subs = (ListView) shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sub_categorie);
		screens.clickItem(subs, "火锅");
		waitForTexts(home, "川味麻辣火锅4人套餐", "法式简餐双人下午茶");

		// Clicks the first options-menu item; the list must still show the filtered deal
		// afterwards.
		shadowOf(home).clickMenuItem(0);
		waitForTexts(home, "川味麻辣火锅4人套餐", null);
	}

	@Test
	public void secondStartOpensTheSavedCityAndTheCityCanBeChanged() throws Exception {
		IndexActivity home = pickCity(screens.launch(), "上海");
		// Closing every screen and idling runs the queued destroys, so the next launch is a second
		// start that finds the saved city.
		ManzuoApp.app.closeAllActivity();
		screens.idle();

		// The cast checks that the second start lands directly on the home screen and not on the
		// city list.
		home = (IndexActivity) screens.launch();
		waitForTexts(home, "环球影城 2D电影票1张", null);
		Screens.tap(home.findViewById(R.id.btn_city));
		Activity cities = screens.waitForScreen(SelectCityActivity.class);
		screens.clickItem((ListView) cities.findViewById(R.id.city_listview), "北京");
		screens.waitForScreen(IndexActivity.class);
		// Checks the first home instance, so changing the city must reload that screen's list.
		waitForTexts(home, "北京", "环球影城 2D电影票1张");
		// The saved code can change after the screen does, so it is polled and not asserted once.
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ManzuoApp.app.loadSharedString("city_code").equals("beijing");
			}
		});
	}

	@Test
	public void backOnHomeAsksAndExitClosesEveryScreen() throws Exception {
		IndexActivity home = pickCity(screens.launch(), "上海");
		// Back on home shows a confirmation dialog instead of finishing the screen.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Screens.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		screens.idle();
		assertTrue(home.isDestroyed());
		assertTrue(ManzuoApp.app.listActivity.isEmpty());
		assertFalse(ManzuoApp.app.isRanMain);
	}

	@Test
	public void cancellingTheCityListClosesTheAppWithoutAHome() throws Exception {
		Activity cities = screens.launch();
		// With no city saved yet, back on the city list must leave no screen open and the city
		// code empty.
		cities.onBackPressed();
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screens.top() == null;
			}
		});
		assertTrue(ManzuoApp.app.listActivity.isEmpty());
		assertEquals("", ManzuoApp.app.getCityCode());
	}

	@Test
	public void backDuringInitStopsTheStart() throws Exception {
		// Main is built by hand here instead of through launch, so the server is started directly.
		screens.startServer("stubs/server/data");
		Main main = Robolectric.buildActivity(Main.class).create().get();
		// A key other than back must leave the starting screen running.
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// isRanMain turning true marks the end of the start work; only then can the test check
		// that nothing was started after it.
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ManzuoApp.app.isRanMain;
			}
		});
		assertTrue(main.isFinishing());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void moreLoadsTheNextPageUntilTheLast() throws Exception {
		// 18 deals in Shanghai: a page of 15, then 3
		final Path data = Files.createTempDirectory("catalogue");
		// Files.walk visits each directory before its contents, and copying a directory creates
		// only the empty directory, so parents exist before their files are copied. The root
		// itself relativizes to an empty path and so resolves to the temporary directory, which
		// REPLACE_EXISTING lets the copy replace while it is empty.
		final Path from = Paths.get("stubs/server/data");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, data.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Writes deals 1201 to 1212, each a copy of 1101 whose name becomes 加购套餐1 to 加购套餐12.
		String deal = new String(Files.readAllBytes(from.resolve("china/prm/0/1101.xml")), "UTF-8");
		for (int i = 1; i <= 12; i++) {
			Files.write(data.resolve("china/prm/0/" + (1200 + i) + ".xml"),
					deal.replace("1101", String.valueOf(1200 + i)).replace("川味麻辣火锅4人套餐", "加购套餐" + i).getBytes("UTF-8"));
		}
		screens.startServer(data.toString());
		IndexActivity home = pickCity(screens.launch(), "上海");
		waitForTexts(home, "更多\n", null);
		final ListView list = (ListView) home.findViewById(R.id.index_listview_content);
		// The last row of the first page carries the more button tapped below.
		final int firstPage = list.getAdapter().getCount();
		Screens.tap(list.getAdapter().getView(firstPage - 1, null, list).findViewById(R.id.btn_more));
		// With 18 deals and 15 on the first page, the second page must add exactly 3 rows.
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == firstPage + 3;
			}
		});
		// After the last page the list no longer ends with the more row.
		assertFalse(Screens.texts(home).endsWith("更多\n"));
	}
}
