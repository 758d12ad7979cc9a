/*
 * Shows a signed-in user's vouchers and orders as two switchable sections, and checks for and
 * downloads an app update. A title drop-down picks the section. Each section pages through
 * sub-tabs, four voucher types and two order types, and each sub-tab has its own list view. Pages
 * are fetched on worker threads (DataThread, DataThread2) and handed back through ticketHandler or
 * ticketHandler2. Those handlers merge the reply into the shared arrays xml2Ticket and xml2Deal,
 * save it to a per-user disk cache, rebuild the list and show a toast for each error code. The
 * update path runs from UpdateThread through updateHandler to a dialog, a download listener and
 * progress notifications.
 */
package www.manzuo.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

import www.manzuo.com.mine.adapter.MyManzuoAdapter;
import www.manzuo.com.mine.adapter.OrderAdapter;
import www.manzuo.com.mine.adapter.ViewPagerAdapter;
import www.manzuo.com.mine.domain.Ticket;
import www.manzuo.com.mine.listener.HttpThreadFileDownAgentListener;
import www.manzuo.com.mine.parser.XML2Ticket;
import www.manzuo.com.mine.utils.http.HttpThreadFileDownAgent;
import www.manzuo.com.mine.widget.BuyProgressDialog;
import www.manzuo.com.mine.widget.ViewPagerIndicator;

/**
 * 我的满座
 * 
 * 
 * */
public class MyManzuoActivity extends AutoMapActivity {
	/**
	 * Number of main sections (vouchers, orders); it sizes tabContens, and initTabsview builds one
	 * page per index.
	 */
	public static int TAB_COUNT = 2;// 主页面
	private LinearLayout tabContens[] = null; // 相应主页面的内容
	private LinearLayout tabsLinearLayout = null;// Tab所在的变量
	private LinearLayout tabs[] = null; // 主页面上的按钮
	private TextView titleTextView = null;
	/**
	 * Account id read in onCreate; it prefixes every disk-cache key, so each user's cached lists
	 * are kept apart.
	 */
	private int userId = 0;
	/**
	 * Index of the section now shown (0 vouchers, 1 orders); onPrepareOptionsMenu and
	 * onOptionsItemSelected branch on it.
	 */
	private int menuIndex = 0; // 切换tab的编号

	// 自动更新
	public static final int MSG_CANNOT_UPDATE = 0;
	public static final int UPDATE_PROCESS = 8;
	private NotificationManager notiManager = null;
	private RemoteViews viewUpdate = null;
	private Notification notification = null;
	private PendingIntent pIntent = null;
	private String newVersionName = null;
	private AlertDialog alert = null;
	/**
	 * Wall-clock time of the last progress notification; showNotificationProcess uses it to space
	 * repaints at least 200 ms apart.
	 */
	private long notifyProcessTime = 0;// notify进度条的上一次刷新时间
	private Toast toast = null;
	private BuyProgressDialog progressDialog = null;

	/**
	 * Voucher sub-tab now in view (0 to 3); it selects the list view, adapter, no-data image and
	 * cache slot used by the voucher methods.
	 */
	private int indicatorIndex = 0; // 当前所看Tab编号
	public static final int TICKET_TYPE_COUNT = 4;// 消费券tab数量
	public static final int DEAL_TYPE_COUNT = 2;// 订单的tab数量
	private String[] ticketTypeStr = null;// 消费券tab标题
	private ViewPager mViewPager = null;
	private ViewPagerIndicator mIndicator = null;
	private ViewPagerAdapter<View> mPagerAdapter = null;
	private List<View> listViews = null;
	private List<ListView> listViewC = null;
	private LayoutInflater inflater = null;
	/**
	 * True when the next voucher fetch replaces the cached page, false when it appends a further
	 * page (set by onMore).
	 */
	private boolean refresh = true;
	private ListView listView = null;
	/**
	 * Time from SystemClock.elapsedRealtime when the voucher progress dialog opened; ticketHandler
	 * compares against it for the 10-second timeout.
	 */
	private long progressStartTick = 0;// 进度条显示开始的时间
	/**
	 * Server-side voucher type sent with a request; getTicketData maps sub-tab 0,1,2,3 to type
	 * 1,4,2,3.
	 */
	private int ticketType = 1;// 消费券的类型（未消费、已过期、赠送、已消费）
	/**
	 * Freeze flag of the last clicked voucher; the values "1", "2" and "3" keep its detail screen
	 * from opening.
	 */
	private String isFreeze;// 消费券是否被冻结了
	/**
	 * One adapter per voucher sub-tab, created lazily by resetTicketList; setting a slot to null
	 * forces a fresh adapter on the next rebuild.
	 */
	private MyManzuoAdapter[] ticketAdapters = null;// 消费券列表的适配器
	/**
	 * Per-sub-tab image shown in place of the list when that tab has no entries.
	 */
	private ImageView[] noDataViews;// 无数据时的提示

	/**
	 * Section requested by the launching intent (extra "initSelectorIndex", 0 when absent);
	 * onStart opens this section.
	 */
	private int initSelectorIndex = 0; // 切换tab的编号

	// 订单相关
	private int indicatorIndex2 = 0; // 当前所看Tab编号
	/**
	 * Order sub-tab titles from the deal_type string array; the pager adapter uses them as page
	 * titles.
	 */
	private String[] ticketTypeStr2 = null;// 订单Tab标题
	private ViewPager mViewPager2 = null;
	private ViewPagerIndicator mIndicator2 = null;
	private ViewPagerAdapter<View> mPagerAdapter2 = null;
	private List<View> listViews2 = null;
	private List<ListView> listViewC2 = null;
	private LayoutInflater inflater2 = null;
	private boolean refresh2 = true;
	private ListView listView2 = null;
	private long progressStartTick2 = 0;
	/**
	 * Server-side order type for the next request: 5 for sub-tab 0 and 8 for sub-tab 1.
	 */
	private int ticketType2 = 5;
	private OrderAdapter[] ticketAdapters2 = null;
	private ImageView[] noDataViews2;

	private Drawable bd_d_tab_product_list_normal = null;// 底部Bar
	private Drawable bd_tab_ticket_b = null;// “消费券”的Bar
	private Drawable bd_tab_ticket_w = null;// “消费券”的Bar
	private Drawable bd_tab_acc_b = null;// “账户”的Bar
	private Drawable bd_tab_acc_w = null;// “账户”的Bar
	private Drawable bd_tab_snyc_b = null;// “同步”的Bar
	private Drawable bd_tab_snyc_w = null;// “同步”的Bar
	private Drawable bd_refund_ing = null;// 退款中
	private Drawable bd_refund_success = null;// 退款成功
	private Drawable bd_no_valid = null;// 消费券已过期
	private Drawable bd_tab_order_b = null;// 订单的Bar
	private Drawable bd_tab_order_w = null;// 订单的Bar

