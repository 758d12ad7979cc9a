/*
 * Builds the "more" settings screen: login and logout, account rows, city choice, links to
 * sub-screens, and checking for and downloading a new app version. onResume rebuilds the account
 * rows from the app's shared state, so they match the login state each time the screen returns.
 * Update work runs in a fixed order: showUpdateDialog calls beforeUpdate to build the
 * notification, then starts an HttpThreadFileDownAgent whose listener reports progress through
 * updateHandler and results through myHandler. Both handlers change the notification and dialog
 * fields on the thread that created them, while the download and network calls run on their own
 * threads.
 */
package www.manzuo.com;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import www.manzuo.com.mine.domain.City;
import www.manzuo.com.mine.listener.HttpThreadFileDownAgentListener;
import www.manzuo.com.mine.listener.SelectCityHandler;
import www.manzuo.com.mine.model.LoginParam;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.utils.PhotoUtils;
import www.manzuo.com.mine.utils.UIUtil;
import www.manzuo.com.mine.utils.http.HttpThreadFileDownAgent;
import www.manzuo.com.mine.widget.BuyProgressDialog;

public class MoreActivity extends AutoActivity implements SelectCityHandler {
	/**
	 * Message code for myHandler that re-evaluates whether the new-version indicator image is
	 * shown.
	 */
	public static final int CHECK_END = 10;

	TextView currentCityTextView, logonoffTextView;

	CheckBox autoDownloadPiCheckBox;

	View loginLayout;

	TextView manzuoVersionTextView, accountBalanceTextView, servicePhoneNO,
			remindTimeTextView;

	View accountBalanceLayoutView, accountSynchronizeLayoutView, app_setting,
			address_list;

	/**
	 * Title of the first options-menu item, switching between the log-in and log-out strings to
	 * match the current account state.
	 */
	private String logonoff;

	/*
	 * 更新相关
	 */
	private BuyProgressDialog progressDialog = null; // 有进度条的对话框
	/**
	 * Set when the progress dialog starts; the -65535 message only force-closes the dialog once
	 * more than 10000 ms have passed since then.
	 */
	private long progressStartTick = 0; // 对话框启动时间
	private NotificationManager notiManager = null; // 通知信息管理对象
	private RemoteViews viewUpdate = null; // 布局管理
	private Notification notification = null; // 通知
	private PendingIntent pIntent = null;
	private String newVersionName = null;

	/**
	 * Time of the last progress notification, used by showNotificationProcess to limit redraws to
	 * one per 200 ms.
	 */
	private long notifyProcessTime = 0;
	private ImageView update;
	/**
	 * Turns message codes from the download listener, UpdateThread and the dialog into UI effects.
	 * Every code except -65535 first closes any open progress dialog. The switch is skipped if the
	 * activity is already destroyed.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -65535) {
				// 强行关闭对话框
				long curTick = SystemClock.elapsedRealtime();
				// Example: a dialog started at tick 5000 and checked at 16000 gives 11000 > 10000,
				// so it is closed; checked at 12000 it stays open.
				if (curTick - progressStartTick > 10000 && progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				if (!isDestroyed()) {
					switch (msg.what) {
					case 1:
						// 执行更新版本操作
						long curTime = (Long) msg.obj;
						showUpdateDialog(curTime);
						break;

					case 3:
						Toast.makeText(getBaseContext(),
								getString(R.string.start_down), Toast.LENGTH_LONG)
								.show();
						break;

					case 4:
						// Codes 4, 5 and 7 cancel notification id 0, the id the download progress
						// uses, so they rely on beforeUpdate having set notiManager.
						notiManager.cancel(0); // 取消更新通知
						Toast.makeText(getBaseContext(),
								getString(R.string.failure_down),
								Toast.LENGTH_LONG).show();
						break;

					case 5:
						notiManager.cancel(0); // 取消更新通知
						Toast.makeText(getBaseContext(),
								getString(R.string.cancel_down),
								Toast.LENGTH_LONG).show();
						break;

					case 7:
						notiManager.cancel(0); // 取消更新通知
						Toast.makeText(getBaseContext(),
								getString(R.string.failure_down_nosdcard),
								Toast.LENGTH_LONG).show();
						break;

					case 8:
						Toast.makeText(getBaseContext(),
								getString(R.string.msg_get_version_failed),
								Toast.LENGTH_LONG).show();
						break;

					case 9:
						Toast.makeText(getBaseContext(),
								getString(R.string.msg_update_already),
								Toast.LENGTH_LONG).show();
						break;
					case CHECK_END:
						// Shows the update indicator only when the installed version code is lower
						// than the newest known one; onCreate applies the same test.
						if (ManzuoApp.app.appVerCode >= ManzuoApp.app.newAppVerCode) {
							update.setVisibility(View.GONE);
						} else {
							update.setVisibility(View.VISIBLE);
						}
						break;

					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * Carries one progress report from the download listener to updateHandler in msg.obj.
	 */
	class UpdateProcessInfo {
		public int totalSize;
		public int hasDownSize;
		public int id;
	}

