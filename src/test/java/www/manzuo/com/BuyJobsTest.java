/*
 * Buys deals through the app's screens: open a deal's order form, confirm the count and phone,
 * verify the SMS pay code and submit. Each test then checks the success screen or the refusal
 * toast, and the server's records read by reflection: balance, sold count and orders. Tests that
 * change server data edit StubServer objects by reflection before the app reads them. Balances
 * compare as integers in hundredths, so 10000 is the ￥100.00 the account starts with.
 */
package www.manzuo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Buying a deal and paying for it, from Main through the screens' own buttons. */
@RunWith(RobolectricTestRunner.class)
public class BuyJobsTest extends JobSteps {

	@Test
	public void payingFromTheBalanceBuysTheDeal() throws Exception {
		// Sold is read before buying, so the later check is sold + 2 whatever the data starts at.
		int sold = (Integer) server(deal("1004"), "sold");
		orderForm("资深发型师洗剪吹");
		confirmOrder("2", "13800138000");
		// 2 × 29.00 = 58.00.
		assertEquals("58.00", text(R.id.deal_step2_text_price_count));
		verifyPayCode();
		click(R.id.deal_step2_btn_submit);
		String done = Screens.texts(s.waitForScreen(BuySuccessActivity.class));
		assertTrue(done, done.contains("资深发型师洗剪吹\n2\n￥58.00\n"));
		// 10000 - 5800 = 4200.
		assertEquals(4200L, server(user(1001), "balance"));
		assertEquals(sold + 2, server(deal("1004"), "sold"));
	}

	@Test
	public void anAccountWithNoBoundMobileBindsItAtTheCheckoutAndPays() throws Exception {
		s.serve();
		// Setting bindmobile to "0" makes the account look unbound. The form then shows the bind
		// prompt and hides the get-code view.
		Field bound = user(1001).getClass().getDeclaredField("bindmobile");
		bound.setAccessible(true);
		bound.set(user(1001), "0");
		orderForm("资深发型师洗剪吹");
		confirmOrder("1", "13800138000");
		assertTrue(Screens.texts(s.top()), Screens.texts(s.top()).contains(str(R.string.auth_safe) + "\n" + str(R.string.clickbind_mobile)));
		assertFalse(s.top().findViewById(R.id.tv_getcode).isShown());
		click(R.id.rl_bindmobile);
		s.waitForScreen(BindMobileActivity.class);
		type(R.id.et_bind_number, "13800138000");
		click(R.id.iv_get_authcode);
		type(R.id.et_bind_number, smsCode("13800138000"));
		click(R.id.iv_get_authcode);
		Screens.tap(waitDialog(R.string.bind_success).getButton(DialogInterface.BUTTON_POSITIVE));
		s.waitForScreen(DealActivity.class);
		assertFalse(s.top().findViewById(R.id.rl_bindmobile).isShown());
		verifyPayCode();
		click(R.id.deal_step2_btn_submit);
		String done = Screens.texts(s.waitForScreen(BuySuccessActivity.class));
		assertTrue(done, done.contains("资深发型师洗剪吹\n1\n￥29.00\n"));
	}

