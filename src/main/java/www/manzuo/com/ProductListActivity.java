/*
 * Shows the product list for the selected channel and can switch to a map that plots each
 * product's first branch location. Channel 0 is a ViewPager with one list page per promotion type,
 * and every other channel is a single ListView. Shared state lives on ManzuoApp.app:
 * xml2ProductMap, curChannelIndex, curPromotionTypeIndex and the mobile product list. Background
 * threads load cached or downloaded product lists and post to myHandler, which rebuilds adapters
 * on the UI thread. onCreate calls initProcess, which either builds views at once or shows a load
 * view until MSG_INIT_FINISHED arrives and createView runs.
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
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.amap.mapapi.map.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import www.manzuo.com.mine.adapter.ProductListAdapter;
import www.manzuo.com.mine.adapter.ViewPagerAdapter;
import www.manzuo.com.mine.domain.Channel;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.ProductRetailerBranch;
import www.manzuo.com.mine.domain.PromotionType;
import www.manzuo.com.mine.model.LoginParam;
import www.manzuo.com.mine.model.PromotionListParam;
import www.manzuo.com.mine.parser.XML2Channel;
import www.manzuo.com.mine.parser.XML2Product;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.utils.http.HttpAgent;
import www.manzuo.com.mine.widget.BuyProgressDialog;
import www.manzuo.com.mine.widget.ViewPagerIndicator;

public class ProductListActivity extends AutoMapActivity {
	/**
	 * Message codes handled by myHandler; MSG_CHANGE_DATA (1) and MSG_SPECIAL_CHANNEL_CHANGE_DATA
	 * (3) double as loadMoreType values, and getNewViewMore is called with the literals 1 and 3,
	 * so a "more" request posts back the refresh matching its channel kind.
	 */
	public static final int MSG_CHANGE_DATA = 1;
	public static final int MSG_LOAD_PROMOTION_TYPE_DATA = 2;
	public static final int MSG_SPECIAL_CHANNEL_CHANGE_DATA = 3;
	public static final int MSG_TIMER = 4;
	public static final int MSG_LOAD_SPECIAL_CHANNEL_LOCALDATA = 5;
	public static final int MSG_LOAD_CHANNEL_LOCALDATA = 6;
	public static final int MSG_INIT_FINISHED = 7;
	
	private ImageView iv_product_show;
	/**
	 * True when the activity is created and again after refreshData; hideLoadView reads it to
	 * decide whether the help image may appear, then sets it false.
	 */
	private boolean isfirst;
	
	/**
	 * Static, so it is shared by every instance of this activity: true means list mode, false
	 * means map mode, and showProductMap returns at once while it is true.
	 */
	public static boolean backModel = true;
	/**
	 * Page number requested by DataThread for channel 0; it is written on that worker thread and
	 * read by myHandler case 3 to update the list's current page.
	 */
	private int currentcurPage;
	
	ListView listView;
	
	/**
	 * Product list of the current channel as last returned by getData; many methods reassign it,
	 * and map mode indexes into it with productContentIndex.
	 */
	private List<Product> mData = null;
	private List<PromotionType> promotionTypeList = null;

	/**
	 * Stays true until createView finishes, so the first onChannelChanged skips the check for a
	 * missing map entry and builds the lists straight away.
	 */
	private boolean isInit = true;// 是否初次加载
	
	private BuyProgressDialog progressDialog=null;
	/**
	 * elapsedRealtime taken when a progress dialog is shown; the -65535 message only dismisses the
	 * dialog once more than 10000 ms have passed since this tick.
	 */
	private long progressStartTick=0;
	
	private ImageView backLayout = null;
	private ImageButton refreshButton = null;
	
	private LinearLayout loadLinearLayout;
	private LinearLayout tabsLinearLayout = null;
	/**
	 * One tab layout per channel, indexed like xml2Channel's channel list; each tab's tag holds
	 * its index as a string.
	 */
	private LinearLayout[] tabs = null;

	/**
	 * Indexed by channel; listViews[0] stays null because channel 0 uses the pager, while
	 * adapters[i] set back to null forces the next resetProductList to create and attach a new
	 * adapter.
	 */
	private LinearLayout[] tabContents = null;
	private Object[] listViews = null;
	private ProductListAdapter[] adapters = null;
	/**
	 * One adapter per promotion type page; a null entry makes the next reset create a fresh
	 * adapter and set it on that page's ListView.
	 */
	private ProductListAdapter[] specialAdapters = null;
	
	/**
	 * One inflated list page per promotion type, in promotionTypeList order, so the page at
	 * curPromotionTypeIndex is the visible one.
	 */
	private List<LinearLayout> pagerViewContentList = null;

	private ImageView toMapImageView = null;
	private ImageView toListImageView = null;

	private FrameLayout tabContentsLayout = null;
	private FrameLayout mapFrameLayout = null;

	private ImageView lastImageView = null;
	private ImageView nextImageView = null;

	private LinearLayout productTitleLayout = null;
	private LinearLayout upLinearLayout = null;

	/**
	 * Index in mData of the product shown in the map's bottom bar; channel, type and refresh
	 * changes set it back to 0.
	 */
	private int productContentIndex = 0;

	private LinearLayout promotionTypeLinear = null;

	private RelativeLayout titleLinear = null;
	
	// 站内信
	private ImageView msgViews = null;
	private ImageButton msgButtons = null;
	private FrameLayout msgLayouts = null;
	
	private ViewPager mViewPager = null;
	private ViewPagerIndicator mIndicator = null;
	
	public boolean refreshData=false;

	private MapView mMapView = null;
	private MapController mMapController=null;
	private MyLocationOverlay mLocationOverlay = null;

	/**
	 * Slots 1 to 4 are filled in creatMapSubView and picked in showProductMap by product type
	 * code; slots 0 and 5 are never filled here.
	 */
	private Drawable[] marker = new Drawable[6];
	/**
	 * productIndex of the overlay that draws its name label; centerMap moves that overlay to the
	 * top of the overlay list.
	 */
	private int curMapIndex = 0;

	private ImageView loadMoreImageView = null;
	Boolean refresh = false;

	/**
	 * Nine-patch built from pin_text in createView and stretched behind the label text in
	 * OverItemT.draw.
	 */
	private NinePatchDrawable patchy = null;
	
	/**
	 * Value passed to onViewMore by the map's load-more button; onChannelChanged sets it to 3 for
	 * channel 0 and to 1 for the others.
	 */
	private int loadMoreType = 0;
	
	private Toast toast = null;

	private Timer timerLoad = null;
	
	/**
	 * Empties and drops the product list and page list, and detaches every marker drawable's
	 * callback so the drawables no longer point back at a view; onDestroy calls it last.
	 */
	private void releaseDate()
	{
		if(mData!=null)
		{
			mData.clear();
			mData=null;
		}
		if(pagerViewContentList!=null)
		{
			pagerViewContentList.clear();
			pagerViewContentList=null;
		}
		for(int i=0;i<marker.length;++i)
		{
			if(marker[i]!=null)
			{
				marker[i].setCallback(null);
				marker[i]=null;
			}
		}
	}
	/**
	 * Cancels the toast and load timer, then empties every product list in the shared
	 * xml2ProductMap and the map itself, so the next screen that needs products has to load them
	 * again.
	 */
	@Override
	protected void onDestroy() {
		if(toast!=null)
		{
			toast.cancel();
			toast=null;
		}
		if(timerLoad!=null)
		{
			timerLoad.cancel();
			timerLoad=null;
		}
		if(ManzuoApp.app.xml2ProductMap!=null&&promotionTypeList!=null)
		{
			//特殊主营包含的主营单独产品
			XML2Product productsSpecial=ManzuoApp.app.xml2ProductMap.get("all");
			// The "all" list had the mobile products prepended by addMobileList; they are removed
			// from it first, before each list is cleared.
			if(productsSpecial!=null){
				if(ManzuoApp.app.xml2Mobile!=null&&ManzuoApp.app.xml2Mobile.getSize()>0)
				{
					if(productsSpecial.getProducts()!=null){
						productsSpecial.getProducts().removeAll(ManzuoApp.app.xml2Mobile.getProducts());
					}
				}
			}
			Set<Map.Entry<String, XML2Product>> set=ManzuoApp.app.xml2ProductMap.entrySet();
			for(Map.Entry<String, XML2Product> e:set)
			{
				if(e!=null&&e.getValue()!=null&&e.getValue().getProducts()!=null){
					e.getValue().getProducts().clear();
				}
			}
			ManzuoApp.app.xml2ProductMap.clear();
		}
		closeTimer();
		// Drops any runnable still waiting for the first location fix.
		if(mLocationOverlay!=null)
			mLocationOverlay.runOnFirstFix(null);
		
		// mMapView is always set in onCreate, so the overlays can be cleared here without a null
		// check.
		mMapView.getOverlays().clear();
		for(Drawable d:drawables){
			if(d!=null) d.setCallback(null);
		}
		drawables.clear();
		drawables=null;
		releaseDate();
		super.onDestroy();
	}
	/**
	 * Stops location and compass updates while the screen is hidden; mLocationOverlay is null if
	 * it could not be built, and any failure is only printed.
	 */
	@Override
	public void onPause()
	{
		try{
			if (mLocationOverlay != null)
			{
	                mLocationOverlay.disableMyLocation();
	                mLocationOverlay.disableCompass();
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
        super.onPause();
	}

	/**
	 * Restarts location and compass updates that onPause stopped.
	 */
	@Override
	public void onResume()
	{
		try{
			if(mLocationOverlay != null)
			{
	                mLocationOverlay.enableMyLocation();
	                mLocationOverlay.enableCompass();
		     }
		}catch(Exception e){
			e.printStackTrace();
		}
        super.onResume();
        
	}
	/**
	 * Finds the views, sets the title from the current channel, and prepares the map before
	 * initProcess decides between showing the products now and loading them in the background.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_list);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//始终隐藏输入法
		// Stays null when no promotion types were parsed; the pager and the type row then build no
		// pages or cells.
		if (ManzuoApp.app.xml2PromotionType != null)
			promotionTypeList = ManzuoApp.app.xml2PromotionType.getPromotionTypes();
		
		iv_product_show=(ImageView)findViewById(R.id.iv_product_show);
		isfirst=true;
		
		loadLinearLayout=(LinearLayout)findViewById(R.id.loadLinearLayout);
		loadImageView=(ImageView)findViewById(R.id.loadimageview);
		
		toMapImageView = (ImageView) findViewById(R.id.tomap);
		// The map button stays unclickable until hideLoadView enables it, so map mode cannot open
		// before the products are known.
		toMapImageView.setClickable(false);
		TextView titleTextView = (TextView) findViewById(R.id.title_textView);
		
		tabContentsLayout = (FrameLayout) findViewById(R.id.tabContents);
		tabContentsLayout.setVisibility(View.VISIBLE);
		mapFrameLayout = (FrameLayout) findViewById(R.id.mapFrameLayout);
		// The screen starts in list mode: the tab contents are visible, the map frame is invisible
		// and the tab row is hidden.
		mapFrameLayout.setVisibility(View.INVISIBLE);
		tabsLinearLayout = (LinearLayout) findViewById(R.id.linearTabs);
		tabsLinearLayout.setVisibility(View.INVISIBLE);
		
		titleLinear = (RelativeLayout) findViewById(R.id.title);
		loadMoreImageView = (ImageView) findViewById(R.id.loadMoreImageView);

		toListImageView = (ImageView) findViewById(R.id.tolist);
		lastImageView = (ImageView) findViewById(R.id.lastImageView);
		nextImageView = (ImageView) findViewById(R.id.nextImageView);

		if ((ManzuoApp.app.xml2Channel != null)
				&& (ManzuoApp.app.xml2Channel.getChannels() != null)) {
			// Title of the channel at curChannelIndex; this assumes that index lies within the
			// channel list.
			Channel channel = ManzuoApp.app.xml2Channel.getChannels()
					.get(ManzuoApp.app.curChannelIndex);
			if (channel != null) {
				String name = channel.getName();
				titleTextView.setText(name);
			}
		}

		// --------------站内信息------------------------
		msgLayouts = (FrameLayout) findViewById(R.id.product_list_layout_msg);
		msgViews = (ImageView) findViewById(R.id.product_list_msg);
		msgButtons = (ImageButton) findViewById(R.id.product_list_d);
		msgLayouts.setVisibility(View.INVISIBLE);
		
		//地图创建
		mMapView = (MapView) findViewById(R.id.product_list_map_view);
		mMapView.setBuiltInZoomControls(true);//可手动添加缩放按钮
		mMapController=mMapView.getController();
		// Starting zoom level 12; the map is centred later by showProductMap and centerMap.
		mMapController.setZoom(12);
		// If building the location overlay throws, the error is dropped and mLocationOverlay stays
		// null; every later use checks for null.
		try{
			mLocationOverlay = new MyLocationOverlay(this,mMapView);
		}catch(Exception e)
		{
			
		}
		mMapView.setOnTouchListener(mapTouchListener);
	
		initProcess();
	}

	/*
	 * 创建视图
	 */
	private void createView() {
		// 返回按钮
		backLayout = (ImageView) findViewById(R.id.back);
		// Wires the back, refresh and map buttons, builds tabs, list contents and the map
		// controls, then selects the current channel with isresume true so onChannelChanged runs
		// even though the index is unchanged.
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabsLinearLayout.setVisibility(View.INVISIBLE);
				finish();
			}
		});
		// -------刷新按钮-------
		refreshButton = (ImageButton) findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshData();
			}
		});
		// ------地图按钮------
		toMapImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// backModel is set false before anything else because showProductMap returns early
				// while it is true; setMapProductContent also reloads mData before the pins are
				// built from it.
				backModel = false;
				mapFrameLayout.setVisibility(View.VISIBLE);
				tabContentsLayout.setVisibility(View.INVISIBLE);
				titleLinear.setVisibility(View.GONE);
				productContentIndex = 0;
				setMapProductContent(productContentIndex);
				showProductMap();
				tabsLinearLayout.setVisibility(View.INVISIBLE);
			}

		});
		// 加载tabs和listview
		createTabsAndContent();
		creatMapSubView();
		selectTab(ManzuoApp.app.curChannelIndex,true);
		Bitmap bmpBack = BitmapFactory.decodeResource(getResources(),
				R.drawable.pin_text);
		// The nine-patch chunk from the decoded bitmap lets patchy stretch the label background to
		// any text width.
		byte[] chunk = bmpBack.getNinePatchChunk();
		patchy = new NinePatchDrawable(bmpBack, chunk, new Rect(), null);
		
		// Set last so the selectTab call above still saw isInit true.
		isInit = false;
	}

	/*
	 * address map 地图模块
	 */
	private void creatMapSubView() {
		// -------------查看更多按钮------------------
		loadMoreImageView.setVisibility(View.GONE);
		// Builds the map controls: load-more button, promotion type row, list and previous/next
		// buttons, pin markers, and the my-location button. It then shows the first product, and
		// showProductMap does nothing while in list mode.
		loadMoreImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onViewMore(loadMoreType);
			}
		});
		// PromotionType
		creatPromotionTypeLinear();
		// Channel 1 gets no map button.
		if(ManzuoApp.app.curChannelIndex == 1){
			toMapImageView.setVisibility(View.GONE);
		}
		toListImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(toast != null){
					toast.cancel();
					toast = null;
				}
				// Returning to the list moves the pager to the promotion type last chosen on the
				// map.
				mViewPager.setCurrentItem(ManzuoApp.app.curPromotionTypeIndex);
				mapFrameLayout.setVisibility(View.GONE);
				tabContentsLayout.setVisibility(View.VISIBLE);
				titleLinear.setVisibility(View.VISIBLE);
				backModel = true;
			}

		});
		lastImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the first product. A product with branch addresses becomes curMapIndex;
				// without branches a toast appears and curMapIndex keeps its old value. For
				// example, going from 3 to 2 when product 2 has no branches leaves product 3's pin
				// highlighted and centred.
				if (productContentIndex > 0) {
					productContentIndex--;
					setMapProductContent(productContentIndex);
					if(mData.get(productContentIndex).getBranchAddressList().size() > 0){
						curMapIndex = productContentIndex;
					}else{
						showTost();
					}
					centerMap();
				}
			}

		});
		nextImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mData != null){
					// Past the last product, if the load-more button is showing, the next page is
					// fetched instead; for example with 20 products at index 19, onViewMore runs.
					if (productContentIndex < mData.size() - 1) {
						productContentIndex++;
						setMapProductContent(productContentIndex);
						if(mData.get(productContentIndex).getBranchAddressList().size() > 0){
							curMapIndex = productContentIndex;
						}else{
							showTost();
						}
						centerMap();
					}else if(loadMoreImageView.getVisibility() == View.VISIBLE){
						onViewMore(loadMoreType);
					}
				}
			}

		});
		
		// Each marker's bounds are set to its own intrinsic size so it draws at natural size; slot
		// 1 is for type code 1, slot 2 for code 2, slot 3 for code 5 and slot 4 for any other
		// code.
		marker[1] =getResources().getDrawable(R.drawable.pin_type1);
		marker[1].setBounds(0, 0,marker[1].getIntrinsicWidth(), marker[1].getIntrinsicHeight());
		marker[2] =getResources().getDrawable(R.drawable.pin_type2);
		marker[2].setBounds(0, 0,marker[2].getIntrinsicWidth(), marker[2].getIntrinsicHeight());
		marker[3] =getResources().getDrawable(R.drawable.pin_type3);
		marker[3].setBounds(0, 0,marker[3].getIntrinsicWidth(), marker[3].getIntrinsicHeight());
		marker[4] =getResources().getDrawable(R.drawable.pin_type0);
		marker[4].setBounds(0, 0,marker[4].getIntrinsicWidth(), marker[4].getIntrinsicHeight());
		View myLocationView=findViewById(R.id.myLocation);
		myLocationView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Animates only when a location fix exists; before the first fix the click does
				// nothing.
				if(mMapController!=null&&mLocationOverlay!=null&&mLocationOverlay.getMyLocation()!=null)
					mMapController.animateTo(mLocationOverlay.getMyLocation());				
			}
		});
		productContentIndex = 0;
		setMapProductContent(productContentIndex);
		
		showProductMap();
	}

	/**
	 * Replaces any toast still on screen so only one shows; the registered ProductListActivity
	 * from ManzuoApp is the context, and duration 0 is Toast.LENGTH_SHORT.
	 */
	private void showTost(){
		Activity activity = ManzuoApp.app.getActivity(ProductListActivity.class);
		if(toast != null){
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(activity, "没有地图坐标信息", Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Returns false for every event so touches always go on to the MapView for panning and
	 * zooming; the cases do nothing.
	 */
	View.OnTouchListener mapTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				break;
			}
			return false;
		}
	};
	
	/**
	 * 动态创建主营分布列表
	 */
	private void creatPromotionTypeLinear() {
		// Adds one clickable cell per promotion type followed by a separator image. The separator
		// condition is false only when there is exactly one type, so with two or more types type
		// i's cell sits at child index 2*i, which setPromotionTypeLinearContent relies on. For
		// example, with three types the children are cell, separator, cell, separator, cell,
		// separator, so type 1 is child 2.
		if ((ManzuoApp.app.xml2Channel != null) && (ManzuoApp.app.xml2Channel.getChannels() != null)) {
			promotionTypeLinear = (LinearLayout) findViewById(R.id.PromotionTypeLinear);
			// 设置显示，只有全部频道显示【特殊主营分布】
			if (ManzuoApp.app.curChannelIndex == 0) {
				promotionTypeLinear.setVisibility(View.VISIBLE);
			} else {
				promotionTypeLinear.setVisibility(View.GONE);
			}

			LinearLayout.LayoutParams linearLayoutParams=new LinearLayout.LayoutParams(
					ManzuoApp.app.ui.DipToPixels(50), ManzuoApp.app.ui.DipToPixels(28));
			
			linearLayoutParams.setMargins(ManzuoApp.app.ui.DipToPixels(5), 
					ManzuoApp.app.ui.DipToPixels(6), ManzuoApp.app.ui.DipToPixels(4), 
					ManzuoApp.app.ui.DipToPixels(6));
			
			LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams( ManzuoApp.app.ui.DipToPixels(30),
					ManzuoApp.app.ui.DipToPixels(28));
			layoutParams.setMargins(0, ManzuoApp.app.ui.DipToPixels(1), 0, 0);
			
			//为分隔符设置单独的layoutparams
			LinearLayout.LayoutParams linelayoutParams=new LinearLayout.LayoutParams(
					ManzuoApp.app.ui.DipToPixels(1), ManzuoApp.app.ui.DipToPixels(30));
			linelayoutParams.setMargins(0, ManzuoApp.app.ui.DipToPixels(5), 
					0, ManzuoApp.app.ui.DipToPixels(5));
			
			if (promotionTypeList != null) {
				int i = 0; // 下标，用作list的tag
				for (PromotionType proType : promotionTypeList) {
					// 创建线性布局，里面设置一个TextView
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);// 设置垂直方向布局
					layout.setGravity(Gravity.CENTER_VERTICAL);
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					layout.setBackgroundResource(R.drawable.map_type_sel);
					// The tag stores the type index as a string; the click handler parses it back
					// into curPromotionTypeIndex.
					layout.setTag(i + "");
					layout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String str = (String) v.getTag();
							ManzuoApp.app.curPromotionTypeIndex = Integer
									.valueOf(str);
							setPromotionTypeLinearContent(ManzuoApp.app.curPromotionTypeIndex);
							// The indicator is re-initialised at the new position with the same
							// page info provider, then the map goes back to the first product and
							// its pins are redrawn.
							ViewPagerIndicator.PageInfoProvider pageInfoProvider = mIndicator.getPageInfoProvider();
							mIndicator.init(ManzuoApp.app.curPromotionTypeIndex, mViewPager.getAdapter().getCount(), pageInfoProvider);
							productContentIndex = 0;
							setMapProductContent(productContentIndex);
							showProductMap();
						}
					});
					// 创建选项
					TextView textView = new TextView(this);
					textView.setText(proType.getName());
					textView.setTextColor(Color.WHITE);
					textView.setGravity(Gravity.CENTER_VERTICAL);
					textView.setGravity(Gravity.CENTER_HORIZONTAL);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					layout.addView(textView, layoutParams);
					// 添加这个layout
					promotionTypeLinear.addView(layout, linearLayoutParams);
					ImageView imageView = new ImageView(this);
					imageView.setBackgroundResource(R.drawable.map_type_sp);

					// 每个选项后加分隔符，选项位于偶数下标
					if ((i != 0) || (i != promotionTypeList.size() - 1)) {
						promotionTypeLinear.addView(imageView, linelayoutParams);
					}
					i++;
				}
			}

			setPromotionTypeLinearContent(ManzuoApp.app.curPromotionTypeIndex);
		}
	}

	/**
	 * 根据主营设置选中的背景
	 * @param index
	 * 选中的下标
	 */
	private void setPromotionTypeLinearContent(int index) {
		// Clears the background of every even child (the type cells), marks child index*2 as
		// selected, and rebuilds that type's list page. For example, index 2 with 6 children
		// passes the check since 4 <= 6, and child 4 gets the selected background.
		if (index * 2 <= promotionTypeLinear.getChildCount()) {
			for (int j = 0; j < promotionTypeLinear.getChildCount(); j++) {
				if ((j % 2) == 0) {
					((LinearLayout) promotionTypeLinear.getChildAt(j))
							.setBackgroundDrawable(null);
				}
			}
			((LinearLayout) promotionTypeLinear.getChildAt(index * 2))
					.setBackgroundResource(R.drawable.map_type_sel);
			resetSpecialChannelOneProductList();
		}
	}

	/**
	 * 设置地图上的产品
	 * @param index
	 */
	public void setMapProductContent(int index) {
		// 获取产品列表
		mData = getData();
		// Each call reloads mData from the app first, so the bar follows the current channel and
		// type. With no data it blanks the texts, hides load-more, disables the click targets and
		// returns; otherwise index must be below mData.size().
		if(mData == null || mData.size() == 0) {
			
			((TextView) findViewById(R.id.productContentIndex)).setText("");
			((TextView) findViewById(R.id.productTitle)).setText("");
			loadMoreImageView.setVisibility(View.GONE);
			if(upLinearLayout != null)
				upLinearLayout.setClickable(false);
			if(productTitleLayout != null)
				productTitleLayout.setClickable(false);
			return;
		}

		TextView productTitleTextView = (TextView) findViewById(R.id.productTitle);
		productTitleTextView.setText(mData.get(index).getMultipagetitle());

		TextView productContentIndexTextView = (TextView) findViewById(R.id.productContentIndex);
		// Position text is one-based; index 0 of 12 products shows "1/12".
		String s = String.valueOf(index + 1);
		productContentIndexTextView.setText(new StringBuilder(s).append("/")
				.append(mData.size()).toString());
		upLinearLayout = (LinearLayout) findViewById(R.id.upLayout);
		// The product is stored as the view's tag so the shared click listener shows whichever
		// product the bar held when it was clicked.
		upLinearLayout.setTag(mData.get(index));
		upLinearLayout.setClickable(true);
		upLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Product product = (Product) v.getTag();
				showProduct(product);
			}

		});
		productTitleLayout = (LinearLayout) findViewById(R.id.productTitleLayout);
		productTitleLayout.setTag(mData.get(index));
		productTitleLayout.setVisibility(View.VISIBLE);
		productTitleLayout.setClickable(true);
		productTitleLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Product product = (Product) v.getTag();
				showProduct(product);
			}

		});
	}

	/**
	 * Inflates a "more" footer whose first child must be a Button; clicking it calls onViewMore
	 * with what, where 1 is used for ordinary channels and 3 for promotion type pages.
	 */
	private View getNewViewMore(final int what) {
		LinearLayout viewMore = (LinearLayout) getLayoutInflater().inflate(R.layout.product_comm_more, null);
		Button btnMore = (Button)viewMore.getChildAt(0);
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onViewMore(what);
			}
		});
		return viewMore;
	}
	private void createTabsAndContent() {
		// 创建tabs
		createLinearTabs();
		createTabContents();
	}

	/**
	 * 创建channels
	 */
	private void createLinearTabs() {
		// Builds one 80 px row per channel inside the tab row. Clicking a row calls selectTab with
		// isresume false, so a click on the current channel returns early there. It then records
		// the channel, shows or hides the map button and type row, resets the map to the first
		// product and updates the title.
		tabsLinearLayout = (LinearLayout) findViewById(R.id.linearTabs);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				80);
		LinearLayout.LayoutParams textViewlayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		if (ManzuoApp.app.xml2Channel != null) {
			int channelSize = ManzuoApp.app.xml2Channel.getSize();
			tabs = new LinearLayout[channelSize];
			for (int i = 0; i < channelSize; i++) {
				Channel channel = ManzuoApp.app.xml2Channel
						.getChannels().get(i);
				String name = channel.getName();
				// 创建线性布局，里面设置一个TextView
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.HORIZONTAL);// 设置水平方向布局
				layout.setPadding(20, 0, 0, 0);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				TextView textView = new TextView(this);
				textView.setText(name);
				textView.setTextColor(Color.WHITE);
				textView.setGravity(Gravity.CENTER);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				layout.addView(textView, textViewlayoutParams);
				layout.setTag(i + "");
				layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String str = (String) v.getTag();
						selectTab(Integer.valueOf(str), false);
						ManzuoApp.app.curChannelIndex=Integer.valueOf(str);
						if(ManzuoApp.app.curChannelIndex == 1){
							toMapImageView.setVisibility(View.GONE);
						}else{
							toMapImageView.setVisibility(View.VISIBLE);
						}
						
						if(ManzuoApp.app.curChannelIndex == 0)
							promotionTypeLinear.setVisibility(View.VISIBLE);
						else
							promotionTypeLinear.setVisibility(View.GONE);
						
						productContentIndex = 0;
						setMapProductContent(productContentIndex);
						showProductMap();
						TextView titleTextView = (TextView) findViewById(R.id.title_textView);
						Channel channel = ManzuoApp.app.xml2Channel.getChannels()
								.get(Integer.valueOf(str));
						String name=channel.getName();
						titleTextView.setText(name);
					}
				});
				tabs[i] = layout;
				tabsLinearLayout.addView(layout, layoutParams);
			}
		};
	}
	
	/**
	 * Inflates one list page per promotion type and sizes specialAdapters to match, with all
	 * entries null, so each page gets its adapter on its first reset.
	 */
	private void initViewPagerViews()
	{
		pagerViewContentList = new ArrayList<LinearLayout>();
		
		LayoutInflater mInflater = LayoutInflater.from(this);
		if(promotionTypeList != null)
		{
			int promotionTypeSize = promotionTypeList.size();
			specialAdapters = new ProductListAdapter[promotionTypeSize];
			for (int i = 0; i < promotionTypeSize; i++) {
				LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.product_list_normal,null);
				pagerViewContentList.add(layout);
			}
		}
	}
	/**
	 * Channel 0 gets the pager layout, whose frame's first child is the ViewPagerIndicator; every
	 * other channel gets a plain list layout whose ListView is kept in listViews. All of them are
	 * stacked in tabContentsLayout, and showTabContent decides which one is visible.
	 */
	private void createTabContents() {
		LayoutInflater mInflater = getLayoutInflater();
		if (ManzuoApp.app.xml2Channel != null) {
			int channelSize = ManzuoApp.app.xml2Channel.getSize();
			tabContents = new LinearLayout[channelSize];
			listViews = new Object[channelSize];
			adapters = new ProductListAdapter[channelSize];

			for (int i = 0; i < channelSize; i++) {
				if (i == 0) {

					LinearLayout specialLayout = (LinearLayout) mInflater.inflate(R.layout.product_list_special,null);
					
					initViewPagerViews();
					
					// The starting page is read once here; later changes come through the
					// indicator callbacks.
					final int position = ManzuoApp.app.curPromotionTypeIndex;
					
					FrameLayout fameLayotu = (FrameLayout)specialLayout.getChildAt(0);
					mIndicator =(ViewPagerIndicator) fameLayotu.getChildAt(0);
					mViewPager = (ViewPager) specialLayout.findViewById(R.id.product_list_viewpager);
					String[] names = new String[promotionTypeList == null ? 0 : promotionTypeList.size()];
					for (int a=0;a<names.length;a++)
					{
						names[a] = promotionTypeList.get(a).getName();
					}
					final ViewPagerAdapter<LinearLayout> mPagerAdapter = new ViewPagerAdapter<LinearLayout>(pagerViewContentList,names);
					mViewPager.setAdapter(mPagerAdapter);
					mViewPager.setCurrentItem(position);
					mViewPager.setOnPageChangeListener(mIndicator);//此事件先于indicator的监听器 
					mIndicator.init(position, mPagerAdapter.getCount(), mPagerAdapter);
					mIndicator.setGravity(Gravity.CENTER_VERTICAL);
					Resources res = this.getResources();
			        Drawable prev = res.getDrawable(R.drawable.arrow_l);
			        Drawable next = res.getDrawable(R.drawable.arrow_r);
			        mIndicator.setFocusedTextColor(new int[]{255,255,255});
			        mIndicator.setUnfocusedTextColor(new int[]{167,219,255});
			        mIndicator.setArrows(prev, next);
			        
			        mIndicator.setOnPageSelectedListener(new ViewPagerIndicator.OnPageSelectedListener()
			        {
	   			     	@Override
	   					public void onPageSelected(int position)
	   					{
	   			     		ManzuoApp.app.curPromotionTypeIndex = position;
	   			     		setPromotionTypeLinearContent(ManzuoApp.app.curPromotionTypeIndex);
	   			     		productContentIndex = 0;
	   					}
			        });
			        
			        mIndicator.setOnClickListener(new ViewPagerIndicator.OnClickListener()
			        {
						@Override
						public void onCurrentClicked(View v)
						{
							
						}
						@Override
						public void onNextClicked(View v)
						{
							// Clamped to the last page; with 4 pages and position 3, next stays on
							// page 3. The app index and the type row highlight follow the same
							// clamped value.
							mViewPager.setCurrentItem(Math.min(mPagerAdapter.getCount() - 1, mIndicator.getCurrentPosition() + 1));
							ManzuoApp.app.curPromotionTypeIndex = Math.min(mPagerAdapter.getCount() - 1, mIndicator.getCurrentPosition() + 1);
	   			     		setPromotionTypeLinearContent(ManzuoApp.app.curPromotionTypeIndex);
	   			     		productContentIndex = 0;
						}
						@Override
						public void onPreviousClicked(View v)
						{
							// Clamped to the first page, so previous at position 0 stays on 0.
							mViewPager.setCurrentItem(Math.max(0, mIndicator.getCurrentPosition() - 1));
							ManzuoApp.app.curPromotionTypeIndex = Math.max(0, mIndicator.getCurrentPosition() - 1);
	   			     		setPromotionTypeLinearContent(ManzuoApp.app.curPromotionTypeIndex);
	   			     		productContentIndex = 0;
						}
			        });
					listViews[i] = null;
					// 加入内容容器
					tabContentsLayout.addView(specialLayout);
					tabContents[i] = specialLayout;
				} else {
					LinearLayout normalLayout = (LinearLayout) mInflater.inflate(R.layout.product_list_normal,null);
					ListView listView = (ListView) normalLayout.findViewById(R.id.product_list_normal_list);
					listViews[i] = listView;
					tabContentsLayout.addView(normalLayout);
					tabContents[i] = normalLayout;
				}
			}
		}
	}

	/**
	 * 选择的频道
	 * 
	 * @param index
	 */
	private void selectTab(int index,boolean isresume) {
		
		// Hides the tab row, then hands the index to onChannelChanged.
		changeTabSelector(index);
		onChannelChanged(index,isresume);
	}

	/**
	 * 频道选择后的标识
	 * 
	 * @param index
	 *            选中的频道下表
	 */
	private void changeTabSelector(int index) {
		// Each pass sets the same tab row invisible, so the net effect is that the row is hidden
		// once.
		if (ManzuoApp.app.xml2Channel != null) {
			int channelSize = ManzuoApp.app.xml2Channel.getSize();
			for (int i = 0; i < channelSize; i++) {
				tabsLinearLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Rebuilds the list of an ordinary channel (index 1 or above) from the app's current
	 * XML2Product. While curPage is below cuttotal, a "more" footer and the map load-more button
	 * are shown; for example page 2 of 5 shows them and page 5 of 5 removes them. The ListView's
	 * tag holds its footer view, and a null tag means there is no footer.
	 */
	private void resetProductList() {
		hidenNoDataImageView();//隐藏没有数据图片

		int index = ManzuoApp.app.curChannelIndex;//获取频道下表
		ListView curListView = (ListView) listViews[index];//获取list视图
		ProductListAdapter curAdapter=adapters[index];//获取适配器
		XML2Product xml2Product = ManzuoApp.app.getXml2Product();//获取产品列表
		if (xml2Product != null) {
			int cuttotal = xml2Product.getCuttotal();//获取页数
			int curPage = xml2Product.getCurPage();//获取当前的页数
			if (curPage < cuttotal) {
				loadMoreImageView.setVisibility(View.VISIBLE);//显示查看更多按钮
				if (curListView.getTag() == null) {
					// Dropping the adapter forces setAdapter to run again after the footer is
					// added; ListView before API 19 only accepts footers added before setAdapter.
					curAdapter=null;//如果为添加标签，那么加上标签，标签类型为1
					View viewMore = getNewViewMore(1);
					curListView.addFooterView(viewMore);
					curListView.setTag(viewMore);
				}
			} else {
				loadMoreImageView.setVisibility(View.GONE);
				if (curListView.getTag() != null) {
					curListView.removeFooterView((View) curListView.getTag());
					curListView.setTag(null);
				}
			}
			mData=getData();//获取产品列表数据
			// The mobile products are inserted at the front of the same list object that getData
			// returned.
			addMobileList(mData);
			if(curAdapter == null){
				curAdapter = new ProductListAdapter(this, mData);
				adapters[index] = curAdapter;
				curListView.setAdapter(curAdapter);
				curListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						final Product pro = (Product) parent.getAdapter().getItem(position);
						// A worker thread fires a GET to the product's surl and ignores the
						// response, while the product screen opens at once.
						new Thread(){
							public void run() {
								HttpAgent.get(pro.getSurl(), false);
						}}.start();
						showProduct(pro);
						tabsLinearLayout.setVisibility(View.INVISIBLE);
					}
				});
			}else{
				curAdapter.setList(mData);
			}
			// The no-data image of this channel's content is shown only when the list ended up
			// empty.
			ImageView noDataImageView = (ImageView) tabContents[index].findViewById(R.id.noDataListBack);
			if(noDataImageView != null){
				if(mData != null && mData.size()>0){
					noDataImageView.setVisibility(View.GONE);
				}else{
					noDataImageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * 把APP中的手机产品加入到显示列表中
	 * @param xml2Product
	 */
	public void addMobileList(List<Product> xml2Product){
		// Prepends every mobile product to the given list when the app has any, then refreshes the
		// current channel's adapter if it exists.
		if(ManzuoApp.app.xml2Mobile != null && ManzuoApp.app.xml2Mobile.getSize() > 0){
			xml2Product.addAll(0, ManzuoApp.app.xml2Mobile.getProducts());
			if(adapters[ManzuoApp.app.curChannelIndex] != null){
				adapters[ManzuoApp.app.curChannelIndex].notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Rebuilds every promotion type page. Pages with no products are left as they are, while pages
	 * with products get the footer, adapter and click handling, just as resetProductList does for
	 * a channel. Only the "all" type gets the mobile products prepended, and load-more is hidden
	 * here only for the page at curPromotionTypeIndex.
	 */
	private void resetSpecialChannelAllProductList() {
		if(pagerViewContentList != null){
			for(int i = 0; i < pagerViewContentList.size(); i++){
				LinearLayout layout = pagerViewContentList.get(i);
				ListView listView = (ListView) layout.findViewById(R.id.product_list_normal_list);
				ImageView noDataImageView = (ImageView) layout.findViewById(R.id.noDataListBack);
				ProductListAdapter curAdapter=specialAdapters[i];
				XML2Product xml2Product = null;
				//获取各个特殊主营分布的产品列表
				if(ManzuoApp.app.xml2ProductMap != null && promotionTypeList != null){
					xml2Product = ManzuoApp.app.xml2ProductMap.get(promotionTypeList.get(i).getCode());
					if(xml2Product != null && xml2Product.getProducts() != null){
						if("all".equals(promotionTypeList.get(i).getCode())){
							addMobileList(xml2Product.getProducts());
						}
					}
				}
				if (xml2Product != null && xml2Product.getProducts() != null && xml2Product.getSize() > 0){
					noDataImageView.setVisibility(View.GONE);
					int cuttotal = xml2Product.getCuttotal();//获取总页数
					int curPage = xml2Product.getCurPage();//获取当前的页数 第一页的话为1
					if (curPage < cuttotal) {
						if (listView.getTag() == null) {
							curAdapter=null;
							View viewMore = getNewViewMore(3);//查看更多
							listView.addFooterView(viewMore);//添加查看更多
							listView.setTag(viewMore);
						}
					} else {
						if(i == ManzuoApp.app.curPromotionTypeIndex){
							loadMoreImageView.setVisibility(View.GONE);
						}
						if (listView.getTag() != null) {
							listView.removeFooterView((View) listView.getTag());
							listView.setTag(null);
						}
					}
					List<Product> productsList=xml2Product.getProducts();
					if(curAdapter==null){
						curAdapter=new ProductListAdapter(this, productsList);;
						specialAdapters[i]=curAdapter;
						listView.setAdapter(curAdapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								final Product pro = (Product) parent.getAdapter().getItem(position);
								new Thread(){
									public void run() {
										HttpAgent.get(pro.getSurl(), false);
								}}.start();
								showProduct(pro);
								tabsLinearLayout.setVisibility(View.INVISIBLE);
							}
						});
						
					}else{
						curAdapter.setList(productsList);
					}
				}
			}
		}
	}
	
	/**
	 * 重新设置当前特殊主营的ListView
	 */
	private void resetSpecialChannelOneProductList() {
		// Rebuilds just the current promotion type page and stores its ListView in the listView
		// field; myHandler case 3 later removes the footer from that field once the last page
		// arrives.
		if(pagerViewContentList != null){
			final int position = ManzuoApp.app.curPromotionTypeIndex;
			LinearLayout layout = pagerViewContentList.get(position);
			listView = (ListView) layout.findViewById(R.id.product_list_normal_list);
			ImageView noDataImageView = (ImageView) layout.findViewById(R.id.noDataListBack);
			ProductListAdapter curAdapter=specialAdapters[position];
			XML2Product xml2Product = null;
			if(ManzuoApp.app.xml2ProductMap != null && promotionTypeList != null){
				xml2Product = ManzuoApp.app.xml2ProductMap.get(promotionTypeList.get(position).getCode());
			}
			if (xml2Product != null && xml2Product.getProducts() != null && xml2Product.getSize() > 0){
				//特殊主营的产品
				noDataImageView.setVisibility(View.GONE);
				int cuttotal = xml2Product.getCuttotal();//获取总页数
				int curPage = xml2Product.getCurPage();//获取当前的页数
				if (curPage < cuttotal) {
					loadMoreImageView.setVisibility(View.VISIBLE);//显示查看更多按钮
					if (listView.getTag() == null) {
						curAdapter=null;
						View viewMore = getNewViewMore(3);
						listView.addFooterView(viewMore);
						listView.setTag(viewMore);
					}
				} else {
					loadMoreImageView.setVisibility(View.GONE);
					if (listView.getTag() != null) {
						listView.removeFooterView((View) listView.getTag());
						listView.setTag(null);
					}
				}
				List<Product> productsList=xml2Product.getProducts();
				if(curAdapter==null){
					curAdapter=new ProductListAdapter(this, productsList);;
					specialAdapters[position]=curAdapter;
					listView.setAdapter(curAdapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final Product pro = (Product) parent.getAdapter().getItem(position);
							new Thread(){
								public void run() {
									HttpAgent.get(pro.getSurl(), false);
							}}.start();
							showProduct(pro);
							tabsLinearLayout.setVisibility(View.INVISIBLE);
						}
					});
					
				}else{
					curAdapter.setList(productsList);
				}
			}
		}
	}

	/**
	 * 隐藏没有数据图片
	 */
	private void hidenNoDataImageView() {
		// Hides the no-data image on every pager page; resetProductList calls it before showing an
		// ordinary channel.
		if(pagerViewContentList!=null&&pagerViewContentList.size()>0)
		{
			for(LinearLayout layout:pagerViewContentList)
			{
				ImageView noDataImageView = (ImageView) layout.findViewById(R.id.noDataListBack);
				if(noDataImageView != null){
					noDataImageView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 获取内容产品列表
	 * @return
	 * 产品列表
	 */
	private List<Product> getData() {
		// Whatever ManzuoApp.app.getCurChannelData returns, which may be null; callers check for
		// null or empty.
		return ManzuoApp.app.getCurChannelData();
	}

	/**
	 * 购买
	 * @param product
	 * 产品信息
	 */
	void onBuy(Product product) {
		// Stores the product on the app, then opens DealActivity with the product serialized into
		// the extras when logged in; if filling the bundle fails, the activity starts without the
		// extra. When not logged in it opens the login screen with type 1.
		if (product != null) {
			ManzuoApp.app.curProduct = product;
			if (ManzuoApp.app.isAccountLogon()) {
				// 已登录
				Intent intent = new Intent(this, DealActivity.class);

				try {
					Bundle bundle = new Bundle();
					bundle.putSerializable("product", product);
					intent.putExtras(bundle);
				} catch (Exception e) {
				}

				startActivity(intent);
			} else {
				// 登录
				LoginParam buyLoginParam = new LoginParam();
				buyLoginParam.setType(1);
				ManzuoApp.showLogin(this, buyLoginParam);
			}
		}
	}

	/**
	 * The product is handed over through ManzuoApp.app.curProduct rather than extras; request code
	 * 0 makes onActivityResult refresh the current list when RESULT_OK comes back.
	 */
	private void showProduct(Product product) {
		if (product != null) {
			ManzuoApp.app.curProduct = product;
			Intent intent = new Intent(this, ProductActivity.class);
			
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * On RESULT_OK for request 0, channel 0 rebuilds only the visible promotion type page, and any
	 * other channel rebuilds its list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case Activity.RESULT_OK:
				int index = ManzuoApp.app.curChannelIndex;
				if(index == 0){
					resetSpecialChannelOneProductList();
				}else{
					resetProductList();
				}

				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows at most one dialog at a time and puts the user's city name into the message when a
	 * city is set; the dialog is given myHandler.
	 */
	private void showProgressDialogDialog() {
		if(progressDialog==null)
		{
			String msg;
        	if(ManzuoApp.app.userInfo.getCity()!=null)
        		msg= String.format(getResources().getString(R.string.gourp_ing),ManzuoApp.app.userInfo.getCity().getName());
        	else
        		msg= getResources().getString(R.string.gourp_ing);
			progressStartTick=SystemClock.elapsedRealtime();
			progressDialog=ManzuoApp.showBuyProgressDialog(this,msg,myHandler);
		}
	}
	
	/**
	 * When the activity is registered and the network is down, only a toast appears. Otherwise the
	 * cached map entries are set to null, for every promotion type on channel 0 or for the current
	 * channel, and the matching adapters are dropped. Then a fresh download starts behind the
	 * progress dialog; xml2ProductMap must be non-null here.
	 */
	private void refreshData()
	{
		if(ManzuoApp.app.getActivity(ProductListActivity.class)!=null
				&&!ManzuoApp.app.isNetWorkAvailable())
			Toast.makeText(this, getString(R.string.try_connect), Toast.LENGTH_SHORT).show();
		else{
			isfirst=true;
			XML2Channel xml2Channel = ManzuoApp.app.xml2Channel;
			int index = ManzuoApp.app.curChannelIndex;
			if ((xml2Channel == null) || (xml2Channel.getSize() == 0))
				return;
			
			ArrayList<Integer> promotionTypeIndexList = new ArrayList<Integer>();
			
			if(index == 0){
				if(promotionTypeList == null || promotionTypeList.size() == 0)
					return;
				for(int i = 0; i<promotionTypeList.size(); i++){
					PromotionType promotionType = promotionTypeList.get(i);
					String key = promotionType.getCode();
					ManzuoApp.app.xml2ProductMap.put(key, null);
					promotionTypeIndexList.add(i);
					
					if(specialAdapters != null)
						specialAdapters[i] = null;
				}
			}else{
				Channel channel = xml2Channel.getChannels().get(index);
				String key = channel.getCode();
				ManzuoApp.app.xml2ProductMap.put(key, null);
				if(adapters != null)
					adapters[index] = null;
			}
			// Checked again because the first test only applies while this activity is registered;
			// the entries cleared above stay null when offline.
			if (!ManzuoApp.app.isNetWorkAvailable()) {
				Toast toast = Toast.makeText(this, R.string.no_net, Toast.LENGTH_LONG);
				toast.show();
			} else {
				showProgressDialogDialog();
				productContentIndex = 0;
				if(index == 0){
					//拉取最新的数据
					
					Activity a=ManzuoApp.app.getActivity(IndexActivity.class);
					if(a!=null)
					{
						IndexActivity app=(IndexActivity)a;
						app.reloadData(false);
					}
					if(promotionTypeIndexList.size() > 0)
						new GetDataOnSelectedSpecialChannelThread(promotionTypeIndexList).start();
				}else{
					new GetDataOnChangeChannelThread().start();
				}
			}
		}
	}
	
	/**
	 * 滚动到列表顶部
	 */
	private void returnTop()
	{
		// Finds the visible list (the current pager page on channel 0, otherwise listViews at the
		// channel index) and scrolls it to the first row.
		int channelIndex=ManzuoApp.app.curChannelIndex;
		ListView currentListView=null;
		if(channelIndex==0)
		{
			//特殊主营
			int position=ManzuoApp.app.curPromotionTypeIndex;
			if(pagerViewContentList!=null&&pagerViewContentList.size()>0)
			{
				LinearLayout linearLayout=pagerViewContentList.get(position);
				currentListView=(ListView)linearLayout.findViewById(R.id.product_list_normal_list);
			}					
		}
		else
		{
			if(listViews!=null)
				currentListView=(ListView)listViews[channelIndex];
		}
		if(currentListView!=null)
			currentListView.setSelection(0);
	}
	/**
	 * Item ids match those added in onCreateOptionsMenu; id 3 only opens the dialer with the
	 * service number rather than placing the call.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 处理item选择
		switch (item.getItemId()) {
		case 0:
			refreshData();
			break;
		case 1:
			returnTop();
			break;
		case 2:
			ManzuoApp.app.closeChildActivity();
			break;
		case 3:
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ ManzuoApp.app.SERVICE_PHONE_NUMBER));
			startActivity(callIntent);
			break;
		case 4:
			Intent intent = new Intent(this, MoreActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, 0, 0, R.string.refresh).setIcon(R.drawable.refresh);
																		
		menu.add(0, 1, 0, R.string.back_top).setIcon(R.drawable.top);
		
		menu.add(0, 2, 0, R.string.back_main).setIcon(R.drawable.main);

		menu.add(0, 3, 0, R.string.service).setIcon(R.drawable.service);
		
		menu.add(0, 4, 0, R.string.setting).setIcon(R.drawable.setting_img);

		return true;
	}

	public List<Product> getmData() {
		return mData;
	}

	public void setmData(List<Product> mData) {
		this.mData = mData;
	}

	/**
	 * 根据选择的频道显示对应的内容
	 * @param index 频道下标
	 */
	private void showTabContent(int index) {
		// Only the chosen channel's content is visible; the others are GONE so they take no space
		// in the frame.
		for (int i = 0; i < tabContents.length; i++) {
			if (i == index)
				tabContents[i].setVisibility(View.VISIBLE);
			else
				tabContents[i].setVisibility(View.GONE);
		}
	}

	/**
	 * 新增的特殊主营分类时要判断数据是否要刷新
	 */
	private void dealSpecialSelected() {
		// During init, or once the special channel products have been downloaded, every page is
		// rebuilt directly. Otherwise the indexes of types with no map entry are collected and
		// loaded from the local cache on a thread, which reports back through
		// MSG_LOAD_SPECIAL_CHANNEL_LOCALDATA.
		if (isInit || ManzuoApp.app.isLoadedSpecialChannelProducts) {
			resetSpecialChannelAllProductList();
			ManzuoApp.app.showInnerMsg();
		}else{
			List<Integer> noDataList =  new ArrayList<Integer>();
			if(promotionTypeList != null){
				for(int i = 0; i < promotionTypeList.size(); i++){
					PromotionType promotionType = promotionTypeList.get(i);
					String code = promotionType.getCode();
					if(ManzuoApp.app.xml2ProductMap.get(code)==null)
						noDataList.add(i);
				}
			}
			if(noDataList.size() > 0){
				new GetDataFromLocalThreadZero(noDataList).start();
			}else{
				resetSpecialChannelAllProductList();
			}
		}
	}

	/**
	 * 展示站内信
	 */
	public void showInnerMsg() {
		// Does nothing without the app's inner message bitmap. Tapping the image opens
		// InnerMsgActivity, and the close button hides the banner and sets bCloseInnerMsg;
		// timerHandler's MSG_TIMER case also closes the timer and hides the banner.
		if (ManzuoApp.app.bmInnerMsg != null) {
			msgLayouts.setVisibility(View.VISIBLE);
			msgViews.setImageBitmap(ManzuoApp.app.bmInnerMsg);
			msgViews.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ProductListActivity.this,InnerMsgActivity.class);
					startActivity(intent);
				}
			});
			msgButtons.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					msgLayouts.setVisibility(View.INVISIBLE);
					ManzuoApp.app.bCloseInnerMsg = true;
				}
			});
			
			// 启动定时器
			setTimer();
		}
	}

	/**
	 * With isresume false, selecting the current channel again returns at once. The new index is
	 * stored before the null check on xml2ProductMap, so without a map the index still changes but
	 * no content is shown. Channel 0 goes through dealSpecialSelected. After init, another channel
	 * with no map entry loads from the cache on GetDataFromLocalThread; otherwise its list is
	 * rebuilt directly.
	 */
	public void onChannelChanged(int newIndex,boolean isresume) {
		if(!isresume){
			if(newIndex == ManzuoApp.app.curChannelIndex)return;//相同频道返回不作处理
		}
			
		ManzuoApp.app.curChannelIndex = newIndex;
		if (ManzuoApp.app.xml2ProductMap == null)
			return;
		// 显示内容
		showTabContent(newIndex);
		if(newIndex == 0){
			loadMoreType = MSG_SPECIAL_CHANNEL_CHANGE_DATA;
			dealSpecialSelected();
		}else{
			loadMoreType = MSG_CHANGE_DATA;
			boolean needLoadData = false;
			
			if (!isInit) {
				Channel channel = ManzuoApp.app.xml2Channel.getChannels().get(ManzuoApp.app.curChannelIndex);
				String channelCode = channel.getCode();
				if(ManzuoApp.app.xml2ProductMap.get(channelCode) == null)
					needLoadData = true;
			}
			
			if(needLoadData){
				new GetDataFromLocalThread(newIndex).start();
			}else{
				resetProductList();
			}
		}
	}
	
	/**
	 * Uses the same offline check as refreshData; otherwise it shows the progress dialog and
	 * fetches the next page on DataThread, which posts what back to myHandler.
	 */
	public void onViewMore(int what) {
		if(ManzuoApp.app.getActivity(ProductListActivity.class)!=null
				&&!ManzuoApp.app.isNetWorkAvailable())
			Toast.makeText(this, getString(R.string.try_connect), Toast.LENGTH_SHORT).show();
		else
		{
			showProgressDialog();//自文件做成的进度条
			new DataThread(what).start();
		}
	}

	/**
	 * 点击查看更多时的进度条
	 */
	private void showProgressDialog() {
		// Same single-dialog guard as showProgressDialogDialog, with the "more products" message.
		if(progressDialog==null)
		{
			String msg= getResources().getString(R.string.get_more_product);
			progressStartTick=SystemClock.elapsedRealtime();
			progressDialog=ManzuoApp.showBuyProgressDialog(this,msg,myHandler);
		}

	}
	
	/**
	 * Fetches the next page of the app's current product list. curPage is raised to at least 1 and
	 * the request is for curPage + 1; for example page 2 of 5 requests page 3, while page 5 of 5
	 * requests nothing and posts nothing. Channel 0 records the page in currentcurPage and posts
	 * what after 200 ms unless downPromotionList returned 2. Every other channel always posts,
	 * and an exception also posts what.
	 */
	class DataThread extends Thread {
		int what = 0;
		public DataThread(int what){
			this.what = what;
		}
		
		public void run() {
			int cuttotal = 0;
			int curPage = 0;
			XML2Product xml2Product = ManzuoApp.app.getXml2Product();
			if (xml2Product != null) {
				cuttotal = xml2Product.getCuttotal();
				curPage = xml2Product.getCurPage();
			}
			if (curPage < 1)
				curPage = 1;
			int nextPage = curPage + 1;
			try {
				if (nextPage <= cuttotal) {
					curPage+=1;
					int state=-1;
					if (ManzuoApp.app.curChannelIndex == 0) {
						
						currentcurPage=curPage;
						state=ManzuoApp.app.downPromotionList(ManzuoApp.app.userInfo.getCity().getCode(), ManzuoApp.app.curChannelIndex, 
								ManzuoApp.app.curPromotionTypeIndex,String.valueOf(curPage), myHandler);
						refreshData=true;
						if(state!=2)
							myHandler.sendEmptyMessageDelayed(what, 200);	
					}else{
						ManzuoApp.app.downPromotionList(ManzuoApp.app.userInfo.getCity().getCode(), ManzuoApp.app.curChannelIndex, 
								ManzuoApp.app.curPromotionTypeIndex,String.valueOf(curPage));
						refreshData=true;
						myHandler.sendEmptyMessageDelayed(what, 200);
					}
				}
			} catch (Exception e) {
				myHandler.sendEmptyMessage(what);
			}
		}
	}
	
	/**
	 * Marker drawables handed to overlays, kept so their callbacks can be cleared later; they are
	 * the shared marker[] objects, so entries repeat.
	 */
	private List<Drawable> drawables = new ArrayList<Drawable>();
	/**
	 * One overlay per plotted product, holding a single item at pt titled with the branch name.
	 * productIndex is the product's index in mData when the pins were built. boundCenterBottom
	 * anchors the marker's bottom centre on the point, and populate must run after the item is
	 * added so ItemizedOverlay reads it through size and createItem.
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
		public int productIndex;
		private Drawable marker;
		public GeoPoint pt;

		public OverItemT(int index, Drawable marker, GeoPoint pt, String text) {
			super(boundCenterBottom(marker));
			productIndex = index;
			this.pt = pt;
			this.marker = marker;
			GeoList.add(new OverlayItem(this.pt, text, ""));
			populate();			
		}

		/**
		 * Only the overlay whose productIndex equals curMapIndex paints a label box above its pin,
		 * and super.draw, run afterwards, paints the pins over it. The box's left edge is point.x
		 * + marker width - 32 dp, its top is point.y - marker height, its width is 5 + text width
		 * + 5 px and its height is 28 dp; for example, text 60 px wide gives a 70 px box. The
		 * baseline sits at top + (28 dp - text height) / 2 + ascent, so the text is vertically
		 * centred.
		 */
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			if(productIndex == curMapIndex){
				Projection projection = mapView.getProjection();
				int size = size() - 1;
				for (int i = size; i >= 0; i--) {
					OverlayItem overLayItem = getItem(i);
					String text = overLayItem.getTitle();
					Point point = projection.toPixels(overLayItem.getPoint(), null);
					if (point != null && this.marker!=null) {
						Paint paintText = new Paint();
						paintText.setAntiAlias(true);
						paintText.setTextSize(14);
						paintText.setColor(Color.WHITE);
						int nWidth = (int)paintText.measureText(text);
						Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
						int nHeight = (int) Math.abs(fontMetrics.descent - fontMetrics.ascent);
						int nTop = (int) Math.abs(fontMetrics.ascent);
						Resources r = getResources();
						float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, r.getDisplayMetrics());
						int textSpaceLeft = 5, textSpaceRight = 5;
						Point backGroundPoint = new Point();
						float mapSpaceWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, r.getDisplayMetrics());
						backGroundPoint.x =  point.x + marker.getIntrinsicWidth() - (int)mapSpaceWidth;
						backGroundPoint.y = point.y -marker.getIntrinsicHeight();
						Rect useBitmapRect = new Rect();
						useBitmapRect.left = backGroundPoint.x;
						useBitmapRect.top = backGroundPoint.y;
						useBitmapRect.right = useBitmapRect.left + textSpaceLeft + nWidth + textSpaceRight;
						useBitmapRect.bottom = useBitmapRect.top + (int)px;
						patchy.setBounds(useBitmapRect);
						patchy.draw(canvas);
						Point textPoint = new Point();
						textPoint.x = backGroundPoint.x + textSpaceLeft;
						textPoint.y = backGroundPoint.y + (int)((px - nHeight)/2) + nTop;
						paintText.clearShadowLayer();
						canvas.drawText(text, textPoint.x, textPoint.y, paintText);
						paintText.reset();
					}
				}
			}
			super.draw(canvas, mapView, false);
			boundCenterBottom(marker);
		}
		
		@Override
		protected OverlayItem createItem(int i) {
			return GeoList.get(i);
		}

		@Override
		public int size() {
			return GeoList.size();
		}

		/**
		 * Tapping a pin selects its product, showing it in the bottom bar and centring the map on
		 * it.
		 */
		@Override
		protected boolean onTap(int index) {
			
			onTapProduct(productIndex);

			return true;
		}

		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			return super.onTap(point, mapView);
		}

	}
	
	/**
	 * Points both the highlight and the bottom bar at the tapped product, then moves that pin to
	 * the top and centres on it.
	 */
	private void onTapProduct(int index) {
		curMapIndex = index;
		productContentIndex = curMapIndex;

		setMapProductContent(productContentIndex);
		centerMap();
	}

	public int getProductContentIndex() {
		return productContentIndex;
	}
	
	/**
	 * 在地图上显示产品位置
	 */
	public void showProductMap() {
		// Rebuilds all pins from mData. The location overlay, when built, is added first, at index 0, so
		// centerMap and the size() > 1 checks treat every later overlay as an OverItemT. Products
		// are walked from last to first, so the final overlay belongs to the lowest-index plotted
		// product and the map centres on it. For example, if only products 1 and 3 have
		// coordinates, product 1's pin ends up last and is centred.
		if(backModel)return;
		curMapIndex = 0;
		mMapView.getOverlays().clear();
		for(Drawable d : drawables){
			if(d != null) d.setCallback(null);
		}
		drawables.clear();		
		mMapView.invalidate();
		System.gc();
		if(mLocationOverlay != null)
			mMapView.getOverlays().add(mLocationOverlay);
		if(mData != null && mData.size() != 0){
			int j=mData.size() - 1;
			for (; j >= 0; j--) {
				Product product = mData.get(j);
				if(product.getBranchAddressList().size() > 0){
					ArrayList<ProductRetailerBranch>  listRetailer = product.getBranchAddressList();
					if(listRetailer.size()==0)
						continue;
					ProductRetailerBranch retailerBranch = listRetailer.get(0);
					Drawable markerItem;
					switch(product.getTypeCode())
					{
					// Type code 1 uses slot 1, code 2 slot 2, code 5 slot 3, and any other code
					// slot 4.
					case 1:
						markerItem=marker[1];
					    break;
					case 2:
						markerItem=marker[2];
						break;
					case 5:
						markerItem=marker[3];
						break;
					default:
						markerItem=marker[4];
						break;	
					}
					drawables.add(markerItem);
					// Coordinates that fail to parse stay 0 and are skipped; only positive
					// latitude and longitude are plotted, converted to microdegrees, so 39.9
					// becomes 39900000.
					double lat = 0d;
					double lon = 0d;
					try{
						lat = Double.valueOf(retailerBranch.getLat());
						lon = Double.valueOf(retailerBranch.getLon());
					}catch(Exception e){
						
					}
					if(lat > 0 && lon > 0){
						GeoPoint pt =  new GeoPoint(
								(int) (lat* 1e6), 
								(int) (lon* 1e6));
						try{
							mMapView.getOverlays().add(new OverItemT(j, markerItem,pt,retailerBranch.getName()));
						}catch(Exception e){
							System.gc();
						}
					}
				}
			}
			if(mMapView.getOverlays().size() > 1){
				OverItemT item = (OverItemT)mMapView.getOverlays().get(mMapView.getOverlays().size() - 1);
				mMapController.setCenter(item.pt);
			}
		}
	}
	
	/**
	 * Searches the pin overlays, from index 1 onward, for the one at curMapIndex, then removes it
	 * and adds it again so it is drawn last and on top, and centres on it. When no pin matches,
	 * the map is left as it is.
	 */
	private void centerMap(){
		if(mMapView.getOverlays().size() > 1){		
			for (int i = 1; i < mMapView.getOverlays().size(); i++) {
				OverItemT item = (OverItemT)mMapView.getOverlays().get(i);
				if(item.productIndex == curMapIndex){
					mMapView.getOverlays().remove(item);
					mMapView.getOverlays().add(item);
					mMapController.setCenter(item.pt);
					break;
				}						
			}
		}
	}	
	
	/**
	 * In map mode, Back clears the pins, returns to the list view, sets backModel true and
	 * consumes the key. In list mode it resets curPromotionTypeIndex to 0 and lets the activity
	 * handle Back. Repeated key events are ignored.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(!backModel){
				mMapView.getOverlays().clear();
				for(Drawable d : drawables){
					if(d != null) d.setCallback(null);
				}
				mMapView.invalidate();
				drawables.clear();
				if(toast != null){
					toast.cancel();
					toast = null;
				}
				System.gc();
				mViewPager.setCurrentItem(ManzuoApp.app.curPromotionTypeIndex);
				mapFrameLayout.setVisibility(View.GONE);
				tabContentsLayout.setVisibility(View.VISIBLE);
				titleLinear.setVisibility(View.VISIBLE);
				backModel = true;
				tabsLinearLayout.setVisibility(View.INVISIBLE);
				return true;
			}else{
				// 返回主页
				ManzuoApp.app.curPromotionTypeIndex = 0;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Also refreshes mData as a side effect; true when the current channel has no products.
	 */
	private boolean needLoadCacheData() {
		mData=getData();
		if ((mData == null)||( mData.size() == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * False when checkUserCity fails, and true when no products are loaded. Otherwise channel 0
	 * compares the timestamp of every promotion type's URL and returns true at the first stale
	 * one; other channels check only their own URL.
	 */
	private boolean needDownloadData() {
		String url =null;
		if(!ManzuoApp.app.checkUserCity()){
			return false;
		}
		mData=getData();
		if ((mData == null) || (mData.size() == 0)) {
			return true;
		} else {
			Channel channel = ManzuoApp.app.xml2Channel.getChannels().get(ManzuoApp.app.curChannelIndex);
			String channelCode = channel.getCode();
			// 需要每个主营都检查一次时间
			if (ManzuoApp.app.curChannelIndex == 0) {
				for(int i = 0; i < ManzuoApp.app.xml2PromotionType.getPromotionTypes().size(); i++){
					PromotionType promotionType = ManzuoApp.app.xml2PromotionType.getPromotionTypes().get(i);
					url = ManzuoApp.app.getPromotionUrl(ManzuoApp.app.getCityCode(), 0, channelCode, promotionType.getCode(), "0");
					if (ManzuoApp.app.refreshCompareTime(url)) {
						return true;
					}
				}
			} else {
				url = ManzuoApp.app.getPromotionUrl(ManzuoApp.app.userInfo.getCity().getCode(), ManzuoApp.app.curChannelIndex, channelCode, null, "0");
				if (ManzuoApp.app.refreshCompareTime(url)) {
					return true;
				}
			}			
		}
		return false;
		}

	/**
	 * Needs a user city. It fills xml2ProductMap from the local cache, page "1", for every
	 * promotion type on channel 0 or for the current channel; only non-empty lists are stored.
	 */
	private void loadCacheData() {
		if (ManzuoApp.app.userInfo != null && ManzuoApp.app.userInfo.getCity() != null) {
			if (ManzuoApp.app.curChannelIndex == 0) {
				for(int i = 0; i < ManzuoApp.app.xml2PromotionType.getPromotionTypes().size(); i++){
					PromotionType promotionType = ManzuoApp.app.xml2PromotionType.getPromotionTypes().get(i);
					if(promotionType != null){
						XML2Product products = ManzuoApp.app.loadPromotionList(ManzuoApp.app.userInfo.getCity().getCode(), 0, promotionType.getCode(), "1");
						if(products != null && products.getSize()>0)
							ManzuoApp.app.xml2ProductMap.put(promotionType.getCode(), products);
					}
				}
			}else{
				Channel channel = ManzuoApp.app.xml2Channel.getChannels().get(ManzuoApp.app.curChannelIndex);
				String channelCode = channel.getCode();
				XML2Product products = ManzuoApp.app.loadPromotionList(ManzuoApp.app.userInfo.getCity().getCode(), ManzuoApp.app.curChannelIndex, null, "1");
				if(products != null && products.getSize() > 0)
					ManzuoApp.app.xml2ProductMap.put(channelCode, products);
			}
		}
	}

	/**
	 * Downloads page "1" for each promotion type whose URL timestamp is stale on channel 0, or for
	 * the current channel when its URL is stale.
	 */
	private void downloadData() {
		Channel channel = ManzuoApp.app.xml2Channel.getChannels()
				.get(ManzuoApp.app.curChannelIndex);
		String channelCode = channel.getCode();
		if (ManzuoApp.app.curChannelIndex == 0) {
			for(int i = 0; i < ManzuoApp.app.xml2PromotionType.getPromotionTypes().size(); i++){
				PromotionType promotionType = ManzuoApp.app.xml2PromotionType.getPromotionTypes().get(i);
				String url = ManzuoApp.app.getPromotionUrl(ManzuoApp.app.userInfo.getCity().getCode(), 0, channelCode, promotionType.getCode(), "0");
				if (ManzuoApp.app.refreshCompareTime(url)) {
					ManzuoApp.app.downPromotionList(ManzuoApp.app.userInfo.getCity().getCode(),0,i,"1");
				}
			}
		} else {
			String url = ManzuoApp.app.getPromotionUrl(ManzuoApp.app.userInfo.getCity().getCode(), ManzuoApp.app.curChannelIndex, channelCode, null, "0");
			if (ManzuoApp.app.refreshCompareTime(url)) {
				ManzuoApp.app.downPromotionList(ManzuoApp.app.userInfo.getCity().getCode(), ManzuoApp.app.curChannelIndex,0,"1");
			}
		}
	}

	/**
	 * The help image appears the first time products are shown unless its help flag was saved;
	 * tapping it saves the flag and hides it. The loading layout is then hidden and the map button
	 * enabled.
	 */
	@Override
	public void hideLoadView()
	{
		if(ManzuoApp.app.xml2ProductMap != null && isfirst && !ManzuoApp.app.xml2ProductMap.isEmpty() && mData != null && !mData.isEmpty() ){
			if(!ManzuoApp.app.loadHelp("iv_product_show")){
				iv_product_show.setVisibility(View.VISIBLE);
			}
			iv_product_show.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ManzuoApp.app.saveHelp("iv_product_show");
					iv_product_show.setVisibility(View.GONE);
				}
			});
		}
		super.hideLoadView();
		
		loadLinearLayout.setVisibility(View.GONE);
		toMapImageView.setClickable(true);
		isfirst=false;
	}
	
	/**
	 * Builds the whole product screen through createView.
	 */
	private void showProductView()
	{
		createView();
	}

	/**
	 * Reads the local cache for each listed promotion type; this thread does not put the result
	 * into xml2ProductMap itself. A type with no cached data sets refresh, except for code "7".
	 * One MSG_LOAD_SPECIAL_CHANNEL_LOCALDATA message carrying the whole list is posted for every
	 * entry, so three missing types make the handler run three times.
	 */
	class GetDataFromLocalThreadZero extends Thread{
		private List<Integer> noDataList = null;
		public GetDataFromLocalThreadZero(List<Integer> noDataList) {
			this.noDataList = noDataList;
		}
		public void run() {
			for (int i = 0; i < noDataList.size(); i++) {
				
				int index = noDataList.get(i);
				
				PromotionType promotionType = ManzuoApp.app.xml2PromotionType
						.getPromotionTypes().get(index);
				String option = promotionType.getCode();
				
				if (option != null) {
					XML2Product products = ManzuoApp.app.loadPromotionList(
							ManzuoApp.app.userInfo.getCity().getCode(), 0,
							option, "1");
					// 本地没有数据时需要从网络下载
					if (products == null && !option.equals("7")) {
						refresh = true;
					}
				}
				Message msg = new Message();
				msg.what = MSG_LOAD_SPECIAL_CHANNEL_LOCALDATA;
				msg.obj = noDataList;
				// ------结束进度条------
				myHandler.sendMessageDelayed(msg,500);
			}
		}
	}
	
	/**
	 * Reads the current channel's cache and posts it, with the channel index, as a
	 * PromotionListParam to MSG_LOAD_CHANNEL_LOCALDATA after 500 ms; the handler stores it in the
	 * map on the UI thread.
	 */
	class GetDataFromLocalThread extends Thread{
		private int index = 0;
		public GetDataFromLocalThread(int index) {
			this.index = index;
		}
		
		public void run() {
			
			XML2Product products = ManzuoApp.app.loadPromotionList(
					ManzuoApp.app.userInfo.getCity().getCode(), ManzuoApp.app.curChannelIndex,
					null, "1");
			PromotionListParam param = new PromotionListParam();
			param.index = index;
			param.products = products;
			Message msg = new Message();
			msg.what = MSG_LOAD_CHANNEL_LOCALDATA;
			msg.obj = param;
			myHandler.sendMessageDelayed(msg,500);
		}
	}
	/**
	 * Downloads page 1 of each listed promotion type in turn, then posts
	 * MSG_LOAD_PROMOTION_TYPE_DATA and sets isLoadedSpecialChannelProducts, so later
	 * dealSpecialSelected calls rebuild the pages directly.
	 */
	class GetDataOnSelectedSpecialChannelThread extends Thread{
		private List<Integer> noDataList = null;
		public GetDataOnSelectedSpecialChannelThread(
				List<Integer> noDataList) {
			this.noDataList = noDataList;
		}
		public void run() {
			if(noDataList.size()>0)
			{
				for (int i = 0; i < noDataList.size(); i++) {
					int index = noDataList.get(i);
					ManzuoApp.app.downPromotionList(ManzuoApp.app.userInfo.getCity().getCode(), 0,index,"1");
				}
				refreshData=true;
				myHandler.sendEmptyMessageDelayed(MSG_LOAD_PROMOTION_TYPE_DATA, 500);
				ManzuoApp.app.isLoadedSpecialChannelProducts=true;
			}
		}
	}
	/**
	 * Downloads page 1 of whichever channel is current when the thread runs, then posts
	 * MSG_CHANGE_DATA after 500 ms.
	 */
	class GetDataOnChangeChannelThread extends Thread{
		public void run() {
				ManzuoApp.app.downPromotionList(ManzuoApp.app.userInfo.getCity().getCode(), ManzuoApp.app.curChannelIndex, 0,"1");
				refreshData=true;
				myHandler.sendEmptyMessageDelayed(MSG_CHANGE_DATA, 500);
		}
	}
	
	/**
	 * Runs the cache load and the download check off the UI thread, then posts MSG_INIT_FINISHED
	 * so the views are built on the UI thread.
	 */
	class InitProcessThread extends Thread
	{
		@Override
		public void run() {
			// 下载或加载本地数据
			if (needLoadCacheData()) {
				loadCacheData();
			}
			if (needDownloadData()) {
				downloadData();
			}
		
			Message msg = new Message();
			msg.what = MSG_INIT_FINISHED;
			msg.obj = null;
			myHandler.sendMessageDelayed(msg,100);
		}
	}
	
	/**
	 * Both checks run first on the UI thread; because of ||, the download check runs only when
	 * cached data already exists. If either check is true, the load view stays up until
	 * InitProcessThread finishes; otherwise the views are built at once.
	 */
	private void initProcess(){
		if(needLoadCacheData() || needDownloadData()){
			//有数据为空的时候
			showLoadView();
			new InitProcessThread().start();
			return;
		}else
		{
			showProductView();
			hideLoadView();
		}
	}
	
	/**
	 * A -65535 message only dismisses the progress dialog after 10 s. Every other message
	 * dismisses it first, then does nothing further if the activity is destroyed, so late worker
	 * results never touch views that are gone.
	 */
	public Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==-65535)
			{
				if(SystemClock.elapsedRealtime()-progressStartTick>10000&&progressDialog!=null)
				{
					progressDialog.dismiss();
					progressDialog=null;
				}				
			}
			else{
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
					progressDialog=null;
				}
				if(isDestroyed())
				{
					return;
				}
				switch (msg.what) {
				case ProductListActivity.MSG_CHANGE_DATA: // 1
					System.gc();
					ProductListActivity.this.resetProductList();
					// The no-network toast appears only when the rebuilt list is still empty.
					if((mData==null||mData.size()==0)&&!ManzuoApp.app.isNetWorkAvailable())
					{
						String exceptionMsg = getString(R.string.no_net);
						Toast toast = Toast.makeText(ManzuoApp.app,exceptionMsg,Toast.LENGTH_SHORT);
						toast.show();
					}
					// 显示站内信
					ManzuoApp.app.showInnerMsg();
					
					break;

				case ProductListActivity.MSG_LOAD_PROMOTION_TYPE_DATA: // 2
					ProductListActivity.this.resetSpecialChannelAllProductList();
					// 显示站内信
					ManzuoApp.app.showInnerMsg();
					System.gc();
					break;

				case ProductListActivity.MSG_SPECIAL_CHANNEL_CHANGE_DATA: // 3
					// When arg1 is 5000, msg.obj is read as a list of products for the next page
					// of the current promotion type. That page number is stored as curPage, the
					// footer and load-more button are removed once it reaches cuttotal, the list
					// is appended, and the adapter is notified; in map mode the bar and pins are
					// rebuilt too. Any other arg1 just rebuilds the current page.
					if (msg.arg1 == 5000) {
						String key = promotionTypeList.get(ManzuoApp.app.curPromotionTypeIndex).getCode();
						List<Product> list=(List<Product>)msg.obj;
						if (list != null && !list.isEmpty()) {
							XML2Product xml2Product = ManzuoApp.app.xml2ProductMap.get(key);
							if (xml2Product != null) {
								xml2Product.setCurPage(currentcurPage);
								if (currentcurPage >= xml2Product.getCuttotal()) {
									loadMoreImageView.setVisibility(View.GONE);
									if (listView != null && listView.getTag() != null) {
										listView.removeFooterView((View) listView.getTag());
										listView.setTag(null);
									}
								}
								xml2Product.getProducts().addAll(list);
								if(specialAdapters[ManzuoApp.app.curPromotionTypeIndex]!=null)
									specialAdapters[ManzuoApp.app.curPromotionTypeIndex].notifyDataSetChanged();
								
							}
							// 重新设置产品地图信息
							if (!backModel) {
								setMapProductContent(getProductContentIndex());
								showProductMap();
							}
							
						}
					} else {
						ProductListActivity.this.resetSpecialChannelOneProductList();
					}

					// 显示站内信
					ManzuoApp.app.showInnerMsg();
					System.gc();
					break;

				// 当点击所有主营时的产品信息
				case ProductListActivity.MSG_LOAD_SPECIAL_CHANNEL_LOCALDATA: // 5
					// Any stale type in the list keeps refresh set, so a download starts; refresh
					// is cleared when it does.
					List<Integer> noDataList =(List<Integer>)msg.obj;
					ProductListActivity.this.resetSpecialChannelAllProductList();
					//需要清空重新刷新时，拉取最新的产品列表数据
					
					for (int i = 0; i < noDataList.size(); i++) {
						int index = noDataList.get(i);
						String channelCode = ManzuoApp.app.xml2Channel.getChannels().get(0).getCode();
						String option = ManzuoApp.app.xml2PromotionType.getPromotionTypes().get(index).getCode();
						String url = ManzuoApp.app.getPromotionUrl(ManzuoApp.app.userInfo.getCity().getCode(), 0, channelCode, option, "0");
						refresh = ManzuoApp.app.refreshCompareTime(url) || refresh;
					}
					if(refresh){
						refresh = false;
						showProgressDialogDialog();
						new GetDataOnSelectedSpecialChannelThread(noDataList).start();
					}
					
					// Load-more visibility follows the paging of the app's current product list.
					XML2Product xml2Product = ManzuoApp.app.getXml2Product();
					if (xml2Product != null) {
						int cuttotal = xml2Product.getCuttotal();// 获取总页数
						int curPage = xml2Product.getCurPage();// 获取当前的页数
						if (curPage < cuttotal) {
							loadMoreImageView.setVisibility(View.VISIBLE);
						} else {
							loadMoreImageView.setVisibility(View.GONE);
						}
					}
					System.gc();
					break;

				case ProductListActivity.MSG_LOAD_CHANNEL_LOCALDATA: // 6
					Channel channel = ManzuoApp.app.xml2Channel
							.getChannels().get(ManzuoApp.app.curChannelIndex);
					String channelCode = channel.getCode();
					PromotionListParam param = (PromotionListParam) msg.obj;
					XML2Product products = param.products;
					int index = param.index;
					// A non-empty cached list is stored and shown at once. A stale timestamp or a
					// missing cache then downloads behind the dialog only when the list is still
					// empty; otherwise the mobile products are prepended and the inner message is
					// shown. The URL is built with param.index as the channel index.
					if (products != null && products.getSize() > 0) {
						ManzuoApp.app.xml2ProductMap.put(channelCode, products);
						ProductListActivity.this.resetProductList();
					}

					String url = ManzuoApp.app.getPromotionUrl(ManzuoApp.app.userInfo.getCity().getCode(), index, channelCode, null, "0");

					if (ManzuoApp.app.refreshCompareTime(url) || products == null) {
						mData = getData();
						if(mData == null || mData.size() == 0){
							Logger.s("2222222222");
							showProgressDialogDialog();
							// 获取产品数据
							
							new GetDataOnChangeChannelThread().start();
						}else{
							addMobileList(mData);
							// 显示站内信
							ManzuoApp.app.showInnerMsg();
						}
					}
					
					XML2Product xml2Product2 = ManzuoApp.app.getXml2Product();
					if (xml2Product2 != null) {
						int cuttotal = xml2Product2.getCuttotal();// 获取总页数
						int curPage = xml2Product2.getCurPage();// 获取当前的页数
						if (curPage < cuttotal) {
							loadMoreImageView.setVisibility(View.VISIBLE);
						} else {
							loadMoreImageView.setVisibility(View.GONE);
						}
					}
					System.gc();
					break;
				// 下载或加载本地数据完成
				case MSG_INIT_FINISHED:					
					showProductView();
					hideLoadView();
					System.gc();
					break;
				}
			}
		}
	};

	// --启动超时定时界面上的回应--
	public Handler timerHandler = new Handler() {
		// Ignores messages after the activity is destroyed; what 0 runs onTimer, and MSG_TIMER
		// closes the timer and hides the inner message banner.
		@Override
		public void handleMessage(Message msg) {
			if(isDestroyed())
				return;
				
			switch (msg.what) {
			case 0:
				onTimer();
				break;
			case MSG_TIMER:
				closeTimer();
				if (msgLayouts != null)
					msgLayouts.setVisibility(View.INVISIBLE);
				break;
			}
		}

	};
}
