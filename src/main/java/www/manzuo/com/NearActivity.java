/*
 * Shows deals at branches near the user, grouped into promotion types, either as one swipeable
 * list page per type or as markers on an AMap map view. A location lookup (ApsGetLocation,
 * reported through apsHandler) finds the user's position. Two CurrentLocationThread runs then
 * resolve the city and the street, and currentLocationHandler starts a branch download once a city
 * is known. Downloads and cache reads run on plain threads and post XML2NearBranch results to
 * showDataHandler. That handler fills nearHashMap, the disk cache, the list adapters and the map
 * overlays. Per-page state lives in maps keyed by page index, so currentIndex must be set before
 * any load or draw. A once-a-second timer calls locationHandler, which falls back to cached data
 * after 15 seconds without a result.
 */
package www.manzuo.com;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.amap.mapapi.map.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import www.manzuo.com.mine.adapter.SearchListAdapter;
import www.manzuo.com.mine.adapter.ViewPagerAdapter;
import www.manzuo.com.mine.domain.ApsLocation;
import www.manzuo.com.mine.domain.City;
import www.manzuo.com.mine.domain.NearBranch;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.PromotionType;
import www.manzuo.com.mine.domain.SimpleProduct;
import www.manzuo.com.mine.location.MyPoiOverlay;
import www.manzuo.com.mine.parser.XML2Channel;
import www.manzuo.com.mine.parser.XML2NearBranch;
import www.manzuo.com.mine.parser.XML2Product;
import www.manzuo.com.mine.thread.ApsGetLocation;
import www.manzuo.com.mine.utils.ComparatorInfoByDistance;
import www.manzuo.com.mine.utils.http.HttpAgent;
import www.manzuo.com.mine.widget.BuyProgressDialog;
import www.manzuo.com.mine.widget.ViewPagerIndicator;

/**
 * The activity is its own GestureDetector listener, and only onLongPress does any work: a long
 * press on the map picks a point to search around. backModel chooses between list mode (true) and
 * map mode (false), and most redraw paths check it before touching the map.
 */
public class NearActivity extends AutoMapActivity implements OnGestureListener {

	/**
	 * Built once in onCreate from one inflated product_list_normal layout per promotion type, each
	 * titled with that type's name.
	 */
	private ViewPagerAdapter<LinearLayout> viewPagerAdapter;
	private ViewPager mViewPager;
	private List<LinearLayout> views;
	private LayoutInflater mInflater;
	private FrameLayout tabContents;
	private LinearLayout contentView;
	private ViewPagerIndicator mIndicator;
	/**
	 * Draws the device position on the map. It is re-added after every overlay clear so the user's
	 * own marker survives redraws. It stays null if its constructor throws in onCreate, so every
	 * use checks for null.
	 */
	private MyLocationOverlay mLocationOverlay = null;
	private MapController mMapController;
	private MapView mMapView;
	private Button btn_more;
	private ImageView iv_near_show;
	private ImageView iv_nearmap_show;
	private ImageView close_btn;
	private RelativeLayout rl_map_title;
	private ImageView tomap;
	private TextView tv_location;
	private FrameLayout nearmap;
	private ImageView iv_tolist;
	private ImageView iv_myLocation;
	private RelativeLayout title;
	private ImageView near_back;
	private RelativeLayout currentlocationLayout;
	/**
	 * Reverse geocoder that getLocation uses to turn the user's coordinates into a city or street
	 * line.
	 */
	private Geocoder coder;
	/**
	 * City used for every download and as the inner key of nearHashMap. It is set from the user's
	 * saved city in onCreate and replaced when the located city name matches a known city. Most
	 * load paths do nothing while it is null.
	 */
	private City city2;
	private ImageButton iv_map_more;

	private double geoLatitude = 0;// 当前GPS得到的纬度
	private double geoLongitude = 0;// 当前GPS得到的经度
	/**
	 * Set once apsHandler has accepted a fix with nonzero coordinates. While it is set, later
	 * fixes keep the stored coordinates, city and street. The my-location and refresh-location
	 * buttons clear it.
	 */
	private boolean locationFlag = false;
	/**
	 * refreshData starts a download only while this is false, and every path shown here sets it to
	 * false.
	 */
	private boolean locationIng = false;

	/**
	 * CITY and ADDR serve both as message codes for currentLocationHandler and as the mode passed
	 * to CurrentLocationThread and getLocation.
	 */
	public static final int CITY = 10;
	public static final int ADDR = 11;
	/**
	 * Only slots 1 to 4 are filled, by getDrawableArray. showMap picks a slot from each branch's
	 * product type.
	 */
	private Drawable[] marker = new Drawable[6];

	/**
	 * Index of the selected promotion type. It keys isDown, mapDown, cachMap and
	 * nowMapDrawCountMap, and it indexes promotionTypes, views, specialAdapters and the footer
	 * arrays. Background threads read it when they run, so a page switch mid-download changes
	 * which type gets fetched.
	 */
	private int currentIndex = 0;
	private String cityName = null;
	private String street = null;
	private LinearLayout loadLinearLayout = null;
	private ImageButton refreshButton = null;
	protected static final int SHOWDATAVIEW = 26;
	/**
	 * Start of the current location wait. locationHandler compares elapsed realtime against it and
	 * gives up after 15000 ms.
	 */
	private long locationStartTick;
	public static final int MSG_TIMER = 4;
	/**
	 * Start time of the current progress dialog. showDataHandler uses it to dismiss that dialog
	 * only once more than 10000 ms have passed.
	 */
	private long progressStartTick;

	/**
	 * Message codes handled by showDataHandler: a single product ready to open, a fresh download,
	 * a cache read and a next page.
	 */
	public static final int SHOWPRODUCT = 22;
	public static final int DOWNDATA = 23;
	public static final int LOADCACHE = 24;
	public static final int MOREDATA = 25;

	private Toast toast = null;

	private ImageView msgViews = null;
	private ImageButton msgButtons = null;

	/**
	 * Parsed branch list for the current type and city. A page switch clears it, and download,
	 * cache or in-memory lookups replace it. initDate derives nearBranchs and nearSmpros from it.
	 */
	private XML2NearBranch xml2NearBranch = null;
	/**
	 * Becomes true after the first location timeout or download result. After that, onResume
	 * neither starts a new location lookup nor schedules the timer.
	 */
	private boolean isResume = false;
	/**
	 * Set when a cache read finds nothing. refreshData then leaves refresh false instead of true.
	 */
	private boolean noCache = false;
	/**
	 * True after the user long-presses the map and false again after any GPS-based relocation.
	 * While set, the chosen point is drawn and used as the map center, empty results redraw that
	 * pin, and showMap doesn't recenter on a branch.
	 */
	private boolean isLongPress = false;
	private int x;
	private int y;
	private GestureDetector gd;

	public boolean isNearPage;
	/**
	 * In-memory results: promotion type code to a map from city code to the parsed list. Only one
	 * city is ever stored per type because each store puts a fresh inner map. It is cleared
	 * whenever the search position changes, so stale positions are never served.
	 */
	public HashMap<String, HashMap<String, XML2NearBranch>> nearHashMap = null;
	/**
	 * Per page index: isDown true means the page must be fetched again rather than read from
	 * nearHashMap. mapDown true means a page switch that finds cached data must not rebuild the
	 * list. cachMap holds the paging offset sent to the server. nowMapDrawCountMap holds how many
	 * markers showMap last drew.
	 */
	private Map<Integer, Boolean> isDown;
	private Map<Integer, Boolean> mapDown;
	private Map<Integer, Integer> cachMap;
	private Map<Integer, Integer> nowMapDrawCountMap;
	/**
	 * Called from locationTimer once a second. Before 15 s have passed it only sets isResume.
	 * After that it shows whatever street is known, stops the location lookup and the timer, and
	 * loads the current type from the disk cache on a background thread.
	 */
	private Handler locationHandler = new Handler() {
		public void handleMessage(Message msg) {
			isResume = true;
			if (SystemClock.elapsedRealtime() - locationStartTick > 15000) {
				showCurrentLocation();

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				disableMyLocation();
				if (locationTimer != null) {
					locationTimer.cancel();
					locationTimer = null;
				}
				if (locationTask != null) {
					locationTask.cancel();
					locationTask = null;
				}
				// The cache read runs on its own thread and reports back through showDataHandler
				// with LOADCACHE. It is skipped once the activity is destroyed so no message
				// reaches torn-down views.
				if (!isDestroyed()) {
					new Thread() {
						public void run() {
							getDataFromFile();
						};
					}.start();
				}

			}
		};
	};

	private static final int SHOWDATEAFTERPOP = 27;

