/*
 * Shows a city's cinemas and movies as two swipeable list pages, plus a map mode that pins each
 * cinema and steps through them one at a time. Page swipes, tab taps and onResume all go through
 * onChannelChanged. It either reads cached data on a background thread, downloads fresh data on
 * another thread, or just rebuilds the page's list. The threads report back through myHandler,
 * which hides the waiting UI and calls resetMovieTicketList on the UI thread. The selected page
 * lives in ManzuoApp.app.curMovieTicketIndex (0 cinemas, 1 movies) and is shared by the listeners,
 * threads and handlers. A location result delivered to apsHandler supplies the coordinates used to
 * sort cinemas and to show distances, and the first result rebuilds the cinema list.
 */
package www.manzuo.com;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.amap.mapapi.map.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import www.manzuo.com.mine.adapter.MovieAdapter;
import www.manzuo.com.mine.domain.ApsLocation;
import www.manzuo.com.mine.domain.CinemaInfo;
import www.manzuo.com.mine.domain.MovieInfo;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.model.LoginParam;
import www.manzuo.com.mine.thread.ApsGetLocation;
import www.manzuo.com.mine.utils.ComparatorInfoByDistance;
import www.manzuo.com.mine.utils.Distance;
import www.manzuo.com.mine.widget.BuyProgressDialog;
import www.manzuo.com.mine.widget.ViewPagerIndicator;

// 电影票列表
public class MovieTicketActivity extends AutoMapActivity
{
	/**
	 * Message codes for the handlers: MSG_CHANGE_DATA is posted after a download,
	 * MSG_LOAD_CHANNEL_LOCALDATA after a cache load, MSG_TIMER hides the inner-message banner and
	 * MSG_INIT_FINISHED hides the load view.
	 */
	public static final int		MSG_CHANGE_DATA				= 1;	// 改变频道后数据
	public static final int		MSG_LOAD_PROMOTION_TYPE_DATA		= 2;
	public static final int		MSG_SPECIAL_CHANNEL_CHANGE_DATA	= 3;
	public static final int		MSG_TIMER						= 4;
	public static final int		MSG_LOAD_SPECIAL_CHANNEL_LOCALDATA	= 5;
	public static final int		MSG_LOAD_CHANNEL_LOCALDATA		= 6;
	public static final int		MSG_INIT_FINISHED				= 7;
	/**
	 * Handled by myHandler, which rebuilds the cinema list on the UI thread when it receives this
	 * code.
	 */
	protected static final int		RESETCINEMALIST					= 521;  // 重新设置影院列表
	private ApsGetLocation   apsGetLocation  = null;
	/**
	 * Orders the nearby-cinema section; setParams is called with the current coordinates right
	 * before every sort.
	 */
	private ComparatorInfoByDistance<CinemaInfo> cibd;
	private BuyProgressDialog		progressDialog						= null;
	/**
	 * Elapsed-realtime stamp taken when progressDialog is created; myHandler's timeout branch
	 * measures from it.
	 */
	private long					progressStartTick				= 0;
	private ImageView				backLayout						= null;					// 返回键
	private ImageButton				refreshButton					= null;					// 刷新
	// 内容
	private LinearLayout[]			tabContents						= null;
	private ListView[]				listViews						= null;
	private CinemaAdapter			cinemaAdapter					= null;					// 影院列表
	private MovieAdapter			movieAdapter					= null;					// 电影列表
	// 放置影院和电影二个页面的容器
	private List<LinearLayout>		pagerViewContentList			= null;	
	private ViewPager				mViewPager						= null;
	private ImageView					toMapImageView					= null;					// 地图
	private ImageView					toListImageView					= null;					// 列表
	private FrameLayout				tabContentsLayout				= null;					// 内容界面
	private FrameLayout				mapFrameLayout					= null;					// 地图
	private ImageView					lastImageView					= null;					// 向左
	private ImageView					nextImageView					= null;					// 向右
	private LinearLayout				productTitleLayout				= null;					// 商品或产品
	private LinearLayout				upLinearLayout					= null;					// 上面
	/**
	 * Always kept within 0..size-1 of getCinemaData() by the previous/next arrows, and reset to 0
	 * whenever the map is rebuilt or a refresh starts.
	 */
	private int						movieTicketIndex				= 0;				// 地图上当前影院序号
	private RelativeLayout 			titleLinear						= null;	// 标题栏
	private ImageView					msgViews						= null;					// 系统消息图
	private ImageButton				msgButtons						= null;					// 关闭系统消息按钮
	private FrameLayout				msgLayouts						= null;					// 放置系统消息的layout
	public boolean					refreshData						= false;				// 是否刷新数据
	/**
	 * True while the list is showing. Opening the map sets it false, so the back key first returns
	 * to the list instead of leaving the activity.
	 */
	private boolean					backModel						= true;
	private MapView					mMapView						= null;		// 地图显示
	private MapController			mMapController					= null;		// 地图控制
	private MyLocationOverlay		mLocationOverlay				= null;		// 我的位置
	/**
	 * Single shared marker for every cinema pin; its bounds are set once in creatMapSubView.
	 */
	private Drawable[]				marker							= new Drawable[1];
	/**
	 * Cinema index whose pin is labelled and centred. It only follows movieTicketIndex when the
	 * chosen cinema has a geo string, so it can lag behind the title bar.
	 */
	private int						curMapIndex						= 0;					// 当前地图的序号
	Boolean							refresh							= false;
	/**
	 * Stretchable label background drawn behind the selected pin's name in OverItemT.draw.
	 */
	private NinePatchDrawable		patchy							= null;
	private Toast					toast							= null;
	private LinearLayout				loadLinearLayout				= null;
	/**
	 * Rebuilt from ManzuoApp's recent cinema ids. Its size also tells CinemaAdapter where the
	 * second section header sits.
	 */
	private List<CinemaInfo>		recentCinemaList 				= null;  // 最近看过的几个电影院
	/**
	 * False until a location result has been applied. Only that first result overwrites the
	 * coordinates and rebuilds the list; later results are only passed to ManzuoApp.
	 */
	private boolean					locationFlag 					= false;
	/**
	 * Both stay 0 until the first fix arrives, so sorting and distance text use 0,0 before then.
	 */
	private double 					geoLatitude 					= 0; // 当前位置的纬度
	private double 					geoLongitude 					= 0; // 当前位置的经度
	private Geocoder    			coder							= null;
	/**
	 * Set the first time each page's list is built. They let onChannelChanged skip reloading, and
	 * they choose between the full load view and the progress dialog.
	 */
	private boolean					isMovieInitialized 				= false;
	private boolean					isCinemaInitialized 			= false;
	private View 					currentLocationLayout			= null; // 当前地址的头部
	private TextView				currentLocation					= null; // 当前地址
	/**
	 * Set after a cinema row tap edits the recent section in place. The next onChannelChanged for
	 * page 0 then only calls notifyDataSetChanged.
	 */
	private boolean 				refreshFlag 					= false; // 刷新cinema的adapter
	private TextView 				cinema 							= null;
	private TextView 				movie 							= null;

