/*
 * Runs an Android background service with two polling loops that post notifications and route taps
 * on them back into the app. DealThread wakes every minute, rereads the reminder settings from
 * RemindDbAdapter, and once a day, inside the reminder window, shows a ticket reminder for the
 * signed-in user. ActiveTask runs on a Timer every 30 minutes and, between 9:00 and 21:59, fetches
 * the newest daily message. For that message it fetches topic or product XML, or compares a
 * version code, and posts a notification. Each notification restarts this service with an "op"
 * extra that onStart passes to doByOp to pick the activity to open. The two loops share fields
 * such as city, id and isDailyBuyRemind, and the "manzuo" preferences keys "ActiveMsg" and
 * "isReminded".
 */
package www.manzuo.com;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.SAXException;

import www.manzuo.com.mine.db.RemindDbAdapter;
import www.manzuo.com.mine.domain.DailyBuyRemind;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.Ticket;
import www.manzuo.com.mine.domain.Topics;
import www.manzuo.com.mine.parser.XML2DailyBuyRemind;
import www.manzuo.com.mine.parser.XML2Product;
import www.manzuo.com.mine.parser.XML2Ticket;
import www.manzuo.com.mine.parser.XML2Topics;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.utils.http.HttpAgent;

public class RemindService extends Service {
	public static final String MY_NAME = "RemindService";

	/**
	 * Each notification id is also the "op" value its tap sends back, so the cases in doByOp (0
	 * product, 1 topics, 2 update, 3 ticket) must match these constants.
	 */
	public static final int PRODUCT_REMIND_NOTIFICATION_ID = 0;

	public static final int TOPICS_REMIND_NOTIFICATION_ID = 1;

	public static final int UPDATE_REMIND_NOTIFICATION_ID = 2;

	public static final int TICKET_DUE_REMIND_NOTIFICATION_ID = 3;

	/**
	 * Reminder start as "HH:mm", read from today's public record or defaulted to "09:30".
	 */
	private String remindTime;

	/**
	 * Reminder start in seconds since local midnight, plus a random 0 to 9 second offset, compared
	 * with getCurrentTotalSecond in DealThread.
	 */
	private int remindSecond;

	/**
	 * Re-armed by DealThread on every refresh and cleared once today's reminder is handled or its
	 * window has passed.
	 */
	private boolean isRequestRemind = true;

	/**
	 * When false, each ActiveTask run returns before fetching anything.
	 */
	private boolean isDailyBuyRemind;

	private boolean isTicketDueRemind;

	private RemindDbAdapter remindDbAdapter = null;

	/**
	 * "0" means no known user, which turns ticket reminders off.
	 */
	private String userId = "0";

	/**
	 * Shared by getCurrentTotalSecond and RemindDbAdapter.getDate, together with sb, so both move
	 * this one Calendar.
	 */
	private Calendar calendar = Calendar.getInstance();

	private StringBuilder sb = new StringBuilder(10);

	/**
	 * City code put into the message and topic URLs; it keeps its last value when no code can be
	 * found.
	 */
	private String city = "";

	/**
	 * End of the one-minute window, taken before the random offset is added: "09:30" gives 34200 +
	 * 59 = 34259.
	 */
	private int remindLastSecond;

	private XML2DailyBuyRemind xml2DailyBuyRemind = null;

	/**
	 * If the database cannot be opened the method returns early, so neither DealThread nor the
	 * timer is started.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (remindDbAdapter != null) {
			remindDbAdapter.close();
			remindDbAdapter = null;
		}
		remindDbAdapter = new RemindDbAdapter(this);

		try {
			remindDbAdapter.open();
		} catch (Exception e) {
			remindDbAdapter.close();
			return;
		}

		// These must run before the thread and timer start: DealThread compares against
		// remindSecond, and ActiveTask uses city and id.
		getUseParams();
		
		getSomeParams();
		
		new DealThread().start();
		if(timer == null){
			timer = new Timer();
		}
		if(task == null){
			task = new ActiveTask();
		}
		// First run after 1 s, then every 1,800,000 ms, which is 30 minutes.
		timer.schedule(task, 1000, 1800000);

	}

	/**
	 * Reloads id, the last handled message id, from "ActiveMsg", so every run sees the value saved
	 * by the run before it. City comes from the app, then from the saved "city_code".
	 */
	private void getSomeParams(){
		String cityCode = ManzuoApp.app.getCityCode();
		
		id =ManzuoApp.app.loadSharedString("ActiveMsg");
		
		if(cityCode == null || cityCode.equals("")){
			cityCode = ManzuoApp.app.loadSharedString("city_code");
		}
		if(cityCode != null && !cityCode.equals("")){
			this.city = cityCode;
		}
	}
	