	private static final int MAPCLICK = 28;
	private boolean isfirst = false;
	/**
	 * Receives CurrentLocationThread results on the UI thread. Any result first stops the location
	 * timeout timer. A null city means no city could be resolved: the map is reduced to the
	 * location overlay and a no-data toast is shown. A city starts the download for the current
	 * page.
	 */
	Handler currentLocationHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (locationTimer != null) {
				locationTimer.cancel();
				locationTimer = null;
			}
			if (locationTask != null) {
				locationTask.cancel();
				locationTask = null;
			}
			switch (msg.what) {
			case CITY:
				if (!isDestroyed()) {
					City city = (City) msg.obj;
					if (city == null) {
						tomap.setClickable(true);
						hideLoadView();
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						// In map mode the branch markers are cleared but the own-location overlay
						// is put back and the map is centered on it, if a fix exists.
						if (!backModel && mMapView != null
								&& mMapView.getOverlays() != null) {
							mMapView.getOverlays().clear();
							if (mLocationOverlay != null) {
								mMapView.getOverlays().add(mLocationOverlay);
								if (mLocationOverlay.getMyLocation() != null) {
									mMapController
											.setCenter(mLocationOverlay
													.getMyLocation());
								}
							}
							mMapView.invalidate();
						}
						String mess = getResources().getString(R.string.no_data);
						nearBranchs = null;
						iv_map_more.setVisibility(View.GONE);
						showToast(mess);
					} else {
						getDataThread();
					}
				}
				break;
			case ADDR:
				if (!isDestroyed()) {
					showCurrentLocation();
				}
				break;
			}
		}
	};

	/**
	 * Central UI-thread sink for every background load. It first re-enables the buttons that were
	 * disabled while loading. It then dismisses the progress dialog and applies the result by
	 * message code. Each successful load updates nearHashMap and the list, and redraws the map
	 * only in map mode.
	 */
	Handler showDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tomap.setClickable(true);
			refreshButton.setClickable(true);
			locationIng = false;
			if (btn_more != null) {
				btn_more.setClickable(true);
			}
			// This code only closes a progress dialog that has been up for more than 10 seconds.
			// It returns before the destroyed check and before any data handling.
			if (msg.what == -65535) {
				if (SystemClock.elapsedRealtime() - progressStartTick > 10000) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				return;
			}
			if (!isDestroyed()) {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					progressDialog = null;
				}
				switch (msg.what) {
				case DOWNDATA:
					if (!isDestroyed()) {
						isResume = true;
						XML2NearBranch xml2DownBranch = (XML2NearBranch) msg.obj;
						refreshButton.setClickable(true);
						// Normal (GPS) mode: a null download falls back to the disk cache, and a
						// non-"0" result clears the map and reports no data. Long-press mode: the
						// map is cleared, and on a non-"0" result the chosen pin is redrawn so the
						// user still sees where they pressed.
						if (!isLongPress) {
							if (xml2DownBranch == null) {
								hideLoadView();
								getDataFromFile();
								break;
							} else if (xml2DownBranch != null
									&& !xml2DownBranch.result.equals("0")) {
								hideLoadView();
								if (mMapView.getOverlays() != null) {
									mMapView.getOverlays().clear();
								}
								mMapView.invalidate();
								String mess = getResources().getString(
										R.string.no_data);
								nearBranchs = null;
								iv_map_more.setVisibility(View.GONE);
								showToast(mess);
								break;
							}
						} else {
							if (xml2DownBranch == null) {
								if (mMapView.getOverlays() != null) {
									mMapView.getOverlays().clear();
								}
								mMapView.invalidate();
								nearBranchs = null;
								hideLoadView();
								break;
							} else if (xml2DownBranch != null
									&& !xml2DownBranch.result.equals("0")) {
								if (mMapView.getOverlays() != null) {
									mMapView.getOverlays().clear();
								}
								mMapView.invalidate();
								hideLoadView();
								nearBranchs = null;
								String mess = getResources().getString(
										R.string.no_data);
								iv_map_more.setVisibility(View.GONE);
								printMyLocation(longPressGeoPoint);
								showToast(mess);
								break;
							}
						}
						// Success path, reached only with a non-null result whose result field is
						// "0". The page is marked as fetched, stored under type code then city
						// code, and written to the disk cache. It then becomes the current list.
						if (msg.arg1 != currentIndex) {
							break;
						}
						isDown.put(currentIndex, false);
						HashMap<String, XML2NearBranch> xml2NearMap = new HashMap<String, XML2NearBranch>();
						if (nearHashMap == null) {
							nearHashMap = new HashMap<String, HashMap<String, XML2NearBranch>>();
						}
						xml2NearMap.put(city2.getCode(), xml2DownBranch);
						nearHashMap.put(getTypeCode(), xml2NearMap);
						ManzuoApp.app.saveNearBranchList(getTypeCode(),
								xml2DownBranch.xml);
						xml2NearBranch = xml2DownBranch;
						initDate();
						// In map mode the markers are redrawn starting at branch 0, limited to the
						// first 10.
						if (!backModel) {
							nearContentIndex = 0;
							createMap();
							showMap(10);
						}
						ListView lv = initListView();
						lv.setSelection(0);
						hideLoadView();
					}
					break;
				case LOADCACHE:
					if (!isDestroyed()) {
						// A null cache means nothing was ever saved for this type. The loading
						// view is hidden and only the own-location overlay stays on the map.
						xml2NearBranch = (XML2NearBranch) msg.obj;
						if (xml2NearBranch == null) {
							hideLoadView();
							noCache = true;
							if (!backModel) {
								clearMap();
							}
							break;
						}
						// Cache hits are stored in nearHashMap like downloads, but they are not
						// written back to the disk cache.
						isDown.put(currentIndex, false);
						HashMap<String, XML2NearBranch> xml2NearMap = new HashMap<String, XML2NearBranch>();
						if (nearHashMap == null) {
							nearHashMap = new HashMap<String, HashMap<String, XML2NearBranch>>();
						}
						xml2NearMap.put(city2.getCode(), xml2NearBranch);
						nearHashMap.put(getTypeCode(), xml2NearMap);
						initDate();
						if (!backModel) {
							nearContentIndex = 0;
							createMap();
							showMap(10);
						}
						initListView();
						hideLoadView();
					}
					break;
				case MOREDATA:
					XML2NearBranch xml2NBranch = (XML2NearBranch) msg.obj;
					// A page asked for before a switch to another type is dropped and its offset
					// step undone.
					if (msg.arg1 != currentIndex || xml2NearBranch == null) {
						cachMap.put(msg.arg1, cachMap.get(msg.arg1) - count);
						iv_map_more.setClickable(true);
						break;
					}
					// lastLoadCount is zeroed first so a failed page makes isNeedMore report no
					// more data.
					xml2NearBranch.lastLoadCount = 0;
					iv_map_more.setClickable(true);
					if (xml2NBranch == null) {
						hideLoadView();
						String mesg = getResources().getString(
								R.string.getmore_wrong);
						showToast(mesg);
						// Undoes the offset step added before the request. For example, an offset
						// moved from 15 to 30 goes back to 15, so the same page is asked for on
						// the next try.
						cachMap.put(currentIndex, cachMap.get(currentIndex)
								- count);
						break;
					} else {
						// A successful page is appended to the existing list, and its
						// lastLoadCount decides whether "more" stays available. The map then draws
						// every branch now held rather than just 10.
						xml2NearBranch.lastLoadCount = xml2NBranch.lastLoadCount;
						xml2NearBranch.add(xml2NBranch);
						HashMap<String, XML2NearBranch> xml2NearInfoMap = new HashMap<String, XML2NearBranch>();
						if (nearHashMap == null) {
							nearHashMap = new HashMap<String, HashMap<String, XML2NearBranch>>();
						}
						xml2NearInfoMap.put(city2.getCode(), xml2NearBranch);
						nearHashMap.put(getTypeCode(), xml2NearInfoMap);
						initDate();
						if (!backModel) {
							createMap();
							showMap(nearBranchs.size());
						}
						initListView();
					}
					break;
				case SHOWDATAVIEW:
					showLoadView();
					break;
				case SHOWDATEAFTERPOP:
					// After a popup, the map recenters on the branch whose name matches the shop
					// name stored on the application object.
					getCurIndexFromShopName();
					createMap();
					break;
				case SHOWPRODUCT: {
					// Comes from a list tap. The product is stored under the "near" key of the
					// shared product map, which releaseDate removes. It opens only if the user
					// hasn't backed out of the tap (isNearPage still true).
					Product pro = (Product) msg.obj;
					if (pro == null) {
						String mesg = getResources().getString(
								R.string.getmorepro_wrong);
						showToast(mesg);
						hideLoadView();
						isNearPage = false;
						break;
					}
					List<Product> pros = new ArrayList<Product>();
					pros.add(pro);
					XML2Product xml2Product = new XML2Product();
					xml2Product.setProducts(pros);
					if (ManzuoApp.app.xml2ProductMap == null) {
						ManzuoApp.app.xml2ProductMap = new HashMap<>();
					}
					ManzuoApp.app.xml2ProductMap.put("near", xml2Product);
					if (isNearPage) {
						showProduct(pro);
					}
					break;
				}
				// Result of a type tab pressed on the map. arg2 carries how long the download took
				// in ms. Unlike DOWNDATA, every failure path restores the own-location overlay,
				// and the more button is hidden up front.
				case MAPCLICK:
					if (!isDestroyed()) {
						isResume = true;
						XML2NearBranch xml2aDownBranch = (XML2NearBranch) msg.obj;
						refreshButton.setClickable(true);
						iv_map_more.setVisibility(View.GONE);
						if (!isLongPress) {
							// A null result counts as a failure only when the request took 10000
							// ms or more. A faster null result falls through to the final non-null
							// check and changes nothing further.
							if (msg.arg2 >= 10000 && xml2aDownBranch == null) {
								hideLoadView();
								getDataFromFile();
								break;
							} else if (xml2aDownBranch != null
									&& !xml2aDownBranch.result.equals("0")) {
								hideLoadView();
								if (mMapView.getOverlays() != null) {
									mMapView.getOverlays().clear();
								}
								if (mLocationOverlay != null) {
									mMapView.getOverlays().add(
											mLocationOverlay);
								}
								mMapView.invalidate();
								String mess = getResources().getString(
										R.string.no_data);
								nearBranchs = null;
								iv_map_more.setVisibility(View.GONE);
								showToast(mess);
								break;
							}
						} else {
							if (msg.arg2 >= 10000 && xml2aDownBranch == null) {
								if (mMapView.getOverlays() != null) {
									mMapView.getOverlays().clear();
								}
								if (mLocationOverlay != null) {
									mMapView.getOverlays().add(
											mLocationOverlay);
								}
								mMapView.invalidate();
								hideLoadView();
								break;
							} else if (xml2aDownBranch != null
									&& !xml2aDownBranch.result.equals("0")) {
								if (mMapView.getOverlays() != null) {
									mMapView.getOverlays().clear();
								}
								if (mLocationOverlay != null) {
									mMapView.getOverlays().add(
											mLocationOverlay);
								}
								mMapView.invalidate();
								hideLoadView();
								nearBranchs = null;
								String mess = getResources().getString(
										R.string.no_data);
								iv_map_more.setVisibility(View.GONE);
								printMyLocation(longPressGeoPoint);
								showToast(mess);
								break;
							}
						}

						// Marks both isDown and mapDown false. A later page switch to this type
						// then reuses nearHashMap and also rebuilds the list from it. A page of
						// a type left meanwhile is dropped.
						if (xml2aDownBranch != null && msg.arg1 == currentIndex) {
							isDown.put(currentIndex, false);
							mapDown.put(currentIndex, false);
							HashMap<String, XML2NearBranch> xml2aNearMap = new HashMap<String, XML2NearBranch>();
							if (nearHashMap == null) {
								nearHashMap = new HashMap<String, HashMap<String, XML2NearBranch>>();
							}
							xml2aNearMap.put(city2.getCode(), xml2aDownBranch);
							nearHashMap.put(getTypeCode(), xml2aNearMap);
							ManzuoApp.app.saveNearBranchList(getTypeCode(),
									xml2aDownBranch.xml);
							xml2NearBranch = xml2aDownBranch;
							initDate();
							nearContentIndex = 0;
							createMap();
							showMap(10);
							needMore(iv_map_more);
							hideLoadView();
						}
					}
					break;

				}
			}
		}
	};
	/**
	 * Page size requested per download. isNeedMore also divides lastLoadCount by it.
	 */
	private int count = 15;

	private ApsGetLocation apsGetLocation;

	/**
	 * Receives the location lookup result. Only code 125 is handled. The timeout timer is stopped
	 * and the lookup object dropped whether or not a fix arrived.
	 */
	private Handler apsHandler = new Handler() {
		ApsLocation apsLocation = null;

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 125:
				if (locationTimer != null) {
					locationTimer.cancel();
					locationTimer = null;
				}
				if (locationTask != null) {
					locationTask.cancel();
					locationTask = null;
				}
				apsGetLocation = null;
				apsLocation = (ApsLocation) msg.obj;
				// A fix is accepted only when both coordinates are nonzero. If none was accepted
				// before, it updates the app-wide position, the coordinates, the simplified city
				// name and the street. resetMylocation then resolves city and street again either
				// way.
				if ((apsLocation != null) && (apsLocation.getLatitude() != 0)
						&& (apsLocation.getLongitude() != 0)) {
					if (!locationFlag) {
						ManzuoApp.app.onGpsLocation(apsLocation.getLatitude(),
								apsLocation.getLongitude());
						geoLatitude = apsLocation.getLatitude();
						geoLongitude = apsLocation.getLongitude();
						cityName = ApsLocation.getSimpleCityName(
								apsLocation.getCityName(), NearActivity.this);
						street = apsLocation.getAddress();
					}
					resetMylocation();
					locationFlag = true;
				}
				break;
			}
		}
	};

	/**
	 * Per-page "more" footer views and their buttons, filled lazily by initListView. A null entry
	 * means the page's list has not been built yet.
	 */
	View[] btViews;
	Button[] btnButtons;
	private List<PromotionType> promotionTypes;
	LinearLayout promotionTypeLinear;
	boolean iscreateLinear;
	private ComparatorInfoByDistance<SimpleProduct> cibd;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The map mode is set before super.onCreate, which presumably builds the map with it.
		setMapMode(AutoMapActivity.MAP_MODE_VECTOR);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.near);
		// Every per-page array and map below is sized from this list, so it must be loaded before
		// the activity starts.
		promotionTypes = ManzuoApp.app.xml2PromotionType.getPromotionTypes();
		btnButtons = new Button[promotionTypes.size()];
		btViews = new View[promotionTypes.size()];
		nearmap = (FrameLayout) findViewById(R.id.mapFrameLayout);
		tabContents = (FrameLayout) findViewById(R.id.tabContents);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mInflater = LayoutInflater.from(this);
		loadLinearLayout = (LinearLayout) findViewById(R.id.loadLinearLayout);
		loadImageView = (ImageView) findViewById(R.id.loadimageview);
		refreshButton = (ImageButton) findViewById(R.id.near_refreshButton);
		isfirst = true;
		iv_near_show = (ImageView) findViewById(R.id.iv_near_show);
		iv_nearmap_show = (ImageView) findViewById(R.id.iv_nearmap_show);
		close_btn = (ImageView) findViewById(R.id.close_btn);
		rl_map_title = (RelativeLayout) findViewById(R.id.rl_map_title);
		close_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rl_map_title.setVisibility(View.GONE);
			}
		});
		refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshButton.setClickable(false);
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					String mess = getResources().getString(R.string.no_network);
					showToast(mess);
					refreshButton.setClickable(true);
					return;
				} else {
					// A manual refresh resets the marker count for this page so the next map draw
					// starts from scratch.
					nowMapDrawCountMap.put(currentIndex, 0);
					refreshData();
				}
			}
		});
		gd = new GestureDetector(this);
		isDown = new HashMap<Integer, Boolean>();
		cachMap = new HashMap<Integer, Integer>();
		nowMapDrawCountMap = new HashMap<Integer, Integer>();
		mapDown = new HashMap<Integer, Boolean>();
		// Every page starts unfetched (isDown and mapDown true), at offset 0 and with no markers
		// drawn.
		for (int i = 0; i < promotionTypes.size(); i++) {
			isDown.put(i, true);
			mapDown.put(i, true);
			cachMap.put(i, 0);
			nowMapDrawCountMap.put(i, 0);
		}
		// Stays disabled until initListView or a data result enables it, so a refresh can't start
		// before the first load.
		refreshButton.setClickable(false);
		contentView = (LinearLayout) mInflater.inflate(
				R.layout.product_list_special, null);
		showLoadView();
		if (promotionTypes != null) {
			specialAdapters = new SearchListAdapter[promotionTypes.size()];
		}
		near_back = (ImageView) findViewById(R.id.near_back);
		near_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The on-screen back arrow takes the same path as the hardware back key, so
				// leaving map mode behaves the same either way.
				NearActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK,
						new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		});
		currentlocationLayout = (RelativeLayout) findViewById(R.id.current_location_layout);
		iv_tolist = (ImageView) findViewById(R.id.tolist);

		iv_myLocation = (ImageView) findViewById(R.id.myLocation);
		iv_tolist.setVisibility(View.GONE);
		iv_myLocation.setVisibility(View.GONE);
		iv_tolist.setOnClickListener(new OnClickListener() {
			// Returns to list mode: shows the current page, the title and the location bar, and
			// hides the map and its buttons. Markers stay on the map until the back key clears
			// them.
			public void onClick(View v) {
				mViewPager.setCurrentItem(currentIndex);
				backModel = true;
				hideLoadView();
				currentlocationLayout.setVisibility(View.VISIBLE);
				title.setVisibility(View.VISIBLE);
				tabContents.setVisibility(View.VISIBLE);
				iv_myLocation.setVisibility(View.GONE);
				iv_tolist.setVisibility(View.GONE);
				nearmap.setVisibility(View.GONE);

			}
		});
		iv_myLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarts location from scratch. The coordinates are zeroed, locationFlag is
				// cleared so the next fix is accepted, and every page is marked unfetched at
				// offset 0. The in-memory cache is emptied and a fresh timeout window starts.
				if (ManzuoApp.app.isNetWorkAvailable()) {
					isLongPress = false;
					tv_location.setText(R.string.gps_loading);
					locationFlag = false;
					geoLatitude = 0;
					geoLongitude = 0;
					disableMyLocation();
					for (int i = 0; i < promotionTypes.size(); i++) {
						isDown.put(i, true);
						mapDown.put(i, true);
						cachMap.put(i, 0);
					}
					showProgressDialogDialog(getResources().getString(
							R.string.gps_loading));
					enableMyLocation();
					locationStartTick = SystemClock.elapsedRealtime();
					if (locationTimer != null) {
						locationTimer.cancel();
						locationTimer = null;
					}
					if (locationTask != null) {
						locationTask.cancel();
						locationTask = null;
					}
					if (locationTimer == null) {
						locationTimer = new Timer();
					}
					if (locationTask == null) {
						locationTask = new TimerTask() {
							public void run() {
								locationHandler.sendEmptyMessage(0);
							}
						};
					}
					// The first tick comes after 1 s and repeats each second until a result or the
					// 15 s timeout cancels it.
					locationTimer.schedule(locationTask, 1000, 1000);

					if (nearHashMap != null) {
						nearHashMap.clear();
					}
				} else {
					String mess = getResources().getString(R.string.no_network);
					showToast(mess);
					tv_location.setText(R.string.no_current_location);
					return;
				}
			}
		});
		msgLayouts = (FrameLayout) findViewById(R.id.product_list_layout_msg);
		msgViews = (ImageView) findViewById(R.id.product_list_msg);
		msgButtons = (ImageButton) findViewById(R.id.product_list_d);
		msgLayouts.setVisibility(View.GONE);
		tabContents.addView(contentView);
		tv_location = (TextView) findViewById(R.id.current_location);
		tomap = (ImageView) findViewById(R.id.near_tomap);
		tomap.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Switches to map mode. The help overlay appears only if its flag was never saved.
				// The map draws up to 50 markers centered on the first branch, or keeps the
				// long-press point as center.
				clearMap();
				iv_tolist.setVisibility(View.VISIBLE);
				iv_myLocation.setVisibility(View.VISIBLE);
				currentlocationLayout.setVisibility(View.INVISIBLE);
				backModel = false;
				nearmap.setVisibility(View.VISIBLE);
				if (xml2NearBranch != null) {
					boolean near_mytran = ManzuoApp.app
							.loadHelp("iv_nearmap_show");
					if (!near_mytran) {
						iv_nearmap_show.setVisibility(View.VISIBLE);
					}
					iv_nearmap_show.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							ManzuoApp.app.saveHelp("iv_nearmap_show");
							iv_nearmap_show.setVisibility(View.GONE);

						}
					});
				}
				tabContents.setVisibility(View.GONE);

				title.setVisibility(View.GONE);
				getDrawableArray();
				nearContentIndex = 0;
				showMap(50);
				if (isLongPress) {
					mMapController.setCenter(longPressGeoPoint);
				} else {
					createMap();
				}
				needMore(iv_map_more);
			}

		});
		tomap.setClickable(false);
		title = (RelativeLayout) findViewById(R.id.near_title);
		mMapView = (MapView) findViewById(R.id.product_list_map_view);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		// Start zoom. showMap raises it to 13 once any branch is drawn.
		mMapController.setZoom(12);
		try {
			mLocationOverlay = new MyLocationOverlay(this, mMapView);
			// runOnFirstFix gets an empty Runnable, so nothing extra happens on the first fix.
			// Constructor failures are swallowed, and the overlay then stays null.
			mLocationOverlay.runOnFirstFix(new Runnable() {
				public void run() {
				}
			});
		} catch (Exception e) {
		}
		// Touches go to the gesture detector only so long presses are seen. Returning false lets
		// the map keep its own pan and zoom handling.
		mMapView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gd.onTouchEvent(event);

				return false;
			}
		});

		String mapKey = getResources().getString(R.string.maps_api_key);
		City city = ManzuoApp.app.userInfo.getCity();
		if (city != null)
			city2 = city;
		coder = new Geocoder(NearActivity.this, mapKey);
		nearmap.setVisibility(View.GONE);
		iv_map_more = (ImageButton) findViewById(R.id.iv_map_more);
		iv_map_more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 有缓存时 直接显示
				int currentMap = nowMapDrawCountMap.get(currentIndex);
				if (nearBranchs != null && nearBranchs.size() > currentMap) {
					currentMap = currentMap + 10;
					showMap(currentMap);
					needMore(iv_map_more);
				}
				// 无缓存时需刷新
				else {
					iv_map_more.setClickable(false);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (ManzuoApp.app.getActivity(NearActivity.class) != null
							&& !ManzuoApp.app.isNetWorkAvailable()) {
						Toast.makeText(NearActivity.this,
								getString(R.string.no_network),
								Toast.LENGTH_SHORT).show();
						iv_map_more.setClickable(true);
					} else {

						// 显示正在下载框
						showProgressDialogDialog();
						// Moves the paging offset forward one page, for example 0 to 15. A failed
						// MOREDATA result moves it back.
						cachMap.put(currentIndex, cachMap.get(currentIndex)
								+ count);
						getMorePro();
					}
				}

			}
		});

		views = new ArrayList<LinearLayout>();
		mViewPager = (ViewPager) contentView
				.findViewById(R.id.product_list_viewpager);

		for (int i = 0; i < promotionTypes.size(); i++) {
			LinearLayout view = (LinearLayout) mInflater.inflate(
					R.layout.product_list_normal, null);
			views.add(view);
		}
		// The indicator is expected as the first child of the first FrameLayout in
		// product_list_special. A different layout breaks this cast.
		mIndicator = (ViewPagerIndicator) ((FrameLayout) contentView
				.getChildAt(0)).getChildAt(0);

		Resources res = getResources();
		Drawable prev = res.getDrawable(R.drawable.arrow_l);
		Drawable next = res.getDrawable(R.drawable.arrow_r);
		// RGB components for the selected and the other page titles.
		int[] color1 = { 255, 255, 255 };
		mIndicator.setFocusedTextColor(color1);
		int[] color2 = { 167, 219, 255 };
		mIndicator.setUnfocusedTextColor(color2);
		mIndicator.setArrows(prev, next);
		String[] names = new String[promotionTypes.size()];
		for (int i = 0; i < promotionTypes.size(); i++) {
			names[i] = promotionTypes.get(i).getName();
		}
		viewPagerAdapter = new ViewPagerAdapter<LinearLayout>(views, names);
		mViewPager.setAdapter(viewPagerAdapter);
		mIndicator.init(currentIndex, promotionTypes.size(), viewPagerAdapter);
		mIndicator.setGravity(Gravity.CENTER_VERTICAL);
		mIndicator.setOnClickListener(new ViewPagerIndicator.OnClickListener() {
			public void onPreviousClicked(View v) {
				// Arrow taps step one page, clamped to the first and last page.
				mViewPager.setCurrentItem(Math.max(0,
						mIndicator.getCurrentPosition() - 1));
			}

			public void onNextClicked(View v) {
				mViewPager
						.setCurrentItem(Math.min(
								viewPagerAdapter.getCount() - 1,
								mIndicator.getCurrentPosition() + 1));
			}

			public void onCurrentClicked(View v) {

			}
		});
		mIndicator
				.setOnPageSelectedListener(new ViewPagerIndicator.OnPageSelectedListener() {
					public void onPageSelected(int position) {
						// 设置切换后是否需要加载更多图标
						if (btnButtons[position] == null) {
							iv_map_more.setVisibility(View.GONE);
						}
						if (btnButtons[position] != null) {
							if (btnButtons[position].getVisibility() == View.GONE) {
								iv_map_more.setVisibility(View.GONE);
							}
						}
						refreshButton.setClickable(false);
						// Drops the previous type's data so nothing stale is shown while the new
						// page loads.
						xml2NearBranch = null;
						nearBranchs = null;
						nearSmpros = null;
						currentIndex = position;
						if (iscreateLinear) {
							setPromotionTypeLinearContent(currentIndex);
						}
						refresh = false;
						locationIng = false;
						if (city2 != null) {
							// A page already fetched for this city is served from nearHashMap
							// without a request. The list is rebuilt only when a map tab load has
							// cleared mapDown, and mapDown is then set true again.
							if (!isDown.get(currentIndex)) {
								if (nearHashMap != null) {
									HashMap<String, XML2NearBranch> map = nearHashMap
											.get(getTypeCode());
									if (map != null) {
										xml2NearBranch = map
												.get(city2.getCode());
										initDate();
										if (!mapDown.get(currentIndex)) {
											initListView();
										}
										mapDown.put(currentIndex, true);
										refreshButton.setClickable(true);
										return;
									}
								}
							}

							// Without a long-press point or a full GPS fix, only the disk cache is
							// used. With no network it also falls back to the cache. Otherwise a
							// download starts, with a dialog in map mode or the loading view in
							// list mode.
							if (!isLongPress
									&& (geoLatitude == 0 || geoLongitude == 0)) {
								getDataFromFile();
							} else {
								if (!ManzuoApp.app.isNetWorkAvailable()) {
									String mesg = getResources().getString(
											R.string.no_network);
									showToast(mesg);
									getDataFromFile();
								} else {
									if (!backModel) {
										showProgressDialogDialog();
									} else {
										showLoadView();
									}
									getDataThread();
								}
							}
						}
					}
				});
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			// Pager swipes are forwarded to the indicator. The indicator's stored position is set
			// directly and its page-selected listener is called, so both selection paths run the
			// same load logic.
			public void onPageSelected(int position) {
				mIndicator.mCurrent.setPadding(0, 0, 0, 0);
				mIndicator.mCurItem = position;
				mIndicator.mOnPageSelectedHandler.onPageSelected(position);
			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// 设置滑动时候更多加载是否需要图标
				iv_map_more.setVisibility(View.VISIBLE);
				int adjustOffset = mIndicator.adjustOffset(positionOffsetPixels);
				int updatePosition = mIndicator.updatePosition(position,
						adjustOffset);
				mIndicator.setText(updatePosition - 1);
				mIndicator.updateColor(adjustOffset);
				mIndicator.updateArrows(updatePosition);
				mIndicator.updatePositions(adjustOffset);
			}

			public void onPageScrollStateChanged(int state) {

			}
		});
		ImageView refreshLocation = (ImageView) findViewById(R.id.refresh_location);
		refreshLocation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Same reset as the my-location button, but only the current page's offset is
				// cleared. The isDown flags are left as they are.
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					String mess = getResources().getString(R.string.no_network);
					showToast(mess);
					tv_location.setText(R.string.no_current_location);
					return;
				} else {
					isLongPress = false;
					tv_location.setText(R.string.gps_loading);
					locationFlag = false;
					geoLatitude = 0;
					geoLongitude = 0;
					disableMyLocation();
					cachMap.put(currentIndex, 0);
					if (nearHashMap != null) {
						nearHashMap.clear();
					}
					showProgressDialogDialog(getResources().getString(
							R.string.get_circum_ing));
					enableMyLocation();
					locationStartTick = SystemClock.elapsedRealtime();
					if (locationTimer != null) {
						locationTimer.cancel();
						locationTimer = null;
					}
					if (locationTask != null) {
						locationTask.cancel();
						locationTask = null;
					}
					if (locationTimer == null) {
						locationTimer = new Timer();
					}
					if (locationTask == null) {
						locationTask = new TimerTask() {
							public void run() {
								locationHandler.sendEmptyMessage(0);
							}
						};
						locationTimer.schedule(locationTask, 1000, 1000);
					}
				}
			}
		});
		// Sorts list items by distance from a reference point. initDate sets that point before
		// each sort.
		cibd = new ComparatorInfoByDistance<SimpleProduct>();
	}

	@Override
	public void onPause() {
		if (mLocationOverlay != null) {
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
		}
		disableMyLocation();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Overlays and cached state are released before super.onDestroy so nothing holds the map
		// after the activity is gone.
		if (myLocationPoiOverlay != null) {
			myLocationPoiOverlay.removeFromMap();
		}
		isLongPress = false;
		SearchListAdapter.setNull();
		releaseDate();
		super.onDestroy();
	}

	/**
	 * Frees everything the map and the cache hold: the in-memory results, the timer, the shared
	 * "near" product and every popup and overlay. It also detaches marker drawables from their
	 * callbacks before dropping the lists.
	 */
	private void releaseDate() {

		if (nearHashMap != null) {
			nearHashMap.clear();
			nearHashMap = null;
		}

		if (locationTimer != null) {
			locationTimer.cancel();
			locationTimer = null;
		}
		if (locationTask != null) {
			locationTask.cancel();
			locationTask = null;

		}
		if (ManzuoApp.app.xml2ProductMap != null) {
			if (ManzuoApp.app.xml2ProductMap.containsKey("near")) {
				ManzuoApp.app.xml2ProductMap.remove("near");
			}
		}

		for (MyPoiOverlay amypoi : myPoiOverlays) {
			amypoi.closePopupWindow();
		}
		if (mMapView.getOverlays() != null) {
			mMapView.getOverlays().clear();

		}
		for (Drawable dra : drawables) {
			if (dra != null) {
				dra.setCallback(null);
			}
		}
		myLocationPoiOverlay = null;
		drawables.clear();
		drawables = null;

		mMapView.invalidate();
		myPoiOverlays.clear();
		myPoiOverlay = null;
		geoPoints.clear();
		geoPoints = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any Exception or Error from enabling the overlay is ignored.
		try {
			if (mLocationOverlay != null) {
				mLocationOverlay.enableMyLocation();
				mLocationOverlay.enableCompass();
			}

		} catch (Exception e) {

		} catch (Error e) {

		}
		// After returning from a product page the loading view left from the tap is hidden.
		if (showPro == true) {
			hideLoadView();
		}
		// Location starts only on the first resume. Without a network, or if enabling location
		// fails, the disk cache is shown instead.
		if (!isResume) {
			if (!ManzuoApp.app.isNetWorkAvailable()) {
				String mesg = getResources().getString(R.string.no_network);
				showToast(mesg);
				getDataFromFile();
				hideLoadView();
				return;
			} else {
				if (!enableMyLocation()) {
					String mesg = getResources().getString(R.string.no_network);
					showToast(mesg);
					getDataFromFile();
					hideLoadView();
					return;
				}
			}
		}
		// A new timer is built and scheduled only on that first resume.
		locationStartTick = SystemClock.elapsedRealtime();
		if (!isResume) {
			if (locationTimer != null) {
				locationTimer.cancel();
			}
			locationTimer = new Timer();
			locationTask = new TimerTask() {
				public void run() {
					locationHandler.sendEmptyMessage(0);
				}
			};
			locationTimer.schedule(locationTask, 1000, 1000);
		}
		isNearPage = false;
	}

	/**
	 * Parses a decimal degree string and scales it by a million, truncating toward zero. For
	 * example, "39.9" gives 39900000. A string that isn't a number throws NumberFormatException.
	 */
	public int stringToIntE6(String string) {
		Double doubleValue = Double.valueOf(string);
		int intE6 = (int) (1E6 * doubleValue);
		return intE6;
	}

	/**
	 * Reverse-geocodes the user's stored position into cityName (mode CITY) or street (mode ADDR),
	 * trying up to 3 results. It returns without change if either coordinate is 0. A geocoder
	 * failure or an empty result sets street to the no-city text in either mode.
	 */
	public void getLocation(int cityNameOrAddr) {
		/**
		 *
		 * 要求程序必须有网络连接。
		 */
		if (ManzuoApp.app.userInfo.getLocation().getLatitude() != 0) {
			double longitude = ManzuoApp.app.userInfo.getLocation()
					.getLongitude();
			if (longitude == 0) {
				return;
			}
			List<Address> addressList;
			try {
				addressList = coder.getFromLocation(ManzuoApp.app.userInfo
						.getLocation().getLatitude(), ManzuoApp.app.userInfo
						.getLocation().getLongitude(), 3);
				/**
				 *
				 * 分别获得国家-省-市-区-路-详细地址
				 */
				if (addressList != null && addressList.size() > 0) {
					for (Address address : addressList) {
						// CITY prefers the locality and falls back to the province. The first
						// result with a nonblank province or locality wins.
						if (cityNameOrAddr == CITY) {
							String prov = address.getAdminArea();
							String city = address.getLocality();
							if (prov != null && prov.length() != 0) {
								if (city != null && city.length() > 0) {
									cityName = city;
								} else {
									cityName = prov;
								}
								break;
							}
							if (city != null && city.length() > 0) {
								cityName = city;
								break;
							}
						} else if (cityNameOrAddr == ADDR) {
							// ADDR takes the first address line from the first result that has
							// one.
							street = address.getAddressLine(0);
							if (street != null) {
								break;
							}
						}
					}
				} else {
					street = getResources().getString(R.string.no_city_location);
				}
			} catch (AMapException e) {
				street = getResources().getString(R.string.no_city_location);
			}
		} else {
			return;
		}
	}

	/**
	 * Blanks the product caption fields and keeps only the own-location overlay on the map. It
	 * also closes any open branch popups.
	 */
	private void clearMap() {
		((TextView) findViewById(R.id.productContentIndex)).setText("");
		((TextView) findViewById(R.id.productTitle)).setText("");
		List<Overlay> overlays = mMapView.getOverlays();
		if (overlays != null) {
			overlays.clear();
			if (mLocationOverlay != null) {
				overlays.add(mLocationOverlay);
			}
		}
		closeMyPopupWindowMap();
	}

	private void closeMyPopupWindowMap() {
		if (myPoiOverlays != null) {
			for (MyPoiOverlay overlay : myPoiOverlays) {
				overlay.closePopupWindow();
			}
		}
	}
	/**
	 * Finds the position of the branch whose name equals the shop name stored on the application
	 * object. With duplicate names the last match wins. With no match nearContentIndex keeps its
	 * value.
	 */
	private void getCurIndexFromShopName() {
		for (NearBranch nearBranch : nearBranchs) {
			if (nearBranch.getName().equals(ManzuoApp.app.curNearShopName)) {
				nearContentIndex = nearBranchs.indexOf(nearBranch);
			}

		}

	}

	/**
	 * Shows the view only when isNeedMore says more branches can be shown or fetched, and hides it
	 * otherwise. A null view is ignored.
	 */
	public void needMore(View btn_more) {
		if (btn_more != null) {
			btn_more.setVisibility(View.VISIBLE);
			if (!isNeedMore()) {
				btn_more.setVisibility(View.GONE);
			} else {
				btn_more.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * In map mode, branches already held but not yet drawn count as more. Otherwise more exists
	 * only when the list is non-empty and its result isn't "1", and the last page came back full.
	 * For example, lastLoadCount 15 / 15 = 1 gives true, while 14 / 15 = 0 gives false.
	 */
	public boolean isNeedMore() {
		// 地理信息
		if (!backModel && nearBranchs != null) {
			if (nowMapDrawCountMap.get(currentIndex) < nearBranchs.size()) {
				return true;
			}
		}
		if (xml2NearBranch == null || xml2NearBranch.getSize() == 0) {
			return false;
		} else if (xml2NearBranch.result.equals("1")) {
			return false;
		} else {
			return (xml2NearBranch.lastLoadCount / count) >= 1;
		}
	}

	/**
	 * Shows the resolved street. Without one it shows a "no current location" text in GPS mode or
	 * a "no city location" text in long-press mode. Either way the location lookup is then
	 * stopped.
	 */
	private void showCurrentLocation() {
		if (street != null && !street.equals("")) {
			tv_location.setText(street);
		} else {
			if (!isLongPress) {
				tv_location.setText(getResources().getString(
						R.string.no_current_location));
			} else {
				tv_location.setText(getResources().getString(
						R.string.no_city_location));
			}
		}
		disableMyLocation();
	}

	/**
	 * Downloads the current page at its cachMap offset, 15 items, around the position stored on
	 * the user info. The result is posted as DOWNDATA. A null result means the download failed.
	 */
	private void getDataThread() {
		final int index = currentIndex;
		new Thread() {
			public void run() {
				String code = promotionTypes.get(index).getCode();
				XML2NearBranch xml2NearBranch = ManzuoApp.app
						.downNearBranchList(city2.getCode(), code, cachMap
								.get(index), count, String
								.valueOf(ManzuoApp.app.userInfo.getLocation()
										.getLatitude()), String
								.valueOf(ManzuoApp.app.userInfo.getLocation()
										.getLongitude()));
				Message msg = showDataHandler.obtainMessage();
				msg.what = DOWNDATA;
				msg.arg1 = index;
				msg.obj = xml2NearBranch;
				showDataHandler.sendMessage(msg);
			}
		}.start();
	}

	private List<NearBranch> nearBranchs;
	private List<SimpleProduct> nearSmpros;
	/**
	 * Reads the current type's list saved by the last successful download and posts it as
	 * LOADCACHE. A null result means nothing was saved.
	 */
	private void getDataFromFile() {
		new Thread() {
			public void run() {
				refresh = false;
				String code = getTypeCode();
				XML2NearBranch xml2NearBranch = ManzuoApp.app
						.loadNearBranchList(code);
				Message msg = new Message();
				msg.what = LOADCACHE;
				msg.obj = xml2NearBranch;
				showDataHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Only a non-empty list replaces nearBranchs and nearSmpros. The products are sorted nearest
	 * first from the stored position. An empty or null list leaves the previous values.
	 */
	private void initDate() {
		if (xml2NearBranch != null && xml2NearBranch.getSize() > 0) {
			nearBranchs = xml2NearBranch.getNearBranchs();
			nearSmpros = xml2NearBranch.getSimpleProducts();
			cibd.setParams(ManzuoApp.app.userInfo.getLocation().getLatitude(),
					ManzuoApp.app.userInfo.getLocation().getLongitude());
			Collections.sort(nearSmpros, cibd);
		}
	}

	private String getTypeCode() {
		return promotionTypes.get(currentIndex).getCode();
	}

	private void resetMylocation() {
		// City and address are resolved on two separate threads. Each reports to
		// currentLocationHandler on its own, so their results can arrive in either order.
		new CurrentLocationThread(CITY).start();
		new CurrentLocationThread(ADDR).start();
	}

	/**
	 * Reuses a running lookup if one exists, or creates one that reports to apsHandler. result
	 * starts as true and is never changed here.
	 */
	public boolean enableMyLocation() {
		boolean result = true;
		if (apsGetLocation == null) {
			apsGetLocation = new ApsGetLocation(apsHandler,
					apsHandler.obtainMessage(),
					2,
					NearActivity.this);
		}

		apsGetLocation.start();
		return result;
	}

	/**
	 * Stops GPS and drops the lookup so the next enableMyLocation creates a new one.
	 */
	public void disableMyLocation() {
		locationIng = false;
		if (apsGetLocation != null) {
			apsGetLocation.stopGps();
			apsGetLocation = null;
		}
	}

	/**
	 * Removes a trailing character equal to the first character of the R.string.city resource. A
	 * name ending in that character loses it, and any other name is returned as is. Null and
	 * one-character names are returned unchanged.
	 */
	public String getSimpleCityName(String fullName) {
		String simpleCityName = "";
		if (fullName == null || fullName.length() < 2) {
			simpleCityName = fullName;
		} else {
			String strCity = getResources().getString(R.string.city);
			if (fullName.charAt(fullName.length() - 1) == strCity.charAt(0)) {
				simpleCityName = fullName.substring(0, fullName.length() - 1);
			} else {
				simpleCityName = fullName;
			}
		}
		return simpleCityName;
	}

	public void showList() {
	}

	boolean showPro = false;
	boolean refresh = false;

	/**
	 * The product is handed over on the shared application object, not in the intent. showPro
	 * makes onResume hide the loading view when the user returns.
	 */
	private void showProduct(Product product) {
		if (product != null) {
			showPro = true;
			ManzuoApp.app.curProduct = product;
			Intent intent = new Intent(this, ProductActivity.class);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Same request as getDataThread, but posted as MOREDATA so the result is appended. The caller
	 * must raise the cachMap offset first.
	 */
	private void getMorePro() {
		final int index = currentIndex;
		new Thread() {
			public void run() {
				String code = promotionTypes.get(index).getCode();
				XML2NearBranch xml2NearBranch = ManzuoApp.app
						.downNearBranchList(city2.getCode(), code, cachMap
								.get(index), count, String
								.valueOf(ManzuoApp.app.userInfo.getLocation()
										.getLatitude()), String
								.valueOf(ManzuoApp.app.userInfo.getLocation()
										.getLongitude()));
				Message msg = new Message();
				msg.what = MOREDATA;
				msg.arg1 = index;
				msg.obj = xml2NearBranch;
				showDataHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Shows the loading layout in place of the content before running the parent's loading view.
	 */
	public void creatLoadView() {
		loadLinearLayout.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.GONE);
		super.creatLoadView();
	}

	SearchListAdapter[] specialAdapters;
	LinearLayout upLinearLayout;
	LinearLayout productTitleLayout;
	TimerTask locationTask;
	Timer locationTimer;

	/**
	 * Shows the in-app message banner only when a banner bitmap exists. A tap opens the message
	 * screen, and the close button hides it and records that it was closed.
	 */
	public void showInnerMsg() {
		if (ManzuoApp.app.bmInnerMsg != null) {
			msgLayouts.setVisibility(View.VISIBLE);
			msgViews.setImageBitmap(ManzuoApp.app.bmInnerMsg);
			msgViews.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(NearActivity.this, InnerMsgActivity.class);
					startActivity(intent);
				}
			});
			msgButtons.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					msgLayouts.setVisibility(View.INVISIBLE);
					ManzuoApp.app.bCloseInnerMsg = true;
				}
			});
			setTimer();
		}
	}

	/**
	 * Looks up a city's code by name. The lookup result isn't checked for null before getCode.
	 */
	public String getCodeFromName(String name) {
		City city = ManzuoApp.app.xml2City.getCityFromName(name);
		return city.getCode();
	}

	/**
	 * On the first call with data, the one-time help image appears unless its flag was saved. The
	 * flag is stored when the image is tapped. Every call shows the content and hides the loading
	 * layout.
	 */
	public void hideLoadView() {
		if (isfirst) {
			if (xml2NearBranch != null) {
				boolean near_pic = ManzuoApp.app.loadHelp("near_show_image");
				if (!near_pic) {
					iv_near_show.setVisibility(View.VISIBLE);
				}
				iv_near_show.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						ManzuoApp.app.saveHelp("near_show_image");
						iv_near_show.setVisibility(View.GONE);

					}
				});
			}
		}
		super.hideLoadView();
		contentView.setVisibility(View.VISIBLE);
		loadLinearLayout.setVisibility(View.GONE);
		isfirst = false;
	}

	/**
	 * Loads the four pin images and gives each its intrinsic size as bounds, which the overlays
	 * need to draw them.
	 */
	private void getDrawableArray() {
		marker[1] = getResources().getDrawable(R.drawable.pin_type1);
		marker[1].setBounds(0, 0, marker[1].getIntrinsicWidth(),
				marker[1].getIntrinsicHeight());
		marker[2] = getResources().getDrawable(R.drawable.pin_type2);
		marker[2].setBounds(0, 0, marker[2].getIntrinsicWidth(),
				marker[2].getIntrinsicHeight());
		marker[3] = getResources().getDrawable(R.drawable.pin_type3);
		marker[3].setBounds(0, 0, marker[3].getIntrinsicWidth(),
				marker[3].getIntrinsicHeight());
		marker[4] = getResources().getDrawable(R.drawable.pin_type0);
		marker[4].setBounds(0, 0, marker[4].getIntrinsicWidth(),
				marker[4].getIntrinsicHeight());
	}

	/**
	 * Centers on branch nearContentIndex only when the map holds more than one overlay, meaning at
	 * least one marker besides the own-location overlay.
	 */
	private void createMap() {
		if (mMapView.getOverlays() != null && mMapView.getOverlays().size() > 1) {
			if (nearBranchs != null && nearContentIndex < nearBranchs.size()) {
				try {
					double lat = Double.valueOf(nearBranchs.get(nearContentIndex).getLat());
					double lon = Double.valueOf(nearBranchs.get(nearContentIndex).getLon());
					if (lat > 0.0d && lon > 0.0d) {
						mMapController.setCenter(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Draws a position pin at the given point and centers the map there. The marker's name is set
	 * to a fixed marker string.
	 */
	private void printMyLocation(GeoPoint point) {
		if (point != null) {
			List<PoiItem> poiItems = new ArrayList<PoiItem>();
			poiItems.add(new PoiItem(String.valueOf(1), point, "", ""));
			NearBranch nearBranch = new NearBranch();
			nearBranch.setName("###***");
			MyPoiOverlay myLocationPoiOverlay = new MyPoiOverlay(
					NearActivity.this, getResources().getDrawable(
							R.drawable.position_icon), poiItems, nearBranch,
					showDataHandler);
			myLocationPoiOverlay.addToMap(mMapView);
			mMapController.setCenter(point);
		}
	}

	MyPoiOverlay myLocationPoiOverlay = null;
	private FrameLayout msgLayouts = null;

	private List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
	private List<MyPoiOverlay> myPoiOverlays = new ArrayList<MyPoiOverlay>();
	private List<Drawable> drawables = new ArrayList<Drawable>();
	/**
	 * Redraws the map from scratch. It closes popups, clears overlays and detaches old drawables,
	 * re-adds the own-location overlay and any long-press pin, then draws up to count branches.
	 * For example, 25 branches with count 10 draws 10 and records 10 in nowMapDrawCountMap.
	 */
	private void showMap(int count) {
		// The type tab strip is built once, on the first map draw.
		if (!iscreateLinear) {
			creatPromotionTypeLinear();
		}
		for (MyPoiOverlay amypoi : myPoiOverlays) {
			amypoi.closePopupWindow();
		}
		if (mMapView.getOverlays() != null) {
			mMapView.getOverlays().clear();
		}
		for (Drawable dra : drawables) {
			if (dra != null) {
				dra.setCallback(null);
			}
		}
		drawables.clear();
		mMapView.invalidate();
		myPoiOverlays.clear();
		geoPoints.clear();
		System.gc();
		if (mLocationOverlay != null) {
			if (mMapView.getOverlays() != null) {
				mMapView.getOverlays().add(mLocationOverlay);
			}
		}
		if (isLongPress) {
			printMyLocation(longPressGeoPoint);
		}
		if (nearBranchs == null) {
			return;
		}

		int mapDrawCount = 0;
		if (nearBranchs.size() > count) {
			mapDrawCount = count;
		} else {
			mapDrawCount = nearBranchs.size();
		}
		nowMapDrawCountMap.put(currentIndex, mapDrawCount);
		GeoPoint centerPoint = null;
		for (int i = 0; i < mapDrawCount; i++) {
			// Product type 1 uses pin 1, type 2 pin 2, type 5 pin 3 and type 9 pin 4. Any other
			// type gets a null marker.
			int typeCode = Integer.valueOf(nearBranchs.get(i).getProductType());
			Drawable markerItem = null;
			switch (typeCode) {
			case 1:
				markerItem = marker[1];
				break;
			case 2:
				markerItem = marker[2];
				break;
			case 5:
				markerItem = marker[3];
				break;
			case 9:
				markerItem = marker[4];
				break;
			default:
				break;
			}
			drawables.add(markerItem);
			// 设置对应的shop
			double lat = 0;
			double lon = 0;
			try {
				lat = Double.valueOf(nearBranchs.get(i).getLat());
				lon = Double.valueOf(nearBranchs.get(i).getLon());
			} catch (Exception e) {
			}
			// Only branches with positive latitude and longitude are drawn. Unparsable values stay
			// 0 and are skipped. geoPoints therefore holds one point per drawn branch, in list
			// order.
			if (lat > 0 && lon > 0) {
				GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
				geoPoints.add(point);
				if (i == nearContentIndex) {
					centerPoint = point;
				}
				List<PoiItem> poiItems = new ArrayList<PoiItem>();
				poiItems.add(new PoiItem(String.valueOf(i), point, nearBranchs
						.get(i).getName(), ""));
				mMapController.setZoom(13);
				if (myPoiOverlay != null) {
					myPoiOverlay = null;
				}
				// Each branch gets its own overlay holding one item. On a failure that branch is
				// left out. On OutOfMemoryError a collection is requested and drawing goes on.
				try {
					myPoiOverlay = new MyPoiOverlay(NearActivity.this,
							markerItem, poiItems, nearBranchs.get(i),
							showDataHandler);
					myPoiOverlay.addToMap(mMapView);
					myPoiOverlays.add(myPoiOverlay);
				} catch (Exception e) {

				} catch (java.lang.OutOfMemoryError err) {
					System.gc();
				}

			}
		}
		if (mMapView.getOverlays() != null) {
			if (mMapView.getOverlays().size() > 1) {
				if (!isLongPress) {
					mMapController.setCenter(centerPoint != null ? centerPoint
							: geoPoints.get(0));
				}
			}
		}
	}

	MyPoiOverlay myPoiOverlay;

	private int nearContentIndex;
	private boolean backModel = true;
	private BuyProgressDialog progressDialog = null;

	/**
	 * Binds the current page's list to nearSmpros and returns it. The "more" footer is created
	 * only once per list, and the list's tag records that it exists.
	 */
	private ListView initListView() {
		refreshButton.setClickable(true);
		ListView lv_near = (ListView) views.get(currentIndex).findViewById(
				R.id.product_list_normal_list);
		View view = null;
		SearchListAdapter curAdapter = specialAdapters[currentIndex];
		if (lv_near.getTag() == null) {
			curAdapter = null;
			view = mInflater.inflate(R.layout.near_comm_more, null);
			btn_more = (Button) view.findViewById(R.id.btn_more);
			// 设置加多多按钮
			btnButtons[currentIndex] = btn_more;
			btViews[currentIndex] = view;
			btn_more.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (ManzuoApp.app.getActivity(NearActivity.class) != null
							&& !ManzuoApp.app.isNetWorkAvailable()) {
						Toast.makeText(NearActivity.this,
								getString(R.string.no_network),
								Toast.LENGTH_SHORT).show();
					} else {
						// 显示正在下载框
						showProgressDialogDialog();
						cachMap.put(currentIndex, cachMap.get(currentIndex)
								+ count);
						getMorePro();
					}
				}
			});
			if (lv_near.getFooterViewsCount() == 0) {
				lv_near.addFooterView(view);
			}
			lv_near.setTag(view);
		}
		// needMore is given the whole footer view on the last page but only its button on the
		// other pages. The map "more" button is updated too.
		if (currentIndex == promotionTypes.size() - 1) {
			needMore(btViews[currentIndex]);
		} else {
			needMore(btnButtons[currentIndex]);
		}
		needMore(iv_map_more);
		ImageView iv = (ImageView) views.get(currentIndex).findViewById(
				R.id.noDataListBack);
		iv.setVisibility(View.GONE);
		// Page 0 shows whatever products were loaded. Other pages show them only when the first
		// branch's product type equals the page's type code. This keeps a page from showing
		// another type's data.
		if (nearSmpros != null && currentIndex == 0) {
			if (curAdapter == null) {
				curAdapter = new SearchListAdapter(this, nearSmpros);
				specialAdapters[currentIndex] = curAdapter;
				lv_near.setAdapter(curAdapter);
			} else {
				curAdapter.setList(nearSmpros);
			}
		} else if (nearSmpros != null
				&& !nearBranchs.isEmpty()
				&& nearBranchs.get(0).getProductType()
						.equals(promotionTypes.get(currentIndex).getCode())) {
			if (curAdapter == null) {
				curAdapter = new SearchListAdapter(this, nearSmpros);
				specialAdapters[currentIndex] = curAdapter;
				lv_near.setAdapter(curAdapter);
			} else {
				curAdapter.setList(nearSmpros);
			}
		}
		// Tapping a product first fires a request to the product's URL on its own thread and
		// ignores the reply. A second thread loads the full product from the local store, else
		// downloads it, and posts it as SHOWPRODUCT.
		lv_near.setOnItemClickListener(new OnItemClickListener() {
			Product pro;

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				isNearPage = true;
				SimpleProduct product = (SimpleProduct) parent.getAdapter()
						.getItem(position);
				if (product != null) {
					new Thread() {
						public void run() {
							HttpAgent.get(product.getSurl()
									+ ManzuoApp.urlPostFix, false);
						}
					}.start();
					showLoadView();
					new Thread() {
						public void run() {
							Product product2 = ManzuoApp.app
									.loadSinglePromotion(product);
							pro = product2;
							if (pro == null) {
								Product product3 = ManzuoApp.app
										.downSinglePromotion(product);
								pro = product3;
							}
							Message msg = new Message();
							msg.obj = pro;
							msg.what = SHOWPRODUCT;
							showDataHandler.sendMessage(msg);

						};
					}.start();
				}
			}
		});
		return lv_near;
	}

	// 菜单选项
	private void refreshData() {
		if (ManzuoApp.app.getActivity(NearActivity.class) != null
				&& !ManzuoApp.app.isNetWorkAvailable()) {
			Toast.makeText(NearActivity.this, getString(R.string.no_network),
					Toast.LENGTH_SHORT).show();
			refreshButton.setClickable(true);
		} else {
			if (city2 != null) {
				isfirst = true;
				XML2Channel xml2Channel = ManzuoApp.app.xml2Channel;
				if (xml2Channel == null || xml2Channel.getSize() == 0
						|| promotionTypes == null
						|| promotionTypes.size() == 0) {
					refreshButton.setClickable(true);
					return;
				}
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					Toast toast = Toast.makeText(NearActivity.this,
							R.string.no_network, Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				showProgressDialogDialog();
				nearContentIndex = 0;
				cachMap.put(currentIndex, 0);
				if (!locationIng) {
					getDataThread();
					if (!noCache) {
						refresh = true;
					} else {
						refresh = false;
					}
				}
			} else {
				refreshButton.setClickable(true);
			}
		}
	}

	/**
	 * Only one progress dialog exists at a time. A second call while one is open does nothing and
	 * keeps the old start time. The dialog is also given showDataHandler.
	 */
	private void showProgressDialogDialog() {
		if (progressDialog == null) {
			String msg = String.format(
					getResources().getString(R.string.near_group),
					promotionTypes.get(currentIndex).getName());
			progressStartTick = SystemClock.elapsedRealtime();
			progressDialog = ManzuoApp.showBuyProgressDialog(NearActivity.this,
					msg, showDataHandler);
		}
	}

	private void showProgressDialogDialog(String mess) {
		if (progressDialog == null) {
			progressStartTick = SystemClock.elapsedRealtime();
			progressDialog = ManzuoApp.showBuyProgressDialog(NearActivity.this,
					mess, showDataHandler);
		}
	}

	/**
	 * Back first cancels a pending product tap and returns false. In map mode it clears all
	 * markers, resets the drawn counts, stops the location timer and returns to the list,
	 * consuming the key. Otherwise the default back handling runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (isNearPage) {
				hideLoadView();
				isNearPage = false;
				return false;
			} else {
				if (!backModel) {
					for (MyPoiOverlay amypoi : myPoiOverlays) {
						amypoi.closePopupWindow();
					}
					if (mMapView.getOverlays() != null) {
						mMapView.getOverlays().clear();
					}
					for (Drawable dra : drawables) {
						if (dra != null) {
							dra.setCallback(null);
						}
					}
					drawables.clear();
					mMapView.invalidate();
					myPoiOverlays.clear();
					geoPoints.clear();
					System.gc();
					nowMapDrawCountMap.clear();
					for (int i = 0; i < promotionTypes.size(); i++) {
						nowMapDrawCountMap.put(i, 0);
					}
					if (locationTimer != null) {
						locationTimer.cancel();
						locationTimer = null;
					}
					if (locationTask != null) {
						locationTask.cancel();
						locationTask = null;
					}
					backModel = true;
					mViewPager.setCurrentItem(currentIndex);
					hideLoadView();
					currentlocationLayout.setVisibility(View.VISIBLE);
					title.setVisibility(View.VISIBLE);
					tabContents.setVisibility(View.VISIBLE);
					iv_myLocation.setVisibility(View.GONE);
					iv_tolist.setVisibility(View.GONE);
					nearmap.setVisibility(View.GONE);
					return true;
				}

			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Item ids match those added in onCreateOptionsMenu: 0 refreshes, 1 scrolls to top, 2 returns
	 * to the main screen, 3 opens the dialer with the service number and 4 opens settings.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			if (city2 != null) {
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					String mess = getResources().getString(R.string.no_network);
					showToast(mess);
					return true;
				}
				refreshData();
			}
			break;
		case 1:
			returnTop();
			break;
		case 2:
			ManzuoApp.app.closeChildActivity();
			break;
		case 3:
			Intent callIntent = new Intent("android.intent.action.DIAL",
					Uri.parse("tel:" + ManzuoApp.app.SERVICE_PHONE_NUMBER));
			startActivity(callIntent);
			break;
		case 4:
			Intent intent = new Intent(this, MoreActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
		return true;
	}

	private void returnTop() {
		ListView lv_near = (ListView) views.get(currentIndex).findViewById(
				R.id.product_list_normal_list);
		if (lv_near != null) {
			lv_near.setSelection(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem refresh = menu.add(0, 0, 0, R.string.refresh);
		refresh.setIcon(R.drawable.refresh);

		MenuItem backtop = menu.add(0, 1, 0, R.string.back_top);
		backtop.setIcon(R.drawable.top);

		MenuItem backmain = menu.add(0, 2, 0, R.string.back_main);
		backmain.setIcon(R.drawable.main);

		MenuItem service = menu.add(0, 3, 0, R.string.service);
		service.setIcon(R.drawable.service);

		MenuItem setting = menu.add(0, 4, 0, R.string.setting);
		setting.setIcon(R.drawable.setting_img);
		return true;
	}

	public void onStop() {
		super.onStop();
		hideLoadView();
	}

	/**
	 * Cancels the previous toast so messages replace each other instead of queueing.
	 */
	private void showToast(String msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(NearActivity.this, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Builds the map's row of type tabs, one per promotion type, each followed by a separator
	 * image. Tab i is therefore child i*2 of the row. Nothing is built if the channel data is
	 * missing.
	 */
	private void creatPromotionTypeLinear() {
		if (ManzuoApp.app.xml2Channel == null
				|| ManzuoApp.app.xml2Channel.getChannels() == null) {
			return;
		}
		promotionTypeLinear = (LinearLayout) this
				.findViewById(R.id.PromotionTypeLinear);
		promotionTypeLinear.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				ManzuoApp.app.ui.DipToPixels(50),
				ManzuoApp.app.ui.DipToPixels(28));
		linearLayoutParams.setMargins(ManzuoApp.app.ui.DipToPixels(5),
				ManzuoApp.app.ui.DipToPixels(6),
				ManzuoApp.app.ui.DipToPixels(4), ManzuoApp.app.ui
						.DipToPixels(6));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ManzuoApp.app.ui.DipToPixels(30), ManzuoApp.app.ui
						.DipToPixels(28));
		layoutParams.setMargins(0, ManzuoApp.app.ui.DipToPixels(1), 0, 0);
		LinearLayout.LayoutParams linelayoutParams = new LinearLayout.LayoutParams(
				ManzuoApp.app.ui.DipToPixels(1), ManzuoApp.app.ui
						.DipToPixels(30));
		linelayoutParams.setMargins(0, ManzuoApp.app.ui.DipToPixels(5), 0,
				ManzuoApp.app.ui.DipToPixels(5));
		promotionTypeLinear.removeAllViews();
		if (promotionTypes != null) {
			int i = 0;
			for (PromotionType proType : promotionTypes) {
				LinearLayout layout = new LinearLayout(NearActivity.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.setBackgroundResource(R.drawable.map_type_sel);
				layout.setTag((String.valueOf(i)));
				layout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						closeMyPopupWindowMap();
						String str = (String) v.getTag();
						// A tab tap selects its type directly, re-initialising the indicator to
						// match, without going through the pager.
						currentIndex = Integer.valueOf(str);
						ViewPagerIndicator.PageInfoProvider infoProvider = mIndicator
								.getPageInfoProvider();
						mIndicator.init(currentIndex, mViewPager.getAdapter()
								.getCount(), infoProvider);
						setPromotionTypeLinearContent(currentIndex);
						showProgressDialogDialog();
						if (city2 == null) {
							if (progressDialog != null) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								progressDialog = null;
							}
							return;
						}
						// A type already fetched is redrawn from nearHashMap with no request. It
						// shows 50 markers if none were drawn before, or else as many as last
						// time.
						if (!isDown.get(currentIndex)) {
							if (nearHashMap != null) {
								HashMap<String, XML2NearBranch> map = nearHashMap
										.get(getTypeCode());
								if (map != null) {
									xml2NearBranch = map
											.get(city2.getCode());
									initDate();
									nearContentIndex = 0;
									createMap();
									if (nowMapDrawCountMap.get(currentIndex) == 0) {
										showMap(50);
									} else {
										showMap(nowMapDrawCountMap
												.get(currentIndex));
									}

									needMore(iv_map_more);
									if (progressDialog != null) {
										if (progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										progressDialog = null;
									}
									return;
								}
							}
						}

						if (!isLongPress && (geoLatitude == 0 || geoLongitude == 0)) {
							getDataFromFile();
						} else {
							if (!ManzuoApp.app.isNetWorkAvailable()) {
								String mesg = getResources().getString(
										R.string.no_network);
								showToast(mesg);
								getDataFromFile();
							} else {
								// A tab request always starts at offset 0. The elapsed time is
								// sent in arg2 for the MAPCLICK timing check.
								cachMap.put(currentIndex, 0);
								final int index = currentIndex;
								new Thread() {
									public void run() {
										String code = promotionTypes.get(index).getCode();
										long timestart = System
												.currentTimeMillis();
										XML2NearBranch xml2NearBranch = ManzuoApp.app
												.downNearBranchList(
														city2.getCode(),
														code,
														cachMap
																.get(index),
														count, String
																.valueOf(ManzuoApp.app.userInfo
																		.getLocation()
																		.getLatitude()),
														String
																.valueOf(ManzuoApp.app.userInfo
																		.getLocation()
																		.getLongitude()));
										long timeEnd = System
												.currentTimeMillis();
										Message msg = showDataHandler
												.obtainMessage();
										msg.arg2 = (int) (timeEnd - timestart);
										msg.what = MAPCLICK;
										msg.arg1 = index;
										msg.obj = xml2NearBranch;
										showDataHandler.sendMessage(msg);
									}

								}.start();
							}
						}
					}
				});
				TextView textView = new TextView(NearActivity.this);
				textView.setText(proType.getName());
				textView.setTextColor(Color.WHITE);// 设置字体颜色
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				layout.addView(textView, layoutParams);
				promotionTypeLinear.addView(layout, linearLayoutParams);

				ImageView imageView = new ImageView(NearActivity.this);
				imageView.setBackgroundResource(R.drawable.map_type_sp);

				if (i != 0 || i != promotionTypes.size() - 1) {
					promotionTypeLinear.addView(imageView, linelayoutParams);

				}
				i++;
			}
		}
		setPromotionTypeLinearContent(currentIndex);
		iscreateLinear = true;
	}

	/**
	 * Clears the background of every tab (the even children) and highlights tab i. Indexes beyond
	 * the child count are ignored.
	 */
	private void setPromotionTypeLinearContent(int i) {
		if (i * 2 <= promotionTypeLinear.getChildCount()) {
			for (int j = 0; j < promotionTypeLinear.getChildCount(); j++) {
				if (j % 2 == 0) {
					LinearLayout ly = (LinearLayout) promotionTypeLinear
							.getChildAt(j);
					ly.setBackgroundDrawable(null);
				}
			}
			((LinearLayout) promotionTypeLinear.getChildAt(i * 2))
					.setBackgroundResource(R.drawable.map_type_sel);
		}
	}

	/**
	 * Resolves either the city (CITY) or the street (ADDR) off the UI thread and reports to
	 * currentLocationHandler.
	 */
	class CurrentLocationThread extends Thread {
		int what = -1;

		public CurrentLocationThread(int what) {
			this.what = what;
		}

		public void run() {
			if (what == CITY) {
				Message message = Message.obtain();
				City city;
				// A located city name is matched against the known cities after its trailing city
				// character is removed. If nothing matches, city2 keeps its old value. Without a
				// located name the user's saved city is used. The message carries city2, which may
				// still be null.
				if (cityName != null && cityName.length() > 0) {
					city = ManzuoApp.app.xml2City
							.getCityFromName(getSimpleCityName(cityName));
					if (city != null) {
						city2 = city;
						ManzuoApp.app.userInfo.setGSPCityName(city2.getName());
					}
				} else {
					city = ManzuoApp.app.userInfo.getCity();
					if (city != null)
						city2 = city;
				}
				message.obj = city2;
				message.what = CITY;
				currentLocationHandler.sendMessage(message);
			} else if (what == ADDR) {
				// Only a long-press point is reverse-geocoded here. In GPS mode the street was
				// already set from the location fix.
				if (isLongPress) {
					getLocation(what);
				}
				Message message = Message.obtain();
				message.what = ADDR;
				currentLocationHandler.sendMessage(message);
			}
		}

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	private GeoPoint longPressGeoPoint;

	@Override
	public void onLongPress(MotionEvent e) {
		// Turns the pressed pixel into a map point, pins it and makes it the search position for
		// all later downloads.
		x = (int) e.getX();
		y = (int) e.getY();
		isLongPress = true;
		longPressGeoPoint = mMapView.getProjection().fromPixels(x, y);
		printMyLocation(longPressGeoPoint);

		if (!ManzuoApp.app.isNetWorkAvailable()) {

			// Without a network only the pin is shown, and the more button is hidden.
			if (mMapView.getOverlays() != null) {
				mMapView.getOverlays().clear();
			}// 清除地图上所有的内容

			mMapView.invalidate();
			printMyLocation(longPressGeoPoint);
			if (iv_map_more.getVisibility() == View.VISIBLE) {
				iv_map_more.setVisibility(View.GONE);
			}
			String mess = getResources().getString(R.string.no_network);
			showToast(mess);
		} else {
			showProgressDialogDialog();
			if (nearHashMap != null) {
				nearHashMap.clear();
			}
			// The chosen point becomes the app-wide position. E6 units are divided back into
			// degrees, for example 39900000 / 1E6 = 39.9.
			ManzuoApp.app.onGpsLocation(longPressGeoPoint.getLatitudeE6()
					/ 1E6, longPressGeoPoint
					.getLongitudeE6()
					/ 1E6);
			// With a city, paging and drawn counts are reset for every page, a download starts and
			// the street of the pressed point is looked up. Without a city the map just shows the
			// pin and the dialog is closed.
			if (city2 != null) {
				nowMapDrawCountMap.clear();
				cachMap.clear();
				System.gc();
				for (int i = 0; i < promotionTypes.size(); i++) {
					nowMapDrawCountMap.put(i, 0);
					cachMap.put(i, 0);
				}
				getDataThread();
				tv_location.setText(R.string.gps_loading);
				new CurrentLocationThread(ADDR).start();
			} else {
				if (mMapView.getOverlays() != null) {
					mMapView.getOverlays().clear();
				}// 清除地图上所有的内容
				mMapView.invalidate();
				printMyLocation(longPressGeoPoint);
				if (iv_map_more.getVisibility() == View.VISIBLE) {
					iv_map_more.setVisibility(View.GONE);
				}
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					progressDialog = null;
				}
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

}