	@Test
	public void shippedGoodsAddPostageAndAnAccountCouponLowersTheTotal() throws Exception {
		orderForm("无线蓝牙耳机");
		// Shipped goods need an address, so the test waits for the default one to fill in before
		// confirming.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(R.id.deal_step1_text_address).equals("建国路88号");
			}
		});
		confirmOrder("1", "13800138000");
		assertEquals("89.00", text(R.id.deal_step2_text_price_count));
		click(R.id.use_discount_code_layout);
		s.waitForScreen(UseDiscountCodeActivity.class);
		type(R.id.input_discount_code, "BOGUS");
		click(R.id.discount_code_commit);
		waitToast(str(R.string.discount_code_invalid));
		waitScreenText("10元优惠券(满50可用)");
		s.clickItem((ListView) s.top().findViewById(R.id.discount_code_list), "10元优惠券(满50可用)");
		click(R.id.discount_code_commit);
		s.waitForScreen(DealActivity.class);
		// An 89.00 total less the 10 coupon leaves 79.0 taken from the balance, and 10000 - 7900 =
		// 2100.
		assertEquals("10.0", text(R.id.discount_code));
		assertEquals("79.0", text(R.id.use_balance));
		verifyPayCode();
		click(R.id.deal_step2_btn_submit);
		s.waitForScreen(BuySuccessActivity.class);
		assertEquals(2100L, server(user(1001), "balance"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theDefaultAddressWithBracketsReachesTheOrderWhole() throws Exception {
		s.serve();
		// The default's detail gets brackets, and a non-default copy with id A9 goes in at index
		// 0. The form must then find the default by its flag, not by its position.
		List<Map<String, String>> addrs = (List<Map<String, String>>) server(user(1001), "addrs");
		addrs.get(0).put("detail", "建国路88号(东门)");
		Map<String, String> other = new HashMap<String, String>(addrs.get(0));
		other.put("id", "A9");
		other.put("detail", "长安街1号");
		other.put("default", "0");
		addrs.add(0, other);
		orderForm("无线蓝牙耳机");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(R.id.deal_step1_text_address).equals("建国路88号(东门)");
			}
		});
		// the address dialog confirmed as it opens keeps the default, which it marks
		click(R.id.deal_step1_extra_address_dropdown);
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		s.idle();
		assertEquals("建国路88号(东门)", text(R.id.deal_step1_text_address));
		confirmOrder("1", "13800138000");
		verifyPayCode();
		click(R.id.deal_step2_btn_submit);
		s.waitForScreen(BuySuccessActivity.class);
		Object order = ((Map<?, ?>) server(StubServer.class, "orders")).values().iterator().next();
		String address = (String) server(order, "address");
		// The stored order address must keep the brackets whole, followed by the postcode.
		assertTrue(address, address.endsWith("，建国路88号(东门)，邮编：100022"));
	}

	@Test
	public void theFormAndTheServerRefuseBadOrders() throws Exception {
		s.serve();
		Object d = deal("1004");
		Field xml = d.getClass().getDeclaredField("xml");
		xml.setAccessible(true);
		// a deal with no split setting, which the form allows
		xml.set(d, ((String) xml.get(d)).replace("<allowsplit>0</allowsplit>", "<allowsplit></allowsplit>"));
		orderForm("资深发型师洗剪吹");
		// A count of 3 is over the limit of 2, so the toast is deal_max_limit formatted with 2 and
		// the count resets to 2.
		type(R.id.deal_step1_text_count, "3");
		assertEquals(String.format(str(R.string.deal_max_limit), 2), toastText());
		assertEquals("2", text(R.id.deal_step1_text_count));
		confirmOrder("1", "");
		assertEquals(str(R.string.input_phohe_num), toastText());
		confirmOrder("1", "13800138000");
		click(R.id.use_balance_layout);
		s.waitForScreen(UseBalanceActivity.class);
		// A lone "." is not an amount, so the balance screen stays open.
		type(R.id.input_balance, ".");
		click(R.id.balance_commit);
		assertTrue(s.top() instanceof UseBalanceActivity);
		back();
		s.waitForScreen(DealActivity.class);
		click(R.id.tv_getcode);
		// A wrong code is always chosen: 000000, or 111111 if the sent code is 000000.
		type(R.id.et_enter_code, "000000".equals(StubServer.lastSmsCode("13800138000")) ? "111111" : "000000");
		click(R.id.tv_checkcode);
		waitToast(str(R.string.authcode_error));
		verifyPayCode();
		Object demo = user(1001);
		Field balance = demo.getClass().getDeclaredField("balance");
		balance.setAccessible(true);
		// A balance of 1000 (10.00) is below the 29.00 price.
		balance.set(demo, 1000L);
		click(R.id.deal_step2_btn_submit);
		waitToast(str(R.string.account_not_enough));
		balance.set(demo, 10000L);
		Field stock = d.getClass().getDeclaredField("stock");
		stock.setAccessible(true);
		// Setting stock equal to sold leaves nothing to sell.
		stock.set(d, server(d, "sold"));
		click(R.id.deal_step2_btn_submit);
		waitToast(str(R.string.product_stop_sale));
		// Neither refusal took any money.
		assertEquals(10000L, server(user(1001), "balance"));
	}

	@Test
	public void payingOnTheOutsidePageLeavesTheOrderUnpaid() throws Exception {
		confirmWithNoBalance();
		click(R.id.deal_step2_btn_submit);
		PaypalActivity pay = s.waitForScreen(PaypalActivity.class);
		String url = shadowOf((WebView) pay.findViewById(R.id.pay_pal_webview)).getLastLoadedUrl();
		assertTrue(url, url.contains("/china/pay.html?dealid="));
		pay.onBackPressed();
		s.idle();
		s.waitForScreen(DealActivity.class);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// The first item of the prompt leads to the deal_fail dialog, and the balance stays
		// untouched.
		shadowOf(prompt).clickOnItem(0);
		s.idle();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return str(R.string.deal_fail).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
			}
		});
		assertEquals(10000L, server(user(1001), "balance"));
		assertTrue(s.top() instanceof DealActivity);
	}

	/** Opens the confirm page of an order that uses none of the balance. */
	private void confirmWithNoBalance() throws Exception {
		orderForm("资深发型师洗剪吹");
		confirmOrder("1", "13800138000");
		useBalance("0");
	}

	@Test
	public void payingWithTheClientChoiceTellsTheServiceIsMissingAndLeavesTheOrderUnpaid() throws Exception {
		confirmWithNoBalance();
		click(R.id.deal_step2_alipay_rb);
		click(R.id.deal_step2_btn_submit);
		// Without the payment service installed, the order stays unpaid and the user stays on the
		// deal screen.
		waitToast("未安装支付宝安全支付服务");
		Object order = ((Map<?, ?>) server(StubServer.class, "orders")).values().iterator().next();
		assertEquals("unpaid", server(order, "status"));
		assertEquals(10000L, server(user(1001), "balance"));
		assertTrue(s.top() instanceof DealActivity);
	}

	@Test
	public void buyingLoggedOutOpensTheOrderFormAfterTheLogin() throws Exception {
		s.home();
		openDeal("资深发型师洗剪吹");
		s.waitForScreen(LoginActivity.class);
		type(R.id.buy_login_name, "demo");
		type(R.id.buy_login_password, "123456");
		click(R.id.buy_login_submit);
		s.waitForScreen(DealActivity.class);
	}
}