	/**
	 * Loads today's public settings: the daily-buy flag and the remind time, or true and "09:30"
	 * when there is no record. It then derives the window and loads the per-user settings.
	 */
	private void getUseParams() {
		if (remindDbAdapter == null) {
			remindDbAdapter = new RemindDbAdapter(this);
		}
		RemindDbAdapter tempAdapter = remindDbAdapter;
		Cursor cursor = null;
		int count = 0;
		int use_date = 0;
		try {
			// If the date cannot be parsed, use_date stays 0, no query is made, and the defaults
			// below apply.
			use_date = Integer.parseInt(RemindDbAdapter
					.getDate(calendar, sb));
		} catch (Exception e) {
		}
			
		if (use_date != 0)
			cursor = tempAdapter.getUsePublicRecord(use_date);

		if (cursor != null)
			count = cursor.getCount();
		if (count > 0) {
			cursor.moveToFirst();
			isDailyBuyRemind = Boolean
					.parseBoolean(cursor.getString(cursor
							.getColumnIndexOrThrow("is_daily_buy_remind")));
			remindTime = cursor.getString(cursor
					.getColumnIndexOrThrow("remind_time"));
			use_date = cursor.getInt(cursor
					.getColumnIndexOrThrow("use_date"));

			// Passes the found record's use_date on to the adapter's cleanup of public records.
			tempAdapter.deleteInvalidPublicRecord(use_date);
		} else if (count == 0) {
			isDailyBuyRemind = Boolean.parseBoolean("true");
			remindTime = "09:30";
		}

		remindSecond = convertTime(remindTime);
		remindLastSecond = remindSecond + 59;
		// random offset of up to 9 seconds within the one-minute reminder window
		int plusRemindSecond = (int) (Math.random() * 10);
		// Example: "09:30" gives 34200; an offset of 7 moves the start to 34207, while the end
		// stays 34259.
		remindSecond += plusRemindSecond;
		if (cursor != null)
			cursor.close();
		getUsePersonParams();
	}

	/**
	 * Finds the user id from the account, then from the saved "account_uid". With neither it
	 * disables ticket reminders; otherwise it loads today's per-user flag, defaulting to true.
	 */
	private void getUsePersonParams() {
		if (remindDbAdapter == null) {
			remindDbAdapter = new RemindDbAdapter(this);
		}
		// The +"" turns the id into a string, so it is never null here; "0" is the only no-user
		// value tested.
		userId = ManzuoApp.app.userInfo.getAccount().getUserId()+"";

		if(userId == null || userId.equals("0")){
			SharedPreferences preferences = this.getSharedPreferences("manzuo",Context.MODE_PRIVATE);
			userId = preferences.getInt("account_uid", 0)+"";
			if(userId == null || userId.equals("0")){
				isTicketDueRemind = false;
				return;
			}
		}
		RemindDbAdapter tempAdapter = remindDbAdapter;
		Cursor cursor = tempAdapter.getUsePersonRecord(Integer
				.parseInt(RemindDbAdapter.getDate(calendar, sb)), userId);
		int count = 0;
		if (cursor != null)
			count = cursor.getCount();
		if (count > 0) {
			cursor.moveToFirst();
			isTicketDueRemind = Boolean
					.parseBoolean(cursor.getString(cursor
							.getColumnIndexOrThrow("is_ticket_due_remind")));
			int use_date = cursor.getInt(cursor
					.getColumnIndexOrThrow("use_date"));

			// Passes the record's use_date and the user id on to the adapter's cleanup of personal
			// records.
			tempAdapter.deleteInvalidPersonRecord(use_date,
					userId);

		} else if (count == 0) {
			isTicketDueRemind = Boolean.parseBoolean("true");
		}

		if (cursor != null)
			cursor.close();
	}