	/**
	 * 消费券列表数据返回及进度条超时的处理
	 */
	public Handler ticketHandler = new Handler() {
		// Runs on the UI thread for two kinds of message: the -65535 timeout check tied to the
		// progress dialog, and the reply posted by DataThread.
		public void handleMessage(Message msg) {
			// Timeout path: closes the dialog only if more than 10000 ms have passed since
			// showProgressDialog, e.g. a start at 5000 and a check at 16000 gives 11000 and closes
			// it.
			if (msg.what == -65535) {
				long curTick = SystemClock.elapsedRealtime();
				if (curTick - progressStartTick > 10000
						&& progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} else {
				// A real reply always ends the spinner, whatever its outcome.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (isDestroyed())
					return;
				String showMsg = null;
				String res = null;
				XML2Ticket xmlTi = (XML2Ticket) msg.obj;
				// The tab and mode come from the message, not from the fields, so a reply lands in
				// the sub-tab that sent the request even if the user has since paged away.
				int indicatorIndex = msg.arg1; // 请求发出时的消费券tab
				boolean refresh = msg.arg2 == 1;

				// Allocates the shared four-slot array if it is still null, so the indexing below
				// has an array to write into.
				getTicketsInit();

				if (xmlTi != null) {
					// Refresh replaces the slot; a "more" page is appended to an existing
					// non-empty slot, or becomes the slot when nothing was cached yet.
					if (refresh) {
						ManzuoApp.app.xml2Ticket[indicatorIndex] = xmlTi;
					} else {
						if (xmlTi != null && xmlTi.getSize() > 0) {
							if (ManzuoApp.app.xml2Ticket[indicatorIndex] != null
									&& ManzuoApp.app.xml2Ticket[indicatorIndex]
											.getSize() > 0) {
								for (int i = 0; i < xmlTi.getSize(); i++) {
									ManzuoApp.app.xml2Ticket[indicatorIndex]
											.addTicket(xmlTi
													.getTickets().get(i));
								}
							} else {
								ManzuoApp.app.xml2Ticket[indicatorIndex] = xmlTi;
							}
						}
					}
					// Keeps the server result code only when it is non-empty; a null reply or a
					// missing code leads to the communication-error toast below.
					if (xmlTi != null && xmlTi.result != null
							&& !xmlTi.result.equals("")) {
						res = xmlTi.result;
					}
				}
				// Writes the merged list to disk under "userId_tab", e.g. user 42 on sub-tab 2
				// gives "42_2", but only when this reply itself brought entries.
				if (ManzuoApp.app.xml2Ticket[indicatorIndex] != null
						&& ManzuoApp.app.xml2Ticket[indicatorIndex].getSize() > 0
						&& xmlTi != null && xmlTi.getSize() > 0) {
					ManzuoApp.app
							.saveTicketList(
									userId + "_" + indicatorIndex,
									ManzuoApp.app.xml2Ticket[indicatorIndex]
											.getXml());
				}
				// Rebuilds the list of the sub-tab now in view from the shared array before any
				// toast is shown.
				resetTicketList();
				if (res != null && !res.equals("")) {
					int result = Integer.valueOf(res);
					// Code 0 or -11007 ends quietly; -11008 and -11003 ask the user to retry, and
					// any other code reports a system error.
					if (result == 0 || result == -11007) {
						return;
					} else {
						switch (result) {
						case -11008:
						case -11003:
							showMsg = getResources().getString(
									R.string.try_again);
							break;
						default:
							showMsg = getResources().getString(
									R.string.sys_error);
							break;
						}
					}
				} else {
					showMsg = getResources().getString(
							R.string.communication_error);
				}
				// When cached entries exist, the toast adds a note that the cache is being shown,
				// e.g. "try again" followed by the show_cache text.
				if (showMsg != null) {
					if (ManzuoApp.app.xml2Ticket[indicatorIndex] != null
							&& ManzuoApp.app.xml2Ticket[indicatorIndex]
									.getSize() > 0) {
						showMsg = showMsg
								+ " "
								+ getResources().getString(
										R.string.show_cache);
					}
					toast = Toast.makeText(MyManzuoActivity.this, showMsg,
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}

		};
	};

	/**
	 * 更新信息的Handler
	 */
	public Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Message codes: 0 error toast, 1 open the update dialog, 8 progress, 3 download
			// started, 4 failed, 5 cancelled, 7 no storage card.
			switch (msg.what) {
			case MSG_CANNOT_UPDATE: {
				String errorMsg = (String) msg.obj;
				Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_LONG)
						.show();
				break;
			}
			// obj holds the time captured by UpdateThread; the dialog saves it if the user
			// postpones.
			case 1: {
				long curTime = (Long) msg.obj;
				showUpdateDialog(curTime);
				break;
			}
			// Repaints the progress notification from the sizes that the download listener packed
			// into UpdateProcessInfo.
			case UPDATE_PROCESS: {
				UpdateProcessInfo upi = (UpdateProcessInfo) msg.obj;
				showNotificationProcess(upi.totalSize, upi.hasDownSize, upi.id);
				break;
			}
			case 3:
				Toast.makeText(getBaseContext(), getString(R.string.start_down),
						Toast.LENGTH_LONG).show();
				break;
			case 4:
				// Cases 4, 5 and 7 first remove the ongoing notification (id 0, as created by the
				// download path) and then explain why.
				notiManager.cancel(0);
				Toast.makeText(getBaseContext(),
						getString(R.string.failure_down), Toast.LENGTH_LONG)
						.show();
				break;
			case 5:
				notiManager.cancel(0);
				Toast.makeText(getBaseContext(), getString(R.string.cancel_down),
						Toast.LENGTH_LONG).show();
				break;
			case 7:
				notiManager.cancel(0);
				Toast.makeText(getBaseContext(),
						getString(R.string.failure_down_nosdcard),
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * 通过HttpThreadAgent完成的线程监听器
	 */
	private HttpThreadFileDownAgentListener listener = new HttpThreadFileDownAgentListener() {
		/**
		 * 下载进度的处理，通知更新进度显示
		 */
		public void doHttpProcess(int totalSize, int hasDownSize, int requestId,
				Object requestObject) {
			// Wraps the byte counts in a message so that notification updates run on
			// updateHandler's thread rather than the calling thread.
			UpdateProcessInfo upi = new UpdateProcessInfo();
			upi.totalSize = totalSize;
			upi.hasDownSize = hasDownSize;
			// Notification id is fixed at 0, matching the cancel(0) calls and the finished
			// notification.
			upi.id = 0;
			Message msg = new Message();
			msg.what = UPDATE_PROCESS;
			msg.obj = upi;
			updateHandler.sendMessage(msg);
		}

		/**
		 * 请求完成之后的处理，显示完成通知或者报错提示
		 */
		public void doHttpFinished(int result, int requestId,
				Object requestObject) {
			// Clears the app-wide flag first so that showUpdateDialog accepts a new update attempt
			// whatever the outcome.
			ManzuoApp.app.isUpdating = false;
			// Result 0 shows the finished notification straight away; 1, 2 and 3 map to handler
			// codes 4, 5 and 7, posted after 500 ms.
			switch (result) {
			case 0:
				showNotificationFinished(0);
				break;
			case 1:
				updateHandler.sendEmptyMessageDelayed(4, 500);
				break;
			case 2:
				updateHandler.sendEmptyMessageDelayed(5, 500);
				break;
			case 3:
				updateHandler.sendEmptyMessageDelayed(7,
						500);
				break;
			}
		}

		/**
		 * 删除文件夹中其他文件
		 */
		public void doDeleteAllOriginalFile(File dir) {
			// Deletes every entry directly inside dir before the new file is written; subfolders
			// are deleted only if they are empty.
			if (dir.exists()) {
				File[] files = dir.listFiles();
				for (File f : files) {
					if (f.exists()) { // 判断是否存在
						f.delete();
					}
				}
			}
		}
	};

	/**
	 * 订单列表数据返回及进度条超时的处理
	 */
	public Handler ticketHandler2 = new Handler() {
		public void handleMessage(Message msg) {
			// Same flow as ticketHandler but for orders: it reads progressStartTick2 and writes to
			// xml2Deal.
			if (msg.what == -65535) {
				long curTick = SystemClock.elapsedRealtime();
				if (curTick - progressStartTick2 > 10000
						&& progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (isDestroyed())
					return;
				String showMsg = null;
				String res = null;
				XML2Ticket xmlTi = (XML2Ticket) msg.obj;
				int indicatorIndex2 = msg.arg1; // 请求发出时的订单tab
				boolean refresh2 = msg.arg2 == 1;
				if (xmlTi != null) {
					if (refresh2) {
						ManzuoApp.app.xml2Deal[indicatorIndex2] = xmlTi;
					} else {
						if (xmlTi != null && xmlTi.getTickets().size() > 0) {
							if (ManzuoApp.app.xml2Deal[indicatorIndex2] != null
									&& ManzuoApp.app.xml2Deal[indicatorIndex2]
											.getSize() > 0) {
								for (int i = 0; i < xmlTi.getSize(); i++) {
									ManzuoApp.app.xml2Deal[indicatorIndex2]
											.addTicket(xmlTi
													.getTickets().get(i));
								}
							} else {
								ManzuoApp.app.xml2Deal[indicatorIndex2] = xmlTi;
							}
						}
					}
					if (xmlTi != null && xmlTi.result != null
							&& !xmlTi.result.equals("")) {
						res = xmlTi.result;
					}
				}
				// Order caches share the key space with vouchers, offset by 4: order sub-tab 0 is
				// saved as "userId_4" and sub-tab 1 as "userId_5".
				if (ManzuoApp.app.xml2Deal[indicatorIndex2] != null
						&& ManzuoApp.app.xml2Deal[indicatorIndex2].getSize() > 0
						&& xmlTi != null && xmlTi.getSize() > 0) {
					int saveIndex = indicatorIndex2 + 4;
					ManzuoApp.app.saveTicketList(userId + "_" + saveIndex,
							ManzuoApp.app.xml2Deal[indicatorIndex2].getXml());
				}
				// Rebuilds the order list for the order sub-tab now in view before any error
				// toast.
				resetTicketList2();
				if (res != null && !res.equals("")) {
					int result = Integer.valueOf(res);
					if (result == 0 || result == -11007) {
						return;
					} else {
						switch (result) {
						case -11008:
						case -11003:
							showMsg = getResources().getString(
									R.string.try_again);
							break;
						default:
							showMsg = getResources().getString(
									R.string.sys_error);
							break;
						}
					}
				} else {
					showMsg = getResources().getString(
							R.string.communication_error);
				}
				if (showMsg != null) {
					if (ManzuoApp.app.xml2Deal[indicatorIndex2] != null
							&& ManzuoApp.app.xml2Deal[indicatorIndex2]
									.getSize() > 0) {
						showMsg = showMsg
								+ " "
								+ getResources().getString(
										R.string.show_cache);
					}
					toast = Toast.makeText(MyManzuoActivity.this, showMsg,
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	};

	/**
	 * Detaches every tab drawable from its callback, then empties the shared voucher and order
	 * cache slots so their lists can be collected; the arrays themselves stay allocated.
	 */
	protected void onDestroy() {
		bd_d_tab_product_list_normal.setCallback(null);
		bd_d_tab_product_list_normal = null;
		bd_tab_ticket_b.setCallback(null);
		bd_tab_ticket_b = null;
		bd_tab_ticket_w.setCallback(null);
		bd_tab_ticket_w = null;
		bd_tab_acc_b.setCallback(null);
		bd_tab_acc_b = null;
		bd_tab_acc_w.setCallback(null);
		bd_tab_acc_w = null;
		bd_tab_snyc_b.setCallback(null);
		bd_tab_snyc_b = null;
		bd_tab_snyc_w.setCallback(null);
		bd_tab_snyc_w = null;
		bd_refund_ing.setCallback(null);
		bd_refund_ing = null;
		bd_refund_success.setCallback(null);
		bd_refund_success = null;
		bd_no_valid.setCallback(null);
		bd_no_valid = null;
		bd_tab_order_b.setCallback(null);
		bd_tab_order_b = null;
		bd_tab_order_w.setCallback(null);
		bd_tab_order_w = null;

		// Only the slots are cleared; the isLoadTicket and isLoadDeal flags are not reset here, so
		// a later visit rebuilds from the disk cache instead of refetching.
		if (ManzuoApp.app.xml2Ticket != null) {
			for (int i = 0; i < ManzuoApp.app.xml2Ticket.length; i++) {
				ManzuoApp.app.xml2Ticket[i] = null;
			}
		}

		if (ManzuoApp.app.xml2Deal != null) {
			for (int i = 0; i < ManzuoApp.app.xml2Deal.length; i++) {
				ManzuoApp.app.xml2Deal[i] = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * 初始化底部图标
	 */
	private void initBitmap() {
		// Loads each drawable and sets its bounds to its minimum size, as drawables need bounds
		// before they can be drawn directly.
		bd_d_tab_product_list_normal = getResources().getDrawable(
				R.drawable.d_tab_product_list_normal);
		bd_d_tab_product_list_normal.setBounds(0, 0,
				bd_d_tab_product_list_normal.getMinimumWidth(),
				bd_d_tab_product_list_normal.getMinimumHeight());

		bd_tab_ticket_b = getResources().getDrawable(R.drawable.tab_ticket_b);
		bd_tab_ticket_b.setBounds(0, 0, bd_tab_ticket_b.getMinimumWidth(),
				bd_tab_ticket_b.getMinimumHeight());
		bd_tab_ticket_w = getResources().getDrawable(R.drawable.tab_ticket_w);
		bd_tab_ticket_w.setBounds(0, 0, bd_tab_ticket_w.getMinimumWidth(),
				bd_tab_ticket_w.getMinimumHeight());

		bd_tab_acc_b = getResources().getDrawable(R.drawable.tab_acc_b);
		bd_tab_acc_b.setBounds(0, 0, bd_tab_acc_b.getMinimumWidth(),
				bd_tab_acc_b.getMinimumHeight());
		bd_tab_acc_w = getResources().getDrawable(R.drawable.tab_acc_w);
		bd_tab_acc_w.setBounds(0, 0, bd_tab_acc_w.getMinimumWidth(),
				bd_tab_acc_w.getMinimumHeight());

		bd_tab_snyc_b = getResources().getDrawable(R.drawable.tab_snyc_b);
		bd_tab_snyc_b.setBounds(0, 0, bd_tab_snyc_b.getMinimumWidth(),
				bd_tab_snyc_b.getMinimumHeight());
		bd_tab_snyc_w = getResources().getDrawable(R.drawable.tab_snyc_w);
		bd_tab_snyc_w.setBounds(0, 0, bd_tab_snyc_w.getMinimumWidth(),
				bd_tab_snyc_w.getMinimumHeight());

		bd_refund_ing = getResources().getDrawable(R.drawable.refund_ing);
		bd_refund_ing.setBounds(0, 0, bd_refund_ing.getMinimumWidth(),
				bd_refund_ing.getMinimumHeight());
		bd_refund_success = getResources().getDrawable(
				R.drawable.refund_success);
		bd_refund_success.setBounds(0, 0, bd_refund_success.getMinimumWidth(),
				bd_refund_success.getMinimumHeight());
		bd_no_valid = getResources().getDrawable(R.drawable.no_valid);
		bd_no_valid.setBounds(0, 0, bd_no_valid.getMinimumWidth(),
				bd_no_valid.getMinimumHeight());

		bd_tab_order_b = getResources().getDrawable(R.drawable.tab_order_b);
		bd_tab_order_b.setBounds(0, 0, bd_tab_order_b.getMinimumWidth(),
				bd_tab_order_b.getMinimumHeight());
		bd_tab_order_w = getResources().getDrawable(R.drawable.tab_order_w);
		bd_tab_order_w.setBounds(0, 0, bd_tab_order_w.getMinimumWidth(),
				bd_tab_order_w.getMinimumHeight());
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.my_manzuo2);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 默认隐藏输入法

		// Reads the user id and the last viewed sub-tabs from the application object, so each
		// pager reopens on the page the user left.
		userId = ManzuoApp.app.userInfo.getAccount().getUserId();
		indicatorIndex = ManzuoApp.app.manzuoTicketIndex;
		indicatorIndex2 = ManzuoApp.app.manzuoDealIndex;

		tabsLinearLayout = (LinearLayout) findViewById(R.id.linearTabs);
		// The title drop-down starts hidden; tapping the title toggles it.
		tabsLinearLayout.setVisibility(View.INVISIBLE);

		titleTextView = (TextView) findViewById(R.id.title_textView);
		titleTextView.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the drop-down and then hides the row whose label equals the current
				// title, so only the other section is offered.
				if (tabsLinearLayout.getVisibility() == View.INVISIBLE) {
					tabsLinearLayout.setVisibility(View.VISIBLE);
				} else {
					tabsLinearLayout.setVisibility(View.INVISIBLE);
				}
				for (int i = 0; i < tabsLinearLayout.getChildCount(); i++) {
					LinearLayout layout = (LinearLayout) tabsLinearLayout
							.getChildAt(i);
					for (int j = 0; j < layout.getChildCount(); j++) {
						// Matches the exact class name, so only plain TextView children are
						// compared and subclasses are skipped.
						if (layout.getChildAt(j).getClass().getName()
								.equals("android.widget.TextView")) {
							TextView textView = (TextView) layout.getChildAt(j);
							TextView titleTextView = (TextView) findViewById(R.id.title_textView);
							if (textView.getText().toString()
									.equals(titleTextView.getText().toString())) {
								tabsLinearLayout.getChildAt(i).setVisibility(
										View.GONE);
							} else {
								tabsLinearLayout.getChildAt(i).setVisibility(
										View.VISIBLE);
							}
						}
					}
				}
			}
		});

		// Builds the drop-down rows first; resetTitleSelector in onStart reads the labels from
		// these rows.
		createLinearTabs();

		initBitmap();// 初始化底部图标

		// Inflates both section pages and wires their pagers; it must run after setContentView,
		// since it looks up the content frame.
		initTabsview();

		// 获取别的Activity传递过来的数据
		Bundle bundle = this.getIntent().getExtras();
		// getInt returns 0 when the extra is missing, so the voucher section is the default.
		if (bundle != null) {
			initSelectorIndex = bundle.getInt("initSelectorIndex");
			menuIndex = initSelectorIndex;
		}
		

		ImageView backLayout = (ImageView) findViewById(R.id.my_manzuo_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MyManzuoActivity.this.finish();
			}
		});

	}

	public void onStart() {
		super.onStart();
		// Makes sure both shared arrays exist before any list code indexes into them.
		getTicketsInit(); // 初始化消费券的数据数组

		getTicketsInit2(); // 初始化订单的数据数组

		resetTitleSelector(initSelectorIndex); // 根据传递过来的值设置title

		showTabview(initSelectorIndex);

		// 第一次进来是动态加载消费券或短信券
		if (initSelectorIndex == 0) {
			// The first visit to a sub-tab triggers a network fetch and sets its flag; later
			// visits only rebuild from memory or the disk cache.
			resetTicketList();
			if (!ManzuoApp.app.isLoadTicket[indicatorIndex]) {
				showType(indicatorIndex, true);
				ManzuoApp.app.isLoadTicket[indicatorIndex] = true;
			}
		} else if (initSelectorIndex == 1) {
			resetTicketList2();
			if (!ManzuoApp.app.isLoadDeal[indicatorIndex2]) {
				showType2(indicatorIndex2, true);
				ManzuoApp.app.isLoadDeal[indicatorIndex2] = true;
			}
		}
	}

	/**
	 * 初始化页面选择的tab页面
	 */
	private void initTabsview() {
		// Each section is inflated into one FrameLayout and kept in tabContens; showTabview
		// toggles their visibility.
		tabContens = new LinearLayout[TAB_COUNT];
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.my_manzuo_contents);
		// 通过LayoutInflater来生成布局文件
		LayoutInflater inflater = getLayoutInflater();

		for (int i = 0; i < TAB_COUNT; i++) {
			switch (i) {
			case 0: {
				View tabView0 = inflater.inflate(R.layout.manzuo_tickets, null);
				frameLayout.addView(tabView0);// 添加子view到frame布局中
				tabContens[i] = (LinearLayout) tabView0;
				// getViews must run before setTicketsView, because the pager adapter is built from
				// the views and titles it fills in.
				getViews(); // 获取消费券的视图等信息
				setTicketsView(); // 设置消费券界面的一些样式
				break;
			}
			case 1: {
				View tabView1 = inflater.inflate(R.layout.manzuo_deals, null);
				frameLayout.addView(tabView1);
				tabContens[i] = (LinearLayout) tabView1;

				getViews2(); // 获取订单的视图等信息
				setTicketsView2(); // 设置订单界面的一些样式

				break;
			}
			case 2: {
				View tabView2 = inflater.inflate(R.layout.account_2, null);
				frameLayout.addView(tabView2);
				tabContens[i] = (LinearLayout) tabView2;
				break;
			}
			case 3: {
				View tabView3 = inflater.inflate(R.layout.syn_set_2, null);
				frameLayout.addView(tabView3);
				tabContens[i] = (LinearLayout) tabView3;
				break;
			}
			default:
				break;
			}
		}
	}

	/*
	 * 标题下拉的标签项
	 */
	private void createLinearTabs() {
		// 布局基本参数设置
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 80);
		// Each row is 80 pixels high and spans the width; its label wraps its content.
		LinearLayout.LayoutParams textViewlayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		tabs = new LinearLayout[2];
		for (int i = 0; i < 2; i++) {

			String name = null;

			if (i == 0) {
				name = getString(R.string.manzuo_ticket);
			} else if (i == 1) {
				name = getString(R.string.manzuo_deal);
			}

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setPadding(20, 0, 0, 0);

			layout.setGravity(Gravity.CENTER_VERTICAL);

			TextView textView = new TextView(this);
			textView.setText(name);
			textView.setTextColor(Color.WHITE);
			textView.setGravity(Gravity.CENTER);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
			layout.addView(textView, textViewlayoutParams);
			// The row's index is stored as a string tag, and the click handler parses it back to
			// pick the section.
			layout.setTag(i + "");
			layout.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {

					String tag = (String) v.getTag();
					// Switching sections updates menuIndex (used by the options menu) and
					// initSelectorIndex (used by onStart) together.
					menuIndex = Integer.valueOf(tag);

					showTabview(menuIndex); // 显示对应的主页面

					initSelectorIndex = menuIndex;

					// 点击每一行标签切换页面
					if (menuIndex == 0) {
						// Same rule as in onStart: fetch from the network only the first time a
						// sub-tab is opened.
						resetTicketList();
						if (!ManzuoApp.app.isLoadTicket[indicatorIndex]) {
							showType(indicatorIndex, true);
							ManzuoApp.app.isLoadTicket[indicatorIndex] = true;
						}
					} else if (menuIndex == 1) {
						resetTicketList2();
						if (!ManzuoApp.app.isLoadDeal[indicatorIndex2]) {
							showType2(indicatorIndex2, true);
							ManzuoApp.app.isLoadDeal[indicatorIndex2] = true;
						}

					}
					resetTitleSelector(menuIndex);

				}
			});

			tabs[i] = layout;
			tabsLinearLayout.addView(layout, layoutParams);
		}
	}

	/**
	 * 根据传递过来的值设置title
	 * 
	 * */
	private void resetTitleSelector(int value) {
		// value must be 0 or 1, the indices of the drop-down rows built in createLinearTabs; the
		// title copies that row's label and the drop-down closes.
		LinearLayout nowLL = tabs[value];
		TextView textItem = (TextView) nowLL.getChildAt(0);
		titleTextView.setText(textItem.getText());
		tabsLinearLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * 显示相应的tab内容
	 * 
	 * */
	private void showTabview(int value) {
		// Shows exactly one section page and removes the others from layout with GONE.
		for (int i = 0; i < tabContens.length; i++) {
			if (i == value) {
				tabContens[i].setVisibility(View.VISIBLE);
			} else {
				tabContens[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 初始化消费券的数据数组
	 * */
	private void getTicketsInit() {
		// Allocates the four-slot array only once; an existing array and its cached entries are
		// left as they are.
		if (ManzuoApp.app.xml2Ticket == null) {
			ManzuoApp.app.xml2Ticket = new XML2Ticket[TICKET_TYPE_COUNT];
			for (int i = 0; i < ManzuoApp.app.xml2Ticket.length; i++) {
				ManzuoApp.app.xml2Ticket[i] = null;
			}
			return;
		}
	}

	/**
	 * 为消费券设置页面的一些基本样式、点击监听
	 * */
	private void setTicketsView() {
		mPagerAdapter = new ViewPagerAdapter<View>(listViews, ticketTypeStr);

		mViewPager = (ViewPager) tabContens[0]
				.findViewById(R.id.manzuo_tickets_pager);
		mViewPager.setAdapter(mPagerAdapter);
		// Opens on the sub-tab stored in the application object, so the position survives leaving
		// and reopening the screen.
		mViewPager.setCurrentItem(ManzuoApp.app.manzuoTicketIndex);
		mIndicator = (ViewPagerIndicator) findViewById(R.id.manzuo_tickets_indicator);
		// The indicator listens to pager swipes and reports them through its own
		// OnPageSelectedListener set below.
		mViewPager.setOnPageChangeListener(mIndicator);
		mIndicator.setGravity(Gravity.CENTER_VERTICAL);
		mIndicator.init(ManzuoApp.app.manzuoTicketIndex,
				mPagerAdapter.getCount(), mPagerAdapter);
		Resources res = getResources();
		Drawable prev = res.getDrawable(R.drawable.arrow_l);
		Drawable next = res.getDrawable(R.drawable.arrow_r);
		mIndicator.setFocusedTextColor(new int[] { 0xFF, 0xFF, 0xFF });
		mIndicator.setUnfocusedTextColor(new int[] { 0xA7, 0xDB, 0xFF });
		mIndicator.setArrows(prev, next);

		// 切换页面时，未加载过的消费券列表从网络加载，否则直接显示
		mIndicator
				.setOnPageSelectedListener(new ViewPagerIndicator.OnPageSelectedListener() {

					@Override
					public void onPageSelected(int position) {
						// Stores the page in the application object and in indicatorIndex, and
						// fetches only if this sub-tab was never loaded.
						ManzuoApp.app.manzuoTicketIndex = position;
						indicatorIndex = position;
						if (!ManzuoApp.app.isLoadTicket[indicatorIndex]) {
							showType(position, true);
							ManzuoApp.app.isLoadTicket[indicatorIndex] = true;
						} else {
							resetTicketList();
						}
					}

				});
		mIndicator
				.setOnClickListener(new ViewPagerIndicator.OnClickListener() {

					@Override
					public void onPreviousClicked(View v) {
						// Arrow taps step one page and clamp to the ends, e.g. next on page 3
						// gives min(4, 3) = 3, so the pager stays put.
						mViewPager.setCurrentItem(Math.max(0,
								mIndicator.getCurrentPosition() - 1));
					}

					@Override
					public void onNextClicked(View v) {
						mViewPager.setCurrentItem(Math.min(
								mIndicator.getCurrentPosition() + 1,
								mPagerAdapter.getCount() - 1));
					}

					@Override
					public void onCurrentClicked(View v) {

					}
				});
	}

	/**
	 * 获取消费券的视图等信息
	 * */
	private void getViews() {
		// Builds one page per voucher type from ticket_list_2 and keeps its list view and no-data
		// image in parallel arrays indexed by sub-tab.
		listViews = new ArrayList<View>();
		listViewC = new ArrayList<ListView>();
		ticketAdapters = new MyManzuoAdapter[TICKET_TYPE_COUNT];
		noDataViews = new ImageView[TICKET_TYPE_COUNT];
		ticketTypeStr = getResources().getStringArray(R.array.ticket_type);
		inflater = LayoutInflater.from(this);
		// 动态加载
		for (int i = 0; i < TICKET_TYPE_COUNT; i++) {
			View v = inflater.inflate(R.layout.ticket_list_2, null, false);
			v.setTag(i + "");
			ListView lView = (ListView) v
					.findViewById(R.id.manzuo_ticket_listview);
			listViewC.add(lView);
			listViews.add(v);

			noDataViews[i] = (ImageView) v
					.findViewById(R.id.ticket_list_text_nodata);
		}
	}

	/**
	 * 获取切换的消费券类型是哪个（未消费、已过期、赠送、已消费）
	 * */
	private void showType(int tab, boolean showList) {
		// Does nothing when no account is logged in, so no type is chosen and no fetch starts.
		if (!ManzuoApp.app.isAccountLogon()) {
			return;
		}
		indicatorIndex = tab;
		// Sub-tab to server type: 0 gives 1 (unused), 1 gives 4 (expired), 2 gives 2 (gifted), 3
		// gives 3 (used).
		if (tab == 0) {
			ticketType = 1; // 未消费
		} else if (tab == 1) {
			ticketType = 4;// 已过期
		} else if (tab == 2) {
			ticketType = 2; // 赠送
		} else if (tab == 3) {
			ticketType = 3;// 已消费
		}
		// With showList true it always does a full refresh, not an append.
		if (showList) {
			refresh = true;
			getTicketData();
		}
	}

	/**
	 * 显示消费券列表的进度条
	 * */
	private void showProgressDialog() {
		// Closes any dialog still open, including the order one, because both sections share a
		// single progressDialog field.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressStartTick = SystemClock.elapsedRealtime();
		// The handler passed here also receives the -65535 timeout check that ticketHandler tests
		// against progressStartTick.
		progressDialog = ManzuoApp.showBuyProgressDialog(this, getResources()
				.getString(R.string.ticket_ing), ticketHandler);
	}

	private void getTicketData() {

		// Recomputes ticketType from the current sub-tab so that onMore and onRefresh send the
		// right type.
		if (indicatorIndex == 0) {
			ticketType = 1; // 未消费
		} else if (indicatorIndex == 1) {
			ticketType = 4;// 已过期
		} else if (indicatorIndex == 2) {
			ticketType = 2; // 赠送
		} else if (indicatorIndex == 3) {
			ticketType = 3;// 已消费
		}
		if (!ManzuoApp.app.isAccountLogon()) {
			resetTicketList();
		} else {
			// The dialog is shown before the thread starts; DataThread snapshots index, type and
			// refresh at construction, here on the UI thread.
			showProgressDialog();
			(new DataThread()).start();
		}
	}

	/**
	 * 消费券列表点击“更多”的情况
	 * */
	private void onMore() {
		// Appending needs the network; offline it only shows a toast and leaves the list and
		// refresh flag unchanged.
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			toast = Toast.makeText(MyManzuoActivity.this, getResources()
					.getString(R.string.try_connect), Toast.LENGTH_LONG);
			toast.show();
		} else {
			refresh = false;
			getTicketData();
		}
	}

	/**
	 * 加载缓存数据
	 */
	private void loadCacheData(int index) {
		// Reads the cached XML for this user and voucher sub-tab, keyed as in ticketHandler, e.g.
		// "42_0".
		String xml = ManzuoApp.app.loadTicketList(userId + "_" + index);
		if (xml != null && xml.length() > 0) {
			XML2Ticket xmlLoadTicket = new XML2Ticket();
			try {
				// A parse error is only logged; the partly filled parser is then used only if it
				// holds at least one entry.
				Xml.parse(xml, xmlLoadTicket);
			} catch (SAXException e1) {
				e1.printStackTrace();
			}
			if (xmlLoadTicket.getSize() > 0) {
				// Both calls receive the raw XML string as well as the parse, filling the parser's
				// ticket and product lists from it.
				xmlLoadTicket.setXMLToList(xml);
				xmlLoadTicket.setProductToList(xml);
				getTicketsInit();
				// Installs the cached list only when it has entries, so an empty cache leaves the
				// slot untouched.
				ManzuoApp.app.xml2Ticket[index] = xmlLoadTicket;
			}
		}
	}

	/**
	 * 设置消费券的列表
	 * */
	private void resetTicketList() {
		// Does nothing until getViews has built the voucher pages.
		if (listViewC == null) {
			return;
		}
		listView = listViewC.get(indicatorIndex);
		if (listView == null) {
			return;
		}
		// An empty slot is filled from the disk cache before the list is drawn.
		if (ManzuoApp.app.xml2Ticket[indicatorIndex] == null
				|| ManzuoApp.app.xml2Ticket[indicatorIndex].getSize() == 0) {
			loadCacheData(indicatorIndex);
		}
		// At 20 or more entries the list gets a "more" footer that loads the next page; below 20
		// any footer is removed.
		if (ManzuoApp.app.xml2Ticket[indicatorIndex] != null
				&& ManzuoApp.app.xml2Ticket[indicatorIndex].getSize() >= 20) {
			// The list view's tag holds its footer view, and that tag tells whether a footer has
			// already been added.
			if (listView.getTag() != null) {
				View viewMore = (View) listView.getTag();
				Button btnMore = (Button) viewMore
						.findViewById(R.id.comm_btn_more);
				btnMore.setTag(ManzuoApp.app.manzuoTicketIndex + "");
			} else {
				// Dropping the adapter makes the code below attach a new one after the footer is
				// added; older Android ListViews need footers added before setAdapter.
				ticketAdapters[indicatorIndex] = null;
				View viewMore = getLayoutInflater().inflate(R.layout.comm_more,
						null);
				Button btnMore = (Button) viewMore
						.findViewById(R.id.comm_btn_more);
				btnMore.setTag(ManzuoApp.app.manzuoTicketIndex + "");
				btnMore.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onMore();
					}
				});
				listView.addFooterView(viewMore);
				listView.setTag(viewMore);
			}
		} else {
			if (listView.getTag() != null) {
				listView.removeFooterView((View) listView.getTag());
				listView.setTag(null);
			}
		}

		// A null slot gives a null list, which is handed to the adapter as is.
		List<Ticket> list = null;
		if (ManzuoApp.app.xml2Ticket[indicatorIndex] != null) {
			list = ManzuoApp.app.xml2Ticket[indicatorIndex].getTickets();
		}
		if (ticketAdapters[indicatorIndex] == null) {
			ticketAdapters[indicatorIndex] = new MyManzuoAdapter(this, list);
			ticketAdapters[indicatorIndex].setList(list);
			listView.setAdapter(ticketAdapters[indicatorIndex]);
		} else {
			ticketAdapters[indicatorIndex].setList(list);
		}

		// A new click listener is installed on each rebuild; it reads indicatorIndex when clicked.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Ignores positions past the data, such as the footer, e.g. 20 entries and a tap
				// on position 20 gives 20 < 21 and returns.
				if (ManzuoApp.app.xml2Ticket == null
						|| ManzuoApp.app.xml2Ticket[indicatorIndex] == null
						|| ManzuoApp.app.xml2Ticket[indicatorIndex].getSize() < arg2 + 1)
					return;

				Ticket Ticket1 = ManzuoApp.app.xml2Ticket[indicatorIndex]
						.getTickets().get(arg2);
				isFreeze = Ticket1.getIsFreeze();
				// An empty or null flag passes; "1", "2" or "3" blocks the detail screen; any
				// other value also passes.
				if (isFreeze == null || isFreeze.equals("")) {
				} else if (isFreeze.equals("1") || isFreeze.equals("3")
						|| isFreeze.equals("2")) {
					return;
				}
				String currentdealcountText = Ticket1.getProduct()
						.getCurrentDealCount();
				String dealsuccessnumText = Ticket1.getProduct()
						.getDealsuccessnum();

				Boolean flag = (currentdealcountText != null
						&& !currentdealcountText.equals("")
						&& dealsuccessnumText != null && !dealsuccessnumText
						.equals(""));
				// When both counts are present and the current deal count is below the success
				// number, e.g. 3 against 10, the voucher is not opened.
				if (flag) {
					int currentdealcount = Integer
							.parseInt(currentdealcountText);
					int dealsuccessnum = Integer.parseInt(dealsuccessnumText);
					if (currentdealcount < dealsuccessnum) {
						return;
					}
				}
				showTicket(arg2);
			}
		});

		// Finishes by switching between the list and the no-data image.
		showDataPage();
	}

