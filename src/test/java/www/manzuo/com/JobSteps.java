package www.manzuo.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Steps a user takes in the app, shared by the job tests, and a look at the replacement server's state. */
public class JobSteps {
	final Screens s = new Screens();

	@After
	public void closeScreens() {
		s.close();
	}

	void click(int id) throws Exception {
		Screens.tap(s.top().findViewById(id));
		s.idle();
	}

	void type(int id, String text) {
		Screens.type(s.top().findViewById(id), text);
	}

	void back() throws Exception {
		s.top().onBackPressed();
		s.idle();
	}

	String text(int id) {
		return ((TextView) s.top().findViewById(id)).getText().toString();
	}

	String str(int id) {
		return ManzuoApp.app.getString(id);
	}

	void waitFor(Callable<Boolean> c) throws Exception {
		s.waitFor(c);
	}

	/** The latest toast's text, also for the app's own toast layout (GlobalConstant). */
	static String toastText() {
		Toast t = ShadowToast.getLatestToast();
		if (t != null && t.getView() != null && t.getView().findViewById(R.id.toast_textview) != null) {
			return ((TextView) t.getView().findViewById(R.id.toast_textview)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	void waitToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(toastText());
			}
		});
	}

	AlertDialog waitDialog(final int message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && str(message).equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Logs in as the starting account and opens the deal's order form from the home list. */
	DealActivity orderForm(String deal) throws Exception {
		if (s.top() == null) {
			s.launch();
			s.clickItem((ListView) s.top().findViewById(R.id.city_listview), "北京");
			s.waitForScreen(IndexActivity.class);
			click(R.id.btn_setting);
			click(R.id.login_layout);
			s.waitForScreen(LoginActivity.class);
			type(R.id.buy_login_name, "demo");
			type(R.id.buy_login_password, "123456");
			click(R.id.buy_login_submit);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return s.top() instanceof MoreActivity && Screens.texts(s.top()).contains("demo");
				}
			});
		}
		while (!(s.top() instanceof IndexActivity)) {
			back();
		}
		openDeal(deal);
		return s.waitForScreen(DealActivity.class);
	}

	/** Taps the deal in the home list and its buy button. */
	void openDeal(String deal) throws Exception {
		final ListView list = (ListView) s.waitForScreen(IndexActivity.class).findViewById(R.id.index_listview_content);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 3;
			}
		});
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = ((ListAdapter) list.getAdapter()).getView(i, null, list);
			if (Screens.texts(row).contains(deal)) {
				Screens.tapItem(list, row, i);
				break;
			}
		}
		s.idle();
		ProductActivity2 product = s.waitForScreen(ProductActivity2.class);
		final ViewPager pager = (ViewPager) ((ViewGroup) product.findViewById(R.id.viewPagerParent)).getChildAt(0);
		// As a user does, the buy button is tapped once the deal's details have replaced the loading panel.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DealJobsTest.loaded(pager, pager.getCurrentItem())
						&& pager.findViewWithTag(pager.getCurrentItem()).findViewById(R.id.buy_button).getVisibility() == View.VISIBLE;
			}
		});
		Screens.tap(pager.findViewWithTag(pager.getCurrentItem()).findViewById(R.id.buy_button));
		s.idle();
	}

	/** Fills the order form and goes on to the confirm page. */
	void confirmOrder(String count, String mobile) throws Exception {
		type(R.id.deal_step1_text_count, count);
		type(R.id.deal_step1_text_nick, "张明");
		type(R.id.deal_step1_text_mobile, mobile);
		click(R.id.deal_step1_btn_submit);
	}

	/** Sets on the confirm page how much of the balance the order uses. */
	void useBalance(String amount) throws Exception {
		click(R.id.use_balance_layout);
		s.waitForScreen(UseBalanceActivity.class);
		type(R.id.input_balance, amount);
		click(R.id.balance_commit);
		s.waitForScreen(DealActivity.class);
	}

	/** Asks for the pay code, enters the one the server sent to the account's phone. */
	void verifyPayCode() throws Exception {
		((Map<?, ?>) server(StubServer.class, "LAST_CODE")).remove("13800138000");
		click(R.id.tv_getcode);
		type(R.id.et_enter_code, smsCode("13800138000"));
		click(R.id.tv_checkcode);
		Screens.tap(waitDialog(R.string.check_balanc_success).getButton(DialogInterface.BUTTON_POSITIVE));
		s.idle();
	}

	/** Waits for the code the replacement server texts to the phone, and gives it. */
	String smsCode(final String phone) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.lastSmsCode(phone) != null;
			}
		});
		return StubServer.lastSmsCode(phone);
	}

	/** A field of the replacement server's state (a static one when of is a Class). */
	static Object server(Object of, String name) throws Exception {
		Class<?> c = of instanceof Class ? (Class<?>) of : of.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of instanceof Class ? null : of);
	}

	static Object user(int uid) throws Exception {
		return ((Map<?, ?>) server(StubServer.class, "users")).get(uid);
	}

	static Object deal(String id) throws Exception {
		return ((Map<?, ?>) server(StubServer.class, "deals")).get(id);
	}

	void waitScreenText(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(s.top()).contains(text);
			}
		});
	}

	/** Buys the deal from the home list with the account balance; ends on the success screen. */
	void buy(String deal, String count) throws Exception {
		orderForm(deal);
		confirmOrder(count, "13800138000");
		verifyPayCode();
		click(R.id.deal_step2_btn_submit);
		s.waitForScreen(BuySuccessActivity.class);
	}

	/** Taps the first row, in any list on the screen, that shows the text. */
	void tapRow(String text) throws Exception {
		ListView list = listShowing(s.top().getWindow().getDecorView(), text);
		if (list == null) {
			throw new AssertionError(text + " not in a list of " + Screens.texts(s.top()));
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = ((ListAdapter) list.getAdapter()).getView(i, null, list);
			if (Screens.texts(row).contains(text)) {
				Screens.tapItem(list, row, i);
				s.idle();
				return;
			}
		}
	}

	private static ListView listShowing(View v, String text) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null && Screens.texts(v).contains(text)) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = listShowing(((ViewGroup) v).getChildAt(i), text);
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	/** Taps the view on the screen that shows exactly the text (or its clickable parent). */
	void tapText(String text) throws Exception {
		View v = showing(s.top().getWindow().getDecorView(), text);
		while (v != null && !v.isClickable()) {
			v = (View) v.getParent();
		}
		if (v == null) {
			throw new AssertionError(text + " not on " + Screens.texts(s.top()));
		}
		Screens.tap(v);
		s.idle();
	}

	private static View showing(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = showing(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
