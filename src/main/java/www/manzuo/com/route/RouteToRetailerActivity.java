/*
 * Plans a driving or transit route from a start point, by default the device's current location,
 * to a retailer whose name and coordinates arrive in the launching intent. The search button calls
 * ToSearchRoute, which checks both text fields and fills startPoint and endPoint.
 * startSearchResult then runs, followed by endSearchResult, and each may run a POI search on a
 * worker thread and ask the user to pick a result through routeHandler. After that,
 * searchRouteResult computes routes on another thread, and routeHandler opens a route-selection or
 * route-detail activity. onActivityResult draws the chosen route as a map overlay or steps back.
 * The flow shares the point and text fields, routeResult, selectedRoute, mode and progDialog.
 */
package www.manzuo.com.route;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.RouteMessageHandler;
import com.amap.mapapi.map.RouteOverlay;
import com.amap.mapapi.poisearch.PoiPagedResult;
import com.amap.mapapi.poisearch.PoiSearch;
import com.amap.mapapi.route.Route;

import java.util.ArrayList;
import java.util.List;

import www.manzuo.com.AutoMapActivity;
import www.manzuo.com.ManzuoApp;
import www.manzuo.com.R;
import www.manzuo.com.mine.domain.ProductRetailerBranch;

/**
 * 到商户的路线规划功能，提供驾车和公交两种路线规划方式
 */
public class RouteToRetailerActivity extends AutoMapActivity implements RouteMessageHandler {
	// 地图选点类型标识
	private static final String POI_START = "startPoint";
	/**
	 * poiType holds one of these values; the popup click in MapPointOverlay compares against them
	 * to decide whether a tapped point fills the start field or the end field.
	 */
	private static final String POI_END = "endPoint";

	// 发送给路线搜索处理的消息
	private static final int ROUTE_START_SEARCH_RESULT = 2000;
	/**
	 * Posted by the worker in endSearchResult after endSearchResult has been filled, so
	 * routeHandler can show the end-point choice dialog on the main thread.
	 */
	private static final int ROUTE_END_SEARCH_RESULT = 2001;
	/**
	 * Posted by searchRouteResult's worker after routeResult has been set.
	 */
	private static final int ROUTE_SEARCH_RESULT = 2002;
	/**
	 * Posted by any worker whose search or route calculation threw; routeHandler dismisses the
	 * progress dialog and shows a "no route" toast.
	 */
	private static final int ROUTE_EXCEPTION = 2004;

	private MapView mMapView = null;// 地图View
	private MapController mMapController = null;// 地图控制器
	private RouteLocationOverlay mLocationOverlay = null; // 用已封装好的MyLocationOverlay来展示定位结果
	private View titleLayoutView = null;// 标题栏布局
	private RelativeLayout searchOptionLayout = null;// 查询选项布局
	private AutoCompleteTextView startTextView = null;// 起点
	private AutoCompleteTextView endTextView = null;// 终点
	private Button drivingButton = null; // 驾车
	private Button transitButton = null; // 公交
	private Button walkButton = null; // 步行
	private ImageView routeDetailModeImageView = null; // 列表显示模式
	private ImageButton startImageButton = null; // 起点选定
	private ImageButton endImageButton = null; // 终点选定
	private ImageButton routeSearchImagebtn = null; // 搜索路线 按钮
	/**
	 * 10 is set by the driving tab and 0 by the transit tab. The value goes to
	 * Route.calculateRoute and RouteParse, and mode 0 also changes the distance text in
	 * showRouteDetailActivity.
	 */
	private int mode = 10;// 默认为驾车
	private GeoPoint startPoint = null; // 起点
	private GeoPoint endPoint = null; // 终点
	private List<Route> routeResult = null;// 路线结果
	private String strStart; // 起点
	private String strEnd; // 终点
	/**
	 * -1 means no route is chosen, and showRouteDetailActivity returns early in that case. The
	 * value becomes 0 when only one route comes back, or comes from the selection screen's
	 * "selected_route" extra.
	 */
	private int selectedRoute = -1; // 选定的路线
	private RouteOverlay routeOverlay = null; // 当前显示的路线浮层

