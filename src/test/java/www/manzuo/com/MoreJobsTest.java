/*
 * Drives the More screen's jobs from the home screen: login and kept settings, city change, the
 * About page with dialling, version offer and download, feedback, recommended apps, and the daily
 * update offer. Each test owns a Screens instance that tracks the open activities and the intents
 * sent to other apps, and closes it afterwards. The private helpers open More or About and tap
 * views on the top screen.
 */
package www.manzuo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** More, settings, update, feedback, about and recommended apps, from Main. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

	/**
	 * JUnit builds a new test object per method, so every test starts with its own Screens.
	 */
	private final Screens screens = new Screens();

	@After
	public void closeScreens() {
		screens.close();
	}

	private void waitFor(final Activity a, final String shown) throws Exception {
		// Polls until the activity's joined view texts contain the given string.
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(a).contains(shown);
			}
		});
	}

	private MoreActivity more() throws Exception {
		// Opens More through the settings button of the home screen that screens.home() returns.
		Screens.tap(screens.home().findViewById(R.id.btn_setting));
		return screens.waitForScreen(MoreActivity.class);
	}

	private void click(int id) {
		Screens.tap(screens.top().findViewById(id));
		screens.idle();
	}

	@Test
	public void moreShowsTheAccountAndTheSettingsAreKept() throws Exception {
		more();
		click(R.id.login_layout);
		LoginActivity login = screens.waitForScreen(LoginActivity.class);
		Screens.type(login.findViewById(R.id.buy_login_name), "demo");
		Screens.type(login.findViewById(R.id.buy_login_password), "123456");
		click(R.id.buy_login_submit);
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screens.top() instanceof MoreActivity && Screens.texts(screens.top()).contains("demo");
			}
		});
		String texts = Screens.texts(screens.top());
		// The account line, balance and phone show with the middle four digits masked, for example
		// 13800138000 as 138****8000.
		assertTrue(texts, texts.contains("demo 已登录") && texts.contains("￥100") && texts.contains("138****8000"));

		click(R.id.app_setting);
		AppSettingActivity settings = screens.waitForScreen(AppSettingActivity.class);
		// Image downloads start out on, so one tap turns them off.
		assertTrue(((CheckBox) settings.findViewById(R.id.checkbox_download)).isChecked());
		click(R.id.checkbox_download);
		assertFalse(ManzuoApp.app.showNetImage);
		// Both reminders start on. These taps turn them off, as the "false" values below show.
		click(R.id.day_group_checkbox);
		click(R.id.ticket_warm_checkbox);
		click(R.id.set_time_infowarm);
		// The latest dialog is the time picker that set_time_infowarm opened.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Hour 8 and minute 5 are sent zero-padded, as "08:05".
		picker.updateTime(8, 5);
		Screens.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		screens.idle();
		java.util.Map<String, String> remind = ManzuoApp.app.getLastSetRemindParams();
		assertEquals("false", remind.get("is_daily_buy_remind"));
		assertEquals("08:05", remind.get("remind_time"));
		assertEquals("false", remind.get("is_ticket_due_remind"));

		click(R.id.change_city_layout);
		screens.waitForScreen(SelectCityActivity.class);
		screens.clickItem((ListView) screens.top().findViewById(R.id.city_listview), "上海");
		IndexActivity home = screens.waitForScreen(IndexActivity.class);
		assertEquals("上海", ManzuoApp.app.userInfo.getCity().getName());
		waitFor(home, "川味麻辣火锅4人套餐");
		// The image setting turned off earlier is still stored after the city change.
		assertFalse(ManzuoApp.app.getSharedPreferences("manzuo", Context.MODE_PRIVATE).getBoolean("show_net_image", true));
	}

	private AboutManzuoActivity about() throws Exception {
		more();
		click(R.id.about_manzuo);
		return screens.waitForScreen(AboutManzuoActivity.class);
	}

	@Test
	public void aboutShowsTheVersionOffersTheNewerOneAndDownloadsIt() throws Exception {
		final AboutManzuoActivity about = about();
		waitFor(about, "1.0");
		// The version-check row shows only when the server offers a newer version.
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return about.findViewById(R.id.check_version_ll).getVisibility() == View.VISIBLE;
			}
		});
		click(R.id.service_phone_layout);
		// screens.outside records intents aimed at other apps. The last one is the dial request.
		Intent dial = screens.outside.get(screens.outside.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + ManzuoApp.app.SERVICE_PHONE_NUMBER, dial.getDataString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its card in
		click(R.id.check_version_layout);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getTitle().toString().contains("2.0.0"));
		Screens.tap(offer.getButton(DialogInterface.BUTTON_POSITIVE));
		// The download is done when the saved file has the byte length of the server's update file
		// and a notification is posted.
		final File apk = new File(ManzuoApp.app.ManzuoVersionRoot, "manzuo_update.apk");
		final long size = new File("stubs/server/data/china/update.apk").length();
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return apk.length() == size && !shadowOf((NotificationManager) about.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty();
			}
		});
	}

	@Test
	public void aboutWithNoNewerVersionShowsNoOffer() throws Exception {
		AboutManzuoActivity about = about();
		// 200 lies above the version code the server offers. Reopening About makes the check run
		// again.
		ManzuoApp.app.appVerCode = 200; // the installed app is the newest
		about.finish();
		screens.idle();
		click(R.id.about_manzuo);
		about = screens.waitForScreen(AboutManzuoActivity.class);
		assertEquals(View.GONE, about.findViewById(R.id.check_version_ll).getVisibility());
		click(R.id.check_version_layout);
		// No dialog has been shown in this test, so the latest is null.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		about();
		click(R.id.recommend_layout);
		FeedBackActivity feedback = screens.waitForScreen(FeedBackActivity.class);
		click(R.id.comments_issue);
		// Sending with an empty text is refused with a toast and leaves the feedback screen open.
		assertEquals(feedback.getString(R.string.feed_no_input), ShadowToast.getTextOfLatestToast());
		Screens.type(feedback.findViewById(R.id.comments_edit), "希望多一些电影票");
		click(R.id.comments_issue);
		screens.waitForScreen(AboutManzuoActivity.class);
		assertEquals(feedback.getString(R.string.feed_back_success), ShadowToast.getTextOfLatestToast());
		// The server must hold the text that was sent.
		assertTrue(StubServer.FEEDBACK.contains("希望多一些电影票"));
	}

	@Test
	public void recommendedAppsListTheServerAppsAndOpenTheirLinks() throws Exception {
		more();
		click(R.id.other_app);
		AppActivity apps = screens.waitForScreen(AppActivity.class);
		// Each row shows the app's name, then its description, one text per line.
		waitFor(apps, "城市地图\n离线地图导航\n天气助手\n精准天气预报");
		screens.clickItem((ListView) apps.findViewById(R.id.app_lv), "天气助手");
		Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.app_load));
		screens.idle();
		Intent view = screens.outside.get(screens.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Tapping download in the app's dialog opens the app's link in another app.
		assertEquals("http://mp.dealhub.example/china/update.apk", view.getDataString());
	}

	@Test
	public void homeOffersTheUpdateAtMostOnceADay() throws Exception {
		screens.home();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // the home screen checks after 10 s
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && shadowOf(d).getTitle().toString().contains("2.0.0");
			}
		});
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		Screens.tap(offer.getButton(DialogInterface.BUTTON_NEGATIVE));
		screens.idle();
		// Declining stores the time of the offer. The next start reads it.
		assertTrue(ManzuoApp.app.getSharedPreferences("manzuo", Context.MODE_PRIVATE).getLong("lastUpdateTime", -1) > 0);

		ManzuoApp.app.closeAllActivity();
		screens.idle();
		// Clears the newer version the first check cached, so only the stored time can stop a
		// second offer.
		ManzuoApp.app.newAppVerCode = 0; // as in a new process
		screens.launch();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		// 100 rounds of idle and a 20 ms sleep, about 2 s, give a background check time to run.
		for (int i = 0; i < 100; i++) {
			screens.idle();
			Thread.sleep(20);
		}
		// Still the same dialog object, so no second offer was shown that day.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == offer);
	}
}