	/** Called when the activity is closed. */
	@Override
	protected void onDestroy()
	{
		// Cancel the toast and timerLoad before the activity goes, so neither is left running
		// against it.
		if (toast != null)
		{
			toast.cancel();
			toast = null;
		}
		if (timerLoad != null)
		{
			timerLoad.cancel();
			timerLoad = null;
		}
		closeTimer();
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Location tracking stops both on the map overlay and in the separate ApsGetLocation
		// lookup while the activity is paused.
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		disableMyLocation();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// Failures enabling the overlay are swallowed so the rest of onResume still runs.
		try
		{
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.enableCompass();
		}
		catch (Exception e)
		{
		}
		enableMyLocation();
		// Reapplies the page stored in ManzuoApp, which onNewIntent may have changed. Because
		// index equals curMovieTicketIndex here, onChannelChanged reloads only an uninitialized
		// page, or just notifies the cinema adapter when refreshFlag is set.
		mViewPager.setCurrentItem(ManzuoApp.app.curMovieTicketIndex);
		selectTab(ManzuoApp.app.curMovieTicketIndex,true);
		super.onResume();
	}
	
	/**
	 * Returns false for every event, so the MapView still handles panning and zooming itself.
	 */
	OnTouchListener	mapTouchListener	= new OnTouchListener()
										{

											@Override
											public boolean onTouch(View v, MotionEvent event)
											{
												final int curAction = event.getAction();
												switch (curAction)
												{
												case MotionEvent.ACTION_DOWN:
												{
													break;
												}
												case MotionEvent.ACTION_MOVE:
												{
													break;
												}
												}
												return false;
											}
										};
	/**
	 * Read from the launching intent. When true, both the back button and the back key open
	 * IndexActivity before finishing.
	 */
	private boolean					isTopFromService	= false;									// 是否是从首页跳转过来

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.movie_ticket);
		// 始终隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Handles the inherited timer messages: what 0 drives onTimer and MSG_TIMER hides the
		// inner-message banner. Both are ignored once the activity is destroyed.
		timerHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (!isDestroyed())
				{
					switch (msg.what)
					{
						case 0:
						{
							onTimer();
							break;
						}
						case MSG_TIMER:
						{
							closeTimer();
							if (msgLayouts != null)
							{
								msgLayouts.setVisibility(View.INVISIBLE);
							}
							break;
						}
					}
				}
			}
		};
		// Distance has to be initialised before any cinema row asks it for distance text.
		Distance.instance().init(getApplicationContext());
		Intent intent = getIntent();
		isTopFromService = intent.getBooleanExtra("isTopFromService", false);
		loadLinearLayout = (LinearLayout) this.findViewById(R.id.loadLinearLayout);
		// The full-screen load view starts hidden, and the map button stays unclickable until
		// hideLoadView runs.
		loadLinearLayout.setVisibility(View.GONE);
		loadImageView = (ImageView) this.findViewById(R.id.loadimageview);
		toMapImageView = (ImageView) this.findViewById(R.id.tomap);
		toMapImageView.setClickable(false);
		tabContentsLayout = (FrameLayout) this.findViewById(R.id.tabContents);
		tabContentsLayout.setVisibility(View.VISIBLE);
		mapFrameLayout = (FrameLayout) this.findViewById(R.id.mapFrameLayout);
		mapFrameLayout.setVisibility(View.INVISIBLE);
		titleLinear = (RelativeLayout) this.findViewById(R.id.title);
		toListImageView = (ImageView) this.findViewById(R.id.tolist);
		lastImageView = (ImageView) this.findViewById(R.id.lastImageView);
		nextImageView = (ImageView) this.findViewById(R.id.nextImageView);
		msgLayouts = (FrameLayout) this.findViewById(R.id.product_list_layout_msg);
		msgViews = (ImageView) this.findViewById(R.id.product_list_msg);
		msgButtons = (ImageButton) this.findViewById(R.id.product_list_d);
		// The banner stays invisible until showInnerMsg finds a bitmap to show.
		msgLayouts.setVisibility(View.INVISIBLE);
		// 显示地图
		mMapView = (MapView) findViewById(R.id.product_list_map_view);
		mMapView.setBuiltInZoomControls(true); // 启用内置的缩放控件
		mMapController = mMapView.getController();
		mMapController.setZoom(12); // 为地图设置缩放级别
		// 创建一个MyLocationOverlay的对象将其加入到MapView里面。
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.setOnTouchListener(mapTouchListener);
		currentLocationLayout = findViewById(R.id.current_location_layout);
		currentLocation= (TextView) findViewById(R.id.current_location);
		ImageView refreshLocation = (ImageView) findViewById(R.id.refresh_location);
		refreshLocation.setOnClickListener(new OnClickListener() { // 刷新位置
			@Override
			public void onClick(View v) 
			{
				// Clearing the flag and coordinates lets the next location result be applied
				// again. The list is rebuilt at once with 0,0 coordinates, then the lookup is
				// restarted.
				locationFlag = false;
				geoLatitude = 0;
				geoLongitude = 0;
				resetCinemaList();
				disableMyLocation();				
				enableMyLocation();
			}
		});
		recentCinemaList = new ArrayList<CinemaInfo>();
		createView();
		String mapKey = getResources().getString(R.string.maps_api_key);
		coder = new Geocoder(this, mapKey);
		cibd = new ComparatorInfoByDistance<CinemaInfo>();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// The intent must carry extras. The stored page is applied to the pager by onResume, which
		// runs after a new intent is delivered.
		ManzuoApp.app.curMovieTicketIndex = intent.getExtras().getInt("movie_ticket_index");
		super.onNewIntent(intent);
	}
	
	private void createView()
	{
		// Back finishes this activity, first starting IndexActivity when opened with
		// isTopFromService.
		backLayout = (ImageView) findViewById(R.id.back);
		backLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isTopFromService)
				{
					Intent intent = new Intent(MovieTicketActivity.this, IndexActivity.class);
					startActivity(intent);
				}
				MovieTicketActivity.this.finish();
			}
		});
		refreshButton = (ImageButton) findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				refreshData();
			}
		});
		// 显示地图
		toMapImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Switch to map mode: hide the list, location bar and title, then show the first
				// cinema and rebuild every pin.
				backModel = false;
				mapFrameLayout.setVisibility(View.VISIBLE);
				tabContentsLayout.setVisibility(View.INVISIBLE);
				currentLocationLayout.setVisibility(View.INVISIBLE);
				titleLinear.setVisibility(View.GONE);
				movieTicketIndex = 0;
				setMapCinemaContent(movieTicketIndex);
				showCinemaMap();
			}
		});
		createTabsAndContent();
		creatMapSubView();
		Bitmap bmpBack = BitmapFactory.decodeResource(this.getResources(), R.drawable.pin_text);
		// getNinePatchChunk supplies the stretch regions of the resource, which NinePatchDrawable
		// needs to widen the label without distorting its edges.
		byte[] chunk = bmpBack.getNinePatchChunk(); // 点九图的拉伸数据
		patchy = new NinePatchDrawable(bmpBack, chunk, new Rect(), null);
	}

	private void creatMapSubView()
	{
		// The map button only applies to cinemas, so it is hidden when the activity opens on the
		// movie page.
		if (ManzuoApp.app.curMovieTicketIndex == 1)
		{
			toMapImageView.setVisibility(View.GONE);
		}
		toListImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Leaving the map also cancels any "no coordinates" toast still on screen.
				if (toast != null)
				{
					toast.cancel();
					toast = null;
				}
				mapFrameLayout.setVisibility(View.GONE);
				tabContentsLayout.setVisibility(View.VISIBLE);
				currentLocationLayout.setVisibility(View.VISIBLE);
				titleLinear.setVisibility(View.VISIBLE);
				backModel = true;
			}
		});

		lastImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				List<CinemaInfo> cinemaList = ManzuoApp.app.getCinemaData();
				// At index 0 nothing happens; otherwise, e.g., 3 becomes 2. A cinema without a geo
				// string keeps the old curMapIndex and shows a toast, so centerMap re-centres on
				// the last cinema that had coordinates.
				if (movieTicketIndex > 0)
				{
					movieTicketIndex--;
					setMapCinemaContent(movieTicketIndex);
					CinemaInfo cinema = cinemaList.get(movieTicketIndex);
					if (cinema != null && cinema.getGeo().length() > 0)
					{
						curMapIndex = movieTicketIndex;
					}
					else
					{
						showTost();
					}
					centerMap();
				}
			}
		});
		nextImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				List<CinemaInfo> cinemaList = ManzuoApp.app.getCinemaData();
				// Stops at size-1, e.g. index 4 for 5 cinemas. Cinemas without coordinates are
				// handled the same way as by the previous arrow.
				if (movieTicketIndex < cinemaList.size() - 1)
				{
					movieTicketIndex++;
					setMapCinemaContent(movieTicketIndex);
					CinemaInfo cinema = cinemaList.get(movieTicketIndex);
					if (cinema != null && cinema.getGeo().length() > 0)
					{
						curMapIndex = movieTicketIndex;
					}
					else
					{
						showTost();
					}
					centerMap();
				}
			}
		});
		// One marker drawable with bounds set from its intrinsic size; every OverItemT reuses it.
		marker[0] = getResources().getDrawable(R.drawable.pin_type6);
		marker[0].setBounds(0, 0, marker[0].getIntrinsicWidth(), marker[0].getIntrinsicHeight());
		// 显示我的位置
		View myLocationView = findViewById(R.id.myLocation);
		myLocationView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mMapController != null && mLocationOverlay != null)
				{
					// getMyLocation is null until the overlay has a fix; in that case the tap does
					// nothing.
					if (mLocationOverlay.getMyLocation() != null)
					{
						mMapController.animateTo(mLocationOverlay.getMyLocation());
					}
				}
			}
		});
		// Initial map state: first cinema in the title bar and all pins built, even though the map
		// is still hidden.
		movieTicketIndex = 0;
		setMapCinemaContent(movieTicketIndex);
		showCinemaMap();
	}

	private void showTost()
	{

		// Uses the instance of this activity registered in ManzuoApp as the toast context. It
		// replaces any toast still showing, so repeated taps do not queue them.
		Activity productListActivity = ManzuoApp.app.getActivity(MovieTicketActivity.class);
		if (toast != null)
		{
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(productListActivity, "没有地图坐标信息", Toast.LENGTH_SHORT);
		toast.show();

	}

	/**
	 * Fills the map title bar for index, which must be within 0..size-1 of getCinemaData(). The
	 * counter reads index+1 over size, e.g. index 2 of 7 cinemas shows 3/7. Both clickable areas
	 * carry the CinemaInfo as a tag, so their listeners open its detail without looking the index
	 * up again.
	 */
	public void setMapCinemaContent(int index)
	{
		List<CinemaInfo> cinemaList = ManzuoApp.app.getCinemaData();
		if (cinemaList == null || cinemaList.size() == 0)
		{
			// 无数据显示
			TextView productContentIndexTextView = (TextView) findViewById(R.id.productContentIndex);
			productContentIndexTextView.setText("");
			TextView productTitleTextView = (TextView) findViewById(R.id.productTitle);
			productTitleTextView.setText("");
		}
		else
		{
			// 显示内容
			TextView productTitleTextView = (TextView) findViewById(R.id.productTitle);
			productTitleTextView.setText(cinemaList.get(index).getName());
			TextView productContentIndexTextView = (TextView) findViewById(R.id.productContentIndex);
			productContentIndexTextView.setText(String.valueOf(index + 1) + "/" + cinemaList.size());
			upLinearLayout = (LinearLayout) findViewById(R.id.upLayout);
			upLinearLayout.setTag(cinemaList.get(index));
			upLinearLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showCinemaDetail((CinemaInfo) v.getTag());
				}
			});
			productTitleLayout = (LinearLayout) findViewById(R.id.productTitleLayout);
			productTitleLayout.setTag(cinemaList.get(index));
			productTitleLayout.setVisibility(View.VISIBLE);
			productTitleLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showCinemaDetail((CinemaInfo) v.getTag());
				}
			});

		}
	}

	private void createTabsAndContent()
	{
		createTabContents();
	}

	private void initViewPagerViews() 
	{
		// Two page layouts inflated once: position 0 for cinemas and 1 for movies.
		// ViewPagerAdapter and the reset methods address them by those positions.
		pagerViewContentList = new ArrayList<LinearLayout>();
		LayoutInflater mInflater = LayoutInflater.from(this);
		for (int i = 0 ;i <2; i++)
		{
			LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.product_list_normal,null);
			pagerViewContentList.add(layout);
		}
	}
	
	private void setCinemaAndTicketButton()
	{
	    // Highlights the tab of the current page: blue text and the selected background on the
	    // active tab, grey text and the plain background on the other.
	    switch(ManzuoApp.app.curMovieTicketIndex)
	    {
	        case 0:
	        {
	            cinema.setTextColor(0xFF187EC4);
	            movie.setTextColor(0xFF999999);
	        	cinema.setBackgroundResource(R.drawable.tab_bg_sel);
	        	movie.setBackgroundResource(R.drawable.tab_bg);
	            break;
	        }
	        case 1:
	        {
	            cinema.setTextColor(0xFF999999);
	            movie.setTextColor(0xFF187EC4);
	        	cinema.setBackgroundResource(R.drawable.tab_bg);
	        	movie.setBackgroundResource(R.drawable.tab_bg_sel);
	            break;
	        }
	    }
	}
	
	private void createTabContents()
	{
		LayoutInflater mInflater = this.getLayoutInflater();
		final int channelSize = 1;
		// A single tab content container holds the pager whose two pages are the cinema and movie
		// lists.
		tabContents = new LinearLayout[channelSize];

		// 影院、电影界面
		LinearLayout specialLayout = (LinearLayout) mInflater.inflate(R.layout.movie_ticket_list_special, null);
		initViewPagerViews();
		mViewPager = (ViewPager)specialLayout.findViewById(R.id.product_list_viewpager);
        ViewPagerAdapter mPagerAdapter = new ViewPagerAdapter();     
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new OnPageChangeListener()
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
			    // Records the new page globally and hides the map button on the movie page. It
			    // then resets the map to the first cinema and loads the page's data if needed.
			    ManzuoApp.app.curMovieTicketIndex = position;
			    if (ManzuoApp.app.curMovieTicketIndex == 1)
			    {
			    	toMapImageView.setVisibility(View.GONE);
			    }
			    else
			    {
			    	toMapImageView.setVisibility(View.VISIBLE);
			    }
			    movieTicketIndex = 0;
				setMapCinemaContent(movieTicketIndex);
				showCinemaMap();
				selectTab(ManzuoApp.app.curMovieTicketIndex,false);
				setCinemaAndTicketButton();
				mViewPager.setCurrentItem(ManzuoApp.app.curMovieTicketIndex);
			}

		});
		cinema = (TextView)specialLayout.findViewById(R.id.cinema);
		movie = (TextView)specialLayout.findViewById(R.id.movie);
		setCinemaAndTicketButton();
		cinema.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Tab taps only move the pager; onPageSelected performs the rest of the switch.
            	ManzuoApp.app.curMovieTicketIndex = 0;
            	mViewPager.setCurrentItem(ManzuoApp.app.curMovieTicketIndex);
            }
        });
		movie.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ManzuoApp.app.curMovieTicketIndex = 1;
                mViewPager.setCurrentItem(ManzuoApp.app.curMovieTicketIndex);
            }
        });
		// Slots 0 and 1 are filled when each page's list is first built; returnTop finds null
		// until then.
		listViews = new ListView[2];
		tabContentsLayout.addView(specialLayout);
		tabContents[0] = specialLayout;
	}

	private void selectTab(int index, boolean isFirst)
	{
		onChannelChanged(index, isFirst);
	}
	
	/**
	 * Builds the list for the current page and marks it initialized, so later switches to that
	 * page skip reloading. Does nothing before the pager pages exist.
	 */
	private void resetMovieTicketList() // 初始化列表的数据
	{
		if (pagerViewContentList != null)
		{
			if (ManzuoApp.app.curMovieTicketIndex == 0)
			{
				isCinemaInitialized = true;
				resetCinemaList();
			}
			else if (ManzuoApp.app.curMovieTicketIndex == 1)
			{
				isMovieInitialized = true;
				resetMovieList();
			}
		}
	}
	
	/**
	 * Rebuilds the adapter rows in this order: header, recent cinemas, header, all cinemas in cibd
	 * order, trailing blank. With 2 recents and 3 cinemas that makes 8 rows: headers at 0 and 3,
	 * cinemas at 1-2 and 4-6, blank at 7. CinemaAdapter.getView relies on exactly this layout.
	 */
	private void resetCinemaList()
	{
		recentCinemaList.clear();
		LinkedList<String> recentCinemas = ManzuoApp.app.getRecentCinema();
		if (recentCinemas != null && recentCinemas.size() > 0)
		{
			for (String cid : recentCinemas)
			{
				// Recent ids for which getCinema finds nothing are dropped.
				CinemaInfo ci = ManzuoApp.app.getCinema(cid);
				if (ci != null)
				{
					recentCinemaList.add(ci);
				}
			}
		}
		
		cinemaAdapter = new CinemaAdapter(MovieTicketActivity.this);
		List<CinemaInfo> totalData = new ArrayList<CinemaInfo>();
		if (recentCinemaList != null && recentCinemaList.size() > 0)
		{
			totalData.add(new CinemaInfo()); // 分割线
			totalData.addAll(recentCinemaList); // 最近看过的cinemaList
		}
		List<CinemaInfo> cinemaList = ManzuoApp.app.getCinemaData(); 
		if ( cinemaList!= null && cinemaList.size() > 0)
		{
			totalData.add(new CinemaInfo()); // 分割线
			// Sorting uses the current coordinates, which are 0,0 before the first fix.
			// Collections.sort reorders the returned list in place.
			cibd.setParams(geoLatitude, geoLongitude);
			Collections.sort(cinemaList, cibd);
			// Map pins hold indices into this list, so an open map is rebuilt after it is reordered.
			if (!backModel)
			{
				movieTicketIndex = 0;
				setMapCinemaContent(movieTicketIndex);
				showCinemaMap();
			}
			totalData.addAll(cinemaList);
		}
		// Always appended, so the last row is the spacer even when there are no cinemas; with no
		// data at all the list is just that one row.
		totalData.add(new CinemaInfo()); // 分割线
		// 影院列表
		LinearLayout curLayout = pagerViewContentList.get(0);
		ListView curListView = (ListView) curLayout.findViewById(R.id.product_list_normal_list);
		listViews[0] = curListView;
		curListView.setAdapter(cinemaAdapter);
		cinemaAdapter.setDataList(totalData);
		ImageView noDataImageView = (ImageView) curLayout.findViewById(R.id.noDataListBack);
		// The empty-state image depends only on the full cinema list, not on the recent cinemas.
		if (cinemaList != null && cinemaList.size() > 0)
		{
			noDataImageView.setVisibility(View.GONE);
		}
		else
		{
			noDataImageView.setVisibility(View.VISIBLE);
		}
	}

	private void resetMovieList() // 初始化电影列表的数据
	{
		// A fresh MovieAdapter is made on every rebuild; a row tap opens the detail of the item
		// the adapter returns for that position.
		movieAdapter = new MovieAdapter(MovieTicketActivity.this);
		List<MovieInfo> movieList = ManzuoApp.app.getMovieData();
		// 电影列表
		LinearLayout curLayout = pagerViewContentList.get(1);
		ListView curListView = (ListView) curLayout.findViewById(R.id.product_list_normal_list);
		curListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{  
            @Override   
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {  
            	MovieInfo movieInfo = (MovieInfo) parent.getAdapter().getItem(position);
            	showMovieDetail(movieInfo);
            }  
		});
		listViews[1] = curListView;
		curListView.setAdapter(movieAdapter);
		movieAdapter.setList(movieList);
		ImageView noDataImageView = (ImageView) curLayout.findViewById(R.id.noDataListBack);
		if (movieList != null && movieList.size() > 0)
		{
			noDataImageView.setVisibility(View.GONE);
		}
		else
		{
			noDataImageView.setVisibility(View.VISIBLE);
		}
		// 当前位置的layout隐藏掉
		currentLocationLayout.setVisibility(View.GONE);
	}

	private void showCinemaListItemView(View convertView, int position, List<CinemaInfo> myData)
	{
		// The row's tag is set by getView before this call, and the click handler below reads the
		// cinema back from it.
		final CinemaInfo cinema = myData.get(position);
		TextView cinemaName = (TextView) convertView.findViewById(R.id.cinema_name);
		cinemaName.setText(cinema.getName());
		ImageView park = (ImageView) convertView.findViewById(R.id.cinema_park_indicator);
		park.setVisibility(View.GONE);
		ImageView threeDIndicator = (ImageView) convertView.findViewById(R.id.cinema_3d_indicator);
		threeDIndicator.setVisibility(View.GONE);
		ImageView imaxIndicator = (ImageView) convertView.findViewById(R.id.cinema_imax_indicator);
		imaxIndicator.setVisibility(View.GONE);
		TextView priceManzuo = (TextView) convertView.findViewById(R.id.manzuo_ticket_price);
		priceManzuo.setText(getText(R.string.money_tag) + cinema.getPriceOff());
		TextPaint textPaint = priceManzuo.getPaint();
		textPaint.setFakeBoldText(true);
		TextView priceRaw = (TextView) convertView.findViewById(R.id.ticket_price);
		String priceRawText = getText(R.string.ticket_price_tag) + cinema.getPrice() + getText(R.string.money_unit);
		SpannableStringBuilder ss = new SpannableStringBuilder(priceRawText);
		ForegroundColorSpan span = new ForegroundColorSpan(0xFF999999);
		ss.setSpan(span, 0, priceRawText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		StrikethroughSpan strikethrough = new StrikethroughSpan();
		ss.setSpan(strikethrough, 5, priceRawText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceRaw.setText(ss);
		TextView cinemaDistance = (TextView) convertView.findViewById(R.id.cinema_distance);
		cinemaDistance.setTextColor(Color.GRAY);
		// Distance text comes from the cinema's geo string and the current coordinates.
		cinemaDistance.setText(Distance.instance().getDistanceText(cinema.getGeo(), geoLatitude, geoLongitude));
		convertView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CinemaInfo ci = (CinemaInfo)v.getTag();
				// Removes the old recent block (one header plus nOldSize rows) from the front of
				// the adapter's list, then inserts the rebuilt recent block in its place, leaving
				// the nearby section untouched. Example: with 2 old recents rows 0-2 are removed;
				// if there are now 3 recents, a header and 3 rows are inserted at 0-3.
				int nOldSize = recentCinemaList.size();
				List<CinemaInfo> totalData = cinemaAdapter.getDataList();
				if (nOldSize > 0)
				{
					for (int i = 0; i < (nOldSize + 1); i++)
					{
						totalData.remove(0);
					}
				}
				ManzuoApp.app.setRecentCinema(ci.getCid());
				ManzuoApp.app.saveRecentCinema();
				recentCinemaList.clear();
				LinkedList<String> recentCinemas = ManzuoApp.app.getRecentCinema();
				if (recentCinemas != null && recentCinemas.size() > 0)
				{
					for (String cid : recentCinemas)
					{
						CinemaInfo ciRecent = ManzuoApp.app.getCinema(cid);
						if (ciRecent != null)
						{
							recentCinemaList.add(ciRecent);
						}
					}
				}
				if (recentCinemaList != null && recentCinemaList.size() > 0)
				{
					totalData.add(0, new CinemaInfo()); // 分割线
					totalData.addAll(1, recentCinemaList); // 最近看过的cinemaList
				}
				// The adapter is notified at once. refreshFlag also makes onChannelChanged call
				// notifyDataSetChanged when this activity resumes.
				cinemaAdapter.notifyDataSetChanged();
				refreshFlag = true;
				showCinemaDetail(ci);
			}
		});
	}

	void onBuy(Product product)
	{
		// Null is ignored. Otherwise the product is stored globally, then DealActivity opens with
		// it as a serializable extra if logged on; if not, the login screen is shown with a
		// LoginParam of type 1.
		if (product != null)
		{
			ManzuoApp.app.curProduct = product;
			if (ManzuoApp.app.isAccountLogon())
			{
				Intent intent = new Intent(this, DealActivity.class);
				try
				{
					Bundle bundle = new Bundle();
					bundle.putSerializable("product", product);
					intent.putExtras(bundle);
				}
				catch (Exception e)
				{
				}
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

	private void showCinemaDetail(CinemaInfo cinema)
	{
		// Cinema detail is keyed by cid; a null cinema opens nothing.
		if (cinema != null)
		{
			Intent intent = new Intent(MovieTicketActivity.this, CinemaDescActivity.class);
			intent.putExtra("cid", cinema.getCid());
			startActivity(intent);
		}
	}

	private void showMovieDetail(MovieInfo movie)
	{
		// 显示电影详情
		if (movie != null)
		{
			Intent intent = new Intent(MovieTicketActivity.this, MovieDescActivity.class);
			intent.putExtra("mid", movie.getMid());
			startActivity(intent);
		}
	}

	private void showProgressDialog()
	{
		// The cinema or movie label for the message follows the current page; any other page value
		// shows no dialog.
		if (ManzuoApp.app.curMovieTicketIndex == 0)
		{
			showProgressDialog(getText(R.string.cinema).toString());
		}
		else if (ManzuoApp.app.curMovieTicketIndex == 1)
		{
			showProgressDialog(getText(R.string.movie).toString());
		}
	}

	private void showProgressDialog(String cinemaOrMovie)
	{
		// Only one dialog exists at a time, and a call while one is open is ignored. The message
		// is formatted with the city name and label when a city is set; otherwise the raw string
		// is used. myHandler's timeout branch dismisses the dialog once 10 seconds have passed
		// since progressStartTick.
		if (progressDialog == null)
		{
			String msg;
			if (ManzuoApp.app.userInfo.getCity() != null)
			{
				msg = String.format(getResources().getString(R.string.get_movie_ticket_ing),
						ManzuoApp.app.userInfo.getCity().getName(), cinemaOrMovie);
			}
			else
			{
				msg = getResources().getString(R.string.get_movie_ticket_ing);
			}
			progressStartTick = SystemClock.elapsedRealtime();
			progressDialog = ManzuoApp.showBuyProgressDialog(MovieTicketActivity.this, msg, myHandler);
		}
	}

	private void refreshData()
	{
		// Both branches stop when there is no network. The toast is short when this activity is
		// registered in ManzuoApp, and a long no_net toast otherwise.
		if (ManzuoApp.app.getActivity(MovieTicketActivity.class) != null)
		{
			if (!ManzuoApp.app.isNetWorkAvailable())
			{
				Toast.makeText(MovieTicketActivity.this, getString(R.string.try_connect), Toast.LENGTH_SHORT).show();
				return;
			}

		}
		else
		{
			if (!ManzuoApp.app.isNetWorkAvailable())
			{
				Toast toast = Toast.makeText(MovieTicketActivity.this, R.string.no_net, Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}
		// Shows the waiting UI and starts a download; MSG_CHANGE_DATA later rebuilds the list.
		showWaitingProcessDialog();
		movieTicketIndex = 0;
		new GetDataOnChangeChannelThread().start();
	}

	private void returnTop()
	{
		ListView currentListView = null;
		// Scrolls the current page's list to the top; nothing happens before that page's list has
		// been built.
		final int channelIndex = ManzuoApp.app.curMovieTicketIndex;
		if (listViews != null)
		{
			currentListView = listViews[channelIndex];
		}
		if (currentListView != null)
		{
			currentListView.setSelection(0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Item ids match those added in onCreateOptionsMenu: 0 refresh, 1 top, 2 main, 3 dial the
		// service number, 4 settings.
		switch (item.getItemId())
		{
			case 0:
			{
				refreshData();
				break;
			}
			case 1:
			{
				returnTop();
				break;
			}
			case 2:
			{
				ManzuoApp.app.closeChildActivity();
				break;
			}
			case 3:
			{
				// 服务
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ManzuoApp.app.SERVICE_PHONE_NUMBER));
				startActivity(callIntent);
				break;
			}
			case 4:
			{
				// setting
				Intent intent = new Intent(this, MoreActivity.class);
				startActivity(intent);
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 0, 0, R.string.refresh).setIcon(R.drawable.refresh);
		menu.add(0, 1, 0, R.string.back_top).setIcon(R.drawable.top);
		menu.add(0, 2, 0, R.string.back_main).setIcon(R.drawable.main);
		menu.add(0, 3, 0, R.string.service).setIcon(R.drawable.service);
		menu.add(0, 4, 0, R.string.setting).setIcon(R.drawable.setting_img);
		return true;
	}

	public void showInnerMsg()
	{
		// Nothing is shown without ManzuoApp's bitmap. Tapping the image opens InnerMsgActivity,
		// and closing it hides the banner and sets bCloseInnerMsg. setTimer is then called;
		// timerHandler's MSG_TIMER case is what hides the banner.
		if (ManzuoApp.app.bmInnerMsg != null)
		{
			msgLayouts.setVisibility(View.VISIBLE);
			msgViews.setImageBitmap(ManzuoApp.app.bmInnerMsg);
			msgViews.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setClass(MovieTicketActivity.this, InnerMsgActivity.class);
					startActivity(intent);
				}
			});
			msgButtons.setOnClickListener(new OnClickListener()// 关闭按钮点击
					{
						@Override
						public void onClick(View v)
						{
							msgLayouts.setVisibility(View.INVISIBLE);
							ManzuoApp.app.bCloseInnerMsg = true;
						}
					});
			setTimer();
		}
	}

	public void onChannelChanged(final int index, boolean isFirst)
	{
		// The location bar only applies to the cinema page.
		if (index == 0 )
		{
			currentLocationLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			// 电影页面隐藏当前位置的layout
			currentLocationLayout.setVisibility(View.GONE);
		}
		// When index is already the current page: a pending refreshFlag on page 0 only notifies
		// the adapter, and an initialized page returns unchanged.
		if (index == ManzuoApp.app.curMovieTicketIndex)
		{
			if (index == 0 && refreshFlag)
			{
				cinemaAdapter.notifyDataSetChanged();
				refreshFlag = false;
				return;
			}
			if (isCinemaInitialized && index == 0)
			{
				return;
			}
			if (isMovieInitialized && index == 1)
			{
				return;
			}
		}
		// Set before the checks below, since needLoadCacheData, needDownloadData and the threads
		// all read the global index.
		ManzuoApp.app.curMovieTicketIndex = index;
		// Empty data means the cache is read on a thread first, and stale data means a download.
		// Fresh data is rebuilt directly.
		if (needLoadCacheData())
		{
			// 首先尝试读取缓存数据
			showWaitingProcessDialog();
			new GetDataFromLocalThread(index).start();
		}
		else if (needDownloadData())
		{
			showWaitingProcessDialog();
			new GetDataOnChangeChannelThread().start();
		}
		else
		{
			resetMovieTicketList();
		}
	}

	public void showCinemaMap()
	{
		// Overlay 0 is always the location overlay. Then one OverItemT is added per cinema with
		// valid coordinates, from the last index down to 0.
		curMapIndex = 0;
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(mLocationOverlay);
		List<CinemaInfo> cinemaList = ManzuoApp.app.getCinemaData();
		if (cinemaList != null && cinemaList.size() != 0)
		{
			int i = cinemaList.size() - 1;
			while (i >= 0)
			{
				CinemaInfo cinema = cinemaList.get(i);
				Drawable markerItem = marker[0];
				// 设置移动位置
				double lat = 0;
				double lon = 0;
				try
				{
					// geo is "lat,lon" in degrees. Any other shape or an unparsable number leaves
					// 0, and that cinema gets no pin.
					String[] geoArray = cinema.getGeo().split(",");
					if (geoArray.length == 2)
					{
						lat = Double.parseDouble(geoArray[0]);
						lon = Double.parseDouble(geoArray[1]);
					}
				}
				catch (Exception e)
				{
				}
				// Only positive latitude and longitude get a pin.
				if (lat > 0 && lon > 0)
				{
					// GeoPoint takes microdegrees, e.g. 31.23 becomes 31230000.
					GeoPoint point = new GeoPoint((int) (1E6 * lat), (int) (1E6 * lon));
					mMapView.getOverlays().add(new OverItemT(i, markerItem, point, cinema.getName()));
				}
				i--;
			}
			// More than one overlay means at least one cinema pin; the last one added is the
			// lowest-index cinema with coordinates, and the map centres on it.
			if (mMapView.getOverlays().size() > 1)
			{
				OverItemT item = (OverItemT) mMapView.getOverlays().get(mMapView.getOverlays().size() - 1);
				mMapController.setCenter(item.pt);
			}
		}
	}

	private void onTapProduct(int index)
	{
		// Tapping a pin makes that cinema both the highlighted pin and the title-bar cinema.
		curMapIndex = index;
		movieTicketIndex = curMapIndex;
		setMapCinemaContent(movieTicketIndex);
		centerMap();
	}

	public int getMovieTicketIndex()
	{
		return movieTicketIndex;
	}

	/**
	 * 地图中心
	 */
	private void centerMap()
	{
		// Starts at 1 to skip the location overlay. The matching pin is removed and re-added at
		// the end so it draws above the others, then the map centres on it. If no pin matches,
		// nothing changes.
		if (mMapView.getOverlays().size() > 1)
		{
			for (int i = 1; i < mMapView.getOverlays().size(); i++)
			{
				OverItemT item = (OverItemT) mMapView.getOverlays().get(i);
				if (item.productIndex == curMapIndex)
				{
					mMapView.getOverlays().remove(item);
					mMapView.getOverlays().add(item);
					mMapController.setCenter(item.pt);
					break;
				}
			}
		}
	}

	/**
	 * One overlay per cinema, holding exactly one item. productIndex is the cinema's index in
	 * getCinemaData(); it is compared with curMapIndex for highlighting and passed on by onTap.
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem>
	{

		private List<OverlayItem>	GeoList	= new ArrayList<OverlayItem>();
		public int					productIndex;
		public GeoPoint				pt;
		private Drawable			marker;

		public OverItemT(int index, Drawable marker, GeoPoint pt, String text)
		{
			super(boundCenterBottom(marker));
			productIndex = index;
			this.pt = pt;
			this.marker = marker;
			GeoList.add(new OverlayItem(pt, text, ""));
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			// Only the selected cinema gets a label: the nine-patch sized to the title plus 5px
			// margins on each side and 28dp tall. Its left edge is the pin x plus the marker width
			// minus 32dp, and its top is one marker height above the pin. On a density-2 screen
			// with a 40px marker at x=200, left is 200+40-64=176.
			if (productIndex == curMapIndex)
			{
				Projection projection = mapView.getProjection(); // 世界到屏幕的投影类
				for (int index = size() - 1; index >= 0; index--)
				{ // 遍历GeoList
					OverlayItem overLayItem = getItem(index); // 得到要绘制的item
					String title = overLayItem.getTitle();
					Point point = projection.toPixels(overLayItem.getPoint(), null); // 转换为相对于MapView的屏幕坐标
					if (point != null && marker != null)
					{
						Paint paintText = new Paint();
						paintText.setAntiAlias(true);
						paintText.setTextSize(14);
						paintText.setColor(Color.WHITE);
						int textWidth = (int)paintText.measureText(title);
						FontMetrics textMetrics = paintText.getFontMetrics();
						int textHeight = (int)Math.abs(textMetrics.descent - textMetrics.ascent);
						int textBase = (int) Math.abs(textMetrics.ascent);
						Resources r = getResources();
						float scaleHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, r.getDisplayMetrics());
						int marginLeft = 5;
						int marginRight = 5;
						Point backPoint = new Point();
						float moveLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, r.getDisplayMetrics());
						backPoint.x = point.x + marker.getIntrinsicWidth() - (int) moveLeft;
						backPoint.y = point.y - marker.getIntrinsicHeight();
						Rect scaleRect = new Rect();
						scaleRect.left = backPoint.x;
						scaleRect.top = backPoint.y;
						scaleRect.right = scaleRect.left + marginLeft + textWidth + marginRight;
						scaleRect.bottom = scaleRect.top + (int)scaleHeight;
						patchy.setBounds(scaleRect);
						patchy.draw(canvas); // 在地图上画
						Point textPoint = new Point();
						textPoint.x = backPoint.x + marginLeft;
						// Centres the text vertically: top + (box height − text height)/2 +
						// |ascent|. With a box of 56, text height 16 and ascent −13 that is top +
						// 20 + 13.
						textPoint.y = backPoint.y + (int)((scaleHeight - textHeight) / 2f) + textBase;
						canvas.drawText(title, textPoint.x, textPoint.y, paintText);
					}
				}
			}
			// The marker is drawn after the label, without a shadow.
			super.draw(canvas, mapView, false);
			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(int index)
		{
			return GeoList.get(index);
		}

		@Override
		public int size()
		{
			return GeoList.size();
		}

		@Override
		protected boolean onTap(int index)
		{
			// Each overlay holds one item, so the tap index is always 0; productIndex identifies
			// the cinema instead.
			onTapProduct(productIndex);
			return true;

		}

		@Override
		public boolean onTap(GeoPoint point, MapView mapView)
		{
			return super.onTap(point, mapView);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first leaves map mode. From the list it opens IndexActivity when opened with
		// isTopFromService; otherwise default handling finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (!backModel)
			{
				if (toast != null)
				{
					toast.cancel();
					toast = null;
				}
				mapFrameLayout.setVisibility(View.GONE);
				tabContentsLayout.setVisibility(View.VISIBLE);
				titleLinear.setVisibility(View.VISIBLE);
		        currentLocationLayout.setVisibility(View.VISIBLE);
				backModel = true;
				return true;
			}
			if (isTopFromService)
			{
				Intent intent = new Intent(MovieTicketActivity.this, IndexActivity.class);
				startActivity(intent);
				this.finish();
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean needLoadCacheData()
	{
		// True when the current page has no data loaded, so the cache should be read first.
		if (ManzuoApp.app.curMovieTicketIndex == 0)
		{
			List<CinemaInfo> cinemaList = ManzuoApp.app.getCinemaData();
			if (cinemaList == null || cinemaList.size() == 0)
			{
				return true;
			}
		}
		else if (ManzuoApp.app.curMovieTicketIndex == 1)
		{
			List<MovieInfo> movieList = ManzuoApp.app.getMovieData();
			if (movieList == null || movieList.size() == 0)
			{
				return true;
			}
		}
		return false;
	}

	private boolean needDownloadData()
	{
		boolean bRet;
		// False without a user city per checkUserCity. Otherwise refreshCompareTime decides, using
		// the page's URL built from the city code.
		if (!ManzuoApp.app.checkUserCity())
		{
			bRet = false;
		}
		else
		{
			String url = "";
			if (ManzuoApp.app.curMovieTicketIndex == 0)
			{
				url = ManzuoApp.app.getCinemaUrl(ManzuoApp.app.userInfo.getCity().getCode());
			}
			else if (ManzuoApp.app.curMovieTicketIndex == 1)
			{
				url = ManzuoApp.app.getMovieUrl(ManzuoApp.app.userInfo.getCity().getCode());
			}
			bRet = ManzuoApp.app.refreshCompareTime(url);
		}
		return bRet;
	}

	/**
	 * Downloads the current page's data off the UI thread. The page index is read when run starts,
	 * so a switch made before then changes what is fetched. MSG_CHANGE_DATA follows 500 ms later
	 * to rebuild on the UI thread.
	 */
	class GetDataOnChangeChannelThread extends Thread
	{
		public GetDataOnChangeChannelThread()
		{
		}

		@Override
		public void run()
		{

			if (ManzuoApp.app.curMovieTicketIndex == 0)
			{
				ManzuoApp.app.downCinemaList();
			}
			else if (ManzuoApp.app.curMovieTicketIndex == 1)
			{
				ManzuoApp.app.downMovieList();
			}
			refreshData = true;
			myHandler.sendEmptyMessageDelayed(MSG_CHANGE_DATA, 500);
		}
	}

	/**
	 * Loads cached data for the page captured at construction. It then posts
	 * MSG_LOAD_CHANNEL_LOCALDATA after 500 ms, so myHandler can decide whether a download is still
	 * needed.
	 */
	class GetDataFromLocalThread extends Thread
	{
		private int	index;

		public GetDataFromLocalThread(int index)
		{
			this.index = index;
		}

		@Override
		public void run()
		{
			if (index == 0)
			{
				ManzuoApp.app.loadCinemaList();
			}
			else if (index == 1)
			{
				ManzuoApp.app.loadMovieList();
			}
			Message msg = new Message();
			msg.what = MSG_LOAD_CHANNEL_LOCALDATA;
			msg.obj = null;
			myHandler.sendMessageDelayed(msg, 500);
		}
	}

	public Handler	myHandler	= new Handler()
								{
									@Override
									public void handleMessage(Message msg)
									{
										// 进度框超时检查
										if (msg.what == -65535)
										{
											// The timeout check runs even after destroy. It closes
											// the dialog only once more than 10000 ms have passed
											// since it was shown.
											long dTick = SystemClock.elapsedRealtime() - progressStartTick;
											if (dTick > 10000 && progressDialog != null) // 10秒后关闭进度框
											{
												progressDialog.dismiss();
												progressDialog = null;
											}
											return;
										}
										if (isDestroyed())
										{
											return;
										}
										switch (msg.what)
										{
											case RESETCINEMALIST:
												resetCinemaList();
												break;
											case MSG_LOAD_CHANNEL_LOCALDATA:
												// After the cache load, stale data starts a download
												// and keeps the waiting UI up until MSG_CHANGE_DATA;
												// otherwise the list is built now.
												if (needDownloadData())
												{
													new GetDataOnChangeChannelThread().start();
												}
												else
												{
													hideWaitingProcessDialog();
													resetMovieTicketList();
												}
												break;
												
											case MSG_CHANGE_DATA:
												hideWaitingProcessDialog();
												resetMovieTicketList();
												// The no-network toast appears only when the page is
												// still empty after the download and the network is
												// down.
												boolean bShowNoData = false;
												if (ManzuoApp.app.curMovieTicketIndex == 0)
												{
													List<CinemaInfo> cinemaList = ManzuoApp.app.getCinemaData();
													if (cinemaList == null || cinemaList.size() == 0)
													{
														bShowNoData = true;
													}
												}
												else if (ManzuoApp.app.curMovieTicketIndex == 1)
												{
													List<MovieInfo> movieList = ManzuoApp.app.getMovieData();
													if (movieList == null || movieList.size() == 0)
													{
														bShowNoData = true;
													}
												}
												if (bShowNoData && !ManzuoApp.app.isNetWorkAvailable())
												{
													String errorMsg = getString(R.string.no_net);
													Toast toast = Toast.makeText(ManzuoApp.app, errorMsg,
															Toast.LENGTH_SHORT);
													toast.show();
												}
												ManzuoApp.app.showInnerMsg();
												break;
											case MSG_INIT_FINISHED:
												showMovieTicketView();
												hideLoadView();
												break;
										}
									}
								};

	@Override
	public void creatLoadView()
	{
		loadLinearLayout.setVisibility(View.VISIBLE);
		super.creatLoadView();
	}

	@Override
	public void hideLoadView()
	{
		super.hideLoadView();
		loadLinearLayout.setVisibility(View.GONE);
		// The map button becomes clickable only once the load view has been hidden.
		toMapImageView.setClickable(true);
	}

	private void showMovieTicketView()
	{
	}

	public  boolean enableMyLocation()
	{
		boolean result  = true;
		// Shows the loading text and starts a lookup whose result arrives at apsHandler. An
		// existing lookup object is reused; the method always returns true.
		showCurrentLocation(getResources().getString(R.string.gps_loading));
		if(apsGetLocation == null ){
			apsGetLocation = new ApsGetLocation(apsHandler,apsHandler.obtainMessage(),1,MovieTicketActivity.this);
		}
		apsGetLocation.start();	
		
		return result;
	}

	public void disableMyLocation()
	{
		if (apsGetLocation!= null)
		{
			// Stops and drops the lookup, so the next enableMyLocation creates a new one.
			apsGetLocation.stopGps();
			apsGetLocation = null;
		}
	}

	private void showWaitingProcessDialog() 
	{
		// A page's first load uses the full load view; later loads use the progress dialog.
		if (!isCinemaInitialized && ManzuoApp.app.curMovieTicketIndex == 0)
		{
			showLoadView();
		}
		else if (!isMovieInitialized && ManzuoApp.app.curMovieTicketIndex == 1)
		{
			showLoadView();
		}
		else
		{
			showProgressDialog();
		}
	}
	
	private void hideWaitingProcessDialog()
	{
		hideLoadView();
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * Message 125 carries the location result. The lookup reference is cleared and ManzuoApp
	 * always receives the position. Only the first result (locationFlag false) stores the
	 * coordinates, rebuilds the cinema list for sorting and distances, and shows the address.
	 */
	private Handler  apsHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 125: // 定位结果
                {
                    apsGetLocation = null;
                    ApsLocation apsLocation = (ApsLocation) msg.obj;
                    if (apsLocation != null)
                    {
                        ManzuoApp.app.onGpsLocation(apsLocation.getLatitude(), apsLocation.getLongitude());
                        if (!locationFlag) 
                        {
                        	geoLatitude  = apsLocation.getLatitude(); 
                            geoLongitude = apsLocation.getLongitude();
                        	locationFlag = true;
                            resetCinemaList();
                            showCurrentLocation(apsLocation.getAddress());
                        }
                    }
                    break;
                }
            }
        }
    };
    
	/**
	 * Serves the two prebuilt layouts. instantiateItem adds the existing layout and returns it as
	 * the key, destroyItem removes it, and isViewFromObject compares by identity. getTitle gives
	 * the cinema or movie label for the indicator.
	 */
	public class ViewPagerAdapter extends PagerAdapter implements ViewPagerIndicator.PageInfoProvider
	{

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager)container).removeView(pagerViewContentList.get(position));
		}

		@Override
		public void finishUpdate(View container)
		{
		}

		@Override
		public int getCount()
		{
			return pagerViewContentList.size();
		}
		
		@Override
	    public String getTitle(int pos) {
	        String name = "";
			if (pos == 0) 
			{
				name = MovieTicketActivity.this.getText(R.string.cinema).toString();
			} 
			else if (pos == 1) 
			{
				name = MovieTicketActivity.this.getText(R.string.movie).toString();
			}
	        return name;
	    }
	    
		@Override
		public Object instantiateItem(View container, int position)
		{
			LinearLayout layout = pagerViewContentList.get(position);
		    ((ViewPager) container).addView(layout, 0);
		    return layout;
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
	/**
	 * Adapter for the sectioned rows built by resetCinemaList. getDataList returns the same list,
	 * so the row click handler can edit it in place.
	 */
	public class CinemaAdapter extends BaseAdapter
	{

		private LayoutInflater		mInflater	= null;
		private List<CinemaInfo>			myData		= null;
		private MovieTicketActivity	mContext	= null;

		public CinemaAdapter(MovieTicketActivity context)
		{
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		public CinemaAdapter(MovieTicketActivity context, List<CinemaInfo> myData)
		{
			mContext = context;
			mInflater = LayoutInflater.from(context);
			this.myData = myData;
		}

		public void setDataList(List<CinemaInfo> myData)
		{
			this.myData = myData;
		}

		public List<CinemaInfo> getDataList()
		{
			return myData;
		}
		@Override
		public int getCount()
		{
			int nRet = 0;
			if (myData != null)
			{
				nRet = myData.size();
			}
			return nRet;
		}

		@Override
		public Object getItem(int arg0)
		{
			return myData.get(arg0);
		}

		@Override
		public long getItemId(int arg0)
		{
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			// The last row is always a blank 28dp spacer, never a cinema.
			if (position != myData.size() - 1)  // 不是最后一个看不见的
			{
				boolean isTitle = false; // 是title
				// Headers sit at 0 and at recent size+1 when there are recents (0 and 3 for two
				// recents), otherwise only at 0. The recent title is used only at 0 with recents;
				// every other header shows the nearby title.
				if (mContext.recentCinemaList != null && mContext.recentCinemaList.size() > 0)
				{
					if (position == 0 || position == mContext.recentCinemaList.size() + 1)
					{
						isTitle = true;
					}
				}
				else
				{
					if (position == 0)
					{
						isTitle = true;
					}
				}
				if (isTitle)
				{
					view = mInflater.inflate(R.layout.citytitle, null);
					TextView textView = (TextView) view.findViewById(R.id.city_title);
					if (position == 0 && mContext.recentCinemaList != null && mContext.recentCinemaList.size() > 0)
					{
						textView.setText(mContext.getText(R.string.recent_cinema));
					}
					else
					{
						textView.setText(mContext.getText(R.string.near_cinema));
					}
				}
				else
				{
					// Headers and the spacer carry no tag, so a recycled view is reused only if it
					// is a cinema row; each cinema row then gets its CinemaInfo as the tag.
					view = convertView;
					if (view == null || view.getTag() == null)
					{
						view = mInflater.inflate(R.layout.cinema_list_item, null);
					}
					view.setTag(myData.get(position));
					showCinemaListItemView(view, position, myData);
				}
			}
			else
			{ // 最后一个 看不见的
				LinearLayout blank = new LinearLayout(MovieTicketActivity.this);
				TextView tv = new TextView(MovieTicketActivity.this);
				int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, margin);
				tv.setLayoutParams(lp);
				blank.addView(tv);
				view = blank;
			}
			return view;
		}
	}
	
	private void showCurrentLocation(String street)
    {
	    // A null street shows the no_current_location text instead.
	    if(street != null)
        {
	        currentLocation.setText(street);
        }
        else
        {
            currentLocation.setText(getText(R.string.no_current_location).toString());
        }
    }
}