	/**
	 * 显示消费券列表界面
	 * */
	private void showDataPage() {
		// The list shows only when the current slot has at least one entry; otherwise the no-data
		// image takes its place.
		listView = listViewC.get(indicatorIndex);

		if (ManzuoApp.app.xml2Ticket != null
				&& ManzuoApp.app.xml2Ticket[indicatorIndex] != null
				&& ManzuoApp.app.xml2Ticket[indicatorIndex].getSize() != 0) {
			listView.setVisibility(View.VISIBLE);
			noDataViews[indicatorIndex].setVisibility(View.INVISIBLE);
		} else {
			listView.setVisibility(View.INVISIBLE);
			noDataViews[indicatorIndex].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示消费券内容
	 * */
	private void showTicket(int value) {
		Intent intent = new Intent(MyManzuoActivity.this, TicketActivity.class);// 跳转到消费券内容显示界面
		// If the ticket cannot be read, the exception is swallowed and the detail screen still
		// opens without the "ticket" extra.
		try {
			Bundle bundle = new Bundle();
			Ticket ticket = ManzuoApp.app.xml2Ticket[indicatorIndex]
					.getTickets().get(value);

			bundle.putSerializable("ticket", ticket);
			intent.putExtras(bundle);
		} catch (Exception e) {
		}
		startActivity(intent);
	}

	/**
	 * 进入刷新状态
	 * */
	private void onRefresh() {
		// Clearing this sub-tab's adapter makes resetTicketList create a new one when the
		// refreshed reply arrives.
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			toast = Toast.makeText(MyManzuoActivity.this, getResources()
					.getString(R.string.try_connect), Toast.LENGTH_LONG);
			toast.show();
		} else {
			ticketAdapters[indicatorIndex] = null;
			refresh = true; // 刷新标志变为true
			getTicketData();
		}
	}

	/**
	 * 选单项的点击处理
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids 0 to 4 match those added in onPrepareOptionsMenu; ids 0 and 1 act according to
		// menuIndex.
		switch (item.getItemId()) {
		case 0:
			if (menuIndex == 0) {// 消费券列表界面
				onRefresh();
			} else if (menuIndex == 1) {
				onRefresh2();
			} else if (menuIndex == 2) {
				Intent intentFeedback = new Intent(MyManzuoActivity.this,
						MoreActivity.class);
				MyManzuoActivity.this.startActivity(intentFeedback);
			}
			break;
		// "Back to top" scrolls the current sub-tab's list to its first row.
		case 1:
			if (menuIndex == 0) { // 消费券列表界面
				ListView listView = (ListView) listViews.get(indicatorIndex)
						.findViewById(R.id.manzuo_ticket_listview);
				listView.setSelection(0);
			} else if (menuIndex == 1) {
				ListView listView2 = (ListView) listViews2.get(indicatorIndex2)
						.findViewById(R.id.manzuo_deal_listview);
				listView2.setSelection(0);
			} else if (menuIndex == 2) {
				(new UpdateThread()).start();
			}

			break;
		case 2:
			ManzuoApp.app.closeChildActivity(); // 回到主界面
			break;
		// Opens the dialer with the service number already filled in; the user still places the
		// call.
		case 3:
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ ManzuoApp.app.SERVICE_PHONE_NUMBER)); // 使用联系人拨打客服电话
			startActivity(callIntent);
			break;
		case 4:
			Intent intent = new Intent(MyManzuoActivity.this,
					MoreActivity.class);
			startActivity(intent);
			break;
		}

		// Always reports the item as handled.
		return true;
	}

	/**
	 * 负责判断是否显示底部工具栏选单
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilds the menu on each opening so it matches the section now shown.
		menu.clear();
		if (menuIndex == 0 || menuIndex == 1) {
			menu.add(0, 0, 0, R.string.refresh).setIcon(R.drawable.refresh);
			menu.add(0, 1, 0, R.string.back_top).setIcon(R.drawable.top);
		} else if (menuIndex == 2) {
			menu.add(0, 0, 0, R.string.message_feedback).setIcon(
					R.drawable.feedback);
			menu.add(0, 1, 0, R.string.check_update).setIcon(R.drawable.refresh);
		}
		if (menuIndex != 3) {
			menu.add(0, 2, 0, R.string.back_main).setIcon(R.drawable.main);
			menu.add(0, 3, 0, R.string.service).setIcon(R.drawable.service);
			menu.add(0, 4, 0, R.string.setting).setIcon(R.drawable.setting_img);
		}

		return true;
	}

	/**
	 * Field initialisers run in the constructor, so each request keeps the sub-tab, type and mode
	 * in force when it was created.
	 */
	class DataThread extends Thread {
		private final int index = indicatorIndex;
		private final int type = ticketType;
		private final boolean isRefresh = refresh;

		public DataThread() {
		}

		/**
		 * Runs the network call off the UI thread and posts the result, which may be null, to
		 * ticketHandler with the tab in arg1 and refresh as 1 or 0 in arg2.
		 */
		public void run() {
			XML2Ticket xmlTi = ManzuoApp.app.netAgent.getTicketList(isRefresh,
					type, index);
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = index;
			msg.arg2 = isRefresh ? 1 : 0;
			msg.obj = xmlTi;
			// The reply is posted with a 100 ms delay.
			ticketHandler.sendMessageDelayed(msg, 100);
		}
	}

	/**
	 * 显示更新Dialog
	 */
	public void showUpdateDialog(long curTime) {
		// Ignores the request when an update dialog is already showing or a download is running.
		if (alert != null && alert.isShowing()) {
			return;
		}
		if (ManzuoApp.app.isUpdating) {
			Toast.makeText(getBaseContext(), getString(R.string.is_updating),
					Toast.LENGTH_LONG).show();
			return;
		}
		// The dialog is attached to the last activity in the application's list; when that list is
		// empty nothing is shown.
		if (ManzuoApp.app.listActivity == null
				|| ManzuoApp.app.listActivity.size() == 0) {
			return;
		}
		// The change log is stored as HTML and rendered into a Spanned before being put into the
		// message format.
		Spanned changeLogSpan = Html.fromHtml(ManzuoApp.app.changeLog);
		String message = String.format(getString(R.string.update_content),
				ManzuoApp.app.newAppVerName, changeLogSpan);
		Activity activity = ManzuoApp.app.listActivity
				.get(ManzuoApp.app.listActivity.size() - 1);
		alert = new AlertDialog.Builder(activity)
				.setIcon(R.drawable.icon)
				.setTitle(
						String.format(getString(R.string.update_title),
								ManzuoApp.app.newAppVerName))
				.setMessage(message)
				// 设置内容
				.setPositiveButton(getString(R.string.update_now),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Marks the download as running and removes the saved postpone
								// time before the download starts.
								ManzuoApp.app.isUpdating = true;
								SharedPreferences sharedPreferences = getSharedPreferences(
										"manzuo", MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.remove("lastUpdateTime").commit();

								// beforeUpdate must run first: it creates notiManager and the
								// notification that the progress and finished paths use.
								beforeUpdate(); // 构造notification
								updateHandler.sendEmptyMessage(3); // 提示用户正在更新
								newVersionName = "manzuo_update.apk";
								// Downloads newAppUrl into ManzuoVersionRoot under the fixed name;
								// progress and completion come back through listener.
								HttpThreadFileDownAgent httpThreadAgent = new HttpThreadFileDownAgent(
										listener, 0, null,
										ManzuoApp.app.newAppUrl,
										ManzuoApp.app.ManzuoVersionRoot,
										newVersionName);
								httpThreadAgent.start();
							}
						})
				// 设置取消按钮
				.setNegativeButton(getString(R.string.update_later),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Postponing saves the check time under "lastUpdateTime" in the
								// "manzuo" preferences.
								cancelOperate((AlertDialog) dialog, curTime);
							}
						}).show();
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back is handled only on its first key event, not on key repeats; returning false
				// lets the dialog's normal back handling run as well.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					cancelOperate((AlertDialog) dialog, curTime);
				}
				return false;
			}
		});
	}

	/**
	 * notification显示进度
	 */
	private void showNotificationProcess(int totalSize, int hasDownSize, int id) {
		// Repaints when the download is complete or when at least 200 ms have passed since the
		// last repaint.
		long curTime = System.currentTimeMillis();
		if (totalSize <= hasDownSize || curTime - notifyProcessTime >= 200) {
			notifyProcessTime = curTime;
			if (viewUpdate != null) {
				viewUpdate.setProgressBar(R.id.pb, totalSize, hasDownSize,
						false);
				// The percentage is computed in long, e.g. 30,000,000 of 60,000,000 bytes gives
				// 3,000,000,000 / 60,000,000 = 50, where int arithmetic would overflow; a total of
				// 0 gives 0.
				viewUpdate
						.setTextViewText(
								R.id.progress,
								getString(R.string.down_progress,
										totalSize > 0 ? (int) ((long) hasDownSize * 100 / totalSize) : 0));
			}
			// Skips posting until beforeUpdate has created the manager and the notification.
			if (notiManager != null && notification != null) {
				notiManager.notify(id, notification);
			}
		}
	}

	/**
	 * notification显示完成时的界面
	 */
	private void showNotificationFinished(int id) {
		// Replaces the progress layout with a finish layout that shows the current time as
		// zero-padded HH:mm, e.g. 9:05 becomes "09:05".
		RemoteViews viewFinished = new RemoteViews(getPackageName(),
				R.layout.update_version_notification_finish);
		long time = ManzuoApp.app.getCurTime();
		Date date = new Date(time);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		String hourString = "";
		if (hour < 10) {
			hourString = "0" + hour;
		} else {
			hourString += hour;
		}
		String s = "";
		if (minute < 10) {
			s = "0" + minute;
		} else {
			s += minute;
		}
		viewFinished.setTextViewText(R.id.time, hourString + ":" + s);
		notification.contentView = viewFinished;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Tapping the notification opens the downloaded file with the package-installer MIME type.
		intent.setDataAndType(
				Uri.fromFile(new File(ManzuoApp.app.ManzuoVersionRoot
						+ File.separator + newVersionName)),
				"application/vnd.android.package-archive");
		pIntent = PendingIntent.getActivity(this.getBaseContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Clearing the flags ends the ongoing state set in beforeUpdate.
		notification.flags = 0;
		notification.contentIntent = pIntent;
		notiManager.notify(id, notification);
	}

	/**
	 * 初始化开始更新时的通知
	 */
	private void beforeUpdate() {
		// Builds the progress notification with the ongoing flag and an empty intent; the download
		// path fills it in and posts it under id 0.
		notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		viewUpdate = new RemoteViews(getPackageName(),
				R.layout.update_version_notification_process);
		Intent intent = new Intent();
		pIntent = PendingIntent.getActivity(this.getBaseContext(), 0, intent,
				0);
		notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.contentView = viewUpdate;
		notification.contentIntent = pIntent;
		notification.flags = Notification.FLAG_ONGOING_EVENT;
	}

	/**
	 * Carries the total and downloaded byte counts and the notification id from the download
	 * listener to updateHandler.
	 */
	class UpdateProcessInfo {
		public int totalSize;
		public int hasDownSize;
		public int id;
	}

	/**
	 * 用户取消更新,记录最后更新时间
	 */
	private void cancelOperate(AlertDialog dialog, long curTime) {
		// Dismisses the dialog and commits the postpone time at once with commit.
		dialog.cancel();
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"manzuo", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong("lastUpdateTime", curTime).commit();
	}

	/**
	 * 线程检查是否需要升级
	 */
	public class UpdateThread extends Thread {
		public void run() {
			String errorMsg = null;
			// The time is taken before the check and travels with message 1 so that postponing
			// records when the check ran.
			long curTime = ManzuoApp.app.getCurTime();
			// Offline gives the no-network message; a newer version code posts message 1 and
			// returns; an equal or older code gives "not needed".
			if (!ManzuoApp.app.isNetWorkAvailable()) {
				errorMsg = getString(R.string.account_no_net);
			} else {
				boolean check = ManzuoApp.app.netAgent.checkUpdateVersion();
				if (check) {
					if (ManzuoApp.app.appVerCode < ManzuoApp.app.newAppVerCode) {
						Message msg = new Message();
						msg.obj = curTime;
						msg.what = 1;
						updateHandler.sendMessage(msg);
						return;
					} else {
						errorMsg = getString(R.string.not_need_update);
					}
				}
			}
			// When checkUpdateVersion returns false, errorMsg is still null when this message is
			// sent.
			Message msg = new Message();
			msg.obj = errorMsg;
			msg.what = MSG_CANNOT_UPDATE;
			updateHandler.sendMessage(msg);
		}
	}

	// ================================下面的代码是订单部分的===============================================

	/**
	 * 初始化订单的数据数组
	 * */
	private void getTicketsInit2() {

		// Allocates the two-slot order array only once, leaving any existing array and its entries
		// as they are.
		if (ManzuoApp.app.xml2Deal == null) {
			ManzuoApp.app.xml2Deal = new XML2Ticket[DEAL_TYPE_COUNT];
			for (int i = 0; i < ManzuoApp.app.xml2Deal.length; i++) {
				ManzuoApp.app.xml2Deal[i] = null;
			}
			return;
		}

	}

	/**
	 * 为订单设置页面的一些基本样式、点击监听
	 * */
	private void setTicketsView2() {
		mPagerAdapter2 = new ViewPagerAdapter<View>(listViews2, ticketTypeStr2);
		mViewPager2 = (ViewPager) tabContens[1]
				.findViewById(R.id.manzuo_deals_pager);
		mViewPager2.setAdapter(mPagerAdapter2);
		// Opens on the order sub-tab stored in the application object; the remaining setup mirrors
		// the voucher pager.
		mViewPager2.setCurrentItem(ManzuoApp.app.manzuoDealIndex);
		mIndicator2 = (ViewPagerIndicator) findViewById(R.id.manzuo_deals_indicator);
		mViewPager2.setOnPageChangeListener(mIndicator2);
		mIndicator2.setGravity(Gravity.CENTER_VERTICAL);
		mIndicator2.init(ManzuoApp.app.manzuoDealIndex,
				mPagerAdapter2.getCount(), mPagerAdapter2);
		Resources res = getResources();
		Drawable prev = res.getDrawable(R.drawable.arrow_l);
		Drawable next = res.getDrawable(R.drawable.arrow_r);
		mIndicator2.setFocusedTextColor(new int[] { 0xFF, 0xFF, 0xFF });
		mIndicator2.setUnfocusedTextColor(new int[] { 0xA7, 0xDB, 0xFF });
		mIndicator2.setArrows(prev, next);

		// 切换页面时，未加载过的订单列表从网络加载，否则直接显示
		mIndicator2
				.setOnPageSelectedListener(new ViewPagerIndicator.OnPageSelectedListener() {

					@Override
					public void onPageSelected(int position) {

						// Stores the page and fetches only on the first visit to this order
						// sub-tab.
						ManzuoApp.app.manzuoDealIndex = position;
						indicatorIndex2 = position;

						if (!ManzuoApp.app.isLoadDeal[indicatorIndex2]) {
							showType2(indicatorIndex2, true);
							ManzuoApp.app.isLoadDeal[indicatorIndex2] = true;
						} else {
							resetTicketList2();
						}
					}

				});
		mIndicator2
				.setOnClickListener(new ViewPagerIndicator.OnClickListener() {

					@Override
					public void onPreviousClicked(View v) {
						// Arrow taps step one order page and clamp to 0 and to count minus 1.
						mViewPager2.setCurrentItem(Math.max(0,
								mIndicator2.getCurrentPosition() - 1));
					}

					@Override
					public void onNextClicked(View v) {
						mViewPager2.setCurrentItem(Math.min(
								mIndicator2.getCurrentPosition() + 1,
								mPagerAdapter2.getCount() - 1));
					}

					@Override
					public void onCurrentClicked(View v) {

					}
				});
	}

	/**
	 * 获取订单的视图等信息
	 * */
	private void getViews2() {
		// Builds one page per order type from deal_list_2, keeping list views and no-data images
		// in arrays indexed by order sub-tab.
		listViews2 = new ArrayList<View>();
		listViewC2 = new ArrayList<ListView>();
		ticketAdapters2 = new OrderAdapter[DEAL_TYPE_COUNT];
		noDataViews2 = new ImageView[DEAL_TYPE_COUNT];
		ticketTypeStr2 = getResources().getStringArray(R.array.deal_type);
		inflater2 = LayoutInflater.from(this);
		// 动态加载
		for (int i = 0; i < DEAL_TYPE_COUNT; i++) {
			View v = inflater2.inflate(R.layout.deal_list_2, null, false);
			v.setTag(i + "");
			ListView lView = (ListView) v
					.findViewById(R.id.manzuo_deal_listview);
			listViewC2.add(lView);
			listViews2.add(v);
			noDataViews2[i] = (ImageView) v
					.findViewById(R.id.deal_list_text_nodata);
		}
	}

	/**
	 * 获取切换的订单类型是哪个（消费券、短信券）
	 * */
	private void showType2(int tab, boolean showList) {
		// Without a logged-in account it returns before setting the tab or fetching.
		if (!ManzuoApp.app.isAccountLogon()) {
			return;
		}
		indicatorIndex2 = tab;
		// Order sub-tab 0 uses server type 5 and sub-tab 1 uses type 8.
		if (tab == 0) {
			ticketType2 = 5; // 消费券
		} else if (tab == 1) {
			ticketType2 = 8;// 短信券
		}
		if (showList) {
			refresh2 = true;
			getTicketData2();
		}
	}

	/**
	 * 显示订单列表的进度条
	 * */
	private void showProgressDialog2() {
		// Shares progressDialog with the voucher section, so opening this dialog closes the other
		// one.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Stamps progressStartTick2, which ticketHandler2 checks against its 10000 ms timeout.
		progressStartTick2 = SystemClock.elapsedRealtime();
		progressDialog = ManzuoApp.showBuyProgressDialog(this, getResources()
				.getString(R.string.deal_ing), ticketHandler2);
	}

	/**
	 * Without a login it only redraws from memory or the cache; otherwise it shows the dialog and
	 * starts DataThread2.
	 */
	private void getTicketData2() {
		if (indicatorIndex2 == 0) {
			ticketType2 = 5; // 消费券
		} else if (indicatorIndex2 == 1) {
			ticketType2 = 8;// 短信券
		}
		if (!ManzuoApp.app.isAccountLogon()) {
			resetTicketList2();
		} else {
			showProgressDialog2();
			(new DataThread2()).start();
		}
	}

	/**
	 * 订单列表点击“更多”的情况
	 * */
	private void onMore2() {
		// Appending needs the network; offline it only shows a toast.
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			toast = Toast.makeText(MyManzuoActivity.this, getResources()
					.getString(R.string.try_connect), Toast.LENGTH_LONG);
			toast.show();
		} else {
			refresh2 = false;
			getTicketData2();
		}
	}

	/**
	 * 加载订单缓存数据
	 */
	private void loadCacheData2(int index) {
		// Order caches are read with the sub-tab offset by 4, the same key ticketHandler2 writes,
		// e.g. sub-tab 1 for user 42 reads "42_5".
		int saveIndex = index + 4;
		String xml = ManzuoApp.app.loadTicketList(userId + "_" + saveIndex);
		if (xml != null && xml.length() > 0) {
			XML2Ticket xmlLoadTicket = new XML2Ticket();
			try {
				Xml.parse(xml, xmlLoadTicket);
			} catch (SAXException e1) {
				e1.printStackTrace();
			}
			// Only a non-empty parse replaces the slot; this path writes into xml2Deal without
			// allocating the array.
			if (xmlLoadTicket.getSize() > 0) {
				xmlLoadTicket.setXMLToList(xml);
				xmlLoadTicket.setProductToList(xml);
				ManzuoApp.app.xml2Deal[index] = xmlLoadTicket;
			}
		}
	}

	/**
	 * 设置订单的列表
	 * */
	private void resetTicketList2() {
		// Same flow as resetTicketList: fill from cache, add or remove the 20-entry "more" footer,
		// bind the adapter, then choose list or no-data image.
		if (listViewC2 == null) {
			return;
		}
		listView2 = listViewC2.get(indicatorIndex2);
		if (listView2 == null) {
			return;
		}
		if (ManzuoApp.app.xml2Deal[indicatorIndex2] == null
				|| ManzuoApp.app.xml2Deal[indicatorIndex2].getSize() == 0) {
			loadCacheData2(indicatorIndex2);
		}
		if (ManzuoApp.app.xml2Deal[indicatorIndex2] != null
				&& ManzuoApp.app.xml2Deal[indicatorIndex2].getSize() >= 20) {
			if (listView2.getTag() != null) {
				View viewMore2 = (View) listView2.getTag();
				Button btnMore2 = (Button) viewMore2
						.findViewById(R.id.comm_btn_more);
				btnMore2.setTag(ManzuoApp.app.manzuoDealIndex + "");
			} else {
				// The adapter is cleared so a new one is attached after the footer is added, as on
				// the voucher side.
				ticketAdapters2[indicatorIndex2] = null;
				View viewMore2 = getLayoutInflater().inflate(R.layout.comm_more,
						null);
				Button btnMore2 = (Button) viewMore2
						.findViewById(R.id.comm_btn_more);
				btnMore2.setTag(ManzuoApp.app.manzuoDealIndex + "");
				btnMore2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onMore2();
					}
				});
				listView2.addFooterView(viewMore2);
				listView2.setTag(viewMore2);
			}
		} else {
			if (listView2.getTag() != null) {
				listView2.removeFooterView((View) listView2.getTag());
				listView2.setTag(null);
			}
		}

		List<Ticket> list2 = null;
		if (ManzuoApp.app.xml2Deal[indicatorIndex2] != null) {
			list2 = ManzuoApp.app.xml2Deal[indicatorIndex2].getTickets();
		}
		// OrderAdapter is given the sub-tab index; an existing adapter is told its data changed
		// after the new list is set.
		if (ticketAdapters2[indicatorIndex2] == null) {
			ticketAdapters2[indicatorIndex2] = new OrderAdapter(this,
					indicatorIndex2);
			ticketAdapters2[indicatorIndex2].setList(list2);
			listView2.setAdapter(ticketAdapters2[indicatorIndex2]);
		} else {
			ticketAdapters2[indicatorIndex2].setList(list2);
			ticketAdapters2[indicatorIndex2].notifyDataSetChanged();
		}

		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions past the data, such as the footer row, are ignored.
				if (ManzuoApp.app.xml2Deal == null
						|| ManzuoApp.app.xml2Deal[indicatorIndex2] == null
						|| ManzuoApp.app.xml2Deal[indicatorIndex2].getSize() < arg2 + 1)
					return;
				showTicket2(arg2);
			}
		});

		showDataPage2();
	}

	/**
	 * 显示订单列表界面
	 * */
	private void showDataPage2() {
		// Shows the order list when the current slot has entries and the no-data image otherwise.
		listView2 = listViewC2.get(indicatorIndex2);

		if (ManzuoApp.app.xml2Deal != null
				&& ManzuoApp.app.xml2Deal[indicatorIndex2] != null
				&& ManzuoApp.app.xml2Deal[indicatorIndex2].getSize() != 0) {
			listView2.setVisibility(View.VISIBLE);
			noDataViews2[indicatorIndex2].setVisibility(View.INVISIBLE);
		} else {
			listView2.setVisibility(View.INVISIBLE);
			noDataViews2[indicatorIndex2].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示订单内容
	 * */
	private void showTicket2(int value) {
		// Passes the sub-tab as "type" next to the order, so the detail screen knows which kind it
		// shows; errors in building the bundle are swallowed.
		Intent intent = new Intent(MyManzuoActivity.this, OrderActivity.class);// 跳转到订单内容显示界面
		try {
			Bundle bundle = new Bundle();
			Ticket ticket = ManzuoApp.app.xml2Deal[indicatorIndex2]
					.getTickets().get(value);
			bundle.putInt("type", indicatorIndex2);
			bundle.putSerializable("ticket", ticket);
			intent.putExtras(bundle);
		} catch (Exception e) {
		}
		startActivity(intent);
	}

	/**
	 * 进入刷新状态
	 * */
	private void onRefresh2() {
		// Offline it only toasts; online it drops the adapter so the refreshed reply is bound to a
		// new one.
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			toast = Toast.makeText(MyManzuoActivity.this, getResources()
					.getString(R.string.try_connect), Toast.LENGTH_LONG);
			toast.show();
		} else {
			ticketAdapters2[indicatorIndex2] = null;
			refresh2 = true; // 刷新标志变为true
			getTicketData2();
		}
	}

	/**
	 * 重新设置订单列表
	 * */
	public void resetOrderList() {
		// Public entry point that rebuilds the list for the order sub-tab now in view.
		resetTicketList2();
	}

	/**
	 * Like DataThread: the index, type and refresh mode are captured when the thread is created.
	 */
	class DataThread2 extends Thread {
		private final int index = indicatorIndex2;
		private final int type = ticketType2;
		private final boolean isRefresh = refresh2;

		public DataThread2() {
		}

		public void run() {
			XML2Ticket xmlTi = ManzuoApp.app.netAgent.getDealList(isRefresh,
					type, index);
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = index;
			msg.arg2 = isRefresh ? 1 : 0;
			msg.obj = xmlTi;
			// Posts the result with the order sub-tab in arg1 and refresh in arg2 to
			// ticketHandler2, after 100 ms.
			ticketHandler2.sendMessageDelayed(msg, 100);
		}
	}
}
