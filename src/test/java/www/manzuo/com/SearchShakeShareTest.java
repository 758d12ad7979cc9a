/*
 * Runs search, shake-to-draw and sharing through a Screens instance. Screens keeps the screen
 * stack, idles the main looper and collects intents sent to other apps. home starts Main, picks
 * Beijing and returns the home screen. waitForTexts polls Screens.texts of one screen, so its
 * checks see only visible text, one line per view, with at most 40 rows per list. Each test starts
 * from home, and closeScreens closes every screen afterwards so no screen's threads outlive the
 * test.
 */
package www.manzuo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Search, shake and share, from Main. */
@RunWith(RobolectricTestRunner.class)
public class SearchShakeShareTest {

	/**
	 * JUnit 4 builds a new test instance for each test method, so every test gets an empty screen
	 * stack and a fresh outside list.
	 */
	private final Screens screens = new Screens();

	@After
	public void closeScreens() {
		screens.close();
	}

	private void waitForTexts(final Activity a, final String shown) throws Exception {
		// The check is contains on the joined lines, so a text such as 火锅\nKTV needs the two words
		// as neighbouring lines.
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(a).contains(shown);
			}
		});
	}

	private IndexActivity home() throws Exception {
		return screens.home();
	}

	private void search(SearchActivity search, String word) throws Exception {
		// Screens.tap and Screens.type assert that the box and all its parents are visible, and
		// tap also that it is enabled. type replaces the box's text through setText.
		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.et_searchContent);
		Screens.tap(box);
		Screens.type(box, word);
		Screens.tap(search.findViewById(R.id.btn_searchContent));
	}

	@Test
	public void searchShowsHotWordsSuggestionsResultsAndHistory() throws Exception {
		Screens.tap(home().findViewById(R.id.btn_search));
		SearchActivity search = screens.waitForScreen(SearchActivity.class);
		waitForTexts(search, "火锅\nKTV");

		final AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.et_searchContent);
		Screens.tap(box);
		Screens.type(box, "火");
		// Suggestions come in after typing, so the wait covers both a missing adapter and an empty
		// one.
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return box.getAdapter() != null && box.getAdapter().getCount() > 0;
			}
		});
		assertEquals("火锅", box.getAdapter().getItem(0));

		search(search, "涮肉");
		waitForTexts(search, "共找到1个与“涮肉”相关的团购\n老北京铜锅涮肉双人套餐");
		search(search, "潜水");
		waitForTexts(search, "共找到0个与“潜水”相关的团购");
		// assertShown throws unless the no-data view and every parent of it are visible.
		Screens.assertShown(search.findViewById(R.id.noDataListBack));
		search(search, "涮肉");
		waitForTexts(search, "老北京铜锅涮肉双人套餐");
		// clickItem matches rows whose text starts with the name plus a newline, so the title must
		// be the row's first visible line.
		screens.clickItem(MovieJobsTest.list(search.getWindow().getDecorView(), "老北京铜锅涮肉双人套餐"), "老北京铜锅涮肉双人套餐");
		ProductActivity2 deal = screens.waitForScreen(ProductActivity2.class);
		waitForTexts(deal, "立即购买");
		deal.finish();
		search.finish();
		// The idle removes the finishing screens in stack order. The search screen goes first,
		// while it is not on top. Then the deal screen goes, which is now on top, so the home
		// screen below it is restarted and resumed.
		screens.idle();

		// the history is kept, newest first, each word once, and can be cleared
		Screens.tap(screens.top().findViewById(R.id.btn_search));
		search = screens.waitForScreen(SearchActivity.class);
		waitForTexts(search, "火锅\nKTV");
		Screens.tap(search.findViewById(R.id.iv_history));
		// The whole screen text is the failure message. indexOf equal to lastIndexOf below means
		// 涮肉 shows exactly once.
		assertTrue(Screens.texts(search), Screens.texts(search).contains("潜水\n涮肉\n"));
		assertTrue(Screens.texts(search).indexOf("涮肉") == Screens.texts(search).lastIndexOf("涮肉"));
		Screens.tap(search.findViewById(R.id.iv_clearHistory));
		assertTrue(!Screens.texts(search).contains("涮肉"));
		// Clearing also empties the stored history, which loadSearchContent reads back as an empty
		// string.
		assertEquals("", ManzuoApp.app.loadSearchContent());
	}

	@Test
	public void aWordOfMoreThanFourCharactersIsSearchedWhole() throws Exception {
		Screens.tap(home().findViewById(R.id.btn_search));
		SearchActivity search = screens.waitForScreen(SearchActivity.class);
		search(search, "铜锅涮肉双人");
		// The word is searched whole, while the result line shows its first four characters and an
		// ellipsis: 铜锅涮肉双人 becomes 铜锅涮肉....
		waitForTexts(search, "共找到1个与“铜锅涮肉...”相关的团购\n老北京铜锅涮肉双人套餐");

		final AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.et_searchContent);
		Screens.type(box, "老北");
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return box.getAdapter() != null && box.getAdapter().getCount() > 0;
			}
		});
		assertEquals("老北京火锅", box.getAdapter().getItem(0));
		// The suggestion view is built with a null parent, so assertShown checks only that view
		// itself before the click.
		Screens.tap(box.getAdapter().getView(0, null, null));
		// Picking the suggestion searches 老北京火锅, shown as 老北京火....
		waitForTexts(search, "共找到1个与“老北京火...”相关的团购\n老北京铜锅涮肉双人套餐");

		Screens.tap(search.findViewById(R.id.sort_commit));
		// The sort list sits in a popup window read from the application's latest popup; sorting
		// by lowest price keeps the single result.
		screens.clickItem((ListView) shadowOf(search.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sort_lv), "价格最低");
		waitForTexts(search, "共找到1个与“老北京火...”相关的团购\n老北京铜锅涮肉双人套餐");
		screens.clickItem(MovieJobsTest.list(search.getWindow().getDecorView(), "老北京铜锅涮肉双人套餐"), "老北京铜锅涮肉双人套餐");
		ProductActivity2 deal = screens.waitForScreen(ProductActivity2.class);
		// The deal screen gets the suggestion's full keyword, not the typed 老北, in the switch
		// bundle.
		assertEquals("老北京火锅", deal.getIntent().getBundleExtra("switch").getString("kw"));
	}

	private void shake(Activity a, float strength) {
		// An accelerometer event with x 2, y strength and z 9.8 goes to every listener registered
		// with the activity's SensorManager. Here 12 draws nothing and 19.5 does.
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 2, strength, 9.8f }).build();
		shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(event);
	}

	@Test
	public void shakeAsksForTheLoginThenShowsTheDraw() throws Exception {
		IndexActivity home = home();
		shake(home, 12); // under the threshold: nothing
		screens.idle();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		shake(home, 19.5f);
		screens.idle();
		// Shaking while logged out asks to log in first; the positive button opens the login
		// screen.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		Screens.tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
		LoginActivity login = screens.waitForScreen(LoginActivity.class);
		Screens.type(login.findViewById(R.id.buy_login_name), "demo");
		Screens.type(login.findViewById(R.id.buy_login_password), "123456");
		Screens.tap(login.findViewById(R.id.buy_login_submit));
		screens.waitForScreen(IndexActivity.class);

		// Once logged in, the same shake on the home screen opens the draw screen directly.
		shake(home, 19.5f);
		ShakeActivity shake = screens.waitForScreen(ShakeActivity.class);
		assertTrue(Screens.texts(shake), Screens.texts(shake).contains("恭喜您，摇中了！"));
		assertTrue(Screens.texts(shake).contains("恭喜获得5元优惠券"));
		shake(shake, 25);
		waitForTexts(shake, "没有摇中，再试一次");
		assertTrue(Screens.texts(shake).contains("再摇一次"));
		Screens.tap(shake.findViewById(R.id.fl_opt));
		// The dialog shown for the tap's request is captured before more shakes arrive, so it can
		// be checked as closed at the end.
		Dialog waiting = ShadowDialog.getLatestDialog();
		shake(shake, 25); // while the tap's request runs
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The condition shakes again on each round that fails, so draws continue until the
				// day's chances run out and no dialog is showing.
				if (Screens.texts(shake).contains("今天的机会已用完，明天再来") && !ShadowDialog.getLatestDialog().isShowing()) {
					return true;
				}
				shake(shake, 25);
				return false;
			}
		});
		assertFalse(waiting.isShowing());
		// tv_opt on the draw screen leads to the nearby deals screen.
		Screens.tap(shake.findViewById(R.id.tv_opt));
		screens.waitForScreen(NearSortActivity.class);
	}

	private ShareActivity shareTheHotpotDeal(IndexActivity home) throws Exception {
		// The home list must first show the hotpot deal, which the deal screen then shares.
		waitForTexts(home, "老北京铜锅涮肉双人套餐");
		screens.clickItem((ListView) home.findViewById(R.id.index_listview_content), "老北京铜锅涮肉双人套餐");
		ProductActivity2 deal = screens.waitForScreen(ProductActivity2.class);
		waitForTexts(deal, "立即购买");
		Screens.tap(deal.findViewById(R.id.product_item_share));
		return screens.waitForScreen(ShareActivity.class);
	}

	@Test
	public void shareADealBySmsAndThroughTheSignInServices() throws Exception {
		ShareActivity share = shareTheHotpotDeal(home());
		String text = ((EditText) share.findViewById(R.id.share_edit)).getText().toString();
		// The share text must name the deal and carry a link.
		assertTrue(text, text.contains("老北京铜锅涮肉双人套餐") && text.contains("http://"));

		Screens.tap(share.findViewById(R.id.share_commit));
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_message));
		// The idle lets Screens move the intent the SMS choice started into outside, since an
		// intent without a component is not started as a screen.
		screens.idle();
		android.content.Intent sms = screens.outside.get(screens.outside.size() - 1);
		assertEquals("smsto:", sms.getDataString());
		// The SMS body equals the share text with surrounding whitespace trimmed.
		assertEquals(text.trim(), sms.getStringExtra("sms_body"));

		Screens.tap(share.findViewById(R.id.share_commit));
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_sina));
		screens.waitForScreen(ShareActivity.class);
		// While logged out, the sina choice fails with a toast and the share screen stays open.
		assertEquals(share.getString(R.string.sina_auth_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(!share.isFinishing());

		Screens.tap(share.findViewById(R.id.share_commit));
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_renren));
		RenrenWeibo renren = screens.waitForScreen(RenrenWeibo.class);
		// The renren choice opens a web view on RenrenWeibo.renrenUrl. A back key, down then up,
		// returns to the share screen without finishing it.
		assertEquals(RenrenWeibo.renrenUrl, shadowOf((android.webkit.WebView) renren.findViewById(R.id.web)).getLastLoadedUrl());
		renren.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		renren.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		screens.waitForScreen(ShareActivity.class);
		assertTrue(!share.isFinishing());
	}

	@Test
	public void loggedInSharingOpensTheBindingWhichTheSignInServiceRefuses() throws Exception {
		IndexActivity home = home();
		Screens.tap(home.findViewById(R.id.btn_setting));
		Screens.tap(screens.waitForScreen(MoreActivity.class).findViewById(R.id.login_layout));
		LoginActivity login = screens.waitForScreen(LoginActivity.class);
		Screens.type(login.findViewById(R.id.buy_login_name), "demo");
		Screens.type(login.findViewById(R.id.buy_login_password), "123456");
		Screens.tap(login.findViewById(R.id.buy_login_submit));
		// The wait needs both the More screen back on top and the account logged on, so the login
		// request has finished.
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screens.top() instanceof MoreActivity && ManzuoApp.app.isAccountLogon();
			}
		});
		// Finishing More lets the next waitForScreen idle the stack back to the home screen.
		screens.top().finish();
		ShareActivity share = shareTheHotpotDeal(screens.waitForScreen(IndexActivity.class));
		Screens.tap(share.findViewById(R.id.share_commit));
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_sina));
		// While logged in, the sina choice opens the binding screen with the same failure toast.
		// Pressing back there returns to the share screen.
		screens.waitForScreen(SynchronizeActivity.class);
		assertEquals(share.getString(R.string.sina_auth_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		screens.top().onBackPressed();
		screens.waitForScreen(ShareActivity.class);
		assertTrue(!share.isFinishing());
	}
}
