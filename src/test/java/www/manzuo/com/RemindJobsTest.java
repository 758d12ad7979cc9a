package www.manzuo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Issue 16: daily reminders and notifications (RemindService), from Main. */
@RunWith(RobolectricTestRunner.class)
public class RemindJobsTest {

	private final Screens screens = new Screens();
	private Intent serviceIntent;

	private IndexActivity home(String city) throws Exception {
		Activity cities = screens.launch();
		serviceIntent = shadowOf(ManzuoApp.app).getNextStartedService();
		assertEquals(RemindService.class.getName(), serviceIntent.getComponent().getClassName());
		screens.clickItem((ListView) cities.findViewById(R.id.city_listview), city);
		return screens.waitForScreen(IndexActivity.class);
	}

	/**
	 * Runs the service the app started, on a device whose local time is now hh:mm:30: the service
	 * reads the wall clock, which the host moves by the device's time zone.
	 */
	private RemindService remindAt(int hour, int minute) {
		long now = System.currentTimeMillis() % DAY;
		long offset = (((hour * 60 + minute) * 60 + 30) * 1000L - now + DAY) % DAY;
		if (offset > DAY / 2) {
			offset -= DAY;
		}
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "device"));
		return Robolectric.buildService(RemindService.class, serviceIntent).create().get();
	}

	private static final long DAY = 24 * 3600 * 1000L;
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private NotificationManager notifications() {
		return (NotificationManager) ManzuoApp.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification waitForNotification(final int id) throws Exception {
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications()).getNotification(id) != null;
			}
		});
		return shadowOf(notifications()).getNotification(id);
	}

	private void waitAWhile() throws Exception {
		for (int i = 0; i < 150; i++) {
			screens.idle();
			Thread.sleep(20);
		}
	}

	/** The user taps the notification, with the app's screens closed: it opens through Main. */
	private void tap(RemindService service, Notification n) {
		ManzuoApp.app.closeAllActivity();
		screens.idle();
		service.onStartCommand(shadowOf(n.contentIntent).getSavedIntent(), 0, 2);
	}

	@Test
	public void aDealMessageIsPostedAndOpensTheDeal() throws Exception {
		home("北京");
		RemindService service = remindAt(10, 0);
		Notification n = waitForNotification(RemindService.PRODUCT_REMIND_NOTIFICATION_ID);
		assertEquals("今日特价：老北京铜锅涮肉双人套餐仅需99元", n.tickerText.toString());
		tap(service, n);
		ProductActivity deal = screens.waitForScreen(ProductActivity.class);
		assertEquals("1001", ManzuoApp.app.curProduct.getId());
		assertTrue(Screens.texts(deal), Screens.texts(deal).contains("立即购买"));
	}

	@Test
	public void aTopicMessageIsPostedAndOpensTheTopic() throws Exception {
		home("上海");
		RemindService service = remindAt(21, 59);
		Notification n = waitForNotification(RemindService.TOPICS_REMIND_NOTIFICATION_ID);
		assertEquals("上海周末精选上线啦", n.tickerText.toString());
		tap(service, n);
		screens.waitForScreen(TopicsListActivity.class);
	}

	@Test
	public void anUpdateMessageIsPostedAndOpensHome() throws Exception {
		Path data = Files.createTempDirectory("stubdata");
		try (Stream<Path> files = Files.walk(Paths.get("stubs/server/data"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(Paths.get("stubs/server/data").relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		Files.write(data.resolve("china/beijing/dailymsg_1.xml"),
				"<response><result>0</result><id>u200</id><type>4</type><val>200</val><alert>满座2.0发布</alert><msg></msg></response>".getBytes("UTF-8"));
		screens.startServer(data.toString());
		home("北京");
		RemindService service = remindAt(9, 0);
		Notification n = waitForNotification(RemindService.UPDATE_REMIND_NOTIFICATION_ID);
		assertEquals("满座2.0发布", n.tickerText.toString());
		assertEquals("u200", ManzuoApp.app.loadSharedString("ActiveMsg"));
		tap(service, n);
		IndexActivity home = screens.waitForScreen(IndexActivity.class);
		assertTrue(home.getIntent().getBooleanExtra("isUpdateFromService", false));
	}

	@Test
	public void noMessageOutsideTheHours() throws Exception {
		home("北京");
		remindAt(22, 0);
		waitAWhile();
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	private void login() throws Exception {
		screens.top().findViewById(R.id.btn_setting).performClick();
		screens.waitForScreen(MoreActivity.class).findViewById(R.id.login_layout).performClick();
		LoginActivity login = screens.waitForScreen(LoginActivity.class);
		((EditText) login.findViewById(R.id.buy_login_name)).setText("demo");
		((EditText) login.findViewById(R.id.buy_login_password)).setText("123456");
		login.findViewById(R.id.buy_login_submit).performClick();
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screens.top() instanceof MoreActivity && ManzuoApp.app.isAccountLogon();
			}
		});
	}

	/** The demo user's unused coupons as My Manzuo keeps them, one ending in two days. */
	private void saveTickets() {
		String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ManzuoApp.app.getCurTime() + 2L * 24 * 3600 * 1000);
		ManzuoApp.app.saveTicketList("1001_1", "<response><result>0</result><list><deal><id>D1</id><dealnum>1</dealnum>"
				+ "<totalbuynum>0</totalbuynum><idcode>A1B2C3</idcode><isfreeze>0</isfreeze><promotion><id>1001</id>"
				+ "<name>铜锅涮肉</name><price>198</price><priceoff>99</priceoff><dealendtime>" + end + "</dealendtime>"
				+ "<retailer><branchlist><branch><name>店</name></branch></branchlist></retailer></promotion></deal></list></response>");
	}

	@Test
	public void aTicketNearItsEndIsRemindedOnceADay() throws Exception {
		home("北京");
		login();
		saveTickets();
		remindAt(9, 30);
		Notification n = waitForNotification(RemindService.TICKET_DUE_REMIND_NOTIFICATION_ID);
		assertTrue(n.tickerText.toString(), n.tickerText.toString().contains("铜锅涮肉"));

		notifications().cancelAll();
		Robolectric.buildService(RemindService.class, serviceIntent).create();
		waitAWhile();
		assertNull(shadowOf(notifications()).getNotification(RemindService.TICKET_DUE_REMIND_NOTIFICATION_ID));
	}

	@Test
	public void withRemindersOffNothingIsPosted() throws Exception {
		home("北京");
		login();
		screens.top().findViewById(R.id.app_setting).performClick();
		AppSettingActivity settings = screens.waitForScreen(AppSettingActivity.class);
		settings.findViewById(R.id.day_group_checkbox).performClick();
		settings.findViewById(R.id.ticket_warm_checkbox).performClick();
		saveTickets();
		remindAt(9, 30);
		waitAWhile();
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}
}
