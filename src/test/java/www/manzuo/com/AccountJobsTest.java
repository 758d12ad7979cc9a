/*
 * Drives the account features through the app's own screens: logging in, registering, addresses,
 * discount codes, binding a mobile and binding Sina and Renren. Small helpers chain typing and
 * taps into steps such as logging in from More or filling the address form. Tests then move on by
 * waiting for a screen class or visible text rather than sleeping. Some tests reach into
 * StubServer's static state by reflection, to drop the sessions or clear the stored SMS codes, and
 * they read the code that was sent so they can type it in.
 */
package www.manzuo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Account jobs, from Main through the screens' own buttons. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobSteps {
	/**
	 * Taps the positive button of the most recent alert dialog, then idles so its click handler
	 * has run before the next step.
	 */
	void confirm() throws Exception {
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		s.idle();
	}

	IndexActivity home() throws Exception {
		return s.home();
	}

	/**
	 * Fills both fields and submits without waiting; each caller then waits for the screen or
	 * toast that should follow.
	 */
	void login(String name, String pwd) {
		type(R.id.buy_login_name, name);
		type(R.id.buy_login_password, pwd);
		Screens.tap(s.top().findViewById(R.id.buy_login_submit));
	}

	/** Logs in from More's login row; the app then opens a fresh More. */
	MoreActivity moreLoggedIn() throws Exception {
		home();
		click(R.id.btn_setting);
		click(R.id.login_layout);
		s.waitForScreen(LoginActivity.class);
		login("demo", "123456");
		// Checking the class alone is not enough, so the wait also needs the user name: only the
		// More opened after a successful login shows it.
		s.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.top() instanceof MoreActivity && Screens.texts(s.top()).contains("demo");
			}
		});
		return (MoreActivity) s.top();
	}

	/**
	 * Polls until the text's presence on the top screen equals shown, so the same helper waits for
	 * text to appear (true) or to go away (false).
	 */
	void waitText(final String text, final boolean shown) throws Exception {
		s.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(s.top()).contains(text) == shown;
			}
		});
	}

	void fillAddress(String name, String street, String postcode, String phone) throws Exception {
		type(R.id.address_text_name, name);
		type(R.id.address_text_street, street);
		type(R.id.address_text_postcode, postcode);
		type(R.id.address_text_tele, phone);
		((Spinner) s.top().findViewById(R.id.address_province)).setSelection(1);
		s.idle();
		click(R.id.address_btn_ok);
	}

	/**
	 * Uses a fixed valid name, postcode and phone, so added entries differ only in their street.
	 */
	void addAddress(String street) throws Exception {
		click(R.id.add_address);
		s.waitForScreen(AddressActivity.class);
		fillAddress("李雷", street, "100080", "13912345678");
	}

	@Test
	public void addressesAreListedAddedEditedMadeDefaultAndDeleted() throws Exception {
		moreLoggedIn();
		click(R.id.address_list);
		s.waitForScreen(AddressListActivity.class);
		waitText("建国路88号", true);

		click(R.id.add_address);
		s.waitForScreen(AddressActivity.class);
		// Each failing fill reads the latest toast at once, with no wait, so validation has to
		// toast as soon as OK is tapped. In turn it checks an empty name, a four-digit postcode
		// and a five-digit phone, each with the other fields valid.
		fillAddress("", "中关村大街1号", "100080", "13912345678");
		assertEquals(str(R.string.delivery_name), ShadowToast.getTextOfLatestToast());
		fillAddress("李雷", "中关村大街1号", "1000", "13912345678");
		assertEquals(str(R.string.input_postcode_error), ShadowToast.getTextOfLatestToast());
		fillAddress("李雷", "中关村大街1号", "100080", "12345");
		assertEquals(str(R.string.input_phohe_error), ShadowToast.getTextOfLatestToast());
		fillAddress("李雷", "中关村大街1号", "100080", "13912345678");
		s.waitForScreen(AddressListActivity.class);
		waitText("北京市东城区\n中关村大街1号", true);

		// Tapping a row opens a dialog, and its address_mod, address_set and address_del views are
		// tapped below.
		s.clickItem((ListView) s.top().findViewById(R.id.address_list), "李雷");
		Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.address_mod));
		s.idle();
		s.waitForScreen(AddressActivity.class);
		type(R.id.address_text_street, "中关村大街2号");
		click(R.id.address_btn_ok);
		s.waitForScreen(AddressListActivity.class);
		waitText("中关村大街2号", true);

		s.clickItem((ListView) s.top().findViewById(R.id.address_list), "李雷");
		Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.address_set));
		s.idle();
		// The list must hold exactly two rows, the listed address and the new one. The new one is
		// at index 1 and starts with the default label, and index 0 no longer carries that label.
		// getView with no recycled row builds fresh views to read.
		s.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) s.top().findViewById(R.id.address_list);
				return list.getAdapter() != null && list.getAdapter().getCount() == 2
						&& Screens.texts(list.getAdapter().getView(1, null, list)).startsWith("默认\n李雷\n")
						&& !Screens.texts(list.getAdapter().getView(0, null, list)).contains("默认");
			}
		});

		tapRow("李雷");
		Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.address_del));
		s.idle();
		waitText("中关村大街2号", false);

		// The one listed address plus streets 2 to 5 makes five, because the earlier added entry
		// was deleted. The sixth add must be refused with the limit toast.
		for (int i = 2; i <= 5; i++) {
			addAddress("学院路" + i + "号");
			s.waitForScreen(AddressListActivity.class);
			waitText("学院路" + i + "号", true);
		}
		addAddress("学院路6号");
		waitToast("每个用户最多保存5个地址，您已达到上限");
	}

	/** Registers a new account from More's login row; the app then opens a fresh More. */
	void registerFromMore(String mail) throws Exception {
		home();
		click(R.id.btn_setting);
		click(R.id.login_layout);
		s.waitForScreen(LoginActivity.class);
		// The register form is reached from the login screen.
		click(R.id.buy_my_submit);
		type(R.id.buy_register_mail, mail);
		type(R.id.buy_register_password, "secret");
		click(R.id.register_submit);
		// Waits for the More that shows the logged-in label, which appears only after registration
		// has logged the new user in.
		s.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.top() instanceof MoreActivity && Screens.texts(s.top()).contains(str(R.string.logined));
			}
		});
	}

	@Test
	public void myDiscountCodesListTheAccountsCoupons() throws Exception {
		moreLoggedIn();
		click(R.id.rl_discount);
		s.waitForScreen(MyDiscountActivity.class);
		waitText("10元优惠券(满50可用)", true);
	}

	@Test
	public void anExpiredSessionIsLoggedInAgain() throws Exception {
		moreLoggedIn();
		// Clears StubServer's private static sessions map, so the session the app holds is no
		// longer known to the server.
		Field sessions = StubServer.class.getDeclaredField("sessions");
		sessions.setAccessible(true);
		((Map<?, ?>) sessions.get(null)).clear();
		click(R.id.rl_discount);
		s.waitForScreen(MyDiscountActivity.class);
		// On the first visit the test waits only for loading to finish, and the coupon must be
		// missing. Reopening the screen must show it, so the app has logged in again in between.
		s.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.top().findViewById(R.id.loadLinearLayout).getVisibility() == View.GONE;
			}
		});
		assertFalse(Screens.texts(s.top()).contains("10元优惠券"));
		back();
		click(R.id.rl_discount);
		s.waitForScreen(MyDiscountActivity.class);
		waitText("10元优惠券(满50可用)", true);
	}

	@Test
	public void bindingAMobileNeedsTheRightSmsCode() throws Exception {
		registerFromMore("bind@user.cn");
		click(R.id.rl_bind_mobile);
		s.waitForScreen(BindMobileActivity.class);
		type(R.id.et_bind_number, "13912345678");
		click(R.id.iv_get_authcode);
		// The code goes into the same field as the number, and the same button submits it.
		String code = smsCode("13912345678");
		// A wrong code is always chosen: 000000, or 111111 if the real code happens to be 000000.
		type(R.id.et_bind_number, "000000".equals(code) ? "111111" : "000000");
		click(R.id.iv_get_authcode);
		waitToast("验证码错误");
		type(R.id.et_bind_number, code);
		click(R.id.iv_get_authcode);
		waitDialog(R.string.bind_success);
		confirm();
		s.waitForScreen(MoreActivity.class);
		// The bound number is masked to its first three and last four digits: 13912345678 shows as
		// 139****5678.
		waitText("已绑定手机：139****5678", true);
	}

	@Test
	public void aBoundMobileIsChangedWithTheCodeSentToTheOldNumber() throws Exception {
		moreLoggedIn();
		((Map<?, ?>) server(StubServer.class, "LAST_CODE")).clear();
		waitText("已绑定手机：138****8000", true);
		click(R.id.rl_bind_mobile);
		s.waitForScreen(BindMobileActivity.class);
		type(R.id.et_now_bind_number, "13912345678");
		type(R.id.et_now_bind_number_again, "13912345678");
		click(R.id.tv_getcode_again);
		String code = smsCode("13800138000");
		// The code goes only to the old bound number 13800138000, and none goes to the new one.
		assertNull(StubServer.lastSmsCode("13912345678"));
		type(R.id.et_enter_now_authcode, "000000".equals(code) ? "111111" : "000000");
		click(R.id.bt_update);
		waitToast("验证码错误");
		type(R.id.et_enter_now_authcode, code);
		click(R.id.bt_update);
		s.waitForScreen(MoreActivity.class);
		waitText("已绑定手机：139****5678", true);
	}

	@Test
	public void sinaAndRenrenStayUnboundWithTheSignInStandIns() throws Exception {
		moreLoggedIn();
		click(R.id.synchronize_layout);
		s.waitForScreen(SynchronizeActivity.class);
		assertEquals(str(R.string.add_bind), ((Button) s.top().findViewById(R.id.syn_set_item_bound_sina)).getText().toString());
		assertEquals(str(R.string.add_bind), ((Button) s.top().findViewById(R.id.syn_renrenset_item_bound)).getText().toString());
		click(R.id.syn_set_item_bound_sina);
		waitToast(str(R.string.sina_auth_failed));
		s.waitForScreen(SynchronizeActivity.class);
		assertEquals(str(R.string.add_bind), ((Button) s.top().findViewById(R.id.syn_set_item_bound_sina)).getText().toString());
		click(R.id.syn_renrenset_item_bound);
		RenrenWeibo renren = s.waitForScreen(RenrenWeibo.class);
		WebView web = (WebView) renren.findViewById(R.id.web);
		assertEquals(RenrenWeibo.renrenUrl, shadowOf(web).getLastLoadedUrl());
		// a denied login comes back with neither a token nor an expiry
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://login.renren.com/mlogin/code.jsp#error=access_denied", null);
		s.waitForScreen(SynchronizeActivity.class);
		assertEquals(str(R.string.add_bind), ((Button) s.top().findViewById(R.id.syn_renrenset_item_bound)).getText().toString());
		click(R.id.syn_renrenset_item_bound);
		renren = s.waitForScreen(RenrenWeibo.class);
		// A full back press is sent as key down then key up, and idle lets the resulting
		// navigation run.
		renren.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		renren.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		s.idle();
		s.waitForScreen(MoreActivity.class);
		// Null and an empty list both fold to null, so the check passes for either and prints the
		// list's contents otherwise.
		assertEquals(null, ManzuoApp.app.bindList == null || ManzuoApp.app.bindList.isEmpty() ? null : ManzuoApp.app.bindList);
	}

	@Test
	public void registerKeepsTheUserAndTheSameNameIsRefused() throws Exception {
		home();
		click(R.id.btn_setting);
		click(R.id.login_layout);
		s.waitForScreen(LoginActivity.class);
		click(R.id.buy_my_submit);
		click(R.id.register_submit);
		// Submitting with no mail must show the input_email toast at once.
		assertEquals(str(R.string.input_email), ShadowToast.getTextOfLatestToast());
		type(R.id.buy_register_mail, "new@user.cn");
		type(R.id.buy_register_password, "secret");
		click(R.id.register_submit);
		MoreActivity more = s.waitForScreen(MoreActivity.class);
		// The shown name is the part of the mail before the at sign, followed by a zero balance.
		assertTrue(Screens.texts(more).contains("new " + str(R.string.logined) + "\n账户余额：\n￥0.00\n"));

		// Tapping the login row while logged in asks for confirmation, and confirming logs out.
		click(R.id.login_layout);
		confirm();
		waitText(str(R.string.logonoff), true);
		click(R.id.login_layout);
		s.waitForScreen(LoginActivity.class);
		click(R.id.buy_my_submit);
		type(R.id.buy_register_mail, "new@user.cn");
		type(R.id.buy_register_password, "other");
		click(R.id.register_submit);
		waitToast(str(R.string.user_already_exist));

		// a mail with a hyphen and a four-letter ending is taken too
		type(R.id.buy_register_mail, "li-lei@mail-box.info");
		// The password field still holds "other" from the refused try; only the mail changes.
		click(R.id.register_submit);
		more = s.waitForScreen(MoreActivity.class);
		assertTrue(Screens.texts(more).contains("li-lei " + str(R.string.logined)));
	}

	@Test
	public void loginWithWrongThenRightPasswordOpensMyManzuo() throws Exception {
		home();
		click(R.id.btn_mymanzuo);
		s.waitForScreen(LoginActivity.class);
		login("demo", "wrong");
		waitToast(str(R.string.user_pas_error));
		login("demo", "123456");
		s.waitForScreen(MyManzuoActivity.class);
		back();
		click(R.id.btn_setting);
		// The logged-in account's balance shows on More as ￥100.00.
		assertTrue(Screens.texts(s.top()).contains("￥100.00"));
	}
}
