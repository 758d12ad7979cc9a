/*
 * Shows the current list of deals one per swipeable page and loads the full detail of whichever
 * page is in view. It can also fetch further result pages on request. onCreate reads paging,
 * location and keyword values, and resetInit puts placeholder Products into mData, updates the
 * page counter and the more button, and attaches a ViewPager whose adapter reuses four inflated
 * content views. Each page selection runs GetProductRunnable on the app thread pool, which reuses
 * a stored Product or loads XML from cache or HTTP; results reach mSuHandler on the main thread,
 * which stores them in mData and redraws the selected page. A Timer refreshes the selected page's
 * countdown every second through timeHandler, and onViewMore fetches the next page through
 * DataThread, grows the list and reruns resetInit. mData (keyed by pid), mList (indexed by page
 * position) and curSelectedPosition are shared by all these paths.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import www.manzuo.com.mine.domain.ApsLocation;
import www.manzuo.com.mine.domain.BindInfo;
import www.manzuo.com.mine.domain.NearBranch;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.SimpleProduct;
import www.manzuo.com.mine.model.LoginParam;
import www.manzuo.com.mine.parser.XML2Index;
import www.manzuo.com.mine.parser.XML2NearBranch;
import www.manzuo.com.mine.parser.XML2Obj;
import www.manzuo.com.mine.parser.XML2Product;
import www.manzuo.com.mine.parser.XML2Search;
import www.manzuo.com.mine.utils.ComparatorInfoByDistance;
import www.manzuo.com.mine.utils.InfoLoader;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.utils.UIUtil;
import www.manzuo.com.mine.utils.http.HttpAgent;
import www.manzuo.com.mine.widget.BuyImageView;
import www.manzuo.com.mine.widget.BuyProgressDialog;

/**
 * Activity类主要用于显示一个拥有UI的屏幕
 * */
public class ProductActivity2 extends AutoActivity implements View.OnClickListener{
	private LayoutInflater mInflater = null;
	/**
	 * Message code for a finished detail load; set in GetProductRunnable and dispatched in
	 * mSuHandler with the pid in arg1.
	 */
	public static final int GETPRODUCT = 1000;
	/**
	 * Message code for a finished result page request; the message is obtained from mSuHandler in
	 * doGetMoreProduct and handled by both mSuHandler and mFailHandler.
	 */
	public static final int MSG_MORE = 100000;
	/**
	 * Passed to InfoLoader.loadCachString and stored in arg2 for detail requests; DataThread
	 * passes 58 in the same place for list pages.
	 */
	public static final int PRODUCTDES = 59;
	private ImageView backLayout = null;
	private RelativeLayout productDetailButton = null;
	private RelativeLayout retailerDetailButton = null;
	private Button shareButton = null; 
	private Button moreButton = null;   //深度浏览
	private TextView pageNumTextView;
	
	private int initPosition = 0;
	/**
	 * Index into mList and into the pager; every lookup of the current product goes through
	 * mList.get(curSelectedPosition).getPid() into mData.
	 */
	private int curSelectedPosition = 0;  //记录当前选中的item
	
	/**
	 * Same list object as ManzuoApp.app.simPros (see getData), so adding pages here also grows the
	 * app-wide list; positions in it match pager positions.
	 */
	private List<SimpleProduct> mList = null;
	
	/**
	 * Keys are pids. initList adds placeholders only for missing keys, so a fully loaded Product
	 * is never replaced by a placeholder; its size is also the pager's page count.
	 */
	private LinkedHashMap<String, Product> mData = null;  //存放已经加载过了的商品，用来在以后的再动态加载
	
	private ViewPager mViewPager = null;
	private ViewPagerAdapter mPagerAdapter = null;
	
	/**
	 * Pool of four inflated product_content views keyed 0 to 3; page n reuses view n % 4.
	 */
	private HashMap<Integer, View> pagerViewContentMap = null;
	
	private LinearLayout viewPagerParent = null;
	
	/**
	 * Replaced on every beginTimer call and cancelled in onDestroy.
	 */
	private Timer timer = null;           //定时刷新器
	private TimerTask timerTask = null;
	
	/**
	 * Number of result pages already fetched; the next request starts at item curPage * 15, and
	 * needMore compares it with curTotal.
	 */
	private int curPage = 0;    //记录可以获得的搜索页数情况
	/**
	 * Total result pages, given by the caller in the switch bundle.
	 */
	private int curTotal = 0; //总页数
	/**
	 * From the bundle; sent as the st query parameter in category and search requests.
	 */
	private int type = 0;
	
	private AlertDialog alertDialog = null;
	
	/**
	 * Views currently attached to the pager, keyed by page position; filled in instantiateItem,
	 * emptied in destroyItem and read by onTimerStarting to find the selected page.
	 */
	Map<Integer, View> contentMap = new HashMap<Integer, View>();
	
	public CheckBox sinaCheckBox;
	
	/**
	 * Share text, link and image URL; setSinaweibo fills them just before shareProduct hands them
	 * to ShareActivity.
	 */
	String shareString="";
	String promotionUrl="";
	String url="";
	/**
	 * Called when the activity is first created.
	 * onCreate事件。
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		
		// The launching intent must carry a bundle under "switch"; without it the getInt calls
		// below throw.
		Bundle mBundle = getIntent().getBundleExtra("switch");
		curPage = mBundle.getInt("curPage");
		curTotal = mBundle.getInt("curTotal");
		
		Logger.d("curTotal", curTotal+"-------");
		Logger.d("curPage", curPage+"-------");
		
		code = mBundle.getString("code");
		lat = mBundle.getString("lat");
		lon = mBundle.getString("lon");
		kw = mBundle.getString("kw");
		type = mBundle.getInt("type");
		
		viewPagerParent = (LinearLayout) findViewById(R.id.viewPagerParent);
		
		mInflater = getLayoutInflater();
		
		pageNumTextView = (TextView) findViewById(R.id.product_text_page);
		titleTextView = (TextView) findViewById(R.id.title);

		
		mData = new LinkedHashMap<String, Product>();
		
		// The same listener is set globally on HttpAgent and passed with each request in
		// GetProductRunnable and DataThread, so both kinds of reply end in mSuHandler or
		// mFailHandler.
		mLstener = new GetProductListener();
		
		
		backLayout = (ImageView) findViewById(R.id.back);
		backLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Opened from a service, back leads to IndexActivity; otherwise the caller gets
				// RESULT_OK.
				if (isFromService)
				{
					Intent buyIntent = new Intent(ProductActivity2.this, IndexActivity.class);
					startActivity(buyIntent);
					finish();
				}
				else
				{
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		HttpAgent.setLisener(mLstener);
		//分享按钮
		shareButton = (Button) findViewById(R.id.product_item_share);
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sharing needs the network; without it only a toast appears.
				if(!ManzuoApp.app.isNetWorkAvailable())
				{
					Toast.makeText(ProductActivity2.this, getResources().getString(R.string.try_connect), Toast.LENGTH_LONG).show();
				}
				else
				{
					shareProduct(mList.get(curSelectedPosition).getPid());
				}
			}
		});
		
		
		//深度浏览按钮
		moreButton = (Button) findViewById(R.id.more);
		moreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onViewMore();
			}
		});
		
		
		initPosition = 0;
	
		// mList is the shared simPros list, so it must already hold the products the caller
		// listed.
		mList=getData();

		
		// Channel 4 and 5 use fixed titles, channel 0 the current category name; any other channel
		// sets a null title.
		String titleName = null;
		if(ManzuoApp.app.xml2Categorie != null)
		{
			if(ManzuoApp.app.curChannelIndex == 4)
			{
				titleName = getResources().getString(R.string.circum);
			}
			else if(ManzuoApp.app.curChannelIndex == 5)
			{
				titleName = getResources().getString(R.string.search_title);
			}
			else if(ManzuoApp.app.curChannelIndex == 0)
			{
				titleName = ManzuoApp.app.xml2Categorie.getCategorieName(ManzuoApp.app.curCategorieIndex);
			}
			
			Logger.d("curCategorieIndex", ManzuoApp.app.curCategorieIndex+";;;;;;;;;;;;;;;;");
			titleTextView.setText(titleName);
		}
		
		// The tapped index comes through the app object, not the bundle; it must be valid in mList
		// or the get below throws.
		curSelectedPosition = ManzuoApp.app.curSelected;   //接收弹出列表中的非品牌位置
		// The first detail load is queued before resetInit builds the pager; its reply is posted
		// to mSuHandler, so it is handled on the main thread only after onCreate has returned.
		ManzuoApp.threadPool.execute(new GetProductRunnable(mList.get(curSelectedPosition)));
		
		
		resetInit();
		
		// curProduct is whatever product was last drawn or chosen; for a flash sale the clock is
		// synchronised behind a progress dialog.
		if(ManzuoApp.app.curProduct!=null&&ManzuoApp.app.curProduct.getIsSk())
		{
			synTime();
		}
			
		// Must run before the pager first instantiates pages, because instantiateItem takes its
		// views from pagerViewContentMap.
		initScrollViews();
		
	}
	
	
	/**
	 * Builds a light Product for every list entry whose pid is not yet in mData, copying prices,
	 * deal count, flag, district, times, title and refund flags, so pages can show a header before
	 * the detail XML arrives. Entries already present, fully loaded ones included, are left alone.
	 * Duplicate pids in mList collapse to one entry, which makes mData smaller than mList.
	 */
	public void initList()
	{
		Product pro = null;
		for(SimpleProduct spro:mList)
		{
			if(!mData.containsKey(spro.getPid()))
			{
				pro = new Product();
				pro.setPrice(spro.getPrice());
				pro.setPriceOff(spro.getPriceOff());
				pro.setCurrentDealCount(spro.getCurrentDealCount());
				
				pro.setFlag(spro.getFlag());
				
				pro.setDistrict(spro.getDistrict());
				
				pro.setStartTime(spro.getStarttime());
				
				pro.setMultipagetitle(spro.getTitle());
				pro.setEndTime(spro.getEndTime());
				pro.setSevenrefundallowed(spro.getSevenrefundallowed());
				pro.setExpirerefundallowed(spro.getExpirerefundallowed());
				Logger.s(spro.getEndTime()+"-----------"+spro.getTitle());
				mData.put(spro.getPid(), pro);
			}
		}
		
		Logger.d("size", mList.size());
		Logger.d("size", mData.size()+"---------------");
	}
	/**
	 * Runs on creation and after every extra result page; initList must come first because the
	 * page counter, the more button and the adapter count all read mData.
	 */
	private void resetInit()
	{
	
		initList();
	
		changePageNumTextViewAndCurrentProduct();  //必须改变数字
		
		isShowMore();
		
		initViewPager();
	}
	/**
	 * The more button appears only on the last page and only while needMore is true. Example: 15
	 * products, curSelectedPosition 14, curPage 1 and curTotal 3 show it; on position 13 it is
	 * hidden.
	 */
	private void isShowMore()
	{
		if(curSelectedPosition == mData.size()-1)
		{
			
			if (needMore())
			{
				moreButton.setVisibility(View.VISIBLE);
			}
			else
			{
				moreButton.setVisibility(View.GONE);
			}
		
		}
		else
		{
			moreButton.setVisibility(View.GONE);
		}
		
	}

