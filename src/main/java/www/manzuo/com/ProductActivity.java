/*
 * Shows deals one per page in a swipeable pager, with a countdown, buy buttons, sub-product lists
 * and sharing. The pager holds either the whole current channel list or just one recommended deal.
 * onCreate picks the data and the mode, then resetInit and initViewPager rebuild the pager and the
 * page counter. The adapter builds each page from one of four pooled layouts through
 * createProductView. The selected page sets the shared ManzuoApp.app.curProduct, which the buy,
 * detail and share actions then read. Background threads for paging and time sync report back
 * through myHandler, which also closes the progress dialog, and a Timer drives timeHandler so the
 * selected page's countdown refreshes.
 */
package www.manzuo.com;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import www.manzuo.com.mine.domain.BindInfo;
import www.manzuo.com.mine.domain.Channel;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.PromotionType;
import www.manzuo.com.mine.model.LoginParam;
import www.manzuo.com.mine.parser.XML2Product;
import www.manzuo.com.mine.widget.BuyImageView;
import www.manzuo.com.mine.widget.BuyProgressDialog;

/**
 * Implements OnClickListener for the sub-product rows built in drawMoreProduct, whose tags carry a
 * ProductShortInfo.
 */
public class ProductActivity extends AutoActivity implements View.OnClickListener {
	private LayoutInflater mInflater = null;
	/** 返回键 */
	private ImageView backLayout = null;

	private RelativeLayout productDetailButton = null;
	private RelativeLayout retailerDetailButton = null;
	private Button shareButton = null;
	private Button moreButton = null;
	// “今日团购”和”首次登录”才isRecommond = true;

	private boolean isRecommond = false;
	private AlertDialog builder;
	public CheckBox sinaCheckBox;
	/** 在本标题中初始化时，选中的位置 */
	private int initPosition = 0;
	/** 当前选中的产品位置 */
	private int curSelectedPosition = 0;
	/** 显示第几条团购，和总团购条数 */
	private TextView pageNumTextView;
	/** 显示标题 */
	private TextView titleTextView;
	/** 数据源 */
	private List<Product> mData = null;

	/** ViewPager */
	private ViewPager mViewPager = null;
	/** ViewPager的Adapter */
	private ViewPagerAdapter mPagerAdapter = null;
	/**
	 * Pool of four inflated page layouts keyed 0 to 3; createProductView picks one by position
	 * modulo the pool size.
	 */
	private HashMap<Integer, View> pagerViewContentMap = null;
	private LinearLayout viewPagerParent = null;

	/** 定时器 */
	private Timer timer = null;
	private TimerTask timerTask = null;
	private String token = "";
	private String tokenSecret = "";
	/**
	 * JPEG written by saveMyBitmap and passed to ShareActivity; every share overwrites the same
	 * file.
	 */
	private String photoFile = ManzuoApp.app.ManzuoRoot + "/" + "temp.jpg";
	private BuyProgressDialog progressDialog = null;
	/**
	 * elapsedRealtime at which the current progress dialog opened; myHandler measures the 10 s
	 * limit from it.
	 */
	private long progressStartTick = 0;

	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages with this code only check the timeout: the dialog is forced closed once
			// more than 10000 ms have passed since progressStartTick, and nothing else happens.
			if (msg.what == -65535) {
				long elapseTime = SystemClock.elapsedRealtime()
						- progressStartTick;
				if (elapseTime > 10000L && progressDialog != null) // 等待10s,没有响应，则强制消掉等待框
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				return;
			}
			// Any other message means a background job has reported back, so the dialog is closed
			// before the result is applied, even if the activity is already destroyed.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (isDestroyed()) // 已经退出了，不再处理任何数据
				return;

