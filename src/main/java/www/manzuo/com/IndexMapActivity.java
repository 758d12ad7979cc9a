/*
 * Shows the products in ManzuoApp.app.simPros as typed pins on an AMap MapView, together with a
 * my-location overlay. onCreate loads the marker drawables, then showMap rebuilds every overlay
 * from the first drawCount products. The more button raises drawCount by 15 and calls showMap
 * again. controllHandler is handed to each MyPoiOverlay and handles messages 26 (show loading), 27
 * (recentre) and 22 (a fetched Product). For 22 it caches the product under "near" and opens
 * ProductActivity only while enterProductDesc is set, which the back key clears. onDestroy
 * releases the overlays and drawables and sets the shared simPros to null.
 */
package www.manzuo.com;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.SimpleProduct;
import www.manzuo.com.mine.location.MyPoiOverlay;
import www.manzuo.com.mine.parser.XML2Product;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.utils.UIUtil;

public class IndexMapActivity extends AutoMapActivity{
	
	private LinearLayout loadLinearLayout;
	private AnimationDrawable animationDrawable;
	private MapView index_mapView;
	private ImageView index_tolist;
	private TextView index_title_textView;
	private MyLocationOverlay mLocationOverlay;
	private ImageView iv_map_more;
	/**
	 * The number of products drawn. It starts at 20, grows by 15 on each more tap, and showMap
	 * clamps it to the list size.
	 */
	private int drawCount = 20;
	private String titlename;
	/**
	 * 是否正在进入商品详情
	 */
	public boolean enterProductDesc = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setMapMode(MAP_MODE_VECTOR);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_map);
		titlename = getIntent().getStringExtra("titleName");
		initView();
		// Must run before showMap, which reads marker[1] to marker[8].
		getDrawableArray();
		showMap();
	}
	
	@Override
	public void onResume()
	{
		// onDestroy puts this back to 0.
		ManzuoApp.app.curChannelIndex = 4;
		// Reset on every return so a pending product entry left from before cannot open the
		// details page.
		enterProductDesc = false;
		// mLocationOverlay stays null if its construction failed in initView; the resulting
		// exception is caught here and printed.
		try {
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.enableCompass();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// showPro is set once showProduct has launched ProductActivity, so coming back hides the
		// loading animation.
		if (showPro) {
			hideLoadingView();
		}
		super.onResume();

		
	}
	@Override
	public void onPause()
	{
		try {
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}
	
	private void initView(){
		loadLinearLayout = (LinearLayout)findViewById(R.id.loadLinearLayout);
		loadImageView = (ImageView)findViewById(R.id.loadimageview);
		loadImageView.setBackgroundResource(R.drawable.loading);
		animationDrawable = (AnimationDrawable)loadImageView.getBackground();
		
		index_tolist = (ImageView)findViewById(R.id.index_tolist);
		index_title_textView = (TextView)findViewById(R.id.index_title_textView);
		index_tolist.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		index_title_textView.setText(titlename);

		//加载地图服务
		index_mapView = (MapView)findViewById(R.id.index_map_view);
		iv_map_more = (ImageView)findViewById(R.id.iv_map_more);
		// The button is hidden when there is no list or the list is shorter than drawCount. With
		// 15 products it is hidden; with 20 it shows, and the first tap hides it.
		if(ManzuoApp.app.simPros == null || drawCount > ManzuoApp.app.simPros.size()){
			iv_map_more.setVisibility(View.GONE);
		}
		iv_map_more.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// With 30 products: 20 becomes 35 and showMap clamps it to 30. On the next tap 30
				// < 30 fails, so the button is hidden.
				if(drawCount < ManzuoApp.app.simPros.size()){
					drawCount += 15;
					showMap();
				}
				else{
					iv_map_more.setVisibility(View.GONE);
				}
				
			}
		});
		index_mapView.setBuiltInZoomControls(true);
		mMapController = index_mapView.getController(); // 得到mMapView的控制权,可以用它控制和驱动平移和缩放
		// Starting zoom; showMap changes it to 13 once any pin gets valid coordinates.
		mMapController.setZoom(12); 
		try {
			mLocationOverlay = new MyLocationOverlay(this, index_mapView);
		}
		catch (Exception e)
		{
			Logger.d("-----获得mLocationOverlay异常----");
			e.printStackTrace();
		}
		
	}
	/**
	 * 加载loading图标
	 */
	private void showLoadingView(){
		animationDrawable.start();
		loadLinearLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * 隐藏loading图标
	 */
	private void hideLoadingView(){
		animationDrawable.stop();
		loadLinearLayout.setVisibility(View.GONE);
	}
	
	/**
	 * 控制中心<br>
	 * 接收消息
	 */
	private Handler controllHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// obj carries the fetched Product. Null means the fetch failed: show a toast, hide the
			// loading view and drop the pending entry.
			case 22:
				Product pro = (Product) msg.obj;
				Logger.s("----indexMap----------" + pro);
				if(pro == null){
					UIUtil.showToast(R.string.getmorepro_wrong);
					hideLoadingView();
					enterProductDesc = false;
				}
				else{
					// 以"near"为键缓存该商品
					List<Product> pros = new ArrayList<Product>();
					pros.add(pro);
					XML2Product xml2Product = new XML2Product();
					xml2Product.setProducts(pros);
					if(ManzuoApp.app.xml2ProductMap == null)
						ManzuoApp.app.xml2ProductMap = new HashMap<String, XML2Product>();
					// Stored as a one-item XML2Product, replacing any earlier "near" entry.
					ManzuoApp.app.xml2ProductMap.put("near", xml2Product);
					
					// Skipped if the back key cancelled the entry while the product was loading.
					if (enterProductDesc) {
						showProduct(pro);
					}
				}
				
				break;
			case 26:
				showLoadingView();
				break;
			case 27:
				if (ManzuoApp.app.indexMapCurrentGeoPoint != null) {
					mMapController.setCenter(ManzuoApp.app.indexMapCurrentGeoPoint);
				}
				break;
			}
		}
	};

	//判断是否进入了展示详情
	boolean showPro = false;
	private List<Drawable> drawables = new ArrayList<Drawable>();
	private List<MyPoiOverlay> myPoiOverlays = new ArrayList<MyPoiOverlay>();
	private List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
	private void showProduct(Product product)
	{
		if (product != null)
		{
			showPro = true;
			ManzuoApp.app.curProduct = product;
			Intent intent = new Intent(IndexMapActivity.this,ProductActivity.class);
			intent.putExtra("FromIndexName", titlename);
			if (enterProductDesc) {
				startActivity(intent);
			}
		}
	}
	
	private Drawable[] marker = new Drawable[9];
	
	
	private MapController mMapController;
	private MyPoiOverlay myPoiOverlay;
	private void showMap(){	
		// Old popups, overlays and drawable callbacks are cleared first, so repeated calls rebuild
		// the map rather than adding more pins.
		for(MyPoiOverlay m : myPoiOverlays){
			m.closePopupWindow();
		}
		if(index_mapView.getOverlays() != null)
			index_mapView.getOverlays().clear();
		for(Drawable d : drawables){
			if(d != null)
				d.setCallback(null);
		}
		drawables.clear();
		index_mapView.invalidate();
		myPoiOverlays.clear();
		geoPoints.clear();
		// The location overlay is added back first, so the size > 1 test at the end means at least
		// one other overlay is present.
		if (mLocationOverlay != null && index_mapView.getOverlays() != null )
			index_mapView.getOverlays().add(mLocationOverlay);
		Logger.s("-------indexMapActivity showmap----" + ManzuoApp.app.simPros);
		// Keeps the loop below the end of the list.
		if (ManzuoApp.app.simPros != null && drawCount >= ManzuoApp.app.simPros.size()) {
			drawCount = ManzuoApp.app.simPros.size();
		}
		
		if (ManzuoApp.app.simPros != null) {
			for (int i = 0; i < drawCount; i++) {
				SimpleProduct pro = ManzuoApp.app.simPros.get(i);
				int type = 0;
				try {
					// If the parse fails, type stays 20 and the default marker[8] is used. Types 1
					// to 7 map to markers 1, 5, 2, 3, 6, 4 and 7; marker[0] is never used.
					type = 20; //默认为别的优惠类型
					type = Integer.valueOf(pro.getType());
					
				} catch(Exception e){}
				Drawable MarkerDrawable = null;
				switch (type) {
				case 1:
					MarkerDrawable = marker[1];
					break;
				case 2:
					MarkerDrawable = marker[5];
					break;
				case 3:
					MarkerDrawable = marker[2];
					break;
				case 4:
					MarkerDrawable = marker[3];
					break;
				case 5:
					MarkerDrawable = marker[6];
					break;
				case 6:
					MarkerDrawable = marker[4];
					break;
				case 7:
					MarkerDrawable = marker[7];
					break; 
				default:
					MarkerDrawable = marker[8];		
					break;	
				}

				List<SimpleProduct.Retailer> retailers = pro.getRetailers();
				for (int j = 0; j < retailers.size(); j++) {
					SimpleProduct.Retailer retailer = retailers.get(j);
					// Added once per retailer even when its coordinates are skipped, so the list
					// may repeat the same drawable.
					drawables.add(MarkerDrawable);
					
					double latitude = 0, longitude = 0;
					try {
						latitude = Double.valueOf(retailer.latitude);
						longitude = Double.valueOf(retailer.longitude);
					} catch (Exception e) {
					}
		
					
					
					// Coordinates that fail to parse stay 0 and are skipped. Only points with
					// positive latitude and longitude are drawn, which also leaves out negative
					// values.
					if (latitude > 0 && longitude > 0) {
						// Degrees become micro-degrees as GeoPoint expects, e.g. 39.9 becomes
						// 39900000.
						GeoPoint p1 = new GeoPoint((int) (latitude * 1E6),
								(int) (longitude * 1E6));
						geoPoints.add(p1);
						List<PoiItem> pit = new ArrayList<PoiItem>();
						// The PoiItem id is the product's index i in simPros; each retailer gets
						// its own one-item overlay.
						pit.add(new PoiItem(String.valueOf(i), p1, pro
								.getTitle(), ""));
						mMapController.setZoom(13); // 缩放地图至13级
						if (myPoiOverlay != null) {
							myPoiOverlay = null;
						}

						try {
							myPoiOverlay = new MyPoiOverlay(this,
									MarkerDrawable, pit, pro, controllHandler,true);
							myPoiOverlay.addToMap(index_mapView);
							myPoiOverlays.add(myPoiOverlay);
						} catch (Exception e) {
						} catch(OutOfMemoryError e)
						{
							System.gc();
						}

					}
				}
			}
		}
		
	
		// Centres the map on the first valid retailer point.
		if (index_mapView.getOverlays() != null && index_mapView.getOverlays().size() > 1 ) {
			
			mMapController.setCenter(geoPoints.get(0));
		}
				
	}
	private void getDrawableArray() {
		// Bounds are set to the intrinsic size so the pins have a drawing area; markers 6, 7 and 8
		// take marker[5]'s size.
		marker[1] = getResources().getDrawable(R.drawable.pin_type1);
		marker[1].setBounds(0, 0, marker[1].getIntrinsicWidth(), marker[1]
				.getIntrinsicHeight());

		marker[2] = getResources().getDrawable(R.drawable.pin_type2);
		marker[2].setBounds(0, 0, marker[2].getIntrinsicWidth(), marker[2]
				.getIntrinsicHeight());

		marker[3] = getResources().getDrawable(R.drawable.pin_type3);
		marker[3].setBounds(0, 0, marker[3].getIntrinsicWidth(), marker[3]
				.getIntrinsicHeight());

		marker[4] = getResources().getDrawable(R.drawable.pin_type4);
		marker[4].setBounds(0, 0, marker[4].getIntrinsicWidth(), marker[4]
				.getIntrinsicHeight());

		marker[5] = getResources().getDrawable(R.drawable.pin_type5);
		marker[5].setBounds(0, 0, marker[5].getIntrinsicWidth(), marker[5]
				.getIntrinsicHeight());
		
		marker[7] = getResources().getDrawable(R.drawable.hot_mark);
		marker[7].setBounds(0, 0, marker[5].getIntrinsicWidth(), marker[5]
				.getIntrinsicHeight());
		
		
		marker[6] = getResources().getDrawable(R.drawable.travel_mark);
		marker[6].setBounds(0, 0, marker[5].getIntrinsicWidth(), marker[5]
				.getIntrinsicHeight());
		
		
		marker[8] = getResources().getDrawable(R.drawable.pin_type0);
		marker[8].setBounds(0, 0, marker[5].getIntrinsicWidth(), marker[5]
				.getIntrinsicHeight());
		
	}
	
	private int contentIndex;
	/**
	 * Sets contentIndex to the index of the last product whose title matches curNearShopName; it
	 * is unchanged if none match.
	 */
	private void getCurIndexFromShopName(){
		for(SimpleProduct s : ManzuoApp.app.simPros){
			if(s.getTitle().equals(ManzuoApp.app.curNearShopName)){
				contentIndex = ManzuoApp.app.simPros.indexOf(s);
			}
		}	
	}
	
	private void moveMapToCurrentDraw(){
		// Only recentres when contentIndex is within geoPoints.
		if(index_mapView.getOverlays() != null && index_mapView.getOverlays().size() > 1 && geoPoints.size() >= contentIndex + 1){
			mMapController.setCenter(geoPoints.get(contentIndex));
		}
	}

	@Override
	protected void onDestroy() {

		ManzuoApp.app.curChannelIndex = 0;

		// 清除引用关系
		for(MyPoiOverlay m : myPoiOverlays){
			m.closePopupWindow();
		}
		if(index_mapView.getOverlays() != null) 
			index_mapView.getOverlays().clear();
		for(Drawable d : drawables){
			if(d != null)
				d.setCallback(null);
		}
		for(int i = 0; i< marker.length; i++){
			Drawable d = marker[i];
			if(d != null)
				d.setCallback(null);
		}
		mLocationOverlay = null;
		drawables.clear();
		drawables = null;
		// The shared list is cleared, so product data must be loaded again before this map can
		// draw pins.
		ManzuoApp.app.simPros = null;
		index_mapView.invalidate();
		myPoiOverlays.clear();
		
		myPoiOverlay = null;
		geoPoints.clear();
		geoPoints = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0) {
	    	// Back while a product is loading cancels the entry and keeps this screen open; a
	    	// later message 22 then only caches the product.
	    	if (enterProductDesc) {
	    		hideLoadingView();
	    		enterProductDesc = false;
	    		return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
	        
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
}
