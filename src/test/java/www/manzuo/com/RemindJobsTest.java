/*
 * Checks the notifications RemindService posts, by moving the app's clock with clockAt and
 * starting the service the way the app does. startService saves a city and serves the replacement
 * server, then takes the service intent the app started and builds it. tap replays a
 * notification's saved PendingIntent into the same controller. followToMain then starts Main from
 * the activity the service asked for. The controller lives in the service field, which later tests
 * replace and stop destroys.
 */
package www.manzuo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import www.manzuo.com.mine.db.RemindDbAdapter;

/**
 * RemindService, as ManzuoApp starts it, posts the city's daily message and the ticket
 * reminder. The app's classes are instrumented so that their System.currentTimeMillis reads
 * Robolectric's clock (SystemClock.uptimeMillis), which the tests move; the tests and the
 * replacement server keep the real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "www.manzuo.com")
public class RemindJobsTest extends JobSteps {

	/**
	 * The controller of the running service. It stays null until a test builds one, which is why
	 * stop checks it; tap sends new commands into it.
	 */
	private ServiceController<RemindService> service;

	@After
	public void stop() {
		if (service != null)
			service.destroy();
		// threadForever is cleared after every test, whether or not a service was built.
		ManzuoApp.app.threadForever = false;
	}

	/**
	 * Moves the app's clock (Robolectric's, which starts in 1970) to the next hh:mm:ss at least
	 * days after the real time.
	 */
	private static void clockAt(int days, int hour, int minute, int second) {
		// days is an int, but the L on 86400000L makes the product a long. This matters for 28
		// days: 2,419,200,000 passes Integer.MAX_VALUE (2,147,483,647).
		long from = System.currentTimeMillis() + days * 86400000L;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(from);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		// The target must lie strictly later than from, so a time already reached moves to the
		// next day. Example: at 14:00 real time, asking for 10:00:00 with days 0 gives tomorrow
		// 10:00, while 21:59 gives today 21:59.
		if (c.getTimeInMillis() <= from)
			c.add(Calendar.DAY_OF_MONTH, 1);
		// The advance is measured from the clock's current value, so after the call the app's
		// clock reads the target, not the target plus earlier advances.
		ShadowSystemClock.advanceBy(Duration.ofMillis(c.getTimeInMillis() - SystemClock.uptimeMillis()));
	}

	/** The user chose the city earlier; ManzuoApp starts the service and the system creates it. */
	private void startService(String city) throws Exception {
		// The same string goes in as both the city code and the city name.
		ManzuoApp.app.saveSharedString("city_code", city);
		ManzuoApp.app.saveSharedString("city_name", city);
		s.serve();
		// getNextStartedService takes the intent off the queue, so a second call would not see it
		// again.
		Intent started = shadowOf(ManzuoApp.app).getNextStartedService();
		assertEquals(RemindService.class.getName(), started.getComponent().getClassName());
		// startId 1 for the first command; tap sends its commands with startId 2.
		service = Robolectric.buildService(RemindService.class, started).create().startCommand(0, 1);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) ManzuoApp.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification waitForNotification(final int id) throws Exception {
		// s.waitFor idles and polls until the shadow notification manager holds this id; the
		// notification is then read once more to return it.
		s.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications()).getNotification(id) != null;
			}
		});
		return shadowOf(notifications()).getNotification(id);
	}

	/** Taps the notification: its PendingIntent starts the service again. */
	private void tap(Notification n) {
		// The PendingIntent's saved intent goes to the existing controller, rather than a new
		// service being built.
		service.withIntent(shadowOf(n.contentIntent).getSavedIntent()).startCommand(0, 2);
	}

	/** No activity is open, so the service opens Main with the message's extras. */
	private void followToMain() {
		s.start(Main.class, shadowOf(ManzuoApp.app).getNextStartedActivity());
	}

	@Test
	public void aDealMessageNotifiesAndItsTapOpensTheDealThroughMain() throws Exception {
		// At 10:00 the Beijing message is a deal, and its ticker names the hotpot deal and its
		// price.
		clockAt(0, 10, 0, 0);
		startService("beijing");
		Notification n = waitForNotification(RemindService.PRODUCT_REMIND_NOTIFICATION_ID);
		assertEquals("今日特价：老北京铜锅涮肉双人套餐仅需99元", n.tickerText.toString());
		tap(n);
		followToMain();
		ProductActivity deal = s.waitForScreen(ProductActivity.class);
		assertTrue(Screens.texts(deal).contains("老北京铜锅涮肉双人套餐"));
	}

	@Test
	public void aTopicMessageOpensTheTopicList() throws Exception {
		// 21:59 is the last minute before 22:00. The Shanghai message at that time is a topic.
		clockAt(0, 21, 59, 0);
		startService("shanghai");
		tap(waitForNotification(RemindService.TOPICS_REMIND_NOTIFICATION_ID));
		followToMain();
		s.waitForScreen(TopicsListActivity.class);
	}

	@Test
	public void anUpdateMessageOpensTheHomeScreenToUpdate() throws Exception {
		clockAt(0, 9, 0, 0);
		startService("shenzhen");
		tap(waitForNotification(RemindService.UPDATE_REMIND_NOTIFICATION_ID));
		followToMain();
		s.waitForScreen(IndexActivity.class);
		s.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
				// The home screen offers the update in a dialog whose title names the new version.
				return offer != null && offer.isShowing() && shadowOf(offer).getTitle().toString().contains("2.0.0");
			}
		});
	}

	@Test
	public void aMessageIsPostedOnceAndOnlyFrom9To22() throws Exception {
		clockAt(0, 8, 59, 0);
		startService("beijing");
		// Thread.sleep waits in real time and leaves Robolectric's clock untouched, so the
		// service's threads run while the app still reads 08:59.
		Thread.sleep(3000);
		assertEquals(0, shadowOf(notifications()).size());
		service.destroy();

		// Moving to the next 9:00 after 08:59 today is one minute later. The new service is only
		// created, with no start command, and it posts the deal message anyway.
		clockAt(0, 9, 0, 0);
		service = Robolectric.buildService(RemindService.class).create();
		waitForNotification(RemindService.PRODUCT_REMIND_NOTIFICATION_ID);
		notifications().cancelAll();
		service.destroy();

		// A third service on the same clock, after the notifications were cleared, posts nothing:
		// the message has already gone out that day.
		service = Robolectric.buildService(RemindService.class).create();
		Thread.sleep(3000);
		assertEquals(0, shadowOf(notifications()).size());
	}

	/** Buys a deal and opens My tickets, which keeps the unused tickets for the reminder. */
	private void buyAndOpenMyTickets() throws Exception {
		// The ticket is bought at 9:00, so the later clockAt(28, …) lands 28 days on.
		clockAt(0, 9, 0, 0);
		s.serve();
		buy("资深发型师洗剪吹", "1");
		click(R.id.success_search);
		s.waitForScreen(MyManzuoActivity.class);
		waitScreenText("精剪造型");
		// s.close closes the screens so only the service runs afterwards.
		s.close();
	}

	@Test
	public void aTicketNearItsEndGivesOneReminderThatDay() throws Exception {
		buyAndOpenMyTickets();
		// 28 days later at 09:30:30, a freshly created service posts the ticket reminder naming
		// the ticket's title.
		clockAt(28, 9, 30, 30);
		service = Robolectric.buildService(RemindService.class).create();
		Notification n = waitForNotification(RemindService.TICKET_DUE_REMIND_NOTIFICATION_ID);
		assertEquals("您的团购券“精剪造型”即将过期", n.tickerText.toString());
		notifications().cancelAll();
		service.destroy();

		// A second service on the same day posts no ticket reminder, so the reminder comes once a
		// day.
		service = Robolectric.buildService(RemindService.class).create();
		Thread.sleep(2000);
		assertNull(shadowOf(notifications()).getNotification(RemindService.TICKET_DUE_REMIND_NOTIFICATION_ID));
	}

	@Test
	public void nothingIsPostedWithRemindersOff() throws Exception {
		buyAndOpenMyTickets();
		// The reminder settings are written straight into the database: daily buy reminder off
		// with time 09:30, and ticket reminder off for user 1001.
		RemindDbAdapter db = new RemindDbAdapter(ManzuoApp.app);
		db.open();
		ContentValues pub = new ContentValues();
		pub.put(RemindDbAdapter.IS_DAILY_BUYREMIND, "false");
		pub.put(RemindDbAdapter.REMIND_TIME, "09:30");
		db.savePublicRemindSet(pub, false);
		ContentValues person = new ContentValues();
		person.put(RemindDbAdapter.IS_TICKET_DUE_REMIND, "false");
		person.put(RemindDbAdapter.USER_ID, "1001");
		db.savePersonRemindSet(person, false);
		db.close();
		clockAt(28, 9, 30, 30);
		startService("beijing");
		Thread.sleep(3000);
		// The check is zero notifications of any id, not just the ticket reminder.
		assertEquals(0, shadowOf(notifications()).size());
	}
}