			switch (msg.what) {
			// Message 1 comes from DataThread after a further page was requested: the channel list
			// is read again and the pager and counter are rebuilt.
			case 1:

				mData = getData();
				resetInit();
				break;
			// Message 2 comes from SynTimeThread once the time sync call returns.
			case 2:
				onSynTimeFinished();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Carries Timer ticks onto the thread that owns the views, so onTimerStarting can change them.
	 */
	private Handler timeHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (isDestroyed()) // 已经退出了
				return;
			switch (msg.what) {
			case 0:
				onTimerStarting();
				break;
			default:
				break;
			}
		}
	};
	/** 是否从推送通知获得 */
	private boolean isFromService = false;
	/**
	 * FromIndexName extra; when non-empty it becomes the title in channel 4.
	 */
	private String isFromIndex = "";
	/**
	 * The sub-product choice dialog; kept so a new one replaces the old one and onRestart can
	 * close it.
	 */
	private AlertDialog alertDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.product);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Coming from a notification forces single-deal mode and makes back start
			// IndexActivity.
			isFromService = bundle.getBoolean("isProFromService");
			isFromIndex = bundle.getString("FromIndexName");
			if (isFromService) {
				isRecommond = true;
			}
		}
		// 今日团购和首次登录都是点击指定位置的团购，不需要解析该页面
		if(bundle!=null){
			// Any non-null type extra also selects single-deal mode, in which only
			// ManzuoApp.app.curProduct is shown.
			if(bundle.getString("type") !=null){
				isRecommond = true;
			}
		}
		
		viewPagerParent = (LinearLayout) findViewById(R.id.viewPagerParent);
		mInflater = getLayoutInflater();

		pageNumTextView = (TextView) findViewById(R.id.product_text_page);

		// 标题
		titleTextView = (TextView) findViewById(R.id.title);

		backLayout = (ImageView) findViewById(R.id.back);

		// 返回事件
		backLayout.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {

				// From a notification, back starts IndexActivity instead of handing RESULT_OK back
				// to a caller.
				if (isFromService) {
					Intent buyIntent = new Intent(ProductActivity.this,
							IndexActivity.class);
					startActivity(buyIntent);
					finish();
				} else {

					setResult(RESULT_OK);
					finish();
				}
			}

		});

		// 分享键
		shareButton = (Button) findViewById(R.id.product_item_share);
		shareButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The share is routed through shareHandler, which shares whichever page is
				// selected when the message is handled.
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					// 网络异常 不分享
					Toast.makeText(ProductActivity.this,
							getResources().getString(R.string.try_connect),
							Toast.LENGTH_LONG).show();
				} else {
					Message msg = new Message();
					msg.what = 0;
					shareHandler.sendMessage(msg);
				}

			}

		});

		// 更多按钮
		moreButton = (Button) findViewById(R.id.more);
		moreButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onViewMore();
			}

		});

		initPosition = 0;

		// In single-deal mode a null curProduct leaves the list empty, so the pager shows no
		// pages.
		if (isRecommond) {
			mData = new ArrayList<Product>();
			if (ManzuoApp.app.curProduct != null) {
				mData.add(ManzuoApp.app.curProduct);
			}
			titleTextView
					.setText(getResources().getString(R.string.today_group));
		} else {
			mData = getData(); // 从当前频道获取

			String titleName = null;

			// 设置title
			if (ManzuoApp.app.xml2Channel != null
					&& ManzuoApp.app.xml2Channel.getChannels() != null
					&& ManzuoApp.app.xml2Channel.getSize() > 0) {
				// Title by channel index: 0 uses the current promotion type's name, 4 the
				// FromIndexName extra or the circum string, 5 the search title, and any other
				// index that channel's own name.
				if (ManzuoApp.app.curChannelIndex == 0) {

					if (ManzuoApp.app.xml2PromotionType != null
							&& ManzuoApp.app.xml2PromotionType
									.getPromotionTypes() != null
							&& ManzuoApp.app.xml2PromotionType.getSize() > 0) {
						titleName = ManzuoApp.app.xml2PromotionType
								.getPromotionTypes()
								.get(ManzuoApp.app.curPromotionTypeIndex)
								.getName();
					}
				} else if (ManzuoApp.app.curChannelIndex == 4) {
					// circum
					if (isFromIndex != null && isFromIndex.length() > 0) {
						titleName = isFromIndex;
					} else {
						titleName = getResources().getString(R.string.circum);
					}
					// Channels 4 and 5 hide the page counter; isShowMore also keeps More hidden
					// there.
					pageNumTextView.setVisibility(View.INVISIBLE);
				} else if (ManzuoApp.app.curChannelIndex == 5) {
					// 搜索的频道
					titleName = getResources().getString(R.string.search_title);
					pageNumTextView.setVisibility(View.INVISIBLE);
				} else {
					titleName = ManzuoApp.app.xml2Channel.getChannels()
							.get(ManzuoApp.app.curChannelIndex).getName();
				}
				titleTextView.setText(titleName);
			}
		}

		// 定位当前产品的位置
		if (!isRecommond && ManzuoApp.app.curProduct != null) // 显示全部团购
		{
			// Matches by id; if no entry matches, initPosition stays 0 and the first deal is
			// shown.
			int i = 0;
			for (; i < mData.size(); ++i) {
				if (mData.get(i).getId().equals(ManzuoApp.app.curProduct.getId())) {
					initPosition = i;
					break;
				}
			}

		}

		curSelectedPosition = initPosition;

		resetInit();

		 // For a seckill deal (getIsSk) the clock is synced in the background through synTime,
		 // which shows its own progress dialog.
		 if (ManzuoApp.app.curProduct !=null && ManzuoApp.app.curProduct.getIsSk()) { 
			
			 synTime(); }
		
		// createProductView reads pagerViewContentMap, so this pool must be filled before the
		// pager builds its first page.
		initScrollViews();
	}

	/**
	 * Refreshes curProduct, the counter and More in list mode, or hides More in single-deal mode,
	 * then rebuilds the pager and restarts the timer. Runs from onCreate and again after each
	 * further page arrives.
	 */
	private void resetInit() {
		// 非推荐模式
		if (!isRecommond) {
			// 更新显示第几条团购和总共几条
			changePageNumTextViewAndCurrentProduct();
			isShowMore();

		} else {
			moreButton.setVisibility(View.GONE);
		}
		initViewPager();
		

	}

	/**
	 * More appears only on the last loaded deal, outside channels 4 and 5, and only while
	 * XML2Product reports curPage < cuttotal. For example, the last item on page 2 of 5 shows it
	 * and page 5 of 5 hides it. A null getXml2Product() leaves the button as it was.
	 */
	private void isShowMore() {

		if (ManzuoApp.app.curChannelIndex != 4
				&& ManzuoApp.app.curChannelIndex != 5) // channelIndex为4或5时不显示"更多"
		{

			if (curSelectedPosition == (mData.size() - 1)) {
				XML2Product xml2Product = ManzuoApp.app.getXml2Product();

				if (xml2Product != null) {
					int cuttotal = xml2Product.getCuttotal();
					int curpage = xml2Product.getCurPage();
					if (curpage < cuttotal) {
						moreButton.setVisibility(View.VISIBLE);
					} else {
						moreButton.setVisibility(View.GONE);
					}
				}
			} else {
				moreButton.setVisibility(View.GONE);
			}

		} else {
			moreButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Fires at once and then every 1000 ms. Each tick posts message 0 to timeHandler with a
	 * further 500 ms delay, so the countdown refreshes about once a second, starting near 500 ms.
	 * Relies on initViewPager having just created a fresh Timer.
	 */
	private void beginTimer() {
		timerTask = null;
		timerTask = new TimerTask() {

			@Override
			public void run() {
				timeHandler.sendEmptyMessageDelayed(0, 500);
			}

		};

		timer.schedule(timerTask, 0, 1000);

	}

	/** 更新显示第几条团购和总共几条 和 当前页面 和产品的关系 */
	private void changePageNumTextViewAndCurrentProduct() {

		// An out-of-range position, such as 0 with an empty list, leaves curProduct and the
		// counter unchanged.
		if (mData == null || mData.size() < (curSelectedPosition + 1)) {
			return;
		}

		ManzuoApp.app.curProduct = null;
		// The selected page becomes the app-wide current product that the buy, detail and share
		// actions read.
		ManzuoApp.app.curProduct = mData.get(curSelectedPosition);
		// Position 2 in a 10-deal list shows 3/10.
		String text = String.format("%d/%d", curSelectedPosition + 1,
				mData.size());
		pageNumTextView.setText(text);
	}

	/**
	 * The pager and adapter are created once and reused; later calls only notify the adapter that
	 * the list changed.
	 */
	private void initViewPager() {
		// Cancelling the old Timer first keeps only one countdown ticking; a cancelled
		// java.util.Timer cannot schedule again, so a new one is made.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		if (mViewPager == null) {
			mViewPager = new ViewPager(this);
			viewPagerParent.addView(mViewPager);
		}

		if (mPagerAdapter == null) {
			mPagerAdapter = new ViewPagerAdapter();
			mViewPager.setAdapter(mPagerAdapter);
		} else {
			mPagerAdapter.notifyDataSetChanged();
		}

		
		mViewPager.setCurrentItem(curSelectedPosition);
		// Each call replaces the previous listener; page changes keep curSelectedPosition,
		// curProduct, the counter and More in step.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {

				curSelectedPosition = position;
				changePageNumTextViewAndCurrentProduct();
				isShowMore();
			}
		});

		
		beginTimer();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	/** 点击详情，商家详情的内容布局 */
	private void initButton(View view) {

		productDetailButton = (RelativeLayout) view.findViewById(R.id.product_detail);
		productDetailButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(ProductActivity.this,
						ProductDetailActivity.class);
				try {
					Bundle bundle = new Bundle();
					bundle.putString("url",
							ManzuoApp.app.curProduct.getDescUrl());
					intent.putExtras(bundle);
				} catch (Exception e) {

				}

				startActivity(intent);

			}
		});

		retailerDetailButton = (RelativeLayout) view.findViewById(R.id.retailer_detail);
		retailerDetailButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(ProductActivity.this,
						RetailerDetailActivity.class);
				try {
					Bundle bundle = new Bundle();

					bundle.putSerializable("product",
							ManzuoApp.app.curProduct);

					intent.putExtras(bundle);
				} catch (Exception e) {

				}

				startActivity(intent);

			}
		});

	}

	public void onViewMore() {
		// 获取更多商品
		showProgressDialog();

		DataThread t = new DataThread();
		t.start();
	}

	/**
	 * Any dialog already open is closed first so only one is tracked, and the start tick is reset
	 * for the 10 s limit; myHandler is handed to the dialog.
	 */
	private void showProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		String msg = getResources().getString(R.string.get_more_product);
		progressStartTick = SystemClock.elapsedRealtime();
		progressDialog = ManzuoApp.showBuyProgressDialog(this, msg,
				myHandler);
	}

	/**
	 * Runs off the main thread. Page numbers below 1 count as 1 before the next page is chosen, so
	 * curpage 0 with cuttotal 3 requests page 2. When no further page exists nothing is posted,
	 * and this thread never closes the dialog.
	 */
	class DataThread extends Thread {
		public DataThread() {
		}

		public void run() {
			XML2Product xml2Product = ManzuoApp.app.getXml2Product();
			int cuttotal = xml2Product.getCuttotal();
			int curpage = xml2Product.getCurPage();
			if (curpage < 1) {
				curpage = 1;
			}
			if ((curpage + 1) <= cuttotal) {
				curpage = curpage + 1;
				ManzuoApp.app.downPromotionList(
						ManzuoApp.app.userInfo.getCity().getCode(),
						ManzuoApp.app.curChannelIndex,
						ManzuoApp.app.curPromotionTypeIndex,
						String.valueOf(curpage));
				// The 500 ms delayed message 1 lets myHandler close the dialog and reload the list
				// on the main thread.
				myHandler.sendEmptyMessageDelayed(1, 500);
			}
		}
	}

	// 更新倒计时
	private void onTimerStarting() {

		// Only the selected page's countdown is refreshed. contentMap holds the pages the adapter
		// currently has, keyed by position.
		int position = curSelectedPosition;

		if (contentMap == null || contentMap.get(position) == null) {
			return;
		}

		View productView = contentMap.get(position);

		LinearLayout linearTimer = (LinearLayout) productView
				.findViewById(R.id.product_text_timer);
		TextView time = (TextView) productView
				.findViewById(R.id.product_text_timer_value);

		StringBuffer text = new StringBuffer(30);
		Product product = mData.get(position);
		if (product == null) {
			// 显示为空不显示

			linearTimer.setVisibility(View.INVISIBLE);
			return;
		} 
		if (linearTimer != null) {
			// A sold-out deal whose hassub is not "0" just shows the over-time text with its close
			// time. When hassub is "0", that text appears only if every sub-product is sold out;
			// otherwise the code falls through to the normal countdown.
			if (product.isSellOut())
				// 如果团购已售完,显示多少时间结束
			{

				boolean isShowTimer = false;

				if(!product.getHassub().equals("0")){
					time.setText(text.append(
							getResources().getString(R.string.over_time))
							.append(product.getCloseTime()));
					linearTimer.setVisibility(View.VISIBLE);
					return;
				}

				// 如果有子产品，且子产品没有一个未售完的,与今日团购一致
				List<Product> subPromotionlist = product.getSubProductList();
				int length = subPromotionlist.size();
				for (int i = 0; i < length; ++i) {
					if (subPromotionlist.get(i).isSellOut() == false) {
						isShowTimer = true;
						break;
					}
				}
				if (isShowTimer == false) // 所有子产品都已经售完，显示多少时间结束
				{
					time.setText(text.append(
							getResources().getString(R.string.over_time))
							.append(product.getCloseTime()));
					linearTimer.setVisibility(View.VISIBLE);
					return;
				}

			}

			// Ordinary deals count down to their end time; seckill deals count down to their start
			// time.
			if (product.getIsSk() == false)// 是否正在进行秒杀
			// 不是秒杀的产品
			// 如果已经过期了。不显示
			{
				// 显示离过期时间多长时间
				long endTime = ManzuoApp.stringToTime(product.getEndTime());
				long curTime = ManzuoApp.app.getCurTime();

				// Past the end time the timer row is hidden; otherwise the difference is split
				// into days, hours, minutes and seconds.
				if (endTime <= curTime) // 如果已经过期了，时分秒都不显示
				{
					if (linearTimer.getVisibility() == View.VISIBLE) // 原来在显示
					{
						linearTimer.setVisibility(View.INVISIBLE);
					}
				} else {
					// For example, 90,061,000 ms left gives 90061 s and 1501 min. That is 25 h, 1
					// min and 1 s, which becomes 1 day and 1 h, shown as 01 01 01 01 with the day,
					// hour, minute and second labels.
					long remainSeconds = (endTime - curTime) / 1000;
					long remainMinutes = (endTime - curTime) / (60 * 1000);

					int hours2 = (int) (remainMinutes / 60);
					int minutes2 = (int) (remainMinutes % 60);
					int seconds2 = (int) (remainSeconds % 60);

					int days2 = hours2 / 24;
					hours2 = hours2 % 24;

					String hourValue = String.format("%02d", hours2);
					String minuteValue = String.format("%02d", minutes2);
					String secondValue = String.format("%02d", seconds2);
					String dayValue = String.format("%02d", days2);

					text.append(String.format("%s", dayValue));
					text.append(getResources().getString(R.string.day));
					text.append(String.format("%s", hourValue));
					text.append(getResources().getString(R.string.hour));
					text.append(String.format("%s", minuteValue));
					text.append(getResources().getString(R.string.minute));
					text.append(String.format("%s", secondValue));
					text.append(getResources().getString(R.string.second));

					time.setText(text.toString());
					if (linearTimer.getVisibility() != View.VISIBLE) {
						linearTimer.setVisibility(View.VISIBLE);
					}
				}
			} else {

				long skTime = ManzuoApp.stringToTime(product.getSkTime());
				long curTime = ManzuoApp.app.getCurTime();

				// 显示离秒杀时间多长时间

				long remainSeconds = (skTime - curTime) / 1000;
				long remainMinutes = (skTime - curTime) / (60 * 1000);

				int hours2 = (int) (remainMinutes / 60);
				int minutes2 = (int) (remainMinutes % 60);
				int seconds2 = (int) (remainSeconds % 60);

				int days2 = hours2 / 24;
				hours2 = hours2 % 24;
				// Leftover milliseconds round the seconds up, so 500 ms left shows 01 seconds
				// rather than 00.
				int remainMilliSeconds = (int) (skTime - curTime) % 1000;

				if (remainMilliSeconds > 0) // 如果有零头的毫秒,则进位
				{
					seconds2 = seconds2 + 1;
				}

				// When no time remains before skTime, the start text replaces the
				// countdown. The buy button then takes the place of the sold-out and not-started
				// buttons, just as dealBuyButton does once curTime reaches skTime.
				if (skTime - curTime <= 0) {
					// 秒都不满足1秒，难道进入秒杀了！
					text.append("秒杀已经开始");
					time.setText(text.toString());
					
					Button btnBuy=(Button)productView.findViewById(R.id.buy_button);
					Button btnBuyout=(Button)productView.findViewById(R.id.nobuy_button);
					Button btnBuyNoStart=(Button)productView.findViewById(R.id.button_nostart);
					btnBuy.setVisibility(View.VISIBLE);
					btnBuyout.setVisibility(View.INVISIBLE);
					btnBuyNoStart.setVisibility(View.INVISIBLE);
					if (linearTimer.getVisibility() != View.VISIBLE) {
						linearTimer.setVisibility(View.VISIBLE);
					}

				} else {
					String hourValue = String.format("%02d", hours2);
					String minuteValue = String.format("%02d", minutes2);
					String secondValue = String.format("%02d", seconds2);
					String dayValue = String.format("%02d", days2);

					text.append(String.format("%s", dayValue));
					text.append(getResources().getString(R.string.day));
					text.append(String.format("%s", hourValue));
					text.append(getResources().getString(R.string.hour));
					text.append(String.format("%s", minuteValue));
					text.append(getResources().getString(R.string.minute));
					text.append(String.format("%s", secondValue));
					text.append(getResources().getString(R.string.second));

					time.setText(text.toString());
					if (linearTimer.getVisibility() != View.VISIBLE) {
						linearTimer.setVisibility(View.VISIBLE);
					}
				}

			}

		}
	}

	
	
	/**
	 * Clearing first means a repeated call starts again with a fresh pool of four layouts.
	 */
	private void initScrollViews() {
		if (pagerViewContentMap == null) {
			pagerViewContentMap = new HashMap<Integer, View>();
		}
		if (pagerViewContentMap != null && pagerViewContentMap.size() != 0) {
			pagerViewContentMap.clear();
		}
		// 只生成4个页面布局，循环使用
		for (int i = 0; i < 4; i++) {
			LinearLayout mView = (LinearLayout) mInflater.inflate(R.layout.product_content,
					null);
			pagerViewContentMap.put(i, mView);
		}
	}
	/**
	 * Fills the pooled layout for this position. Two live pages whose positions differ by a
	 * multiple of 4 would share one layout. Every visibility is set in both branches because the
	 * layout may still carry state from an earlier deal.
	 */
	private View createProductView(int position) {
		Product product = mData.get(position);
		View mView = pagerViewContentMap.get(position%pagerViewContentMap.size());
		dealProductHeader(mView, product);
		initButton(mView);
		dealBuyButton(mView, product);
		dealMoreProduct(position,mView);
		if (product.getHighlights() != null
				&& product.getHighlights().length() > 0) {
			TextView textView = (TextView) mView
					.findViewById(R.id.product_item_intro_tip);
			textView.setVisibility(View.VISIBLE);

			TextView textView1 = (TextView) mView
					.findViewById(R.id.product_item_intro);

			// Highlights and fine print are HTML strings rendered through Html.fromHtml.
			textView1.setText(Html.fromHtml(product.getHighlights()));
			textView1.setVisibility(View.VISIBLE);
		} else {
			TextView textView = (TextView) mView
					.findViewById(R.id.product_item_intro_tip);
			textView.setVisibility(View.GONE);

			TextView textView1 = (TextView) mView
					.findViewById(R.id.product_item_intro);
			textView1.setVisibility(View.GONE);
		}


		if (product.getFinePrint() != null
				&& product.getFinePrint().length() > 0) {
			TextView textView = (TextView) mView
					.findViewById(R.id.product_item_wb_tip);
			textView.setVisibility(View.VISIBLE);

			TextView textView1 = (TextView) mView
					.findViewById(R.id.product_item_wb);
			textView1.setText(Html.fromHtml(product.getFinePrint()));
			textView1.setVisibility(View.VISIBLE);

		} else {
			TextView textView = (TextView) mView
					.findViewById(R.id.product_item_wb_tip);
			textView.setVisibility(View.GONE);

			TextView textView1 = (TextView) mView.findViewById(R.id.product_item_wb);
			textView1.setVisibility(View.GONE);
		}
		
		return mView;
	}
	
	/** 处理商品主要内容 */
	private void dealProductHeader(View layout, Product product) {

		TextView textView = (TextView) layout.findViewById(R.id.product_item_text_intro);
		textView.setText(product.getMultipagetitle());

		// The large image loads with FIT_XY and the small one below with CENTER_INSIDE, both
		// falling back to productDefault; the reload button and progress bar belong to the large
		// one.
		BuyImageView buyImageView = (BuyImageView) layout.findViewById(R.id.product_item_img);
		Button reloadButton = (Button) layout.findViewById(R.id.product_item_img_btn);
		ProgressBar reloadProgressBar = (ProgressBar) layout
				.findViewById(R.id.product_item_img_prg);

		// 重新加载的设计
		buyImageView.setReloadView(reloadProgressBar, reloadButton);

		buyImageView.setUrl(
				product.getWcmimg(),
				ManzuoApp.app.productDefault, ImageView.ScaleType.FIT_XY,
				ImageView.ScaleType.FIT_XY);
		buyImageView =(BuyImageView)layout.findViewById(R.id.temp_img);
		buyImageView.setUrl(
				product.getWmnimg(),
				ManzuoApp.app.productDefault, ImageView.ScaleType.CENTER_INSIDE,
				ImageView.ScaleType.CENTER_INSIDE);

		TextView textView1 = (TextView) layout
				.findViewById(R.id.product_item_price_off);

		 String priceOff=product.getPriceOff();
		textView1.setText(priceOff);

		TextView textView2 = (TextView) layout
				.findViewById(R.id.product_text_deal_count);
		String param = String
				.format("%s", product.getCurrentDealCount());
		String end = getResources().getString(
				R.string.already_buy_account_extra);

		String text = param + end;
		// The count is bold and the trailing label is 12 dip; a count of 35 gives a bold 35
		// followed by the smaller label.
		SpannableStringBuilder ss = new SpannableStringBuilder(text);
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, param.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new AbsoluteSizeSpan(12, true), param.length(),
				text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		textView2.setText(ss);

		String allowRefund = product.getSevenrefundallowed();
		String expirerefundallowed = product.getExpirerefundallowed();

		ImageView allowRefundImageView = (ImageView) layout
				.findViewById(R.id.product_allowrefund);
		ImageView dueRefundImageView = (ImageView) layout
				.findViewById(R.id.product_due_allowrefund);
		TextView protectDescribleViewOne = (TextView) layout
				.findViewById(R.id.protect_describle_one);
		TextView protectDescribleViewTwo = (TextView) layout
				.findViewById(R.id.protect_describle_two);
		// 过期退的判断
		// 是否支持七天未使用退货

		if (expirerefundallowed != null && !expirerefundallowed.equals("")) {
			// Refund flags are strings: "1" and "0" pick the icon and text, while null, empty or
			// any other value leaves the pooled views as they were.
			if (expirerefundallowed.equals("1")) {
				dueRefundImageView.setVisibility(View.VISIBLE);
				protectDescribleViewTwo.setVisibility(View.VISIBLE);
				dueRefundImageView.setImageResource(R.drawable.returns);
				protectDescribleViewTwo.setText(getString(R.string.returns));
			} else if (expirerefundallowed.equals("0")) {
				dueRefundImageView
						.setImageResource(R.drawable.no_returns);
				protectDescribleViewTwo
						.setText(getString(R.string.no_due_returns));
			}
		}

		if (allowRefund != null && !allowRefund.equals("")) {
			if (allowRefund.equals("1")) {
				allowRefundImageView.setImageResource(R.drawable.sevenday);
				protectDescribleViewOne
						.setText(getString(R.string.sevenday));
				allowRefundImageView.setVisibility(View.VISIBLE);

			} else if (allowRefund.equals("0")) {
				allowRefundImageView
						.setImageResource(R.drawable.no_sevenday);
				protectDescribleViewOne
						.setText(getString(R.string.no_seven_returns));
			}
		}

		text = getResources().getString(R.string.money_tag)
				+ product.getPrice();

		TextView textView3 = (TextView) layout
				.findViewById(R.id.product_item_price_raw);
		ss = new SpannableStringBuilder(text);
		// The whole original price is grey, and the strike runs from index 1, so the first
		// character stays unstruck.
		ss.setSpan(new ForegroundColorSpan(0xff999999), 0, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new StrikethroughSpan(), 1, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView3.setText(ss);

		TextView textView4 = (TextView) layout
				.findViewById(R.id.product_item_price_discount);
		textView4.setText(product.getDiscount() + getString(R.string.dis));
		TextView textView5 = (TextView) layout
				.findViewById(R.id.product_item_price_cut);
		// Shows getCut() followed by the same money_tag-plus-price string built above.
		textView5.setText(product.getCut() + "" + text);
	}

	/** 显示产品及其子产品的选择框 */
	private void showAlertDialog(Product product) {
		// Nothing is shown when there are no sub-products.
		if (product.getSubProductList() == null
				|| product.getSubProductList().size() == 0) {
			return;
		}

		// Dialog index 0 is the main product and index i+1 the i-th sub-product. Each entry holds
		// the product under data and whether it may be bought under buy.
		final HashMap<Integer, HashMap<String, Object>> productsHashMap = new HashMap<Integer, HashMap<String, Object>>();
		HashMap<String, Object> oneProductMap = new HashMap<String, Object>();
		oneProductMap.put("data", product);
		productsHashMap.put(0, oneProductMap);

		List<Product> subPromotionlist = product.getSubProductList();
		String[] items = new String[subPromotionlist.size() + 1];
		StringBuilder sb = new StringBuilder(30);
		String text = getResources().getString(R.string.yuan);
		sb.append(product.getDisplayshortname()).append(" ")
				.append(product.getPriceOff()).append(text);
		// flag为"0"时才可以购买
		if (product.getFlag() != null && product.getFlag().equals("0")) {
			// Only flag "0" is buyable; any other value, null included, adds the get_ticket note
			// and blocks the purchase.
			oneProductMap.put("buy", true);
		} else {
			sb.append("(").append(getResources().getString(R.string.get_ticket)).append(")");
			oneProductMap.put("buy", false);
		}
		items[0] = sb.toString();
		sb.setLength(0);

		for (int i = 0; i < subPromotionlist.size(); ++i) {
			HashMap<String, Object> oneSubProductMap = new HashMap<String, Object>();
			productsHashMap.put(i + 1, oneSubProductMap);
			Product sub = subPromotionlist.get(i);
			oneSubProductMap.put("data", sub);
			sb.append(sub.getDisplayshortname()).append(" ")
					.append(sub.getPriceOff()).append(text);
			if (sub.getFlag() != null && sub.getFlag().equals("0")) {
				oneSubProductMap.put("buy", true);
			} else {
				sb.append("(").append(getResources().getString(R.string.get_ticket)).append(")");
				oneSubProductMap.put("buy", false);
			}
			items[i + 1] = sb.toString();
			sb.setLength(0);
		}

		// A dialog from an earlier tap is closed before the new one replaces it.
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}

		// Item 0 starts checked, but nothing happens until an item is tapped. A buyable item
		// becomes curProduct and opens DealActivity; a blocked one does nothing and leaves the
		// dialog open.
		alertDialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.please_select))
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						HashMap<String, Object> selectedMap = productsHashMap.get(which);
						if (selectedMap == null) {
							return;
						}
						boolean buy = (Boolean) selectedMap.get("buy");
						if (buy) {
							ManzuoApp.app.curProduct = (Product) selectedMap.get("data");
							Intent intent = new Intent(ProductActivity.this,
									DealActivity.class);
							startActivity(intent);
						}
					}
				}).show();
	}

	/** 购买，未登录时先登录 */
	private void onBuy(Product product) {
		// With hassub "0" the buyer chooses in the dialog; any other value goes straight to
		// DealActivity, which reads curProduct. Without a login, showLogin gets type 11 in
		// single-deal mode or 2 on the dialog path, and type 1 on the direct path.
		if (product.getHassub().equals("0")) {
			// 有子产品，先选择要购买的产品
			if (ManzuoApp.app.isAccountLogon()) {
				showAlertDialog(product);
			} else {
				LoginParam buyLoginParam = new LoginParam();
				if (isRecommond) {
					buyLoginParam.setType(11);
				} else {
					buyLoginParam.setType(2);
				}
				ManzuoApp.showLogin(this, buyLoginParam);
			}
		} else if (ManzuoApp.app.isAccountLogon()) {
			Intent intent = new Intent(this, DealActivity.class);
			startActivity(intent);
		} else {
			LoginParam buyLoginParam = new LoginParam();
			buyLoginParam.setType(1);
			ManzuoApp.showLogin(this, buyLoginParam);
		}
	}

	/**
	 * Leaves exactly one of the buy, sold-out and not-started buttons visible. The product rides
	 * in the button's tag, so a click buys the deal this layout was built for.
	 */
	private void dealBuyButton(View layout, Product product) {

		Button btnBuy=(Button)layout.findViewById(R.id.buy_button);
		if (product.getIsSk()) {
			btnBuy.setBackgroundResource(R.drawable.button_kill);
		} else {
			btnBuy.setBackgroundResource(R.drawable.d_btn_buy);
		}
		
		btnBuy.setTag(product);

		btnBuy.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Product product = (Product) v.getTag();
				onBuy(product);
			}
		});

		Button btnBuyout=(Button)layout.findViewById(R.id.nobuy_button);
		
		Button btnNoStart=(Button)layout.findViewById(R.id.button_nostart);
		long skTime = ManzuoApp.stringToTime(product.getSkTime());
		long curTime = ManzuoApp.app.getCurTime();
		if (product.isSellOut() == false) { // 没有售完,直接点击即可以进入交易页
			// 再检测是否在秒杀
			if ((curTime >= skTime || (product.getIsSk() == false))) {

				btnBuy.setVisibility(View.VISIBLE);
				btnBuyout.setVisibility(View.INVISIBLE);
				btnNoStart.setVisibility(View.INVISIBLE);
				
			} else { // 被设置为秒杀，且时间没到
				// Not started means a seckill deal whose start time is still after curTime;
				// onTimerStarting later swaps in the buy button when its countdown ends.
				btnNoStart.setVisibility(View.VISIBLE);
				btnBuyout.setVisibility(View.INVISIBLE);
				btnBuy.setVisibility(View.INVISIBLE);
			}
		} 
		else { // 已卖完
		
			btnBuy.setVisibility(View.INVISIBLE);
			btnBuyout.setVisibility(View.VISIBLE);
			btnNoStart.setVisibility(View.INVISIBLE);
			
			// A sold-out deal whose hassub is not "0" keeps the sold-out button. Otherwise the
			// first unsold sub-product decides between buy and not started, compared against the
			// parent's skTime.
			if(!product.getHassub().equals("0")){
				return;
			}
			
			// 如果有子产品，且子产品没有一个未售完的,与今日团购一致
			List<Product> subPromotionlist = product.getSubProductList();
			int length = subPromotionlist.size();
			for (int i = 0; i < length; ++i) {
				Product sub = subPromotionlist.get(i);
				if (sub.isSellOut() == false) {
					if (curTime >= skTime || (sub.getIsSk() == false)) {
						btnBuy.setVisibility(View.VISIBLE);
						btnBuyout.setVisibility(View.INVISIBLE);
						btnNoStart.setVisibility(View.INVISIBLE);
					} else { // 被设置为秒杀，且时间没到
						btnNoStart.setVisibility(View.VISIBLE);
						btnBuyout.setVisibility(View.INVISIBLE);
						btnBuy.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
		}

	}

	/**
	 * With hassub "0" and a non-empty sub-product list, the panel lists the main product first and
	 * then each sub-product. Other hassub values hide it. With hassub "0" and no sub-products, the
	 * panel's visibility is left as it was.
	 */
	private void dealMoreProduct(int position, View layout) {
		FrameLayout morePorductLayout = (FrameLayout) layout
				.findViewById(R.id.more_prdocut_layout);

		Product product = mData.get(position);
		if(product.getHassub().equals("0")){
			// 如果有子产品，才进行更多子产品的显示
			if (product.getSubProductList() == null
					|| product.getSubProductList().size() == 0) {
				return;
			}
		}else{
			morePorductLayout.setVisibility(View.GONE);
			return;
		}
		// 布局是循环使用的，可能之前被隐藏过
		morePorductLayout.setVisibility(View.VISIBLE);

		ArrayList<ProductShortInfo> displayProductList = new ArrayList<ProductShortInfo>();
		displayProductList.add(new ProductShortInfo(product
				.getDisplayshortname(), product.getPriceOff(), product
				.getDescUrl()));

		List<Product> subPromotionlist = product.getSubProductList();
		int length = subPromotionlist.size();
		for (int i = 0; i < length; ++i) {
			Product sub = subPromotionlist.get(i);
			displayProductList.add(new ProductShortInfo(sub
					.getDisplayshortname(), sub.getPriceOff(), sub
					.getDescUrl()));

		}

		drawMoreProduct(layout, displayProductList);

	}

	/**
	 * Two entries per row: 5 entries give tempSize 3 rows holding entries 0-1, 2-3 and 4, with a
	 * dashed divider after every row but the last.
	 */
	private void drawMoreProduct(View layout,
			ArrayList<ProductShortInfo> displayProductList) {
		LinearLayout morePorductLinear = (LinearLayout) layout
				.findViewById(R.id.more_prdocut_linear);
		// 布局是循环使用的，先清掉上次添加的内容
		morePorductLinear.removeAllViews();
		int length = displayProductList.size();
		int tempSize = length / 2;
		if (length % 2 != 0) {
			++tempSize;
		}

		String text = getResources().getString(R.string.yuan);
		for (int i = 0; i < tempSize; ++i) {
			int dataPosition = i * 2; // 显示位置乘2后得到数据的位置
			LinearLayout oneLayout = (LinearLayout) mInflater.inflate(
					R.layout.more_product_item, null);

			ProductShortInfo firstDisplayProduct = displayProductList
					.get(dataPosition);
			LinearLayout shortLl1 = (LinearLayout) oneLayout
					.findViewById(R.id.product_short_ll1);
			shortLl1.setTag(firstDisplayProduct);
			shortLl1.setOnClickListener(this);

			TextView shortNameTextView = (TextView) oneLayout
					.findViewById(R.id.product_short_name1);
			shortNameTextView.setText(firstDisplayProduct.displayShortName);
			TextView priceOffTextView = (TextView) oneLayout
					.findViewById(R.id.product_price_off1);
			priceOffTextView.setText(firstDisplayProduct.priceOff + text);

			// 判断是否有两个显示
			if ((dataPosition + 2) <= length) {
				ProductShortInfo secondDisplayProduct = displayProductList
						.get(dataPosition + 1);
				LinearLayout shortLl2 = (LinearLayout) oneLayout
						.findViewById(R.id.product_short_ll2);
				shortLl2.setTag(secondDisplayProduct);
				shortLl2.setOnClickListener(this);

				TextView shortNameTextView2 = (TextView) oneLayout
						.findViewById(R.id.product_short_name2);
				shortNameTextView2
						.setText(secondDisplayProduct.displayShortName);
				TextView priceOffTextView2 = (TextView) oneLayout
						.findViewById(R.id.product_price_off2);
				priceOffTextView2.setText(secondDisplayProduct.priceOff + text);
			}
			morePorductLinear.addView(oneLayout);

			if (i < (tempSize - 1)) // 添加一个虚线
			{
				ImageView imageView = new ImageView(this);
				imageView.setBackgroundResource(R.drawable.divideback);
				LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(lp);
				morePorductLinear.addView(imageView);
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Cancelling the Timer first stops new ticks; the handlers also return early once
		// isDestroyed() reports true.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		mData.clear();
		mData = null;
		pagerViewContentMap.clear();
		pagerViewContentMap = null;
		System.gc();
		mViewPager.destroyDrawingCache();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Cleared on pause and set again in onResume.
		ManzuoApp.app.isIndexPage = false;
		super.onPause();

		if (builder != null) {

			builder = null;

		}
	}

	/**
	 * Ids match onCreateOptionsMenu: 0 closes child activities, 1 opens the dialer with
	 * SERVICE_PHONE_NUMBER, and 2 opens MoreActivity. Every item reports the event handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			ManzuoApp.app.closeChildActivity();

			break;
		case 1: // 一键拨号
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri
					.parse("tel:" + ManzuoApp.app.SERVICE_PHONE_NUMBER));
			startActivity(callIntent);
			break;
		case 2: // 设置
			Intent intent = new Intent(this, MoreActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Add three items to the menu. These are going to show up in the bottom
		menu.add(0, 0, 0, R.string.back_main).setIcon(R.drawable.main);
		menu.add(0, 1, 0, R.string.service).setIcon(R.drawable.service);
		menu.add(0, 2, 0, R.string.setting).setIcon(R.drawable.setting_img);
		return true;
	}

	/**
	 * Read again after each further page so the pager sees the grown list.
	 */
	private List<Product> getData() {
		return ManzuoApp.app.getCurChannelData();
	}

	/**
	 * setSinaweibo runs first because it fills shareString, promotionUrl and url and writes
	 * photoFile. All of these go to ShareActivity with the stored token pair.
	 */
	public void shareProduct(int productIndex) {
		setSinaweibo(productIndex);

		Intent intent = new Intent();
		intent.setClass(this, ShareActivity.class);
		intent.putExtra("photoFile", photoFile);
		intent.putExtra("shareString", shareString);
		intent.putExtra("promotionUrl", promotionUrl);
		intent.putExtra("token", token);
		intent.putExtra("isFromBuy", false);
		intent.putExtra("tokenSecret", tokenSecret);
		intent.putExtra("photoUrl", url);
		startActivity(intent);

	}

	String shareString = "";
	String promotionUrl = "";
	String url = "";
	private Bitmap sendWeiboBitmap;

	/**
	 * An index past the end of the list leaves the previous share fields in place. The image bytes
	 * are looked up by the md5 of the small image URL; missing or undecodable bytes give a null
	 * bitmap.
	 */
	private void setSinaweibo(Integer productIndex) {
		if (mData.size() >= productIndex + 1) {
			Product shareProduct = mData.get(productIndex);
			shareString = shareProduct.getMultipagetitle();
			promotionUrl = shareProduct.getPromotionUrl();
			url = shareProduct.getWmnimg();
			String md5 = ManzuoApp.md5(url.getBytes());
			byte[] b = ManzuoApp.getBytesFromFile(md5);
			sendWeiboBitmap = getPicFromBytes(b);
			saveMyBitmap("temp", sendWeiboBitmap);
		}

	}

	/**
	 * Opening the stream empties photoFile even when mBitmap is null. The JPEG is written at
	 * quality 50, and the stream is closed inside on success or after the try otherwise;
	 * exceptions are swallowed.
	 */
	public void saveMyBitmap(String bitName, Bitmap mBitmap) {
		FileOutputStream fos = null;

		try {
			File file = new File(photoFile);
			fos = new FileOutputStream(file);

			if (mBitmap != null) {
				if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
					fos.flush();
					fos.close();
					fos = null;
				}

			}

		} catch (Exception e) {

		}

		if (fos != null) {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * inSampleSize 1 decodes at full size; null input or an exception during decoding returns
	 * null.
	 */
	public Bitmap getPicFromBytes(byte[] bytes) {

		Bitmap bitmap = null;
		if (bytes != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			try {
				bitmap = BitmapFactory
						.decodeByteArray(bytes, 0, bytes.length, opts);
			} catch (Exception e) {
				System.gc();
				return bitmap;
			}
		}
		return bitmap;
	}

	/**
	 * Takes the token pair from a binding whose usersrc is sina. With several such bindings the
	 * last one wins; with none, both fields keep their previous values.
	 */
	public void initData() {
		List<BindInfo> bindList = ManzuoApp.app.bindList;
		if (bindList != null && bindList.size() > 0) {
			for (BindInfo bindInfo : bindList) {
				String usersrc = bindInfo.getUsersrc();
				if (usersrc != null && usersrc.equals("sina")) {
					token = bindInfo.getAuthToken();
					tokenSecret = bindInfo.getAuthTokenSecret();
				}
			}
		}
	}

	/**
	 * Positions the adapter currently has instantiated, mapped to their views. instantiateItem
	 * fills it, destroyItem empties it, and onTimerStarting reads it.
	 */
	Map<Integer, View> contentMap = new HashMap<Integer, View>();

	/**
	 * Message 0 from the share button shares the page selected when the message is handled.
	 */
	Handler shareHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				shareProduct(((Integer) curSelectedPosition));

				break;
			default:
				break;
			}

		}
	};

	/**
	 * Row data for drawMoreProduct; onClick opens subUrl.
	 */
	public class ProductShortInfo {
		String displayShortName;
		String priceOff;
		String subUrl;

		public ProductShortInfo(String displayShortName, String priceOff,
				String subUrl) {
			this.displayShortName = displayShortName;
			this.priceOff = priceOff;
			this.subUrl = subUrl;
		}

	}

	/**
	 * The dialog opens before the thread starts, and myHandler closes it when message 2 arrives.
	 */
	public void synTime() {
		showSynTimeProgressDialog();
		SynTimeThread t = new SynTimeThread();
		t.start();

	}

	private void showSynTimeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		String msg = getResources().getString(R.string.syn_time);

		progressStartTick = SystemClock.elapsedRealtime();
		progressDialog = ManzuoApp.showBuyProgressDialog(this, msg,
				myHandler);
	}

	class SynTimeThread extends Thread {
		public SynTimeThread() {
		}

		/**
		 * doSynTime runs off the main thread; message 2 then closes the dialog and calls
		 * onSynTimeFinished, which does nothing here.
		 */
		public void run() {
			ManzuoApp.app.netAgent.doSynTime(false);
			myHandler.sendEmptyMessage(2);
		}
	}

	public void onSynTimeFinished() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press when opened from a notification is intercepted; other keys and
		// launches fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0 && isFromService) {
			Intent buyIntent = new Intent(ProductActivity.this,
					IndexActivity.class);
			startActivity(buyIntent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On returning to this screen, a choice dialog still showing is closed, unless the
		// activity is finishing.
		if (alertDialog != null && alertDialog.isShowing()) {
			if (!isFinishing()) {
				alertDialog.dismiss();
				alertDialog = null;
			}
		}
	}

	@Override
	public void onResume() {
		ManzuoApp.app.isIndexPage = true;
		super.onResume();

	}

	@Override
	public void onClick(View v) {

		// Reached from the sub-product rows, whose tag holds a ProductShortInfo; opens that
		// entry's detail URL.
		ProductShortInfo info = (ProductShortInfo) v.getTag();
		Intent intent = new Intent(ProductActivity.this,
				ProductDetailActivity.class);
		try {
			Bundle bundle = new Bundle();
			bundle.putString("url", info.subUrl);
			intent.putExtras(bundle);
		} catch (Exception e) {

		}

		startActivity(intent);

	}

	static class ViewHolder {
		ScrollView oneProductView;
	}

	public class ViewPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Removing the contentMap entry too keeps the countdown from touching a page the pager
			// has dropped.
			View layout = contentMap.get(position);
			((ViewPager) container).removeView(layout);
			contentMap.remove(position);

		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public int getCount() {
			// A null or empty list gives zero pages.
			if (mData == null || mData.size() == 0) {
				return 0;
			}
			return mData.size();
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			// The timer text is cleared because the pooled layout may still show another deal's
			// countdown until the next tick.
			View mView = createProductView(position);
			TextView time=(TextView)mView.findViewById(R.id.product_text_timer_value);
			time.setText("");
			
			contentMap.put(position, mView);

			((ViewPager) container).addView(mView, 0);

			return mView;

		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are their own keys, because instantiateItem returns the view itself.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// No state is saved, so the pager restores nothing.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

	}


}