	/**
	 * True while fewer result pages have been fetched than the total.
	 */
	private boolean needMore()
	{
		return (curPage < curTotal) ;
	}
	/**
	 * Replaces any running timer with one that fires at once and then every second. Each tick
	 * posts message 0 to timeHandler with a 500 ms delay, so onTimerStarting runs on the main
	 * thread about half a second after each tick.
	 */
	private void beginTimer()
	{
	
		
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		timer = new Timer();
		
		timerTask = null;
		timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				timeHandler.sendEmptyMessageDelayed(0, 500);
			}
		};
		
		timer.schedule(timerTask, 0, 1000);
	}
	
	
	
	/**
	 * Shows the one-based position over the number of stored products, e.g. the third of 20 gives
	 * 3/20; a position beyond mData leaves the old text.
	 */
	private void changePageNumTextViewAndCurrentProduct()
	{
		Logger.s(mData+"----------"+mData.size());
		Logger.d("curSelectedPosition", curSelectedPosition);
		if(mData != null && mData.size() >= curSelectedPosition + 1)
		{
			String text = String.format("%d/%d", curSelectedPosition + 1,mData.size());
			Logger.d("text", text);
			pageNumTextView.setText(text);
		}
	}
	
	/**
	 * Creates the pager and adapter only once; later calls just notify the adapter of the new
	 * count. The page listener is set again and the timer restarted on every call.
	 */
	private void initViewPager()
	{
		if(mViewPager == null)
		{
			mViewPager = new ViewPager(this);
			viewPagerParent.addView(mViewPager);
		}
		
		if(mPagerAdapter == null)
		{
			mPagerAdapter = new ViewPagerAdapter();   //main thread
			mViewPager.setAdapter(mPagerAdapter);
		}
		else
		{
			mPagerAdapter.notifyDataSetChanged();
		}
		mViewPager.setCurrentItem(curSelectedPosition);
	
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			
			@Override
			public void onPageScrollStateChanged(int state)
			{

				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				
			}
			
			@Override
			public void onPageSelected(int position)
			{
				
				// Every selection queues a detail load, even for pages seen before;
				// GetProductRunnable then reuses a stored full Product instead of fetching again.
				curSelectedPosition = position;
				ManzuoApp.threadPool.execute(new GetProductRunnable(mList.get(curSelectedPosition)));
				
				changePageNumTextViewAndCurrentProduct();
				isShowMore();
		}
		});
		beginTimer();
	}
	
	@Override
	public void onBackPressed() 
	{
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Wires the two detail rows of a content view. Both read the product at click time through
	 * curSelectedPosition, not the product the view was drawn for.
	 */
	private void initButton(View view)
	{
		//商品详情按钮
		productDetailButton = (RelativeLayout) view.findViewById(R.id.product_detail);
		productDetailButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(ProductActivity2.this, ProductDetailActivity.class);
				// If the lookup fails, for example no Product for the pid, the exception is
				// swallowed and the activity still starts, just without extras.
				try
				{
					Bundle bundle = new Bundle();
					bundle.putString("url", mData.get(mList.get(curSelectedPosition).getPid()).getDescUrl());
					intent.putExtras(bundle);
				} catch(Exception e)
				{
					
				}
				startActivity(intent);
			}
		});
		
		//商家详情按钮
		retailerDetailButton = (RelativeLayout) view.findViewById(R.id.retailer_detail);
		retailerDetailButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(ProductActivity2.this, RetailerDetailActivity.class);
				try
				{
					Bundle bundle = new Bundle();
					// A null Product or a failed cast ends in the catch, and the activity starts
					// with no extras.
					bundle.putSerializable("product", (Serializable) mData.get(mList.get(curSelectedPosition).getPid()));
					intent.putExtras(bundle);
				} catch(Exception e)
				{
					
				}
				startActivity(intent);
			}
		});
	
	}
	
	/**
	 * Requests the next result page: the offset is curPage * 15, so curPage 2 starts at item 30.
	 * The reply message comes from mSuHandler with code MSG_MORE, and DataThread fills it with the
	 * parser t.
	 */
	public <T extends XML2Obj<SimpleProduct>> void doGetMoreProduct(int cid, int type, T t)
	{
	
		int offst = curPage * 15;
		nearOffset = offst;
		String url=getUrl(cid, type, offst);
		Logger.s("--------加载更多分类的url-------"+url);
		Message msgMessage = mSuHandler.obtainMessage();
		msgMessage.what = MSG_MORE;
		(new DataThread<T>(url, msgMessage, t)).start();
	}
	/**
	 * 
	 * @param cid
	 * @param type
	 * @param offst
	 * @return
	 */
	public String getUrl(int cid, int type, int offst)
	{
		// Builds the list request for the current channel; channels other than 0, 4 and 5 give an
		// empty string. Every request asks for 15 items starting at offst.
		String url="";
		switch (ManzuoApp.app.curChannelIndex)
		{
		case 0:
			
				// Category request: sid is the user id when logged in, else 0; cid 0 asks for all
				// categories.
				String cityCode = ManzuoApp.app.getCityCode();
				int sid=0;
				
				if(ManzuoApp.app.isAccountLogon())
				{
					sid=ManzuoApp.app.userInfo.getAccount().getUserId();
				}
				String ids="all";
				if(cid!=0)
				{
					ids=String.valueOf(cid);
				}
				String sessionId = ManzuoApp.app.netAgent.getSessionId();
				
				if(sessionId==null||sessionId.equals(""))
				{
					sessionId="123";
				}
				
		           url=String.format("http://mps.deals.example/mps/cate?sid=%s&id=%s&cc=%s&pt=%s&ffst=%d&mnt=15&st=%d&hp=1",sessionId, sid, cityCode,ids,offst,type);	
				
			break;
		case 4:
			
			// Nearby request: the account is sent only when logged in, cid 0 expands to a fixed
			// set of ids, and code, lat and lon come from the onCreate bundle.
			String account="";
			if(ManzuoApp.app.isAccountLogon())
			{
				account=String.valueOf(ManzuoApp.app.userInfo.getAccount().getUserId());
			}
			String ids1="1,2,3,4,6";
			if(cid!=0)
			{
				ids1=String.valueOf(cid);
			}
			 url=String.format("http://mps.deals.example/mps/nearby?id=%s&cc=%s&pt=%s&ffst=%d&mnt=%d&lati=%s&longi=%s&cv=1",account, code,ids1,offst,15,lat,lon);
			
			break;
		case 5:
			
			// Search request: city name and keyword go through the one-argument URLEncoder.encode,
			// which uses the platform default charset; kw must not be null.
			String account2="";
			if(ManzuoApp.app.isAccountLogon())
			{
				account2=String.valueOf(ManzuoApp.app.userInfo.getAccount().getUserId());
			}
			 url=String.format("http://mps.deals.example/mps/search?id=%s&cc=%s&ffst=%d&mnt=%d&kw=%s&st=%d&lati=%s&longi=%s",account2, 
					 URLEncoder.encode(ApsLocation.getSimpleCityName(ManzuoApp.app.userInfo.getCity().getName(),this)),offst,15,URLEncoder.encode(kw),type,lat,lon);
			
			break;
		}
	
		return url;
	}
	/**
	 * Shows the progress dialog, then starts the page request with the parser matching the
	 * channel; nearby requests always send type 0.
	 */
	public void onViewMore()
	{
      showProgressDialog();
		
		switch (ManzuoApp.app.curChannelIndex)
		{
		case 0:
			XML2Index xml2Index = new XML2Index();

			doGetMoreProduct(ManzuoApp.app.curCategorieIndex,type,xml2Index);
			break;	
		case 4:
			XML2NearBranch xml2NearBranch = new XML2NearBranch();

			doGetMoreProduct(ManzuoApp.app.curCategorieIndex,0, xml2NearBranch);
			break;
		case 5:
			XML2Search xml2Search = new XML2Search();
			doGetMoreProduct(ManzuoApp.app.curCategorieIndex,type, xml2Search);
			break;

		}
	}
	
	private	BuyProgressDialog progressDialog = null;       //请稍候
	
	private long progressStartTick = 0;            //记录开始时间
	/**
	 * Closes any earlier dialog so only one exists, and records the start time that mSuHandler
	 * compares with its 10 second limit; mSuHandler is handed to the dialog factory.
	 */
	private void showProgressDialog()
	{
		// 显示 请稍候 对话框
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

		String msg =getResources().getString(R.string.get_more_product);
		progressStartTick = SystemClock.elapsedRealtime();
		progressDialog = ManzuoApp.showBuyProgressDialog(this, msg, mSuHandler);
	}
	
	/**
	 * 刷新当前页面的倒计时显示
	 */
	private void onTimerStarting()
	{
		
	
		// Only the selected page is refreshed; its view comes from contentMap, so nothing happens
		// until the pager has instantiated that page.
		int position=curSelectedPosition;
		if (contentMap != null)
		{
			if (contentMap.get(position) != null)
			{
				View layout = contentMap.get(position);
				LinearLayout linearTimer = (LinearLayout)layout.findViewById(R.id.product_text_timer);
				TextView time = (TextView) layout.findViewById(R.id.product_text_timer_value);
				
				StringBuffer text = new StringBuffer(30);
				Product product=null;
				// Both sizes are checked because mData and mList can differ in length.
				if(position<mData.size()&&position<mList.size())
				{
					product=mData.get(mList.get(position).getPid());
				}
				if (product == null)
				{
					linearTimer.setVisibility(View.INVISIBLE);
				}
				else if (linearTimer != null)
				{
					// For a sold out product: when hassub is not "0" the close time is shown at
					// once; when it is "0" the close time is shown only if every sub-product is
					// sold out too, otherwise the countdown below still runs.
					if(product.isSellOut())
					{
						boolean isShowTimer=false;
						if(!product.getHassub().equals("0"))
						{
							time.setText(text.append(getResources().getString(R.string.over_time)).append(product.getCloseTime()));
							linearTimer.setVisibility(View.VISIBLE);
							return;
							
						}else
						{
							List<Product> subPromotionList = product.getSubProductList();
							int length = subPromotionList.size();
							for (int i = 0; i < length; i++)
							{
								Product subPromotion= subPromotionList.get(i);
								if(!subPromotion.isSellOut())
								{
									isShowTimer=true;
									break;
								}
							}
							if(!isShowTimer)
							{
								time.setText(text.append(getResources().getString(R.string.over_time)).append(product.getCloseTime()));
								linearTimer.setVisibility(View.VISIBLE);
								return;
							}
						}
					}
					if (!product.getIsSk())
					{
						long endTime = ManzuoApp.stringToTime(product.getEndTime());
						long curTime =ManzuoApp.app.getCurTime();
						// Regular deal counting down to its end time by the app clock; once it has
						// passed the timer row is just hidden.
						if (endTime <= curTime)
						{
							if (linearTimer.getVisibility() == View.VISIBLE)
							{
								linearTimer.setVisibility(View.INVISIBLE);
								
							}
						}
						else
						{
							// Example: 90061000 ms left gives totalSecond 90061 and remainTime
							// 1501 minutes, so 25 hours, 1 minute and 1 second; the hours then
							// split into day 1 and hour 1, shown as 01, 01, 01, 01 with the unit
							// strings.
							long totalSecond = (endTime - curTime) / 1000;
							long remainTime = (endTime - curTime) / (60 * 1000);
							int remainHour = (int)(remainTime / 60);
							int remainMinite = (int)(remainTime % 60);
							int remainSecond = (int)(totalSecond % 60);
							int remainDay = remainHour / 24;
							remainHour = remainHour % 24;
							String hour = String.format("%02d", remainHour);         // 小时
							String minute = String.format("%02d", remainMinite);     // 分钟
							String second = String.format("%02d", remainSecond);     // 秒
							String day = String.format("%02d", remainDay);           // 天
							text.append(String.format("%s", day));
							text.append(getResources().getString(R.string.day));
							text.append(String.format("%s", hour));
							text.append(getResources().getString(R.string.hour));
							text.append(String.format("%s", minute));
							text.append(getResources().getString(R.string.minute));
							text.append(String.format("%s", second));
							text.append(getResources().getString(R.string.second));
							time.setText(text.toString());
							if (linearTimer.getVisibility() != View.VISIBLE)      
							{
								linearTimer.setVisibility(View.VISIBLE);
							}
						}
					}
					else
					{
						// Flash sale: counts down to the start time. A leftover fraction rounds
						// the seconds up, e.g. 2400 ms left gives totalSecond 2 and mSecond 400,
						// so 3 seconds are shown.
						long skTime = ManzuoApp.stringToTime(product.getSkTime());
						long curTime = ManzuoApp.app.getCurTime();
						long totalSecond = (skTime - curTime) / 1000;
						long remainTime = (skTime - curTime) / (60 * 1000);
						int remainHour = (int)(remainTime / 60);
						int remainMinite = (int)(remainTime % 60);
						int remainSecond = (int)(totalSecond % 60);
						int remainDay = remainHour / 24;
						remainHour = remainHour % 24;
						int mSecond = (int)(skTime - curTime) % 1000;
						if (mSecond > 0)
						{
							remainSecond++;
						}
						// Here the buy button is forced visible, so the page turns buyable without
						// a redraw; this happens once the start time has been reached.
						if (skTime - curTime <= 0)
						{
							text.append("秒杀已经开始");
							time.setText(text.toString());
							Button btnBuy = (Button) layout.findViewById(R.id.buy_button);
							Button btnBuyout = (Button) layout.findViewById(R.id.nobuy_button);
							Button btnBuyNoStart = (Button) layout.findViewById(R.id.button_nostart);
							btnBuy.setVisibility(View.VISIBLE);
							btnBuyout.setVisibility(View.INVISIBLE);
							btnBuyNoStart.setVisibility(View.INVISIBLE);
							if (linearTimer.getVisibility() != View.VISIBLE)          // 设置可视
							{
								linearTimer.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							String hour = String.format("%02d", remainHour);
							String minute = String.format("%02d", remainMinite);
							String second = String.format("%02d", remainSecond);
							String day = String.format("%02d", remainDay);
							text.append(String.format("%s", day));
							text.append(getResources().getString(R.string.day));
							text.append(String.format("%s", hour));
							text.append(getResources().getString(R.string.hour));
							text.append(String.format("%s", minute));
							text.append(getResources().getString(R.string.minute));
							text.append(String.format("%s", second));
							text.append(getResources().getString(R.string.second));
							time.setText(text.toString());
							if (linearTimer.getVisibility() != View.VISIBLE)
							{
								linearTimer.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * 预先创建用于ViewPager循环复用的4个商品内容视图
	 */
	private void initScrollViews()
	{
		if (pagerViewContentMap == null)
		{
			pagerViewContentMap = new HashMap<Integer, View>();
		}
		if (pagerViewContentMap != null && pagerViewContentMap.size() != 0)
		{
			pagerViewContentMap.clear();
		}
		
		for (int i = 0; i < 4; i++)
		{
			
			// Inflated without a parent so that instantiateItem can add them to the pager itself.
			LinearLayout mView = (LinearLayout)mInflater.inflate(R.layout.product_content, null);
			pagerViewContentMap.put(i, mView);
		}
	}
	
	/**
	 * Fills a pooled view for the product and returns that same view; a null product leaves it as
	 * last drawn, which may be another page's content. Each draw also makes the product
	 * ManzuoApp.app.curProduct, so the last drawn page, not always the selected one, becomes
	 * current.
	 */
	private View createProductView(Product product,View mView)
	{
		
		
		if(product!=null)
		{
			dealProductHeader(mView, product);
			initButton(mView);
			ManzuoApp.app.curProduct = product;
			dealBuyButton(mView,product);
			dealMoreProduct(product,mView);
			LinearLayout ll=(LinearLayout)mView.findViewById(R.id.product_contentid);
			RelativeLayout rl=(RelativeLayout)mView.findViewById(R.id.product_loading);
			// An empty desc URL shows the loading panel instead of the content; otherwise
			// highlights and fine print are shown, each hidden when empty.
			if(!product.getDescUrl().equals(""))
			{
				ll.setVisibility(View.VISIBLE);
				rl.setVisibility(View.GONE);
				if(product.getHighlights()!=null&&product.getHighlights().length()>0)
				{
					TextView textView=(TextView)mView.findViewById(R.id.product_item_intro_tip);
					textView.setVisibility(View.VISIBLE);
					textView=(TextView)mView.findViewById(R.id.product_item_intro);
					// Highlights and fine print arrive as HTML and are rendered through
					// Html.fromHtml.
					textView.setText(Html.fromHtml(product.getHighlights()));//HTML标签格式
					textView.setVisibility(View.VISIBLE);
					
				}else
				{
					TextView textView=(TextView)mView.findViewById(R.id.product_item_intro_tip);
					textView.setVisibility(View.GONE);
					textView=(TextView)mView.findViewById(R.id.product_item_intro);
					textView.setVisibility(View.GONE);
				}
	
				if(product.getFinePrint()!=null&&product.getFinePrint().length()>0)
				{
					TextView textView=(TextView)mView.findViewById(R.id.product_item_wb_tip);
					textView.setVisibility(View.VISIBLE);
					textView=(TextView)mView.findViewById(R.id.product_item_wb);
					textView.setText(Html.fromHtml(product.getFinePrint()));//HTML标签格式
					textView.setVisibility(View.VISIBLE);
					
				}else
				{
					TextView textView=(TextView)mView.findViewById(R.id.product_item_wb_tip);
					textView.setVisibility(View.GONE);
					textView=(TextView)mView.findViewById(R.id.product_item_wb);
					textView.setVisibility(View.GONE);
				}
			}else
			{
	             ll.setVisibility(View.GONE);
				 rl.setVisibility(View.VISIBLE);
			}
			
		}
		
		return mView;
	}
	
	/**
	 * 设置商品头部信息
	 * @param layout
	 * @param product
	 */
	private void dealProductHeader(View layout,Product product)
	{
		
		//设置商品简码信息
		TextView textView = (TextView) layout.findViewById(R.id.product_item_text_intro);
		textView.setText(product.getMultipagetitle());
		//设置商品图片
		BuyImageView buyImageView = (BuyImageView) layout.findViewById(R.id.product_item_img);
		Button reloadButton = (Button) layout.findViewById(R.id.product_item_img_btn);
		ProgressBar reloadProgressBar = (ProgressBar) layout.findViewById(R.id.product_item_img_prg);
		// The reload button and progress bar go to the image view before setUrl so it can use them
		// while loading.
		buyImageView.setReloadView(reloadProgressBar, reloadButton);
		buyImageView.setUrl(product.getWcmimg(), ManzuoApp.app.productDefault, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY); 
		
		BuyImageView temp=(BuyImageView)layout.findViewById(R.id.temp_img);
		temp.setUrl(product.getWmnimg(), ManzuoApp.app.productDefault, ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.CENTER_INSIDE);
		
		
		//设置商品价格
		String text="";
		text = product.getPriceOff();
		TextView textView1 = (TextView) layout.findViewById(R.id.product_item_price_off);
		textView1.setText(text);
		//设置多少人购买
		textView = (TextView) layout.findViewById(R.id.product_text_deal_count);
		
		// The count is bold and the suffix from the resource is sized 12 dp; e.g. a count of 35
		// gives a bold "35" followed by the smaller suffix.
		String param =String.format("%s", product.getCurrentDealCount());
		String intro=getResources().getString(R.string.already_buy_account_extra);
		intro=param+intro;
		SpannableStringBuilder ss = new SpannableStringBuilder(intro);
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, param.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new AbsoluteSizeSpan(12, true), param.length(), intro.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(ss);
		
		String allowRefund = product.getSevenrefundallowed();
		ImageView allowRefundImageView = (ImageView)layout.findViewById(R.id.product_allowrefund);
		TextView protectDescribleViewOne=(TextView)layout.findViewById(R.id.protect_describle_one);
		
		// "1" and "0" pick the allowed or denied icon and text; any other value leaves what the
		// reused view showed before.
		if (allowRefund != null && !allowRefund.equals("") && allowRefund.equals("1"))
		{
			allowRefundImageView.setImageResource(R.drawable.sevenday);
			protectDescribleViewOne.setText(getString(R.string.sevenday));
		}
		else if (allowRefund != null && !allowRefund.equals("") && allowRefund.equals("0"))
		{
			allowRefundImageView.setImageResource(R.drawable.no_sevenday);
			protectDescribleViewOne.setText(getString(R.string.no_seven_returns));
		}
		
		String expirerefundallowed = product.getExpirerefundallowed();  //是否过期退款
		ImageView dueRefundImageView =(ImageView)layout.findViewById(R.id.product_due_allowrefund);
		TextView protectDescribleViewTwo=(TextView)layout.findViewById(R.id.protect_describle_two);
		// Only the "1" case makes the row visible; the "0" case keeps its current visibility.
		if (expirerefundallowed != null && !expirerefundallowed.equals("") && expirerefundallowed.equals("1"))
		{
			dueRefundImageView.setVisibility(View.VISIBLE);
			protectDescribleViewTwo.setVisibility(View.VISIBLE);
			dueRefundImageView.setImageResource(R.drawable.returns);
			protectDescribleViewTwo.setText(getString(R.string.returns));
		}
		else if (expirerefundallowed != null && !expirerefundallowed.equals("") && expirerefundallowed.equals("0"))
		{
			dueRefundImageView.setImageResource(R.drawable.no_returns);
			protectDescribleViewTwo.setText(getString(R.string.no_due_returns));
		}
		
		
		SpannableStringBuilder ss1 ;
		String text1="";
		//设置原价
		text1 = getResources().getString(R.string.money_tag)+product.getPrice();
		
		textView = (TextView) layout.findViewById(R.id.product_item_price_raw);
		
		ss1 = new SpannableStringBuilder(text1);
		ss1.setSpan(new ForegroundColorSpan(0xff999999), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ss1.setSpan(new StrikethroughSpan(), 1, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(ss1);
		
		TextView textView2 = (TextView) layout.findViewById(R.id.product_item_price_discount);
		textView2.setText(product.getDiscount()+getString(R.string.dis));
		
		TextView textView3 = (TextView)layout.findViewById(R.id.product_item_price_cut);
		// The cut text is put in front of the full original price string.
		textView3.setText(product.getCut()+text1);
	}
	
	//显示选择对话框
	/**
	 * 展示可以购买的商品列表
	 */
	private void showAlertDialog(Product product)
	{
		
		// Nothing is shown without sub-products. Row 0 is the main product and rows 1 to n its
		// sub-products.
		if (product.getSubProductList() == null || product.getSubProductList().size() == 0)
		{
			return;
		}
		
		// Each row map holds the Product under "data" and whether it can be bought under "buy",
		// keyed by the row index the dialog reports.
		final HashMap<Integer, HashMap<String, Object>> productsHashMap = new HashMap<Integer, HashMap<String, Object>>();
		HashMap<String, Object> oneProductMap = new HashMap<String, Object>();
		oneProductMap.put("data", product);
		productsHashMap.put(0, oneProductMap);    //商品的第一个位置
		
		List<Product> subPromotionList = product.getSubProductList();     //将选择商品的子商品添加进下面这个列表
		int length = subPromotionList.size();
		
		final String[] items = new String[length + 1];
		StringBuilder sb = new StringBuilder(30);
		String text = getResources().getString(R.string.yuan);
		sb.append(product.getDisplayshortname()).append(" ").append(product.getPriceOff()).append(text);
		// Only flag "0" makes a row buyable; other rows get a get-ticket suffix and do nothing
		// when tapped.
		if (product.getFlag() != null && product.getFlag().equals("0"))
		{
			oneProductMap.put("buy", true);
		}
		else
		{
			sb.append("(").append(getResources().getString(R.string.get_ticket)).append(")");
			oneProductMap.put("buy", false);
		}
		items[0] = sb.toString();
		sb.setLength(0);
		for (int i = 0; i < subPromotionList.size(); i++)
		{
			HashMap<String, Object> oneSubProductMap = new HashMap<String, Object>();
			productsHashMap.put(i + 1, oneSubProductMap);
			
			Product subPromotion = subPromotionList.get(i);
			oneSubProductMap.put("data", subPromotion);
			sb.append(subPromotion.getDisplayshortname()).append(" ").append(subPromotion.getPriceOff()).append(text);
			if (subPromotion.getFlag() != null && subPromotion.getFlag().equals("0"))
			{
				oneSubProductMap.put("buy", true);
			}
			else
			{
				sb.append("(").append(getResources().getString(R.string.get_ticket)).append(")");
				oneSubProductMap.put("buy", false);
			}
			items[i + 1] = sb.toString();
			sb.setLength(0);
		}
		
		// An earlier dialog is closed so only one is open.
		if (alertDialog != null)
		{
			alertDialog.dismiss();
			alertDialog = null;
		}
		
		alertDialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.please_select))
		.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
		    {
				// A buyable row becomes the current product and opens DealActivity; the dialog
				// stays open until onRestart closes it on return.
				if (productsHashMap.get(which) != null)
				{
				HashMap<String, Object> oneSubProductMap = productsHashMap.get(which);
					
					boolean buy = (Boolean) oneSubProductMap.get("buy");
						
					if (buy == true)
					{
							Object object = oneSubProductMap.get("data");
						ManzuoApp.app.curProduct = (Product)object;
						Intent intent = new Intent(ProductActivity2.this, DealActivity.class);
						startActivity(intent);
					}
				}
		    }
		}).show();
	}
	
	@Override
	protected void onRestart() 
	{
		// Closes the choice dialog left open when DealActivity was started.
		super.onRestart();
		if (alertDialog != null && alertDialog.isShowing() && !isFinishing())
		{
			alertDialog.dismiss();
			alertDialog = null;
		}
	}
	
	@Override
	public void onResume() 
	{
		// Set before the superclass call and cleared again in onPause.
		ManzuoApp.app.isIndexPage = true;
		super.onResume();
	}
	//点击立即购买
	private void onBuy(Product product)
	{

		// With hassub "0" the user picks the main product or a sub-product in a dialog; otherwise
		// the selected page's product goes straight to DealActivity. Both paths need a login and
		// open the login screen when there is none.
		if(product.getHassub().equals("0"))
		{
			if(ManzuoApp.app.isAccountLogon())
			{
				showAlertDialog(product);
			}
			else
			{
				LoginParam buyLoginParam = new LoginParam();
				buyLoginParam.setType(11);
				buyLoginParam.setType(2);
				ManzuoApp.showLogin(this, buyLoginParam);	
			}
		}else
		{
			if(ManzuoApp.app.isAccountLogon())
			{
				// Takes the selected page's Product from mData, not the product passed in.
				ManzuoApp.app.curProduct = mData.get(mList.get(curSelectedPosition).getPid());
				Intent intent = new Intent(this, DealActivity.class);
				startActivity(intent);
			}
			else
			{
				LoginParam buyLoginParam = new LoginParam();
				buyLoginParam.setType(1);
				ManzuoApp.showLogin(this, buyLoginParam);	
			}
		}
	}
	
	/**
	 * Picks which of three buttons shows: buy, sold out or not started. The product is the buy
	 * button's tag, so the shared listener knows what to buy.
	 */
	private void dealBuyButton(View layout,Product product)
	{
		Button btnBuy = (Button) layout.findViewById(R.id.buy_button);
		
		// 设置秒杀
		if(product.getIsSk())
		{
			btnBuy.setBackgroundResource(R.drawable.button_kill);
		}
		else
		{
			btnBuy.setBackgroundResource(R.drawable.d_btn_buy);
		}
		
		btnBuy.setTag(product);
		btnBuy.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				onBuy((Product) v.getTag());
			}
		});
		
		Button btnBuyout = (Button) layout.findViewById(R.id.nobuy_button);
		Button btnBuyNoStart = (Button) layout.findViewById(R.id.button_nostart);
		
		
		
		long skTime = ManzuoApp.stringToTime(product.getSkTime());
		long curTime = ManzuoApp.app.getCurTime();
		if(!product.isSellOut())
		{
			
			// Not sold out: before the flash-sale start it shows not started, otherwise buy.
			if(curTime<skTime&&product.getIsSk())
			{
				btnBuyNoStart.setVisibility(View.VISIBLE);
				btnBuyout.setVisibility(View.INVISIBLE);
				btnBuy.setVisibility(View.INVISIBLE);
				
				return;
				
			}
			else
			{
				btnBuy.setVisibility(View.VISIBLE);
				btnBuyout.setVisibility(View.INVISIBLE);
				btnBuyNoStart.setVisibility(View.INVISIBLE);
				
				return;
			}
			
			
			
		}
		else
		{
			// Sold out: with hassub "0" the first sub-product not sold out picks not started or
			// buy, judged against the main product's flash-sale time; if all are sold out the
			// sold-out button stays.
			btnBuy.setVisibility(View.INVISIBLE);
			btnBuyout.setVisibility(View.VISIBLE);
			btnBuyNoStart.setVisibility(View.INVISIBLE);
			if(product.getHassub().equals("0"))
			{
				List<Product> subList = product.getSubProductList();
				int length=subList.size();
				for(int i=0;i<length;i++)
				{
					Product p=subList.get(i);
					if(!p.isSellOut())
					{
						if(curTime<skTime&&p.getIsSk())
						{
							btnBuyNoStart.setVisibility(View.VISIBLE);
							btnBuyout.setVisibility(View.INVISIBLE);
							btnBuy.setVisibility(View.INVISIBLE);
							return;
							
						}
						else
						{
							btnBuy.setVisibility(View.VISIBLE);
							btnBuyout.setVisibility(View.INVISIBLE);
							btnBuyNoStart.setVisibility(View.INVISIBLE);
							
							return;
						}
					}
				}
			}else
			{
				return;
			}
		}
	}
	
	/**
	 * With hassub "0" and at least one sub-product, lists the main product and its sub-products as
	 * short entries; any other hassub hides the section. An empty sub-product list returns early
	 * and leaves the section as the reused view had it.
	 */
	private void dealMoreProduct(Product product,View layout)
	{
		FrameLayout morePorductLayout=(FrameLayout)layout.findViewById(R.id.more_prdocut_layout);
		if(product.getHassub().equals("0"))
		{
			if (product.getSubProductList() == null || product.getSubProductList().size() == 0)
			{
				return;
			}
			//深度浏览主商品添加
			ArrayList<ProductShortInfo> displayProductList = new ArrayList<ProductShortInfo>();
			displayProductList.add(new ProductShortInfo(product.getDisplayshortname(), product.getPriceOff(), product.getDescUrl()));
			
			List<Product> subPromotionList = product.getSubProductList();
			int length = subPromotionList.size();
			for(int i = 0; i < length; i++)
			{
				Product subPromotion = subPromotionList.get(i);
				ProductShortInfo temp = new ProductShortInfo(subPromotion.getDisplayshortname(), subPromotion.getPriceOff(), subPromotion.getDescUrl());
				displayProductList.add(temp);
			}
			
			//加入深度浏览列表
			morePorductLayout.setVisibility(View.VISIBLE);
			drawMoreProduct(layout,displayProductList);
		}else
		{
			morePorductLayout.setVisibility(View.GONE);
		}
		
		
	}
	
	
	/**
	 * Lays entries out two per row: rows are length / 2 rounded up, e.g. 5 entries give 3 rows. A
	 * divider goes between rows but not after the last, and each cell's tag is its entry, read
	 * back in onClick.
	 */
	private void drawMoreProduct(View layout,ArrayList<ProductShortInfo> displayProductList)
	{
		//深度浏览数据显示
		LinearLayout morePorductLinear =(LinearLayout) layout.findViewById(R.id.more_prdocut_linear);
		morePorductLinear.removeAllViews();
		int length = displayProductList.size();
		int displayCount = length / 2;
		if(length % 2 != 0)
		{
			displayCount++;
		}
		String text = getResources().getString(R.string.yuan);
		for(int i = 0; i < displayCount; i++)
		{
			int dataPosition = (i * 2);
			
			LinearLayout oneLayout =  (LinearLayout)mInflater.inflate(R.layout.more_product_item, null);
			
			ProductShortInfo firstDisplayProduct = displayProductList.get(dataPosition);
			LinearLayout shortLl1 = (LinearLayout) oneLayout.findViewById(R.id.product_short_ll1);
			shortLl1.setTag(firstDisplayProduct);
			shortLl1.setOnClickListener(this);
			TextView shortNameTextView = (TextView)oneLayout.findViewById(R.id.product_short_name1);
			shortNameTextView.setText(firstDisplayProduct.displayShortName);
			TextView priceOffTextView = (TextView)oneLayout.findViewById(R.id.product_price_off1);
			priceOffTextView.setText(firstDisplayProduct.priceOff + text);
			
			// True when a second entry exists for this row; with length 5, row 2 has dataPosition
			// 4 and 6 > 5, so its right cell stays unfilled.
			if(dataPosition + 2 <= length)
			{
				ProductShortInfo secondDisplayProduct = displayProductList.get(dataPosition + 1);
				LinearLayout shortLl2 = (LinearLayout) oneLayout.findViewById(R.id.product_short_ll2);
				shortLl2.setTag(secondDisplayProduct);
				shortLl2.setOnClickListener(this);
				TextView shortNameTextView2 = (TextView)oneLayout.findViewById(R.id.product_short_name2);
				shortNameTextView2.setText(secondDisplayProduct.displayShortName);
				TextView priceOffTextView2 = (TextView)oneLayout.findViewById(R.id.product_price_off2);
				priceOffTextView2.setText(secondDisplayProduct.priceOff + text);
			}
			morePorductLinear.addView(oneLayout);
			if(i < displayCount-1)
			{
				ImageView imageView4 = new ImageView(this);
				imageView4.setBackgroundResource(R.drawable.divideback);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				imageView4.setLayoutParams(lp);
				morePorductLinear.addView(imageView4);
			}
			
		}
	}
	/**
	 * Name, discounted price and description URL of one cell in the more-products grid; subUrl is
	 * what onClick opens.
	 */
	public class ProductShortInfo
	{
		String displayShortName = null;
		String priceOff = null;
		String subUrl = null;
		
		public ProductShortInfo(String displayShortName, String priceOff, String subUrl)
		{
			this.displayShortName = displayShortName;
			this.priceOff = priceOff;
			this.subUrl = subUrl;
		}
	}
	
	
	/**
	 * Loads one entry's detail off the main thread. A stored Product with a deal end time is
	 * redrawn on the main thread; otherwise the detail XML comes from cache or HTTP and goes to
	 * mSuHandler as GETPRODUCT with the pid in arg1.
	 */
	class GetProductRunnable implements Runnable
	{
		private SimpleProduct pro = null;
		// Looked up when the task is created on the main thread, which owns mData.
		private Product cached = null;
		
		public GetProductRunnable(SimpleProduct pro)
		{
			this.pro = pro;
			this.cached = (mData != null && pro != null) ? mData.get(pro.getPid()) : null;
		}
		
		@Override
		public void run()
		{
			
			Message msg = new Message();
			msg.what = GETPRODUCT;
			int arg;
			try
			{
				// A pid that is not an integer, or a null entry, ends the task silently, because
				// the handler rebuilds the lookup key from arg1.
				arg = Integer.parseInt(pro.getPid());
			} catch(Exception e)
			{
				return;
			}

			msg.arg1=arg;
			if (mData != null && pro != null)
			{
				
				final Product product = cached;
				// Only a stored Product with a non-empty deal end time is reused; any other one is
				// loaded again.
				if (product != null && !product.getDealEndTime().equals(""))
				{
					mSuHandler.post(new Runnable()
					{
						
						@Override
						public void run()
						{
							 // Runs on the main thread; the page is redrawn and the timer
							 // restarted only if the selected page still shows this product, since
							 // the user may have swiped away meanwhile.
							 if (isDestroyed())
							 {
								 return;
							 }
							 mData.put(product.getId(), product);
								Logger.d("excute - - over", "excute - - over" + product);
								View view=mViewPager.findViewWithTag(curSelectedPosition);
								
								if(mList.get(curSelectedPosition).getPid().equals(product.getId()))
								{
								
									if(view!=null)
									{
										createProductView(product, view);
									}
									beginTimer();
								}
							
						}
					});
					
					return;
				}
			}
			XML2Product t = new XML2Product();
			
			// Cached XML is used unless isRefreshData is set; in both branches the parser t
			// carries the result to mSuHandler.
			if (!ManzuoApp.app.isRefreshData && InfoLoader.loadCachString(pro.getDurl(), t, false, PRODUCTDES) != null)
			{
				msg.obj = t;
				mSuHandler.sendMessage(msg);
			}
			else
			{
				msg.arg2 = PRODUCTDES;
			    // On this path the listener's doSucceed or doFailed forwards msg to mSuHandler or
			    // mFailHandler.
			    HttpAgent.get(pro.getDurl(), true, msg, t,mLstener);
			}
		}
	}
	
	static class ViewHolder
	{
		ScrollView oneProductView;
	}

	
	/**
	 * One page per entry in mData; pages reuse the four pooled views and draw whatever Product
	 * mData holds for the position's pid.
	 */
	public class ViewPagerAdapter extends PagerAdapter
	{
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			// Detaches the page's view and forgets it, so onTimerStarting stops updating it.
			View layout = contentMap.get(position);
		
			((ViewPager)container).removeView(layout);
			contentMap.remove(position);
		}

		@Override
		public void finishUpdate(View container)
		{
		
			
		}

		@Override
		public int getCount()
		{
			// The page count follows mData, not mList.
			return (mData != null && mData.size() != 0) ? mData.size() : 0; 
		}

		@Override 
		public Object instantiateItem(View container, int position)
		{
			SimpleProduct pro=mList.get(position);
			
			String id=pro.getPid();
			Product product=mData.get(id);
			// Page n takes pooled view n % 4, e.g. page 5 reuses view 1; two pages sharing one
			// pooled view must never be attached at once.
			View mView = pagerViewContentMap.get(position % pagerViewContentMap.size());     //取商品内容
			
			mView = createProductView(product,mView);
		
			// The position tag lets mSuHandler and GetProductRunnable find this page through
			// findViewWithTag.
			mView.setTag(position);
			TextView time = (TextView)mView.findViewById(R.id.product_text_timer_value);//时间
			// Clears the countdown so a reused view does not show the previous page's time until
			// the next tick.
			time.setText("");
			contentMap.put(position, mView);
			((ViewPager)container).addView(mView, 0);
			return mView;
		}


		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			
			return view == object;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
			
			
		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
			
			
		}
		
	}

	class GetProductListener implements HttpAgent.RequestListener
	{

		/**
		 * If sending the given message throws, a new message with the same what, arg1 and obj is
		 * sent instead; arg2 is not copied.
		 */
		public void doSucceed(Message msg)
		{
			try
			{	
				mSuHandler.sendMessage(msg);
			}
			catch (Exception e)
			{
				Message message = new Message();
				message.what = msg.what;
				message.arg1 = msg.arg1;
				message.obj = msg.obj;
				mSuHandler.sendMessage(message);	
			}
		}

		public void doFailed(Message msg)
		{
			try
			{
				mFailHandler.sendMessage(msg);	
			}
			catch (Exception e)
			{
				Message message = new Message();
				message.what = msg.what;
				message.arg1 = msg.arg1;
				message.obj = msg.obj;
				mFailHandler.sendMessage(message);	
			}

		}
	}
	private Handler mSuHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			
			// This code only closes the progress dialog, and only once more than 10 seconds have
			// passed since it was shown; it is handled even after destruction.
			if (msg.what == -65535)
			{
				if (SystemClock.elapsedRealtime() - progressStartTick > 10000)
				{
					if (progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}		
				}
			}
			else 
			{
				// Other messages are dropped once the activity is destroyed, since onDestroy sets
				// mData to null.
				if (isDestroyed())
				{
					return;
				}
				
				switch (msg.what)
				{
				case GETPRODUCT:
					XML2Product xml2Product = (XML2Product)msg.obj;
					int arg=msg.arg1;
					
					String arg1=String.valueOf(arg);
					// The product is found in the parsed result by the pid string rebuilt from
					// arg1 and stored under its own id, replacing any placeholder.
					final Product product=xml2Product.getProduct(arg1);
					
					 mData.put(product.getId(), product);
					 
					Logger.d("excute - - over", "excute - - over" + product);
					View view=mViewPager.findViewWithTag(curSelectedPosition);
					// Redrawn only when the reply belongs to the page still selected; otherwise it
					// waits in mData until that page is drawn again.
					if(mList.get(curSelectedPosition).getPid().equals(arg1))
					{
						Logger.d("View", view+"-------"+arg);
					
						if(view!=null)
						{
							createProductView(product, view);
						}
					}
					
						break; 
				case MSG_MORE:
					
					if (progressDialog != null)
					{
						if (progressDialog.isShowing())
						{
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
					// mList is read again from simPros. For channel 4 it becomes the merged nearby
					// list sorted by distance from the user; for the others the new page is
					// appended to the shared list.
					mList=getData();
					@SuppressWarnings("unchecked")
					XML2Obj<SimpleProduct> objs = (XML2Obj<SimpleProduct>) msg.obj;
					
					List<SimpleProduct> pros = objs.getList();
					Logger.d("List<SimpleProduct> pros",pros.size()+"////////////");
					Logger.d("mList", mList.size()+"////////////");
					if (ManzuoApp.app.curChannelIndex == 4)
					{
						saveFile(objs);
						ManzuoApp.app.simPros = ManzuoApp.app.xml2NearBranch.getList();
						mList = ManzuoApp.app.simPros;
						sortNear(mList);
					}else
					{
						mList.addAll(pros);
					}
					
					// The local and the app-wide page counters both advance, then resetInit adds
					// placeholders and refreshes the pager.
					curPage++;
					ManzuoApp.app.curPage++;
					
					resetInit();
						
					break;
				case 2:
					onSynTimeFinished();
					
					
				default:
					break;
				}
			}
		}
	};
	
	
	/**
	 * Receives timer ticks on the main thread; message 0 refreshes the countdown, and ticks after
	 * destruction are ignored.
	 */
	private Handler timeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			
			if (isDestroyed())
			{
				return;
			}
			
			switch(msg.what)
			{
			case 0:
				onTimerStarting();
				break;
			}
		}
	};
	
	/**
	 * On failure only a page request gets a response: the dialog closes and a timeout toast
	 * appears; failed detail loads are only logged.
	 */
	private Handler mFailHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (isDestroyed())
			{
				return;
			}
			Logger.d("doFail", "fail----------------------------");
			switch (msg.what)
			{
			
			case MSG_MORE:
				if (progressDialog != null)
				{
					if (progressDialog.isShowing())
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				
				UIUtil.showToast(R.string.downdata_timeout);
				
				
			}
		}
	};
	/**
	 * Called when the activity is about to be hidden.
	 * 应用被挂起时的事件处理。
	 * */
	@Override
	public void onPause()
	{
		ManzuoApp.app.isIndexPage = false;
		super.onPause();
		if(builder!=null)
		{
			builder = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		// The timer is cancelled before mData is nulled; pending timer messages are then dropped
		// by timeHandler's isDestroyed check.
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		mData.clear();
		mData = null;
		pagerViewContentMap.clear();
		pagerViewContentMap = null;
	
		mViewPager.destroyDrawingCache();
		super.onDestroy();
	}
	private TextView titleTextView =null;	// 商品类型标题
	private AlertDialog builder;
	private boolean isFromService=false;
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Ids match onCreateOptionsMenu: 0 returns to the main screen, 1 opens the dialer with the
		// service number, 2 opens MoreActivity.
		switch (item.getItemId())
		{
		case 0:
			ManzuoApp.app.closeChildActivity();    //清理掉母activity
			break;
		case 1:
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ManzuoApp.app.SERVICE_PHONE_NUMBER));
			startActivity(callIntent);
			break;
		case 2:
			Intent intent = new Intent(this, MoreActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 0, 0, R.string.back_main).setIcon(R.drawable.main);
		menu.add(0, 1, 0, R.string.service).setIcon(R.drawable.service);
		menu.add(0, 2, 0, R.string.setting).setIcon(R.drawable.setting_img);
		return true;
	}
	/**
	 * Returns the app-wide list field itself, so changes through mList and through simPros are the
	 * same changes.
	 */
	private List<SimpleProduct> getData()
	{
		return ManzuoApp.app.simPros;
	}
	private Bitmap sendWeiboBitmap;
	/**
	 * One path shared by every share action; each share overwrites the file.
	 */
	private String photoFile =ManzuoApp.app.ManzuoRoot+"/"+"temp.jpg";
	/**
	 * Fills the share fields, writes the product image to photoFile and opens ShareActivity with
	 * them and the token pair; token and tokenSecret stay empty unless initData has run.
	 */
	public void shareProduct(String pid)
	{
		setSinaweibo(pid);
		
		Intent intent = new Intent();
		intent.setClass(ProductActivity2.this, ShareActivity.class);
		intent.putExtra("photoFile", photoFile);
		intent.putExtra("shareString", shareString);
		intent.putExtra("promotionUrl", promotionUrl);
		intent.putExtra("token",token);
		intent.putExtra("isFromBuy",false);
		intent.putExtra("tokenSecret",tokenSecret);
		intent.putExtra("photoUrl", url);
		this.startActivity(intent);
	}
	/**
	 * The image bytes are read through getBytesFromFile with the MD5 of the image URL, decoded and
	 * written out; a pid with no stored Product keeps the previous share's values.
	 */
	private void setSinaweibo(String pid)
	{
		Logger.s("-----mData.size()------"+mData.size());
		if(mData.containsKey(pid))
		{
				Product shareProduct = mData.get(pid);
				
				if(shareProduct!=null)
				{
					shareString=shareProduct.getMultipagetitle();
					promotionUrl=shareProduct.getPromotionUrl();
					url=shareProduct.getWmnimg();
				
					String md5=ManzuoApp.md5(url.getBytes());
				    byte[] b=ManzuoApp.getBytesFromFile(md5);
				    sendWeiboBitmap=getPicFromBytes(b);
					saveMyBitmap("temp",sendWeiboBitmap);
				}
		}
	}
	/**
	 * Writes the bitmap as JPEG at quality 50 to photoFile. A null bitmap still creates or empties
	 * the file; errors are swallowed and the stream is closed afterwards.
	 */
	public void saveMyBitmap(String bitName,Bitmap mBitmap)
	{
		
		
		FileOutputStream fos = null;
		try
		{
			File file = new File(photoFile);
     		fos = new FileOutputStream(file);
		
		if (mBitmap != null)
		{
			if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos))
			{
				fos.flush();
				fos.close();
				fos = null;
			}
		}
		}catch (Exception e)
		{
		}
		
		if (fos != null)
		{
			
			try
			{
				fos.close();
			}
			catch (Exception e)
			{
			}
		}
		
	}
	/**
	 * Decodes at full size; null input, or an Exception or Error such as running out of memory
	 * while decoding, gives null, and the Error case also asks for garbage collection.
	 */
	public  Bitmap getPicFromBytes(byte[] bytes) 
	{ 
	 Bitmap bitmap = null;
	 if (bytes != null) 
	 {    
		 
		    BitmapFactory.Options opts = new BitmapFactory.Options();
		    opts.inSampleSize = 1;
		    try
		    {
		        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		    }
		    catch(Error e)
		    {
		        bitmap = null;
		        System.gc();
		    }
		    catch(Exception e)
		    {
		        bitmap = null;
		    }
	 } 
	 return bitmap; 
	}
	private String token = "";
	private String tokenSecret = "";
	/**
	 * Takes the token pair of the bind entry whose source is "sina"; with several such entries the
	 * last wins, and with none the fields keep their values.
	 */
	public void initData()
	{
		List<BindInfo> bindList = ManzuoApp.app.bindList;
		
		if(bindList != null && bindList.size()>0)
		{
			for(BindInfo bindInfo : bindList)
			{
				String usersrc = bindInfo.getUsersrc();
				if(usersrc != null && usersrc.equals("sina"))
				{
					token = bindInfo.getAuthToken();
					tokenSecret = bindInfo.getAuthTokenSecret();
				}
			}
		}
	}
	private String lat;
	private String lon;
	private String code;
	private int nearOffset = 0;
	
	
	/**
	 * Runs the app's time synchronisation off the main thread.
	 */
	class SynTimeThread extends Thread
	{

		public SynTimeThread()
		{
		
		}
		
	
		@Override
		public void run()
		{
			ManzuoApp.app.netAgent.doSynTime(false);
		}
		
	}
	
	/**
	 * Shows the sync dialog first, then starts the synchronisation thread.
	 */
	public void synTime()
	{
			showSynTimeProgressDialog();
			new SynTimeThread().start();
	}
	
	/**
	 * Like showProgressDialog but with the sync message; both share progressDialog and
	 * progressStartTick, so either replaces the other.
	 */
	private void showSynTimeProgressDialog()
	{
		// 显示 请稍候 对话框
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

		String msg = getResources().getString(R.string.syn_time);
		progressStartTick = SystemClock.elapsedRealtime();
		progressDialog = ManzuoApp.showBuyProgressDialog(this, msg, mSuHandler);
	}
	
	public void onSynTimeFinished()
	{
		
	}
	/**
	 * Fetches one result page into the parser t off the main thread and reports through msg.
	 * curPage below 1 is raised to 1, and nothing is requested unless curPage + 1 <= curTotal;
	 * with curTotal 3 only curPage 1 and 2 fetch. Only the category channel tries the cache first,
	 * passing 58.
	 */
	class DataThread<T extends XML2Obj<SimpleProduct>> extends Thread
	{
		private Message msg;
		private T t;
		private String url;
		
		public DataThread(String url, Message msg, T t)
		{
			super();
			this.url = url;
			this.msg = msg;
			this.t = t;
		}

		@Override
		public void run()
		{
			if(curPage <1)
			{
				curPage = 1;
			}
			if (curPage + 1 <= curTotal)
			{
				if(ManzuoApp.app.curChannelIndex == 0)
				{
					if(InfoLoader.loadCachString(url, t, false, 58) != null)
					{
						msg.obj = t;
						mSuHandler.sendMessage(msg);
				      	return;
					}
					msg.arg2 = 58;
				}
				HttpAgent.get(url, true, msg, t,mLstener);
			}
		}
		
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back press of a repeat sequence is checked, and only the service case is
		// handled here; any other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (isFromService)
			{
				Intent buyIntent = new Intent(this, IndexActivity.class);
				startActivity(buyIntent);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private GetProductListener mLstener;
	private String kw;
	
	
	
	@Override
	public void onClick(View v)
	{
		
		// Click handler for the cells from drawMoreProduct: opens the detail page at the tapped
		// entry's subUrl. The cast runs outside the try, so a view without that tag throws here.
		ProductActivity2.ProductShortInfo pro = (ProductActivity2.ProductShortInfo) v.getTag();
		Intent intent = new Intent(this, ProductDetailActivity.class);
		try
		{
			Bundle bundle = new Bundle();
			bundle.putString("url", pro.subUrl);
			intent.putExtras(bundle);
		} catch(Exception e)
		{
			
		}
		this.startActivity(intent);
	}
	/**
	 * Merges a nearby result page into the app-wide XML2NearBranch, first copying each branch's
	 * coordinates into its products; other channels are ignored.
	 */
	public void saveFile(XML2Obj obj)
	{
		int channelIndex = ManzuoApp.app.curChannelIndex;

		switch (channelIndex)
		{
		case 4:
			if (obj != null)
			{
				XML2NearBranch near = (XML2NearBranch)obj;
				initXml2Near(near);
				
				if (ManzuoApp.app.xml2NearBranch == null)
				{
					ManzuoApp.app.xml2NearBranch = (XML2NearBranch) obj;
				}
				else
				{
					ManzuoApp.app.xml2NearBranch.add((XML2NearBranch) obj);
				}

			}
			break;
	
		default:
			break;
		}
	}
	/**
	 * Products of a branch get its lat, lon and a "lat,lon" geo string, e.g. lat 39.9 and lon
	 * 116.4 give "39.9,116.4"; branches with an empty coordinate or no product list are skipped.
	 */
	private void initXml2Near(XML2NearBranch near)
	{
		if (near.getSize() > 0)
		{
			List<NearBranch> list = near.getNearBranchs();   
			if (list != null)
			{
				for (int i = 0; i < list.size(); i++)
				{
					NearBranch nb = list.get(i);
					
					if(!nb.getLat().equals("")&&!nb.getLon().equals("")&&nb.getList()!=null)
					{
						for(SimpleProduct sp:nb.getList())
						{
							sp.setLat(nb.getLat());
							sp.setLon(nb.getLon());
							sp.setGeo(nb.getLat()+","+nb.getLon());
						}
					}
				}
			}
		}
	}
	private ComparatorInfoByDistance<SimpleProduct> cibd;

	/**
	 * Sorts in place by distance from the user's location with one reused comparator whose
	 * reference point is reset on each call; since the list is simPros, the app-wide list is
	 * reordered too.
	 */
	private void sortNear(List<SimpleProduct> simpleProducts)
	{
		if (simpleProducts != null)
		{
			if (cibd == null)
			{
				cibd = new ComparatorInfoByDistance<SimpleProduct>();
			}
			
			cibd.setParams(ManzuoApp.app.userInfo.getLocation().getLatitude(), ManzuoApp.app.userInfo.getLocation().getLongitude());
			Collections.sort(simpleProducts, cibd);
		}
	}

}