	/**
	 * Converts "HH:mm" to seconds since midnight: "09:30" gives (9*60+30)*60 = 34200. The text
	 * must contain ':' with integers on both sides, or substring or parseInt throws.
	 */
	private int convertTime(String remindTime) {
		int t = Integer.parseInt(remindTime.substring(0, remindTime
				.indexOf(":")))
				* 60
				+ Integer.parseInt(remindTime.substring(remindTime
						.indexOf(":") + 1));
		return t * 60;
	}

	/**
	 * Only the ticket reminder is driven by the daily window; daily-buy messages come from
	 * ActiveTask instead.
	 */
	private void dealRemind() {
		if (isTicketDueRemind) {
			ticketDue();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy");
		// DealThread checks this volatile flag on each pass, so it stops at most one 60 s sleep
		// later.
		destroyed = true;
		if (remindDbAdapter != null) {
			remindDbAdapter.close();
			remindDbAdapter = null;
		}
		if(timer != null){
			// Cancelling the timer stops further ActiveTask runs.
			timer.cancel();
			timer = null;
		}
		if(task != null){
			task.cancel();
			task = null;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			// Taps on this service's own notifications carry "op"; -1 means the extra is absent
			// and nothing is done.
			int op = intent.getIntExtra("op", -1);
			doByOp(intent, op);
		}
	}

	/**
	 * Routes a notification tap. With no tracked activities it starts Main with the payload;
	 * otherwise it closes child activities and opens the target screen if IndexActivity is still
	 * open, or closes everything and restarts Main.
	 */
	private void doByOp(Intent intent, int op) {
		if (op == -1) {
			return;
		}
		switch (op) {
		case 3:
			// For the ticket reminder, nothing happens when Main is already open. Otherwise any
			// existing MyManzuoActivity is finished before a new one starts.
			if (ManzuoApp.app.listActivity.size() == 0) {
				Intent intent1 = new Intent(ManzuoApp.app, Main.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ManzuoApp.app.startActivity(intent1);
			} else {
				if (ManzuoApp.app.getActivity(Main.class) == null) {
					Activity ma = ManzuoApp.app
							.getActivity(MyManzuoActivity.class);
					if (ma != null) {
						ma.finish();
					}
					Intent intent1 = new Intent(RemindService.this,
							MyManzuoActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent1);
				}
			}
			break;
		case 0:
			final Product pro = (Product) intent.getSerializableExtra("product");
			Bundle bundle = new Bundle();
			bundle.putSerializable("product", pro);
			bundle.putBoolean("isProFromService", true);
			if (pro != null) {
				// Requests the product's surl on a background thread; the response is not used.
				new Thread(){
					@Override
					public void run(){
						HttpAgent.get(pro.getSurl(),false);
					} 
				}.start();
				
			}
			ManzuoApp.app.curProduct = pro;

			if (ManzuoApp.app.listActivity.size() == 0) {
				intent = new Intent(ManzuoApp.app, Main.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtras(bundle);
				ManzuoApp.app.startActivity(intent);
			} else if (ManzuoApp.app.listActivity.size() > 0){
				ManzuoApp.app.closeChildActivity();
				Activity idx = ManzuoApp.app
						.getActivity(IndexActivity.class);
				if (idx != null) {
					intent = new Intent(ManzuoApp.app, ProductActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					bundle.putString("type", "type");
					intent.putExtras(bundle);
					ManzuoApp.app.startActivity(intent);
				} else {
					ManzuoApp.app.closeAllActivity();
					intent = new Intent(ManzuoApp.app, Main.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtras(bundle);

					ManzuoApp.app.startActivity(intent);
				}
			}
			break;
		case 1:
			final Topics top = (Topics) intent.getSerializableExtra("topics");
			bundle = new Bundle();
			bundle.putSerializable("topics", top);
			bundle.putBoolean("isTopFromService", true);
			if (top != null) {
				
				new Thread(){
					@Override
					public void run(){
						HttpAgent.get(top.getSurl(),false);
					}
					
				}.start();
				
			}
			if (ManzuoApp.app.listActivity.size() == 0) {
				intent = new Intent(ManzuoApp.app, Main.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtras(bundle);
				ManzuoApp.app.startActivity(intent);
			} else if (ManzuoApp.app.listActivity.size() > 0){
				ManzuoApp.app.closeChildActivity();
				Activity idx = ManzuoApp.app
						.getActivity(IndexActivity.class);
				if (idx != null) {
					// The first character of the topic type picks the screen: "1" list, "2" web
					// page, "3" the movie ticket screen (only when the target is "1").
					if (top.getType().substring(0, 1).equals("1")) {
						intent = new Intent(ManzuoApp.app,
								TopicsListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtras(bundle);
						ManzuoApp.app.startActivity(intent);
					} else if (top.getType().substring(0, 1).equals("2")) {
						intent = new Intent(ManzuoApp.app,
								TopicsWebActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtras(bundle);
						ManzuoApp.app.startActivity(intent);

					} else if (top.getType().substring(0, 1).equals("3")) {
						if (top.getTarget().equals("1")) {
							ManzuoApp.app.curMovieTicketIndex = 1;
							intent  = new Intent(RemindService.this,
									MovieTicketActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("movie_ticket_index",
									ManzuoApp.app.curMovieTicketIndex);
							startActivity(intent);
						}
					}
				} else {
					ManzuoApp.app.closeAllActivity();
					intent = new Intent(ManzuoApp.app, Main.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtras(bundle);

					ManzuoApp.app.startActivity(intent);
				}
			}
			break;
		case 2:
			// Only the isUpdateFromService flag is passed on; the version code stored by the
			// matching showNotification is not read here.
			bundle = new Bundle();
			bundle.putBoolean("isUpdateFromService", true);
			if (ManzuoApp.app.listActivity.size() == 0) {
				intent = new Intent(ManzuoApp.app, Main.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtras(bundle);
				ManzuoApp.app.startActivity(intent);

			} else if (ManzuoApp.app.listActivity.size() > 0){
				ManzuoApp.app.closeChildActivity();
				Activity idx = ManzuoApp.app
						.getActivity(IndexActivity.class);
				if (idx != null) {
					intent = new Intent(ManzuoApp.app, IndexActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtras(bundle);
					ManzuoApp.app.startActivity(intent);
				} else {
					ManzuoApp.app.closeAllActivity();
					intent = new Intent(ManzuoApp.app, Main.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtras(bundle);

					ManzuoApp.app.startActivity(intent);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Seconds since local midnight, 0 to 86399: 14:05:30 gives (14*60+5)*60+30 = 50730.
	 */
	private int getCurrentTotalSecond() {
		long time = System.currentTimeMillis();
		calendar.setTimeInMillis(time);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int totalSecond = (hour * 60 + minute) * 60 + second;
		return totalSecond;
	}
	/**
	 * Parses the cached ticket XML stored under userId + "_0", finds the first matching ticket,
	 * and posts one notification naming its product. Only that first match is named.
	 */
	private void ticketDue() {
		if (userId == null || userId.equals("0"))
			return;
		String tickets = ManzuoApp.app.loadTicketList(userId + "_0");
		if (tickets == null || tickets.length() == 0)
			return;
		int status = 0;
		String productName = "";
		XML2Ticket xml2Ticket = new XML2Ticket();
		try {
			Xml.parse(tickets, xml2Ticket);
		} catch (Exception e) {
			Log.d("dealapp", e.getMessage());
		}

		// A parse failure is only logged; an empty ticket list then ends the method here.
		if (xml2Ticket == null || xml2Ticket.getTickets().size() == 0) {
			return;
		}
		xml2Ticket.setXMLToList(tickets);
		xml2Ticket.setProductToList(tickets);
		Ticket preTicket = null;
		for (int i = 0; i < xml2Ticket.getTickets().size(); i++) {
			Ticket ticket = xml2Ticket.getTickets().get(i);
			status = ManzuoApp.getTicketStatus(ticket);
			// A ticket qualifies when its status has the 4 bit set and its product type is not
			// "5". Its price-off must also be null or differ from "0" and "0.0".
			if ((status & 4) != 0) {
				if ((ticket.getProduct().getType() == null
						|| !ticket.getProduct().getType().equals("5")) && 
						(ticket.getProduct().getPriceOff() == null ||
								((!ticket.getProduct().getPriceOff().equals("0") && !ticket.getProduct().getPriceOff().equals("0.0")))) ){
					preTicket = ticket;
					break;
				}
			}
		}
		if (preTicket != null) {
			productName = preTicket.getProduct().getName();
			showNotification(String.format(getString(R.string.ticket_due),
					productName), getString(R.string.more_ticket_due_remind),
					TICKET_DUE_REMIND_NOTIFICATION_ID);
		}
	}

	/**
	 * The full title is the ticker text; the shown title is cut to 15 characters plus "...". The
	 * tap restarts this service with "op" = id. Using id as both request code and notification id
	 * with FLAG_UPDATE_CURRENT means a new notice of the same kind replaces the old one and its
	 * extras.
	 */
	private void showNotification(String msgTitle, String msgDetail, int id) {
		String titleShort = msgTitle;
		if (msgTitle.length() > 15) {
			titleShort = msgTitle.substring(0, 15) + "...";
		}
		NotificationManager notiManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(
				R.drawable.notification_icon, msgTitle, System
						.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, RemindService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("op", id);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	            Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, titleShort, msgDetail, contentIntent);
		notiManager.notify(id, notification);
	}

	/**
	 * Same as above, plus the product that doByOp case 0 reads back.
	 */
	private void showNotification(String msgTitle, String msgDetail, int id,
			Product pro) {
		String titleShort = msgTitle;
		if (msgTitle.length() > 15) {
			titleShort = msgTitle.substring(0, 15) + "...";
		}
		NotificationManager notiManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(
				R.drawable.notification_icon, msgTitle, System
						.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, RemindService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("op", id);
		bundle.putSerializable("product", pro);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	            Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, titleShort, msgDetail, contentIntent);
		notiManager.notify(id, notification);
	}

	/**
	 * Same as above, plus the topic that doByOp case 1 reads back.
	 */
	private void showNotification(String msgTitle, String msgDetail, int id,
			Topics top) {
	
		String titleShort = msgTitle;
		if (msgTitle.length() > 15) {
			titleShort = msgTitle.substring(0, 15) + "...";
		}
		NotificationManager notiManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(
				R.drawable.notification_icon, msgTitle, System
						.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, RemindService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("op", id);
		bundle.putSerializable("topics", top);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	            Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, titleShort, msgDetail, contentIntent);
		notiManager.notify(id, notification);
	}
	
	/**
	 * Same as above, with the version code stored under the key "vertionCoder".
	 */
	private void showNotification(String msgTitle, String msgDetail, int id,
			int versionCoder) {
	
		String titleShort = msgTitle;
		if (msgTitle.length() > 15) {
			titleShort = msgTitle.substring(0, 15) + "...";
		}
		NotificationManager notiManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(
				R.drawable.notification_icon, msgTitle, System
						.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, RemindService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("op", id);
		bundle.putInt("vertionCoder", versionCoder);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	            Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, titleShort, msgDetail, contentIntent);
		notiManager.notify(id, notification);
	}
	
	/**
	 * Created in onCreate, then cancelled and nulled in onDestroy.
	 */
	Timer timer;
	ActiveTask task;
	/**
	 * Each run has two stages: it fetches the newest daily message, then the content that message
	 * refers to. It shows a notification and saves the message id in "ActiveMsg" so the same
	 * message is not handled twice.
	 */
	class ActiveTask extends TimerTask
	{
		long visitTime = System.currentTimeMillis();//设置时间
		
		@Override
		public void run()
		{
			String res = "";
			long nowTime = System.currentTimeMillis();//现在时间
			
			// The URL uses the city from the previous refresh; getSomeParams then reloads city and
			// id for the rest of this run.
			String url = ManzuoApp.app.getDailyMessageUrl(city);
			getSomeParams();
			if (!isDailyBuyRemind)
				return;
			
			System.out.println("----------------");
			visitTime = nowTime;	
			isFirst = true;
			fetchAttempts = 0;
			Date date = new Date(System.currentTimeMillis());
			
			// If reading the hour fails, 9 is assumed, so polling still goes ahead.
			int n=9;
			
			try{
			Calendar ca = Calendar.getInstance();
			ca.setTime(date);
			
			n =ca.get(Calendar.HOUR_OF_DAY);
			}catch (Exception e) {
				n=9;
			}
			
			byte[] b=null;
			// messages are only polled between 9:00 and 21:59
			if(9<=n&&n<=21)
			{
			
			// fetchAttempts is reset at the start of each run, so the fetch loop makes at most 5
			// attempts per run.
			while(fetchAttempts<5)
			{
				
				Logger.s("====没有执行五次来取数据===>>>>>>");
				System.out.println(fetchAttempts+"----------");
				
				long curTime = System.currentTimeMillis();
				// The isFirst field, set at the start of each run, makes each run's first attempt
				// fetch at once. Later attempts need 120 s since visitTime, which is reset to now
				// at the start of each run.
				if (isFirst)
				{
					isFirst = false;
					
					// Each failed pass sleeps 5 s, so within one run the 120 s branch below
					// fetches again only after earlier calls have taken about two minutes in
					// total.
					b=HttpAgent.get(url, false);
					Logger.s("=isfirst====取消息url===>>>>>>>"+url);
					Logger.s("=isfirst===取到的消息的字节数组地址====>>>>>>>"+b);
					if (b != null)
					{
						try{
							// Decodes with the platform default charset. An OutOfMemoryError skips
							// the break, so the attempt counts as failed.
							res= new String(b);
							Logger.s("====取到的消息xml===>>>>>>"+res);
							break;
						}
						catch(OutOfMemoryError ex){}
					}
				}
				else if (curTime-visitTime >= 120000)
				{
					visitTime = curTime;
				    b=HttpAgent.get(url, false);
				    Logger.s("=====取消息url===>>>>>>>"+url);
					Logger.s("=====取到的消息的字节数组地址===>>>>>>>"+b);
					if (b != null)
					{
						try{
							res= new String(b);
							Logger.s("=====取到的消息xml===>>>>>>>"+res);
							break;
						}
						catch(OutOfMemoryError ex){}
					}
				}
				
				fetchAttempts++;


				try {
				Thread.sleep(5000);
				} catch (Exception e) {
				e.printStackTrace();
				}	
			}
			
			Logger.s(res);
			if (res == null || res.equals(""))
				return ;
			
			xml2DailyBuyRemind = null;
			xml2DailyBuyRemind = new XML2DailyBuyRemind();
			try {
				// A parse error is only printed; the handler's list then decides whether the run
				// goes on.
				Xml.parse(res, xml2DailyBuyRemind);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
			List<DailyBuyRemind> dailyBuyReminds = new ArrayList<DailyBuyRemind>();
			dailyBuyReminds = xml2DailyBuyRemind.getDailyBuyReminds();
			if (dailyBuyReminds == null || dailyBuyReminds.size() <= 0)
				return ;
			
			SharedPreferences mySharedPreferences= getSharedPreferences("manzuo", 
					Activity.MODE_PRIVATE); 
			
			// Only the first message in the list is used.
			String val = dailyBuyReminds.get(0).getVal();
			String idString = dailyBuyReminds.get(0).getIdString();
			// If the newest message was already handled, this run stops here.
			if (id.equals(idString))
				fetchAttempts = 5;
			
			// An empty id also ends the run, with nothing saved.
			if(idString.equals("")|| id.equals(idString))
				return ;
			
			// This local isFirst hides the field and controls only the content loop below, whose
			// first pass fetches at once. Each later pass sleeps 5 s, so almost every pass after
			// the first is over the 5 s gap.
			boolean isFirst = true;		
			
			DailyBuyRemind dailyBuyRemind = dailyBuyReminds.get(0);
			
			int j=0;
			String res1 = "";

			long curTime = System.currentTimeMillis();
			long visitTime1=System.currentTimeMillis();
			String url1;
			String type;
			String typeval;
			
			while(j<5)
			{
				curTime = System.currentTimeMillis();
				
				if (isFirst)
				{
					isFirst = false;
					type=dailyBuyRemind.getType();							
					typeval=dailyBuyRemind.getVal();
					if(type.equals("1"))//公告
					{
						// Type "1" fetches the city's topic list; the topic whose id equals val is
						// picked after the loop.
						url1=String.format("http://mp.deals.example/china/%s/home_1.xml",city);
						
						 b=HttpAgent.get(url1, false);
				
						if (b != null) 
						{
							  try{
								   res1 = new String(b);
								   break;
							  }
							  catch(OutOfMemoryError ex){}
						}	
					
						
					}
					else if(type.equals("2"))//购票
					{
						// Type "2" needs a numeric val, which names the product file under a
						// folder of val/10000: 123456 gives prm/12/123456.xml.
						int p=Integer.valueOf(typeval);
						int q=p/10000;
						String q1=String.valueOf(q);
						
						url1 = String.format("http://mp.deals.example/china/prm/%s/%s.xml",q1, typeval);
						b=HttpAgent.get(url1,false);
						if (b != null){
							 try{
								res1= new String(b);
								break;
							 }
							 catch(OutOfMemoryError ex){}
						}	
						
					}
					else if(type.equals("4"))//自更新
					{
						  
						// Type "4" saves the message id before anything else, so it is not handled
						// again even when val is empty. The break leaves res1 empty, and the run
						// ends at the check after the loop.
						SharedPreferences.Editor editor = mySharedPreferences.edit();
						editor.putString("ActiveMsg", idString);
						editor.commit();
						if(val.equals(""))
							return;
						
						
						fetchAttempts=5;
						int v = Integer.parseInt(val);
						// Notifies only when the version in val is newer than the installed
						// appVerCode.
						if(ManzuoApp.app.appVerCode<v)
						{
							showNotification(dailyBuyRemind.getAlert(), getString(R.string.more_daily_buy_remind),UPDATE_REMIND_NOTIFICATION_ID,v);

						}
				
						break;
					}
					
				}//isFirst
				else if (curTime - visitTime1 > 5000)
				{
					visitTime1 = curTime;
					type=dailyBuyRemind.getType();
					typeval=dailyBuyRemind.getVal();
				
					if(type.equals("1"))//公告
					{
						url1=String.format("http://mp.deals.example/china/%s/home_1.xml",city);
						
						 b=HttpAgent.get(url1, false);
					  
						if (b != null) 
						{
							  try{
								  res1 = new String(b);
								  break;
							  }
							  catch(OutOfMemoryError ex){}
						}	
					
						
					}
					else if(type.equals("2"))//购票
					{
						int p=Integer.valueOf(typeval);
						int q=p/10000;
						String q1=String.valueOf(q);
						url1 = String.format("http://mp.deals.example/china/prm/%s/%s.xml",q1, typeval);
						b=HttpAgent.get(url1,false);
						if (b != null){
							 try{
								res1= new String(b);
								break;
							 }
							 catch(OutOfMemoryError ex){}
						}	
						
					}
					else if(type.equals("4"))//自更新
					{
						 SharedPreferences.Editor editor = mySharedPreferences.edit();
						editor.putString("ActiveMsg", idString);
						editor.commit();
						if(val.equals(""))
							return;
						
						fetchAttempts=5;
						int v = Integer.parseInt(val);
						if(ManzuoApp.app.appVerCode<v)
						{
							showNotification(dailyBuyRemind.getAlert(), getString(R.string.more_daily_buy_remind),UPDATE_REMIND_NOTIFICATION_ID,v);

						}
			
				
						break;
					}
					
				}
				j++;
				
				try {
					Thread.sleep(5000);
			} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
			// A failed type "1" or "2" fetch returns before "ActiveMsg" is saved, so the message
			// is retried 30 minutes later.
			if (res1 == null || res1.equals(""))
				return ;
			type=dailyBuyRemind.getType();
			
			if(type.equals("1")){
				XML2Topics xml2Topics = new XML2Topics();
				try {
					// Parse errors are ignored; a topic that is not found means no notification.
					Xml.parse(res1, xml2Topics);
				} catch (Exception e) {
				}
				Topics topics = xml2Topics.getTopicsById(dailyBuyRemind.getVal());
				if(topics != null) 
					showNotification(dailyBuyRemind.getAlert(), getString(R.string.more_daily_buy_remind),TOPICS_REMIND_NOTIFICATION_ID,topics);
			}
			else if(type.equals("2"))
			{
				XML2Product pro = new XML2Product();
				try {
					Xml.parse(res1, pro);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The product is looked up by the message's val.
				Product product = pro.getProduct(dailyBuyRemind.getVal());
				if(product != null) 
					showNotification(dailyBuyRemind.getAlert(), getString(R.string.more_daily_buy_remind),PRODUCT_REMIND_NOTIFICATION_ID ,product);
			}
			
				// end this run's fetching once the message has been handled
				fetchAttempts = 5;
				// The id is saved even if the topic or product was not found, so that message is
				// not fetched again.
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				editor.putString("ActiveMsg", idString);editor.commit();
			}
			}
			
		}
	
	
	
	/**
	 * Shared with ActiveTask, which resets both at the start of each run.
	 */
	int fetchAttempts = 0;
	boolean isFirst = true;
	/**
	 * Last handled message id, reloaded from "ActiveMsg" by getSomeParams.
	 */
	private String id;
	private volatile boolean destroyed = false;
	
	/**
	 * Loops until the app clears threadForever or the service is destroyed. On each pass it
	 * refreshes settings, checks the reminder window, and sleeps 60 s.
	 */
	class DealThread extends Thread {
		@Override
		public void run() {
			long curTime;
			long visitTime = System.currentTimeMillis();
			int lastTime = getCurrentTotalSecond();
			while (ManzuoApp.app.threadForever && !destroyed) {
				curTime = System.currentTimeMillis();
				int time = getCurrentTotalSecond();
				// With a 60 s sleep, every pass after the first qualifies, so settings and the
				// random offset are reloaded each minute.
				if (curTime - visitTime >= 5000) {
					isRequestRemind = true;
					getUseParams();
					visitTime = curTime;
				}
				if (isRequestRemind) {
					// A pass inside the window, or the first pass after its start, reminds.
					// The "isReminded" date keeps it to one reminder per
					// day, even after a restart.
					if (time >= remindSecond && (time <= remindLastSecond || lastTime < remindSecond)) {
						String date_n = RemindDbAdapter.getDate(calendar, sb);
						SharedPreferences sp = getSharedPreferences("manzuo", 
								 Activity.MODE_PRIVATE); 
						String date_old = sp.getString("isReminded", "");
						// The date is saved before dealRemind runs, so the day counts as reminded
						// even when ticket reminders are off or nothing qualifies.
						if (!date_old.equals(date_n)) {							
							SharedPreferences.Editor sped=sp.edit();
						sped.putString("isReminded", date_n);
						sped.commit();
							dealRemind();
							isRequestRemind = false;
						}
					} else if (remindSecond < time) {
						isRequestRemind = false;
					}
				}
				// Keeps the previous pass's time so a window that falls between two passes is
				// still caught.
				lastTime = time;
				try {
					Thread.sleep(60000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
