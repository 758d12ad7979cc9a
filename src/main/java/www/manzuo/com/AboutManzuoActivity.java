/*
 * Runs the about screen, with links to feedback, the service phone and an update check that
 * downloads a new APK. At start the newest version code is read from the stored newAppCode, or
 * fetched on a background thread that then posts CHECK_END to myHandler to show or hide the
 * new-version marker. Accepting the update dialog builds an ongoing notification and starts a
 * download whose listener callbacks arrive off the main thread. Progress passes through
 * updateHandler to a throttled notification, and success switches the notification to
 * tap-to-install. Failures post delayed codes to myHandler, which cancels the notification and
 * shows a toast.
 */
package www.manzuo.com;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import www.manzuo.com.mine.listener.HttpThreadFileDownAgentListener;
import www.manzuo.com.mine.utils.http.HttpThreadFileDownAgent;
import www.manzuo.com.mine.widget.BuyProgressDialog;

public class AboutManzuoActivity extends AutoActivity
{
	/**
	 * Message code posted once the background version check returns, so the marker can be shown or
	 * hidden on the handler's thread.
	 */
	public static final int CHECK_END = 10;
	TextView tv;
	View check_version_ll;

	private BuyProgressDialog progressDialog = null;
	/**
	 * Compared with SystemClock.elapsedRealtime in the -65535 message to time out the progress
	 * dialog after 10 seconds.
	 */
	private long progressStartTick = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_manzuo);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 返回
		ImageView backLayout = (ImageView) findViewById(R.id.sys_set_back);
		backLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		tv = (TextView) findViewById(R.id.check_version);
		check_version_ll = findViewById(R.id.check_version_ll);
		// A stored non-empty string must be numeric, because Integer.valueOf throws
		// NumberFormatException otherwise.
		if (!ManzuoApp.app.loadSharedString("newAppCode").equals(""))
		{
			ManzuoApp.app.newAppVerCode = Integer.valueOf(ManzuoApp.app.loadSharedString("newAppCode"));
		}
		else
		{
			// The network check runs off the main thread, and the marker is refreshed only through
			// myHandler's CHECK_END case.
			new Thread()
			{
				public void run()
				{
					ManzuoApp.app.netAgent.checkUpdateVersion();
					myHandler.sendEmptyMessage(CHECK_END);
				}
			}
			.start();
		}

		// Uses whatever newAppVerCode holds right now; if the check thread is still running,
		// CHECK_END re-evaluates it later.
		if (ManzuoApp.app.appVerCode >= ManzuoApp.app.newAppVerCode)
		{
			check_version_ll.setVisibility(View.GONE);
		}
		else
		{
			check_version_ll.setVisibility(View.VISIBLE);
		}

		// 意见反馈
		View feedback = findViewById(R.id.recommend_layout);
		feedback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onFeedback();
			}
		});

		String version = getResources().getString(R.string.check_version);
		version = String.format(version, ManzuoApp.app.appVerName);
		tv.setText(version);

		// 客服电话
		View serverPhone = findViewById(R.id.service_phone_layout);
		serverPhone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onServicePhone();
			}
		});

		// 检查更新
		View check_version_layout = findViewById(R.id.check_version_layout);
		check_version_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The empty branch means nothing happens when the installed version is already
				// current.
				if (ManzuoApp.app.appVerCode >= ManzuoApp.app.newAppVerCode)
				{
					// 无新版本
				}
				else
				{
					// 检查更新版本
					long curTime = ManzuoApp.app.getCurTime();
					showUpdateDialog(curTime);
				}
			}
		});
	}

	private void onServicePhone() {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + ManzuoApp.app.SERVICE_PHONE_NUMBER));
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(callIntent);
	}
	
	private void onFeedback() {
		Intent intent = new Intent(this, FeedBackActivity.class);
		startActivity(intent);
	}

	public void showUpdateDialog(final long curTime)
	{
		// The dialog is shown only while the application returns a registered IndexActivity;
		// otherwise the click does nothing.
		if (ManzuoApp.app.getActivity(IndexActivity.class) != null)
		{
			Spanned changeLogSpan = Html.fromHtml(ManzuoApp.app.changeLog);
			String message = String.format(getString(R.string.update_content), ManzuoApp.app.newAppVerName, changeLogSpan);

			AlertDialog alert = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
			                .setTitle(String.format(getString(R.string.update_title), ManzuoApp.app.newAppVerName)).setMessage(message)
			                .setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					SharedPreferences sharedPreferences = getSharedPreferences("manzuo", Context.MODE_PRIVATE);
					sharedPreferences.edit().remove("lastUpdateTime").commit();// 不显示升级，所以不记录上一次提示的时间

					// Must run before the download starts, because the progress and finish
					// callbacks use notiManager and notification.
					beforeUpdate();

					myHandler.sendEmptyMessage(3);

					// Set before the agent starts because showNotificationFinished builds the
					// install path from this name.
					newVersionName = "manzuo_update.apk";
					// Downloads newAppUrl into ManzuoVersionRoot under newVersionName and reports
					// progress and the result to listener.
					HttpThreadFileDownAgent httpThreadAgent = new HttpThreadFileDownAgent(listener, 0, null, ManzuoApp.app.newAppUrl, ManzuoApp.app.ManzuoVersionRoot,
					                newVersionName);
					httpThreadAgent.start();
				}
			}).setNegativeButton(getString(R.string.update_later), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					cancelOperate((AlertDialog) dialog, curTime);
				}
			}).show();

			alert.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					// Only the first back press, not auto-repeats, records the postponement.
					// Returning false lets the dialog's default back handling still run.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
					{
						cancelOperate((AlertDialog) dialog, curTime);
					}
					return false;
				}
			});
		}
	}

	private NotificationManager notiManager = null;
	private RemoteViews viewUpdate = null;
	private Notification notification = null;
	private PendingIntent pIntent = null;

	private void beforeUpdate()
	{
		notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		viewUpdate = new RemoteViews(getPackageName(), R.layout.update_version_notification_process);
		// 点击通知框后界面跳转
		Intent intent = new Intent();
		// The ongoing download notification wraps an empty Intent, and FLAG_ONGOING_EVENT keeps it
		// from being swiped away while progress is shown.
		pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.contentView = viewUpdate;
		notification.contentIntent = pIntent;
		notification.flags = Notification.FLAG_ONGOING_EVENT;
	}

	private void cancelOperate(AlertDialog dialog, long curTime)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("manzuo", Context.MODE_PRIVATE);
		// Stores the time the user chose to postpone the update, taken from getCurTime when the
		// button was clicked.
		sharedPreferences.edit().putLong("lastUpdateTime", curTime).commit();
		dialog.cancel();
	}

	private long notifyProcessTime = 0;

	private void showNotificationProcess(int totalSize, int hasDownSize, int id)
	{
		long curTime = System.currentTimeMillis();
		// 最后一条信息显示，不低于某个时间间隔展现
		if (totalSize > hasDownSize && curTime - notifyProcessTime < 2000)
		{
			return;
		}

		notifyProcessTime = curTime;

		if (viewUpdate != null)
		{
			viewUpdate.setProgressBar(R.id.pb, totalSize, hasDownSize, false);
			// Multiplying as long avoids int overflow: 30,000,000 × 100 exceeds the int maximum.
			// For example, 512 of 2048 gives 25, and a totalSize of 0 gives 0 instead of dividing
			// by zero.
			viewUpdate.setTextViewText(R.id.progress, getString(R.string.down_progress, totalSize > 0 ? (int) ((long) hasDownSize * 100 / totalSize) : 0));
		}
		if (notiManager != null && notification != null)
		{
			notiManager.notify(id, notification);
		}
	}

	private String newVersionName = null;

	private void showNotificationFinished(int id)
	{
		RemoteViews viewFinished = new RemoteViews(getPackageName(), R.layout.update_version_notification_finish);
		// 记录下时间
		long time = ManzuoApp.app.getCurTime();
		Date date = new Date(time);
		// 得到用户当前时间
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		String hourString = "";
		String s = "";
		// Pads the hour and minute to two digits, so 9:05 shows as "09:05".
		if (hour < 10)
		{
			hourString = "0";
		}
		hourString += hour;
		if (minute < 10)
		{
			s = "0";
		}
		s += minute;
		viewFinished.setTextViewText(R.id.time, hourString + ":" + s);
		// The same notification object is reused with the finished layout, and clearing its flags
		// makes it dismissible again.
		notification.contentView = viewFinished;

		// 点击通知框后界面跳转
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Tapping the notification opens the downloaded file with the package-archive MIME type,
		// so the system installer handles it.
		intent.setDataAndType(Uri.fromFile(new File(ManzuoApp.app.ManzuoVersionRoot + File.separator + newVersionName)), "application/vnd.android.package-archive");
		pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags = 0;
		notification.contentIntent = pIntent;

		// Id 0 replaces the progress notification, since every progress update is also posted with
		// id 0.
		notiManager.notify(id, notification);
	}

	/**
	 * Created at field initialisation, so its messages are handled on the activity's main thread
	 * even though they are sent from the download thread.
	 */
	public Handler updateHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			UpdateProcessInfo upi = (UpdateProcessInfo) msg.obj;
			showNotificationProcess(upi.totalSize, upi.hasDownSize, upi.id);
		}
	};

	class UpdateProcessInfo
	{
		public int totalSize;
		public int hasDownSize;
		public int id;
	}

	public Handler myHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == -65535)
			{
				// Dismisses the dialog only once more than 10000 ms have passed since
				// progressStartTick; earlier polls leave it open.
				if (SystemClock.elapsedRealtime() - progressStartTick > 10000)
				{
					// 检测一次超时： 超时时间为10秒
					if (progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				return;
			}

			// Every other message first closes any open progress dialog, before the destroyed
			// check.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Stops toasts and view changes from running on an activity that has already been
			// destroyed.
			if (AboutManzuoActivity.this.isDestroyed())
			{
				return;
			}

			switch (msg.what)
			{
			case 3:
				Toast.makeText(getBaseContext(), getString(R.string.start_down), Toast.LENGTH_LONG).show();
				break;

			case 4:
				// Cancels the download notification posted with id 0 by the progress and finish
				// paths.
				notiManager.cancel(0);
				Toast.makeText(getBaseContext(), getString(R.string.failure_down), Toast.LENGTH_LONG).show();
				break;

			case 5:
				notiManager.cancel(0);
				Toast.makeText(getBaseContext(), getString(R.string.cancel_down), Toast.LENGTH_LONG).show();
				break;

			case 7:
				notiManager.cancel(0);
				Toast.makeText(getBaseContext(), getString(R.string.failure_down_nosdcard), Toast.LENGTH_LONG).show();
				break;
			case CHECK_END:
				if (ManzuoApp.app.appVerCode >= ManzuoApp.app.newAppVerCode)
				{
					check_version_ll.setVisibility(View.GONE);
				}
				else
				{
					check_version_ll.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	private HttpThreadFileDownAgentListener listener = new HttpThreadFileDownAgentListener()
	{
		@Override
		public void doHttpProcess(int totalSize, int hasDownSize, int id, Object returnObjectData)
		{
			UpdateProcessInfo upi = new UpdateProcessInfo();
			upi.totalSize = totalSize;
			upi.hasDownSize = hasDownSize;
			// The id is forced to 0 whatever the agent passes, so every update goes to the same
			// notification.
			upi.id = 0;

			Message msg = new Message();
			// what 0 lets doHttpFinished call removeMessages(0) and drop queued progress updates,
			// so a late update cannot overwrite the finished notification.
			msg.what = 0;
			msg.obj = upi;
			updateHandler.sendMessage(msg);
		}

		@Override
		public void doHttpFinished(int nErrCode, int id, Object returnObjectParam)
		{
			// Result codes map to handler messages: 1 to failure (4), 2 to cancelled (5), 3 to no
			// SD card (7). Each is delayed 500 ms, and any other non-zero code is ignored.
			switch (nErrCode)
			{
			case 0:
				updateHandler.removeMessages(0);
				showNotificationFinished(0);
				break;

			case 1:
				myHandler.sendEmptyMessageDelayed(4, 500);
				break;

			case 2:
				myHandler.sendEmptyMessageDelayed(5, 500);
				break;

			case 3:
				myHandler.sendEmptyMessageDelayed(7, 500);
				break;

			default:
				break;
			}
		}

		@Override
		public void doDeleteAllOriginalFile(File file)
		{
			if (file.exists())
			{
				File files[] = file.listFiles();
				// Deletes only the direct children; File.delete fails on a non-empty subdirectory,
				// so nested content can remain.
				for (File f : files)
				{
					if (f.exists())
					{
						f.delete();
					}
				}
			}
		}
	};
}
