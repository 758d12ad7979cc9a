/*
 * Buys deals through the app's own screens, then checks the account's ticket and order screens
 * against what the replacement server holds, read from it by field name. Ticket codes, the account
 * balance and the intents the app hands outward are compared with the server's records, and one
 * test also calls the status rule directly on a hand-built ticket.
 */
package www.manzuo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.Ticket;

/** My tickets and orders, from Main through the screens' own buttons. */
@RunWith(RobolectricTestRunner.class)
public class TicketJobsTest extends JobSteps {

	/** The ticket codes the server gave the account's order of the deal. */
	static String codes(String dealId) throws Exception {
		// Returns the codes of the first order whose deal id matches, as the single comma-joined
		// string the server keeps, or null when the account has no order of that deal.
		for (Object o : ((Map<?, ?>) server(StubServer.class, "orders")).values()) {
			if (dealId.equals(server(server(o, "deal"), "id"))) {
				return (String) server(o, "codes");
			}
		}
		return null;
	}

	Intent lastOutside() {
		// The latest intent the app handed outward; the list must not be empty.
		return s.outside.get(s.outside.size() - 1);
	}

	@Test
	public void boughtDealsTicketsShowTheirCodesAndAreKeptOffline() throws Exception {
		buy("星光国际影城 2D电影票1张", "1");
		// Quantity 2 gives the two codes and the 2份 and 2张未使用 texts asserted below.
		buy("资深发型师洗剪吹", "2");
		click(R.id.success_search);
		s.waitForScreen(MyManzuoActivity.class);
		waitScreenText("精剪造型");
		waitScreenText("星光影城2D");
		tapRow("精剪造型");
		String ticket = Screens.texts(s.waitForScreen(TicketActivity.class));
		assertTrue(ticket, ticket.contains("精剪造型\n2份\n有效期至："));
		assertTrue(ticket, ticket.contains("2张未使用\n型格美发沙龙\n"));
		assertTrue(ticket, ticket.contains("支持7天退款\n支持过期退款\n"));
		click(R.id.ticket_btn_call);
		assertEquals("tel:010-62001004", lastOutside().getDataString());

		click(R.id.ticket_code_linearlayout);
		s.waitForScreen(TicketCodeActivity.class);
		// The server keeps the codes comma-joined; their count matches the quantity of 2.
		String[] codes = codes("1004").split(",");
		assertEquals(2, codes.length);
		waitScreenText(codes[0] + "\n" + codes[1]);
		ListView list = (ListView) s.top().findViewById(R.id.ticket_code_listview);
		// Tapping the second code row sends an SMS whose body ends with that code.
		Screens.tap(list.getAdapter().getView(1, null, list));
		s.idle();
		assertTrue(lastOutside().getStringExtra("sms_body").endsWith("：精剪造型，验证码：" + codes[1]));

		back();
		back();
		s.waitForScreen(MyManzuoActivity.class);
		back();
		// Reopens the list after setting http.proxyPort to 1; both deals must still be shown, as
		// the test name's offline case expects.
		System.setProperty("http.proxyPort", "1");
		click(R.id.success_search);
		s.waitForScreen(MyManzuoActivity.class);
		waitScreenText("精剪造型");
		waitScreenText("星光影城2D");
	}

	@Test
	public void aTicketOfADealShortOfBuyersShowsHowManyMoreAreNeeded() throws Exception {
		buy("欢唱量贩KTV 3小时欢唱", "1");
		click(R.id.success_search);
		MyManzuoActivity tickets = s.waitForScreen(MyManzuoActivity.class);
		// The short-of-buyers state shows in the list row itself.
		waitScreenText("欢唱KTV\n还差29人成团");
		tapRow("欢唱KTV");
		// The list opens no ticket of a deal short of buyers; opened as the list opens the others,
		// its screen shows the same state in the banner.
		assertTrue(s.top() == tickets);
		// Passes the first ticket of the app's loaded list, the same object the list rows read.
		s.start(TicketActivity.class, new Intent(tickets, TicketActivity.class).putExtra("ticket",
				ManzuoApp.app.xml2Ticket[0].getTickets().get(0)));
		TextView banner = (TextView) s.top().findViewById(R.id.ticket_rebund_state);
		Screens.assertShown(banner);
		assertEquals("还差29人成团", banner.getText().toString());
	}

	@Test
	public void ordersListPaidAndUnpaidAndCancellingOneRefundsTheBalance() throws Exception {
		buy("星光国际影城 2D电影票1张", "1");
		orderForm("资深发型师洗剪吹");
		confirmOrder("1", "13800138000");
		// Pays 10 from the balance; the server counts in hundredths, so this takes 1000.
		useBalance("10");
		verifyPayCode();
		click(R.id.deal_step2_btn_submit);
		s.waitForScreen(PaypalActivity.class);
		back();
		// Leaving the payment screen asks what to do; choosing its third item keeps the balance
		// already taken, leaving 5500.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		s.idle();
		assertEquals(5500L, server(user(1001), "balance"));

		// The payment flow left several screens stacked, so back is pressed until home is on top.
		while (!(s.top() instanceof IndexActivity)) {
			back();
		}
		click(R.id.btn_mymanzuo);
		s.waitForScreen(MyManzuoActivity.class);
		click(R.id.title_textView);
		// The title opens a chooser; this item switches the list to orders.
		tapText(ManzuoApp.app.getString(R.string.manzuo_deal));
		waitScreenText("精剪造型");
		tapRow("精剪造型");
		s.waitForScreen(OrderActivity.class);
		click(R.id.order_btn_cancel);
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		s.waitForScreen(MyManzuoActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !Screens.texts(s.top()).contains("精剪造型");
			}
		});
		// Cancelling returns the 1000 taken: 5500 becomes 6500.
		assertEquals(6500L, server(user(1001), "balance"));
		// The paid cinema order is still listed under the SMS ticket orders.
		tapText("短信券订单");
		waitScreenText("星光影城2D");
	}

	@Test
	public void onlyAnUnfrozenTicketWithCodesNearItsEndIsDueSoon() throws Exception {
		Ticket ticket = new Ticket();
		Product product = new Product();
		ticket.setProduct(product);
		ticket.setIdCode("160209645032");
		ticket.setIsFreeze("0");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The end is formatted in local time one day ahead; an unfrozen ticket with a code then
		// gets status 4.
		product.setDealEndTime(format.format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L)));
		assertEquals(4, ManzuoApp.getTicketStatus(ticket));
		ticket.setIsFreeze("1");
		assertEquals(0, ManzuoApp.getTicketStatus(ticket));
		ticket.setIsFreeze("0");
		product.setDealEndTime(format.format(new Date(System.currentTimeMillis() + 10 * 24 * 3600 * 1000L)));
		// Ten days ahead gives 0, so the due-soon window lies between one and ten days.
		assertEquals(0, ManzuoApp.getTicketStatus(ticket));
	}
}