	/**
	 * Each progress message is passed to showNotificationProcess on the handler's thread, which
	 * does the throttling.
	 */
	public Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UpdateProcessInfo upi = (UpdateProcessInfo) msg.obj;
			showNotificationProcess(upi.totalSize, upi.hasDownSize, upi.id);
		}
	};

	/*
	 * 线程控制 开始下载 下载进度 下载成功 下载失败 取消下载
	 */
	private HttpThreadFileDownAgentListener listener = new HttpThreadFileDownAgentListener() {
		// Rather than touching the notification directly, each progress report is wrapped in an
		// UpdateProcessInfo and posted to updateHandler.
		@Override
		public void doHttpProcess(int totalSize, int hasDownSize,
				int requestId, Object requestObject) {
			// 通过Handler更新进度
			UpdateProcessInfo upi = new UpdateProcessInfo();
			upi.totalSize = totalSize;
			upi.hasDownSize = hasDownSize;
			// Id 0 matches the id that showNotificationFinished and the cancel cases in myHandler
			// use, so all of them act on the same notification.
			upi.id = 0;

			Message msg = new Message();
			msg.what = 0;
			msg.obj = upi;
			updateHandler.sendMessage(msg);
		}

		@Override
		public void doHttpFinished(int result, int requestId, Object requestObject) {
			// Success replaces the progress notification at once. Failure, cancel and write-error
			// results are posted to myHandler 500 ms later, where the notification is cancelled
			// and a toast is shown.
			switch (result) {
			case 0: // 下载成功
				showNotificationFinished(0);
				break;

			case 1: // 下载失败
				myHandler.sendEmptyMessageDelayed(4, 500);
				break;

			case 2: // 取消下载
				myHandler.sendEmptyMessageDelayed(5, 500);
				break;

			case 3: // 文件写入失败
				myHandler.sendEmptyMessageDelayed(7, 500);
				break;

			default:
				break;
			}
		}

		@Override
		public void doDeleteAllOriginalFile(File dir) {
			// Deletes only the files directly inside dir; it does not descend into subdirectories.
			if (!dir.exists())
				return;

			File[] files = dir.listFiles();
			int length = files.length;
			for (int i = 0; i < length; i++) {
				File f = files[i];
				if (f.exists())
					f.delete();
			}
		}
	};

	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView, because Android only accepts
		// window features before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.more);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ImageView backLayout = (ImageView) findViewById(R.id.sys_set_back);
		backLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		logonoffTextView = (TextView) findViewById(R.id.account_login);
		currentCityTextView = (TextView) findViewById(R.id.city);
		autoDownloadPiCheckBox = (CheckBox) findViewById(R.id.checkbox_download);

		servicePhoneNO = (TextView) findViewById(R.id.service_phone_no);

		loginLayout = findViewById(R.id.login_layout);

		loginLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onLogonoff();
			}
		});
		update = (ImageView) findViewById(R.id.update_version);
		// A stored version code is parsed and used right away. With none stored,
		// checkUpdateVersion runs on a background thread, and the indicator test below uses
		// whatever newAppVerCode already holds.
		if (!ManzuoApp.app.loadSharedString("newAppCode").equals("")) {
			ManzuoApp.app.newAppVerCode = Integer.valueOf(ManzuoApp.app
					.loadSharedString("newAppCode"));
		} else {
			new Thread() {
				public void run() {
					ManzuoApp.app.netAgent.checkUpdateVersion();
				}
			}.start();
		}

		if (ManzuoApp.app.appVerCode >= ManzuoApp.app.newAppVerCode) {
			update.setVisibility(View.GONE);
		} else {
			update.setVisibility(View.VISIBLE);
		}

		accountBalanceLayoutView = findViewById(R.id.account_balance_layout);
		accountBalanceTextView = (TextView) findViewById(R.id.account_balance);

		rl_bind_mobile = (RelativeLayout) findViewById(R.id.rl_bind_mobile);
		rl_discount = (RelativeLayout) findViewById(R.id.rl_discount);
		tv_bind_mobile = (TextView) findViewById(R.id.tv_bind_mobile);
		tv_bind_info = (TextView) findViewById(R.id.tv_bind_info);

		rl_bind_mobile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 绑定手机
				bindMobile();
			}
		});
		rl_discount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The discount screen opens only when a network is available; otherwise a toast is
				// shown.
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
				} else {

					Intent intent = new Intent(MoreActivity.this,
							MyDiscountActivity.class);
					startActivity(intent);
				}
			}
		});

		accountSynchronizeLayoutView = findViewById(R.id.synchronize_layout);
		// The sync row is visible only when logged in; resetLoginData sets it again on every
		// resume.
		if (!ManzuoApp.app.isAccountLogon()) {
			accountSynchronizeLayoutView.setVisibility(View.GONE);
		} else {
			accountSynchronizeLayoutView.setVisibility(View.VISIBLE);
		}

		// Sets the first menu title at creation; onPrepareOptionsMenu refreshes it before each
		// display.
		if (!ManzuoApp.app.isAccountLogon()) {
			logonoff = getResources().getString(R.string.logonoff);
		} else {
			logonoff = getResources().getString(R.string.logoff);
		}

		accountSynchronizeLayoutView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						SynchronizeActivity.class);
				intent.putExtra("syn", true);
				startActivity(intent);
			}
		});

		app_setting = findViewById(R.id.app_setting);
		app_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						AppSettingActivity.class);
				startActivity(intent);

			}
		});

		address_list = findViewById(R.id.address_list);
		address_list.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						AddressListActivity.class);
				startActivity(intent);

			}
		});

		View about_manzu = findViewById(R.id.about_manzuo);
		about_manzu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						AboutManzuoActivity.class);
				startActivity(intent);

			}
		});
		View other_app = findViewById(R.id.other_app);
		other_app.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onOtherApp();

			}
		});
	}

	@Override
	public void onResume() {
		// Refreshes the account rows on every resume, so returning from the login or bind screens
		// shows the new state.
		initData();
		super.onResume();
	}

	RelativeLayout rl_bind_mobile;
	RelativeLayout rl_discount;
	TextView tv_bind_mobile;
	TextView tv_bind_info;
	private boolean isBindMobile;

	/**
	 * Passes the current bind state as "isupdatePage", so BindMobileActivity can tell changing a
	 * bound number from binding a first one.
	 */
	protected void bindMobile() {
		Intent intent = new Intent(MoreActivity.this, BindMobileActivity.class);
		if (isBindMobile) {
			intent.putExtra("isupdatePage", true);
			startActivity(intent);
		} else {
			intent.putExtra("isupdatePage", false);
			startActivity(intent);
		}

	}

	protected void onOtherApp() {
		Intent intent = new Intent(MoreActivity.this, AppActivity.class);
		startActivity(intent);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the app config after the base teardown, each time this screen is destroyed.
		ManzuoApp.app.saveConfig();
	}

	private void onLogonoff() {
		// When logged in, asks for confirmation before logging out; confirming also clears the
		// in-memory and saved bind lists. When logged out, opens the login screen with a
		// LoginParam of type 9.
		if (ManzuoApp.app.isAccountLogon()) {
			// 弹出对话框
			new AlertDialog.Builder(getDialogContext())
					.setTitle(R.string.logoff)
					.setMessage(R.string.logoff_text)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									doLogoff();
									ManzuoApp.app.bindList = null;
									ManzuoApp.app.saveBindList("");
								}
							})
					.setNeutralButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		} else {
			LoginParam buyLoginParam = new LoginParam();
			buyLoginParam.setType(9);
			ManzuoApp.showLogin(MoreActivity.this, buyLoginParam);
		}
	}

	@Override
	public void onCitySelected() {
		Intent intent = new Intent(this, SelectCityActivity.class);
		// Request code 0 is the one onActivityResult treats as a city choice.
		startActivityForResult(intent, 0);
	}

	private void initData() {
		resetLoginData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case 0: // 城市选择
			switch (resultCode) {
			case RESULT_OK:
				// The chosen city is applied only if it came back with RESULT_OK and its name
				// differs from the city text shown. IndexActivity is then told of the change, and
				// all other activities are closed.
				if (intent != null) {
					Bundle bundle = intent.getExtras();

					if (bundle != null) {
						City selectCity = (City) bundle
								.getSerializable("city");
						if (selectCity != null
								&& !selectCity.getName().equals(
										currentCityTextView.getText())) {
							ManzuoApp.app.selectCity = selectCity;
							IndexActivity topActivity = (IndexActivity) ManzuoApp.app
									.getActivity(IndexActivity.class);
							if (topActivity != null)
								topActivity.onCityChanged();

							ManzuoApp.app
									.closeAllActivityExcept(IndexActivity.class);
						}
					}
				}
				break;
			}
			break;
		}
	}

	private void resetLoginData() {
		if (ManzuoApp.app.isAccountLogon()) {
			String userName = ManzuoApp.app.userInfo.getAccount().getNick();
			// Nicknames longer than 20 characters are cut to their first 18 plus "...": a
			// 25-character nick becomes 21 characters.
			if (userName != null && userName.length() > 20)
				userName = userName.substring(0, 18) + "...";
			String loginString = String.format("%s %s", userName, getText(R.string.logined));
			logonoffTextView.setText(loginString);
			accountBalanceLayoutView.setVisibility(View.VISIBLE);
			rl_bind_mobile.setVisibility(View.VISIBLE);
			rl_discount.setVisibility(View.VISIBLE);

			// A bind flag of "1" means a mobile is bound. The info line then shows the number as
			// formatted by PhotoUtils.replaceNumber, and later taps open the bind screen in update
			// mode.
			if ("1"
					.equals(ManzuoApp.app.userInfo.getAccount().getBindMobile())) {
				Logger.s("---BindMobileNumber---"
						+ ManzuoApp.app.userInfo.getAccount().getBindMobile());
				isBindMobile = true;
				String info = String.format(getResources().getString(
						R.string.already_bind_mobile), PhotoUtils
						.replaceNumber(ManzuoApp.app.userInfo.getAccount()
								.getMobile()));
				tv_bind_info.setText(info);

			} else {
				Logger.s("---BindMobileNumber---"
						+ ManzuoApp.app.userInfo.getAccount().getBindMobile());
				isBindMobile = false;
				tv_bind_info.setText(R.string.clickbind_mobile);
			}
			accountBalanceTextView.setText("￥" +ManzuoApp.app.userInfo.getAccount().getBalanceString());
			accountSynchronizeLayoutView.setVisibility(View.VISIBLE);
			address_list.setVisibility(View.VISIBLE);
		} else {
			// Logged out: hides every account-only row and resets the login and settings rows to
			// the normal list background.
			logonoffTextView.setText(R.string.logonoff);
			accountBalanceLayoutView.setVisibility(View.GONE);
			rl_bind_mobile.setVisibility(View.GONE);
			rl_discount.setVisibility(View.GONE);
			loginLayout
					.setBackgroundResource(R.drawable.d_more_normal_list_item);
			app_setting
					.setBackgroundResource(R.drawable.d_more_normal_list_item);
			accountSynchronizeLayoutView.setVisibility(View.GONE);
			address_list.setVisibility(View.GONE);
		}
	}

	private void doLogoff() {
		// Clears the four ticket-loaded flags, the two deal-loaded flags and their cached data, so
		// lists load again for the next account.
		for (int i = 0; i < 4; i++)
			ManzuoApp.app.isLoadTicket[i] = false;

		ManzuoApp.app.xml2Ticket = null;

		for (int i = 0; i < 2; i++)
			ManzuoApp.app.isLoadDeal[i] = false;

		ManzuoApp.app.xml2Deal = null;
		ManzuoApp.app.isNeedRefreshMyPhoto = true;

		new Thread() {
			public void run() {
				// The logoff request runs off the UI thread. The account reset and view refresh
				// are then posted back to myHandler, because Android views may only be changed
				// from the thread that created them.
				ManzuoApp.app.netAgent.doAccountLogoff(false);

				myHandler.post(new Runnable() {
					@Override
					public void run() {
						ManzuoApp.app.userInfo.getAccount().reset();
						ManzuoApp.app.saveUserInfo();

						resetLoginData();
					}
				});
			}
		}.start();
	}

	/*
	 * 版本检查 提示更新
	 */
	public void showUpdateDialog(long curTime) {
		// Shows nothing unless IndexActivity is registered with the app.
		if (ManzuoApp.app.getActivity(IndexActivity.class) == null) {
			return;
		}
		
		Spanned changeLogSpan = Html.fromHtml(ManzuoApp.app.changeLog);
		String message = String.format(getString(R.string.update_content),
				ManzuoApp.app.newAppVerName, changeLogSpan);

		AlertDialog alert = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(
						String.format(getString(R.string.update_title),
								ManzuoApp.app.newAppVerName)).setMessage(message)
				.setPositiveButton(getString(R.string.update_now),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Choosing "update now" removes the saved lastUpdateTime and
								// prepares the notification before starting the download. The file
								// is saved as manzuo_update.apk under ManzuoVersionRoot, the same
								// path showNotificationFinished later opens.
								SharedPreferences sharedPreferences = getSharedPreferences(
										"manzuo",
										MODE_PRIVATE);
								sharedPreferences.edit()
										.remove("lastUpdateTime").commit();

								// 执行更新操作
								beforeUpdate();

								// 提示下载信息并添加News到通知信息中去,并执行进度
								myHandler.sendEmptyMessage(3);

								newVersionName = "manzuo_update.apk";
								HttpThreadFileDownAgent httpThreadAgent = new HttpThreadFileDownAgent(
										listener, 0, null,
										ManzuoApp.app.newAppUrl,
										ManzuoApp.app.ManzuoVersionRoot,
										newVersionName);
								httpThreadAgent.start();
							}
						})
				.setNegativeButton(getString(R.string.update_later),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cancelOperate((AlertDialog) dialog, curTime);
							}
						}).show();
		alert.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Handles only the first back-key event of a press. It returns false, so the
				// dialog's default back handling still runs after the postpone time is stored.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					cancelOperate((AlertDialog) dialog, curTime);
				}
				return false;
			}
		});
	}

	/**
	 * Stores curTime as lastUpdateTime in the "manzuo" preferences when the user postpones the
	 * update, then cancels the dialog.
	 */
	private void cancelOperate(AlertDialog dialog, long curTime) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"manzuo", MODE_PRIVATE);
		sharedPreferences.edit().putLong("lastUpdateTime", curTime).commit();

		dialog.cancel();
	}

	/*
	 * 检查新版本并通知结果
	 */
	public class UpdateThread extends Thread {
		/**
		 * Checks for a new version on its own thread and reports through myHandler after 500 ms. A
		 * failed check sends 8, an up-to-date install sends 9, and a newer version sends 1 with
		 * the check time in msg.obj.
		 */
		@Override
		public void run() {
			// 检测版本
			long curTime = ManzuoApp.app.getCurTime();
			if (!ManzuoApp.app.netAgent.checkUpdateVersion()) {
				Message msg = new Message();
				msg.obj = curTime;
				msg.what = 8;

				myHandler.sendMessageDelayed(msg, 500);
				return;
			}

			if (ManzuoApp.app.appVerCode >= ManzuoApp.app.newAppVerCode) {
				Message msg = new Message();
				msg.obj = curTime;
				msg.what = 9;

				myHandler.sendMessageDelayed(msg, 500);
			} else {
				Message msg = new Message();
				msg.obj = curTime;
				msg.what = 1;
				myHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	private void showNotificationFinished(int id) {
		// Switches the progress notification to the finished layout, stamped with the current time
		// as HH:mm.
		RemoteViews viewFinished = new RemoteViews(getPackageName(),
				R.layout.update_version_notification_finish);

		// 获取当前时间
		long time = ManzuoApp.app.getCurTime();
		Date date = new Date(time);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		// 获取时和分
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		String hourString, minuteString;
		// Pads to two digits, so 9 h and 5 min give "09:05".
		if (hour < 10) {
			hourString = "0" + hour;
		} else
			hourString = String.valueOf(hour);

		if (minute < 10) {
			minuteString = "0" + minute;
		} else
			minuteString = String.valueOf(minute);

		viewFinished.setTextViewText(R.id.time, hourString + ":"
				+ minuteString);

		// Reuses the Notification built by beforeUpdate, so that method must already have run.
		notification.contentView = viewFinished;

		// 设置Intent
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Tapping the notification opens the downloaded APK with the package-archive MIME type.
		intent.setDataAndType(Uri.fromFile(new File(
				ManzuoApp.app.ManzuoVersionRoot + File.separator
						+ newVersionName)),
				"application/vnd.android.package-archive");

		pIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Clearing the flags removes FLAG_ONGOING_EVENT, so the user can dismiss the finished
		// notification.
		notification.flags = 0;
		notification.contentIntent = pIntent;

		// 更新notification
		notiManager.notify(id, notification);
	}

	/*
	 * 下载前准备通知栏
	 */
	private void beforeUpdate() {
		// Sets up notiManager, viewUpdate, pIntent and notification, which the progress, finish
		// and cancel paths all use later. The ongoing flag keeps the notification from being
		// swiped away during the download.
		notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		viewUpdate = new RemoteViews(this.getPackageName(),
				R.layout.update_version_notification_process);

		Intent intent = new Intent();
		pIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// 启动
		notification = new Notification();

		// 设置显示在手机最上边的状态栏的图标
		notification.icon = R.drawable.icon;
		notification.contentView = viewUpdate;
		notification.contentIntent = pIntent;
		notification.flags = Notification.FLAG_ONGOING_EVENT;

	}

	/*
	 * 更新通知栏中的下载进度，最多每200毫秒一次
	 */
	private void showNotificationProcess(int totalSize, int hasDownSize, int id) {
		long curTime = System.currentTimeMillis();
		// Intermediate reports within 200 ms of the last redraw are dropped. A report with
		// hasDownSize at or above totalSize always passes, so the final state is always drawn.
		if (totalSize > hasDownSize && curTime - notifyProcessTime < 200)
			return;

		notifyProcessTime = curTime;

		if (viewUpdate != null) {
			viewUpdate.setProgressBar(R.id.pb, totalSize, hasDownSize, false);
			viewUpdate
					.setTextViewText(
							R.id.progress,
							getString(R.string.down_progress,
									totalSize > 0 ? (int) ((long) hasDownSize * 100 / totalSize) : 0));
		}

		if (notiManager != null && notification != null) {
			notiManager.notify(id, notification);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Item 0 toggles login or logout; item 1 opens the dialer with the service number
		// pre-filled.
		case 0:
			onLogonoff();
			break;

		case 1:
			Intent callIntent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + ManzuoApp.app.SERVICE_PHONE_NUMBER));
			startActivity(callIntent);
			break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the ones onOptionsItemSelected switches on.
		menu.add(0, 0, 0, logonoff);
		menu.add(0, 1, 0, R.string.service).setIcon(R.drawable.service);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Updates item 0's title and icon before each display, because the login state can change
		// after the menu was created.
		MenuItem item = menu.getItem(0);
		if (!ManzuoApp.app.isAccountLogon()) {
			logonoff = getResources().getString(R.string.logonoff);
			item.setIcon(R.drawable.reg);
		} else {
			item.setIcon(R.drawable.loginoff);
			logonoff = getResources().getString(R.string.logoff);
		}
		item.setTitle(logonoff);
		return super.onPrepareOptionsMenu(menu);
	}
}