	/**
	 * Both strings act as markers in the start field. The first blocks searching until the first
	 * fix replaces it. The second tells ToSearchRoute and startSearchResult to use currentPoint.
	 */
	private String locationingString = "正在定位...";
	private String currentLocationString = "当前位置";
	/**
	 * Stays null until RouteLocationOverlay reports a location, and is refreshed on every later
	 * change.
	 */
	private GeoPoint currentPoint = null;
	
	/**
	 * Stays null when the retailer lacks latitude or longitude; ToSearchRoute then refuses a
	 * search whose end is the retailer.
	 */
	private GeoPoint retailerPoint = null;
	private String retailerName = null;

	/**
	 * Written by the worker threads and read by routeHandler after the matching message arrives;
	 * only page 1 is read.
	 */
	private PoiPagedResult startSearchResult; // 返回的起点 结果类
	private PoiPagedResult endSearchResult; // 返回的终点 结果类

	private MapPointOverlay overlay; // 起点终点选择浮层对象
	/**
	 * Stays null until a start or end option button is pressed, which is the only way the tap
	 * overlay gets added.
	 */
	private String poiType; // 起点 终点标识

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setMapMode(MAP_MODE_VECTOR);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.route);

		//键盘不自动弹出
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The extras are expected to hold a ProductRetailerBranch under "retailer"; without
		// extras, retailerName and retailerPoint stay null.
		Bundle params = getIntent().getExtras();
		if(params!=null){
			ProductRetailerBranch retailer = (ProductRetailerBranch)params.getSerializable("retailer");
			retailerName = retailer.getName();
			if(retailer.getLon()!=null && retailer.getLat()!=null){
				// GeoPoint takes integer microdegrees with latitude first, so a latitude string
				// "39.908" becomes 39908000; the int cast truncates any remaining fraction.
				retailerPoint = new GeoPoint((int)(Double.parseDouble(retailer.getLat())*1E6),(int)(Double.parseDouble(retailer.getLon())*1E6));
			}
		}
		
		titleLayoutView = findViewById(R.id.title_layout);

		findViewById(R.id.sys_set_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						RouteToRetailerActivity.this.finish();
					}
				});
		
		// 获取起点 终点文本编辑框
		startTextView = (AutoCompleteTextView) findViewById(R.id.autotextview_roadsearch_start);
		startTextView.setSelectAllOnFocus(true);
		endTextView = (AutoCompleteTextView) findViewById(R.id.autotextview_roadsearch_goals);
		endTextView.setSelectAllOnFocus(true);

		// 获取驾车 公交 步行 切换按钮
		drivingButton = (Button) findViewById(R.id.imagebtn_roadsearch_tab_driving);
		drivingButton.setSelected(true);
		// The active tab is made unclickable, and the other tab's listener re-enables it; together
		// they keep the mode and the selected state in step.
		drivingButton.setClickable(false);
		transitButton = (Button) findViewById(R.id.imagebtn_roadsearch_tab_transit);
		walkButton = (Button) findViewById(R.id.imagebtn_roadsearch_tab_walk);

		overlay = new MapPointOverlay(this); // 地图上点击浮层初始化

		// 设置驾车，公交，步行功能按钮事件监听器
		drivingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 10;
				drivingButton.setSelected(true);
				drivingButton.setClickable(false);
				transitButton.setSelected(false);
				transitButton.setClickable(true);
			}
		});
		transitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 0;
				drivingButton.setSelected(false);
				drivingButton.setClickable(true);
				transitButton.setSelected(true);
				transitButton.setClickable(false);
			}
		});
		walkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast("暂不支持步行规划");
			}
		});

		// 起点选择 图标按钮事件监听器
		startImageButton = (ImageButton) findViewById(R.id.imagebtn_roadsearch_startoption);
		startImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast("在地图上点击您的起点");
				poiType = POI_START;
				// The contains check stops repeated presses from adding the overlay twice; the
				// overlay removes itself once a point is chosen.
				if (!mMapView.getOverlays().contains(overlay))
					mMapView.getOverlays().add(overlay);
			}
		});

		// 终点选择 图标按钮事件监听器
		endImageButton = (ImageButton) findViewById(R.id.imagebtn_roadsearch_goalsoption);
		endImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast("在地图上点击您的终点");
				poiType = POI_END;
				if (!mMapView.getOverlays().contains(overlay))
					mMapView.getOverlays().add(overlay);
			}
		});

		// 设置 路线查找按钮事件监听器
		routeSearchImagebtn = (ImageButton) findViewById(R.id.imagebtn_roadsearch_search);
		routeSearchImagebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ToSearchRoute();
			}
		});

		searchOptionLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_roadsearch_top);

		routeDetailModeImageView = (ImageView) findViewById(R.id.route_detail_mode);
		routeDetailModeImageView.setPadding(10, 10, 0, 0);
		routeDetailModeImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRouteDetailActivity();
			}
		});

		//设置起点 
		startTextView.setText(locationingString);
		
		//设置终点
		endTextView.setText(retailerName);

		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.route_MapView);

		// 显示缩放控件
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(12);

		// 实例化定位Overlay，传入MapView对象
		mLocationOverlay = new RouteLocationOverlay(this, mMapView);
		// 将定位数据Overlay添加到MapView中.
		mMapView.getOverlays().add(mLocationOverlay);

		// The runnable only posts message 1002, so the map animation and text change run inside
		// handler's handleMessage.
		mLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				handler.sendMessage(Message.obtain(handler, 1002));
			}
		});

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1002) {
				// 首次定位成功后移动地图到当前位置
				mMapController.animateTo(mLocationOverlay.getMyLocation());
				Log.d("when first location, start", startTextView.getText().toString());
				// Only the placeholder is replaced; anything the user typed while waiting is kept.
				if(startTextView.getText().toString().equals(locationingString)){
					startTextView.setText(currentLocationString);
				}
			}
		}
	};

	// 按钮显示toast功能函数
	public void showToast(String showString) {
		Toast.makeText(getApplicationContext(), showString, Toast.LENGTH_SHORT)
				.show();
	}

	private ProgressDialog progDialog; // 等待动画

	/**
	 * 搜索路线规划出发点
	 */
	public void startSearchResult() {
		// The POI search is skipped only when a point is already known and the text is one of the
		// labels the code itself writes. Otherwise the text is searched with an empty city, and
		// the progress dialog can be cancelled.
		strStart = startTextView.getText().toString().trim();
		if (startPoint != null && (strStart.equals("地图上的点") || strStart.equals(currentLocationString))) {
			endSearchResult();
		} else {
			final PoiSearch.Query startQuery = new PoiSearch.Query(strStart, "", "");
			progDialog = ProgressDialog.show(this, null, "正在搜索您所需信息...",
					true, true);
			// 开线程搜索地点（必须）
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					PoiSearch poiSearch = new PoiSearch(
							RouteToRetailerActivity.this, startQuery);
					try {
						// 搜索地点（必须）
						startSearchResult = poiSearch.searchPOI();
						// If the user cancelled the progress dialog, the result is dropped and no
						// message is posted; an exception still posts ROUTE_EXCEPTION.
						if (progDialog.isShowing()) {
							// 搜索完成后发送事件给主线程
							routeHandler.sendMessage(Message.obtain(
									routeHandler,
									ROUTE_START_SEARCH_RESULT));
						}
					} catch (Exception e) {
						// 搜索失败后发送事件给主线程
						e.printStackTrace();
						routeHandler.sendMessage(Message.obtain(routeHandler,
								ROUTE_EXCEPTION));
					}
				}
			});
			t.start();
		}
	}

	// 路线搜索处理
	private Handler routeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 搜索起点结果
			if (msg.what == ROUTE_START_SEARCH_RESULT) {
				try {
					List<PoiItem> poiItems = startSearchResult
							.getPage(1);
					if (poiItems.size() > 0) {
						RouteSearchPoiDialog dialog = new RouteSearchPoiDialog(
								RouteToRetailerActivity.this, poiItems);
						dialog.setTitle("您要找的起点是:");
						dialog.show();
						// Picking a start item chains straight into endSearchResult, so the end
						// step starts only after the user's choice.
						dialog.setOnListClickListener(new RouteSearchPoiDialog.OnListItemClick() {
							@Override
							public void onListItemClick(
									RouteSearchPoiDialog dialog,
									PoiItem startpoiItem) {
								startPoint = startpoiItem.getPoint();
								strStart = startpoiItem.getTitle();
								
								//设置起点
								startTextView.setText(strStart);
								// 搜索终点
								endSearchResult();
							}
						});
						// The progress dialog closes as soon as the choice dialog appears, before
						// the user picks.
						progDialog.dismiss();
					} else {
						showToast("无搜索起点结果,建议重新设定...");
						progDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
					progDialog.dismiss();
				}
			}
			// 搜索终点结果
			else if (msg.what == ROUTE_END_SEARCH_RESULT) {
				try {
					List<PoiItem> poiItems = endSearchResult
							.getPage(1);
					if (poiItems.size() > 0) {
						RouteSearchPoiDialog dialog = new RouteSearchPoiDialog(
								RouteToRetailerActivity.this, poiItems);
						dialog.setTitle("您要找的终点是:");
						dialog.show();
						dialog.setOnListClickListener(new RouteSearchPoiDialog.OnListItemClick() {
							@Override
							public void onListItemClick(
									RouteSearchPoiDialog dialog,
									PoiItem endpoiItem) {
								endPoint = endpoiItem.getPoint();
								strEnd = endpoiItem.getTitle();
								
								//设置终点
								endTextView.setText(strEnd);
								// 搜索路线
								searchRouteResult(startPoint, endPoint);
							}
						});

						progDialog.dismiss();
					} else {
						showToast("无搜索终点结果,建议重新设定...");
						progDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
					progDialog.dismiss();
				}

			}
			// 搜索路线结果
			else if (msg.what == ROUTE_SEARCH_RESULT) {
				progDialog.dismiss();
				// Two or more routes go to the selection screen. Exactly one route is taken as
				// index 0 and opens the detail screen directly.
				if (routeResult.size() > 0) {
					if (routeResult.size() > 1) {
						showRouteSelectActivity();
					} else {
						selectedRoute = 0;
						showRouteDetailActivity();
					}
				} else {
					Toast.makeText(getApplicationContext(), "没有搜索到合理的线路！",
							Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == ROUTE_EXCEPTION) {
				progDialog.dismiss();
				Toast.makeText(getApplicationContext(), "没有搜索到合理的线路！",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 搜索路线规划终点
	 */
	public void endSearchResult() {
		// Mirrors startSearchResult. The search is skipped when endPoint is set and the text is
		// the map-point label or retailerName, which ToSearchRoute pairs with retailerPoint.
		strEnd = endTextView.getText().toString().trim();
		if (endPoint != null && (strEnd.equals("地图上的点") || strEnd.equals(retailerName))) {
			searchRouteResult(startPoint, endPoint);
		} else {
			// Unlike the start query, this query uses the user's city code from ManzuoApp. The
			// progress dialog below is not cancelable, so the isShowing check normally passes.
			final PoiSearch.Query endQuery = new PoiSearch.Query(strEnd, "", ManzuoApp.app.userInfo.getCity().getCode());
			progDialog = ProgressDialog.show(this, null, "正在搜索您所需信息...",
					true, false);
			// 开线程搜索地点（必须）
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					PoiSearch poiSearch = new PoiSearch(
							RouteToRetailerActivity.this, endQuery);
					try {
						// 搜索地点（必须）
						endSearchResult = poiSearch.searchPOI();
						if (progDialog.isShowing()) {
							// 搜索完成后发送事件给主线程
							routeHandler.sendMessage(Message.obtain(
									routeHandler,
									ROUTE_END_SEARCH_RESULT));
						}
					} catch (Exception e) {
						// 搜索失败后发送事件给主线程
						routeHandler.sendMessage(Message.obtain(routeHandler,
								ROUTE_EXCEPTION));
					}
				}
			});
			t.start();
		}
	}

	/**
	 * 计算起点到终点的路线
	 */
	public void searchRouteResult(final GeoPoint startPoint,
			final GeoPoint endPoint) {
		// Any earlier spinner is closed first. The local copy of the new dialog lets the worker
		// check dialog == progDialog, so a worker overtaken by a newer search does not post its
		// result.
		if(progDialog != null && progDialog.isShowing()){
			progDialog.dismiss();
		}
		progDialog = ProgressDialog.show(this, null, "正在获取线路", true, true);
		final ProgressDialog dialog = progDialog;
		// The parameters shadow the fields of the same names, so the route uses exactly the points
		// passed in, for example from onDragEnd.
		final Route.FromAndTo fromAndTo = new Route.FromAndTo(startPoint, endPoint);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// 计算路线方案
					List<Route> result = Route.calculateRoute(
							RouteToRetailerActivity.this, fromAndTo, mode);

					if (dialog == progDialog && dialog.isShowing()
							&& (result != null || result
									.size() > 0)) {
						routeResult = result;
						// 搜索完成后发送事件给主线程
						routeHandler.sendMessage(Message.obtain(
								routeHandler,
								ROUTE_SEARCH_RESULT));
					}

				} catch (Exception e) {
					// Both Exception and Error are caught so that a failure still reaches
					// routeHandler and dismisses the spinner, as long as no newer search has
					// replaced the dialog.
					if (dialog == progDialog)
						routeHandler.sendMessage(Message.obtain(routeHandler,
								ROUTE_EXCEPTION));
				} catch (Error e) {
					if (dialog == progDialog)
						routeHandler.sendMessage(Message.obtain(routeHandler,
								ROUTE_EXCEPTION));
				} 
			}
		});
		t.start();
	}

	// 拖动中
	@Override
	public void onDrag(MapView arg0, RouteOverlay arg1, int index, GeoPoint pos) {
	}

	// 拖动开始
	@Override
	public void onDragBegin(MapView arg0, RouteOverlay arg1, int index,
			GeoPoint pos) {
	}

	// 拖动结束
	@Override
	public void onDragEnd(MapView mapView, RouteOverlay overlay, int index,
			GeoPoint pos) {
		try {
			// After the user drags a route endpoint, the overlay's new positions become the fields
			// and the route is recalculated with the current mode.
			startPoint = overlay.getStartPos();
			endPoint = overlay.getEndPos();
			// 拖动结束后重新计算路线
			searchRouteResult(startPoint, endPoint);
		} catch (IllegalArgumentException e) {
			// If recalculation fails, the overlay is restored on the map and the fields are reset
			// from the route overlay's positions.
			routeOverlay.restoreOverlay(mMapView);
			overlayToBack(routeOverlay, mMapView);
		} catch (Exception e) {
			overlay.restoreOverlay(mMapView);
			overlayToBack(routeOverlay, mMapView);
		}
	}

	/**
	 * Copies the given overlay's start and end back into startPoint and endPoint.
	 */
	private void overlayToBack(RouteOverlay routeOverlay, MapView mapView) {
		startPoint = routeOverlay.getStartPos();
		endPoint = routeOverlay.getEndPos();
	}

	// 点击
	@Override
	public boolean onRouteEvent(MapView arg0, RouteOverlay arg1, int arg2,
			int arg3) {

		// Returning false leaves route tap events unhandled here.
		return false;
	}

	/**
	 * 校验起点终点后开始路线规划
	 */
	private void ToSearchRoute() {
		// Checks run in a fixed order: the locating placeholder, an empty start, mapping the
		// current-location label to currentPoint, an empty end, and a retailer end without
		// coordinates. Example: the start is the current-location label and the end is the
		// retailer name with coordinates, so both points are filled and startSearchResult skips
		// both POI searches when currentPoint is non-null.
		strStart = startTextView.getText().toString().trim();
		strEnd = endTextView.getText().toString().trim();

		if (strStart != null && strStart.equals(locationingString)) {
			Toast.makeText(this, "正在定位当前位置", Toast.LENGTH_SHORT).show();
			return;
		} else if (strStart == null || strStart.length() == 0) {
			Toast.makeText(this, "请选择起点", Toast.LENGTH_SHORT).show();
			return;
		}

		if(strStart.equals(currentLocationString)){
			startPoint = currentPoint;
		}
		
		if (strEnd == null || strEnd.length() == 0) {
			Toast.makeText(this, "请选择终点", Toast.LENGTH_SHORT).show();
			return;
		} else if(strEnd==null || strEnd.equals(retailerName)){
			if(retailerPoint == null){
				Toast.makeText(this, "商户没有地址信息", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		if(strEnd.equals(retailerName)){
			endPoint = retailerPoint;
		}
		
		startSearchResult();
	}

	@Override
	public void onPause() {
		// Location and compass updates stop while the activity is paused; onResume turns them back
		// on.
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass(); // 关闭指南针
		super.onPause();
	}

	@Override
	public void onResume() {
		try {
			// A failure to enable location is swallowed, so resuming still completes and the
			// overlay keeps its last known state.
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.enableCompass();
		} catch (Exception e) {
			// 定位开启失败时忽略
		}
		super.onResume();
	}

	/**
	 * 
	 * 此类用于显示 路线规划地图上点击浮动层
	 */
	public class MapPointOverlay extends Overlay {
		private View popUpView;
		private LayoutInflater inflater;

		public MapPointOverlay(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
		}

		@Override
		public boolean onTap(final GeoPoint point, final MapView mapView) {
			// The previous popup is removed first, so only one is on the map at a time.
			if (popUpView != null)
				mapView.removeView(popUpView);
			popUpView = inflater.inflate(R.layout.popup, null);
			((TextView) popUpView.findViewById(R.id.PoiName)).setText("点击即可选择此点");
			MapView.LayoutParams lp = new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, point,
					0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			mapView.addView(popUpView, lp);
			popUpView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (poiType.equals(POI_START)) {
						startTextView.setText("地图上的点");
						startTextView.selectAll();
						startPoint = point;
					}
					if (poiType.equals(POI_END)) {
						endTextView.setText("地图上的点");
						endTextView.selectAll();
						endPoint = point;
					}
					mapView.removeView(popUpView);
					mapView.getOverlays().remove(overlay);
				}
			});
			return super.onTap(point, mapView);
		}

	}

	//我的位置Overlay
	private class RouteLocationOverlay extends MyLocationOverlay {

		public RouteLocationOverlay(Context context, MapView mapView) {
			super(context, mapView);
		}

		@Override
		public void onLocationChanged(Location location) {
			// Each fix is forwarded to the app and saved as currentPoint. startPoint follows the
			// device only while the start field shows the current-location label.
			ManzuoApp.app.onGpsLocation(location.getLatitude(),
					location.getLongitude());
			
			currentPoint = new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
			super.onLocationChanged(location);
			if(startTextView.getText().toString().equals(currentLocationString)){
				startPoint = currentPoint;
			}

		}

	}

	/**
	 * Builds a brief and a distance string for every route through RouteParse and starts the
	 * selection screen with request code 0; the answer comes back in onActivityResult.
	 */
	private void showRouteSelectActivity() {
		Intent intent = new Intent(this, RouteSelectActivity.class);
		intent.putExtra("routemode", mode);
		intent.putExtra("routefrom", strStart);
		intent.putExtra("routeto", strEnd);
		ArrayList<RouteSelectItem> routeSelectItemList = new ArrayList<RouteSelectItem>();
		for (int i = 0; i < routeResult.size(); i++) {
			Route route = routeResult.get(i);
			RouteParse routeParse = new RouteParse(route, mode,
					RouteToRetailerActivity.this);
			RouteSelectItem item = new RouteSelectItem();
			item.routeBrief = routeParse.getRouteBrief();
			item.routeDistanceString = routeParse.getRouteDistanceString();
			routeSelectItemList.add(item);
		}
		intent.putExtra("routelist", routeSelectItemList);
		startActivityForResult(intent, 0);// 0- 路线选择界面
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the selection screen: OK with "selected_route" opens details, and
		// cancel clears the result. Request code 1 is the detail screen: OK draws the route, and
		// cancel goes back to selection when there are several routes, otherwise it clears.
		switch (requestCode) {
		case 0:// 线路选择界面
			switch (resultCode) {
			case Activity.RESULT_OK:
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						selectedRoute = bundle.getInt("selected_route");
						showRouteDetailActivity();
					}
				}
				break;
			case Activity.RESULT_CANCELED:
				clearRoute();
				break;
			}
			break;
		case 1:// 路线详情界面
			switch (resultCode) {
			case Activity.RESULT_OK:
				showRoute();
				break;
			case Activity.RESULT_CANCELED:
				if (routeResult.size() > 1) {
					showRouteSelectActivity();
				} else {
					clearRoute();
				}
				break;
			}
			break;
		}
	}

	/**
	 * Any previous overlay is removed first. The new overlay registers this activity so that drag
	 * callbacks such as onDragEnd arrive here, and the title and search bars are hidden; hideRoute
	 * shows them again.
	 */
	void showRoute() {
		if (routeOverlay != null) {
			routeOverlay.removeFromMap(mMapView);
		}
		Route route = routeResult.get(selectedRoute);
		routeOverlay = new RouteOverlay(RouteToRetailerActivity.this, route);
		routeOverlay.registerRouteMessage(this);
		routeOverlay.addToMap(mMapView);

		// 隐藏标题栏和搜索栏
		titleLayoutView.setVisibility(View.GONE);
		searchOptionLayout.setVisibility(View.GONE);
	}

	/**
	 * Brings the state back to "no search done", so showRouteDetailActivity returns early until a
	 * new result arrives.
	 */
	void clearRoute() {
		hideRoute();
		routeResult = null;
		selectedRoute = -1;
	}

	void hideRoute() {
		if (routeOverlay != null) {
			routeOverlay.removeFromMap(mMapView);
			routeOverlay = null;
		}
		titleLayoutView.setVisibility(View.VISIBLE);
		searchOptionLayout.setVisibility(View.VISIBLE);
	}

	void showRouteDetailActivity() {
		if (routeResult == null || selectedRoute < 0) {
			return;
		}
		Route route = routeResult.get(selectedRoute);
		RouteParse routeParse = new RouteParse(route, mode,
				RouteToRetailerActivity.this);
		ArrayList<RouteDetailItem> routeDetailList = new ArrayList<RouteDetailItem>();
		routeParse.parseRouteDetail(routeDetailList, strStart,
				strEnd);
		Intent intent = new Intent(RouteToRetailerActivity.this,
				RouteDetailActivity.class);
		intent.putExtra("routebrief", routeParse.getRouteBrief());
		// In transit mode only the parsed distance text is sent. In driving mode it is prefixed
		// with the from and to resource strings around strStart and strEnd.
		if (this.mode == 0) {
			intent.putExtra("routedistance",
					routeParse.getRouteDistanceString());
		} else {
			String distanceString = getString(R.string.from) + strStart
					+ getString(R.string.to) + strEnd;
			distanceString = distanceString
					+ routeParse.getRouteDistanceString();
			intent.putExtra("routedistance", distanceString);
		}
		intent.putExtra("routedetaillist", routeDetailList);
		intent.putExtra("routemode", mode);
		startActivityForResult(intent, 1);// 1- 路线详情界面
	}

}
