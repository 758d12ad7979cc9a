/*
 * Shows deals near the user's position, as a distance-sorted list or as map markers, filtered by
 * category. On create, a location fix is started through ApsGetLocation and its result reaches
 * apsHandler; without a network, cached data is loaded instead. Loads run on GetSimpleDateThread
 * workers, which post an XML2NearBranch to showDateHandler. That handler records the page in
 * cachMap and isDown under the category id plus offset, sorts the products and redraws the list
 * and map. Category picks, map long-presses (geocoded by CurrentLocationThread into
 * currentLocationHandler) and paging all reset or advance curPage, currentOffset, mapDrawCount and
 * runingNow, which blocks overlapping loads.
 */
package www.manzuo.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import www.manzuo.com.mine.adapter.ParentCategorieAdapter;
import www.manzuo.com.mine.adapter.SearchListAdapter;
import www.manzuo.com.mine.adapter.SubCategorieAdapter;
import www.manzuo.com.mine.domain.ApsLocation;
import www.manzuo.com.mine.domain.Categorie;
import www.manzuo.com.mine.domain.City;
import www.manzuo.com.mine.domain.NearBranch;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.SimpleProduct;
import www.manzuo.com.mine.location.MyPoiOverlay;
import www.manzuo.com.mine.model.Constants;
import www.manzuo.com.mine.parser.XML2Categorie;
import www.manzuo.com.mine.parser.XML2NearBranch;
import www.manzuo.com.mine.parser.XML2Product;
import www.manzuo.com.mine.thread.ApsGetLocation;
import www.manzuo.com.mine.utils.ComparatorInfoByDistance;
import www.manzuo.com.mine.utils.InfoLoader;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.utils.UIUtil;
import www.manzuo.com.mine.utils.http.HttpAgent;
import www.manzuo.com.mine.widget.BuyProgressDialog;

public class NearSortActivity extends AutoMapActivity implements GestureDetector.OnGestureListener{
	/**
	 * Sorts nearSmpros by distance; initDate sets its reference coordinates from the user's stored
	 * location just before each sort.
	 */
	private ComparatorInfoByDistance<SimpleProduct> cibd;
	/**
	 * Holds a copy of each successfully loaded first page, keyed by currentId followed by
	 * currentOffset, so category id "3" at offset 0 gives key "30". It is cleared whenever the
	 * location changes.
	 */
	private Map<String, XML2NearBranch> cachMap;
	/**
	 * Marks which currentId+offset keys have loaded. downNewCategore uses it to pick the memory
	 * copy, and downMoreDate uses it to pick the cache-backed loader.
	 */
	private Map<String, Boolean> isDown;
	/**
	 * Registered with HttpAgent in initObjects; passes each successful response on to
	 * showDateHandler.
	 */
	private NearRequestListener nearListener;
	
	private RelativeLayout rl_current_location_layout, rl_map_title;
	private TextView tv_current_location, near_title_textView;
	private ImageView iv_refresh_location, iv_near_show, iv_nearmap_show, iv_myLocation, iv_select_class;
	private ImageView close_btn;
	private Button btn_more;
	private FrameLayout fl_list, fl_map;
	private ListView lv_near_product_list;
	private ImageView near_tomap, near_tolist, iv_noDataListBack, iv_map_more;
	private MapView near_mapView;
	private MapController mMapController;
	private MyLocationOverlay mLocationOverlay;
	private AnimationDrawable animationDrawable;
	private LinearLayout loadLinearLayout;

	// 首页分类
	private XML2NearBranch xml2NearBranch;
	private List<Categorie> categories;
	// 分类弹出
	private PopupWindow mPopupWindow, OldPopupWindow;
	/**
	 * Screen position of the category popup: the button's on-screen location moved 10 px right and
	 * 48 dip down, computed only when the popup is first created.
	 */
	private int[] arrayOfInt;
	private View categorieView;
	private View popView;
	private ListView parLv, subLv, popListView;
	public ParentCategorieAdapter pca;
	public SubCategorieAdapter sca;

	/**
	 * Taken from xml2NearBranch by initDate. nearBranchs feeds the map markers and nearSmpros
	 * feeds the list adapter.
	 */
	private List<NearBranch> nearBranchs;
	private List<SimpleProduct> nearSmpros;
	/**
	 * Map point under the last long press; showMap draws it and centers on it while isLongPress is
	 * set.
	 */
	private GeoPoint longPressGeoPoint;
	/**
	 * x and y hold the long-press pixel; nearContentIndex is the branch index that
	 * moveMapToCurrentDraw centers on.
	 */
	private int x, nearContentIndex, y;

	private SearchListAdapter simpleProductListAdapter;

	/**
	 * atMapPage tells the data handlers whether to redraw the map as well as the list.
	 */
	private boolean isfirst = true, isjurdgeFirst = true, atMapPage = false, isMapfirst;
	public boolean enterProductDesc = false;
	
	/**
	 * Pin drawables indexed by the slot showMap picks per product type; getDrawableArray fills
	 * only slots 1 to 5.
	 */
	private Drawable[] marker = new Drawable[6];
	private List<Drawable> drawables = new ArrayList<Drawable>();
	private List<MyPoiOverlay> myPoiOverlays = new ArrayList<MyPoiOverlay>();
	private List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
	private MyPoiOverlay myPoiOverlay;
	private Geocoder coder;
	/**
	 * Number of branches showMap draws. It starts at INITMAPCOUNT, grows by 10 per map "more"
	 * press and is clamped to the number of loaded branches.
	 */
	private int mapDrawCount = 50;
	/**
	 * Set when falling back to cached data. It makes GetSimpleDateThread reload with an empty city
	 * code from cache, and it makes isNeedMore report no further pages once before clearing
	 * itself.
	 */
	private boolean firstGetDataFromCach = false;

	String cityName, street;
	private String currentCategoreName;
	private City city;
	private GestureDetector gd;

	/**
	 * Page size for both the request and the offset step; onResume uses the same 15 to rebuild the
	 * offset from a page number.
	 */
	private static final int COUNT = 15;
	private static final int SHOWDATE = 1;
	private static final int SHOWDATECACH = 3;
	private static final int SHOWMOREDATE = 2;
	private static final int INITMAPCOUNT = 50;
	public static final int CITY = 10;
	public static final int ADDR = 11;
	public static final int LONGPRESSSUCCESS = 12;
	public static final int LONGPRESSFAIL = 13;
	/**
	 * Cache id passed to InfoLoader.loadCachString and carried in arg2 of the category request.
	 */
	public static final int INDEX = 58;
	public static final int GETCATEGORIE = 21;
	public static final int SHOWPRODUCT = 22;
	/**
	 * runingNow is true from the start of any location or data load until its result is handled;
	 * clicks, long presses and refreshes are ignored or refused while it is set.
	 */
	private boolean runingNow = false, isLongPress;
	/**
	 * geoLatitude/geoLongitude are the coordinates sent with each request and may come from a long
	 * press; gpsLatitude/gpsLongitude keep the last real fix, which onDestroy hands back to the
	 * app.
	 */
	private double geoLatitude, geoLongitude,gpsLatitude, gpsLongitude;
	/**
	 * Coordinates in use before a long press, restored when the long-press load fails.
	 */
	private double lastGeoLatitude, lastGeoLongitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setMapMode(MAP_MODE_VECTOR);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.near_sort);
		cibd=new ComparatorInfoByDistance<SimpleProduct>();
		
		// Order matters: initObjects registers the HTTP listener and loads pin drawables, initView
		// finds the views, and viewAddEventType needs those views to exist.
		initObjects();
		initView();
		viewAddEventType();
		showLoadView();
		// With a network, the flow continues in apsHandler once the fix arrives; without one, the
		// cache flag makes the worker load stored data with no city.
		if (ManzuoApp.app.isNetWorkAvailable()) {
			enableMyLocation();
		} else {
			firstGetDataFromCach = true;
			new GetSimpleDateThread(false, true).start();
			Logger.s("-------------------firstGetDataFromCach--------------------------4");
			UIUtil.showToast(R.string.no_network);
		}
	}

	@Override
	public void onResume() {
		try {
			// mLocationOverlay is null if its constructor threw in initView; the resulting
			// exception is caught here.
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.enableCompass();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (showPro) {
			hideLoadView();
		}
		enterProductDesc = false;
		// Returning from ProductActivity2: the list click left simPros and xml2NearBranch in the
		// app. If the detail page paged further, its page count is adopted; for example, local
		// page 1 and app page 3 give offset (3-1)*15 = 30.
		if (ManzuoApp.app.simPros != null) {
			if (ManzuoApp.app.xml2NearBranch != null) {
				if (curPage < ManzuoApp.app.curPage) {
					curPage = ManzuoApp.app.curPage;
					currentOffset = (curPage - 1) * 15;
					Logger.s("---currentOffset----" + currentOffset);
					ManzuoApp.app.curPage = 0;
				}
				Logger.s("---------" + ManzuoApp.app.xml2NearBranch);
				xml2NearBranch = ManzuoApp.app.xml2NearBranch;
				initDate();
				simpleProductListAdapter.setList(nearSmpros);
				needMore(btn_more);
			}
			ManzuoApp.app.simPros = null;
		}
		// Cleared on every resume so branch data handed over once is not reused on a later resume.
		ManzuoApp.app.xml2NearBranch = null;
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stops the ApsGetLocation fix as well as the overlay's own location and compass updates.
		disableMyLocation();
		try {
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	private void initObjects() {
		isMapfirst = true;
		currentCategoreName = getResources().getString(R.string.circum);
		getDrawableArray();
		if (cachMap == null) {
			cachMap = new HashMap<String, XML2NearBranch>();
		}
		// This activity is the gesture listener; the map's touch listener feeds events into the
		// detector so onLongPress fires.
		gd = new GestureDetector(this);
		
		ManzuoApp.app.userInfo.getCity();
		if (isDown == null) {
			isDown = new HashMap<String, Boolean>();
		}
		nearListener = new NearRequestListener();
		// The listener is set through a static HttpAgent call, so the most recently created
		// activity receives the responses.
		HttpAgent.setLisener(nearListener);

		Logger.s("----------周边取得的分类数据--------" + categories);
	}

	private void initView() {
		loadLinearLayout=(LinearLayout)findViewById(R.id.loadLinearLayout);
		loadImageView=(ImageView)findViewById(R.id.loadimageview);
		// The loading animation is the background drawable of loadImageView, read back right after
		// it is set.
		loadImageView.setBackgroundResource(R.drawable.loading);
		animationDrawable=(AnimationDrawable) loadImageView.getBackground();
			
		iv_select_class = (ImageView) findViewById(R.id.iv_select_class);
		near_tomap = (ImageView) findViewById(R.id.near_tomap);
		near_tolist = (ImageView) findViewById(R.id.near_tolist);
		fl_list = (FrameLayout) findViewById(R.id.fl_list);
		iv_noDataListBack = (ImageView) findViewById(R.id.iv_noDataListBack);
		lv_near_product_list = (ListView) findViewById(R.id.lv_near_product_list);
		rl_current_location_layout = (RelativeLayout) findViewById(R.id.current_location_layout);
		tv_current_location = (TextView) findViewById(R.id.current_location);
		near_title_textView = (TextView) findViewById(R.id.near_title_textView);
		iv_refresh_location = (ImageView) findViewById(R.id.refresh_location);
		iv_near_show = (ImageView) findViewById(R.id.iv_near_show);
		iv_nearmap_show = (ImageView) findViewById(R.id.iv_nearmap_show);

		fl_map = (FrameLayout) findViewById(R.id.fl_map);
		close_btn = (ImageView) findViewById(R.id.close_btn);
		iv_myLocation = (ImageView) findViewById(R.id.iv_myLocation);
		iv_map_more = (ImageView) findViewById(R.id.iv_map_more);
		rl_map_title = (RelativeLayout) findViewById(R.id.rl_map_title);

		near_mapView = (MapView) findViewById(R.id.near_map_view);
		near_mapView.setBuiltInZoomControls(true);
		mMapController=near_mapView.getController();
		if(mMapController!=null){
			// Initial zoom; showMap switches to 13 once markers are drawn.
			mMapController.setZoom(12);
		}
		try {
			mLocationOverlay = new MyLocationOverlay(NearSortActivity.this,near_mapView);
		} catch (Exception e) {
			Logger.d("-----获得mLocationOverlay异常----");
			e.printStackTrace();
		}
		
		// The category popup content is inflated once and reused for every popup instance.
		categorieView = LayoutInflater.from(this).inflate(R.layout.index_categorie, null);
		parLv = (ListView) categorieView.findViewById(R.id.par_categorie);
		subLv = (ListView) categorieView.findViewById(R.id.sub_categorie);
	}

	/**
	 * Restarts positioning from scratch: it drops categories, city, memory and preference caches,
	 * and resets paging to the first page. It does nothing while a load runs.
	 */
	private void refleshLocation() {
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			UIUtil.showToast(R.string.no_network);
		} else {
			if (runingNow) {
				Logger.s("==refleshLocation=======runingNow=======" + runingNow);
			} else {
				runingNow = true;
				isLongPress = false;
				tv_current_location.setText(R.string.gps_loading);
				// Zero coordinates make getLocation skip geocoding until the new fix sets them.
				geoLatitude = 0.0;
				geoLongitude = 0.0;
				disableMyLocation();

				if (categories != null) {
					categories.clear();
				}
				// With city null the category button and category rows refuse to load until
				// apsHandler finds a city again.
				city = null;
				isDown.clear();
				cachMap.clear();
				clearNearCach();
				mapDrawCount = INITMAPCOUNT;
				showProgressDialogDialog(R.string.gps_loading);
				curPage = 1;
				currentOffset = 0;
				enableMyLocation();
			}
		}
	}

	/**
	 * Rebuilds categories from a parsed category list, keeping only parents with ids 1, 2, 3, 4
	 * and 6, the same ids in the default currentId.
	 */
	private void getCategories(XML2Categorie categoriess) {

		Logger.s("----------首页分类在周边显示数据-------" + categoriess);

		if (categories == null) {
			categories = new ArrayList<Categorie>();
		} else {
			categories.clear();
		}

		if (categoriess != null) {
			if (categoriess != null) {
				if (categoriess != null && categoriess.getCategories() != null
						&& categoriess.getCategories().size() > 0) {
					List<Categorie> mList = categoriess.getCategories();
					for (Categorie categorie : mList) {
						String id = categorie.getId();
						// 周边只显示这几个一级分类
						if (id.equals("1") || id.equals("2")
								|| id.equals("3") || id.equals("4")
								|| id.equals("6")) {

							// For a parent with subcategories, a synthetic first sub-entry copying
							// the parent's id, code, name and number is inserted, so choosing it
							// loads the whole parent category.
							if (categorie.getSubCategores() != null && categorie.getSubCategores().size() > 0) {
								Categorie.SubCategore subC = new Categorie.SubCategore();
								subC.id = (categorie.getId());
								subC.code = (categorie.getCode());
								subC.name = (categorie.getName());
								subC.isChecked = (false);
								subC.number = (categorie.getNumber());
								subC.type = (categorie.getId());

								categorie.getSubCategores().add(0, subC);
							}
							categories.add(categorie);
						}

					}
				}

				// The parent adapter is created and bound to parLv once; later calls only swap its
				// list.
				if (categories != null && categories.size() > 0) {
					if (pca == null) {
						pca = new ParentCategorieAdapter(this.getApplicationContext());
						pca.setList(categories);
						parLv.setAdapter(pca);

					} else {
						pca.setList(categories);
					}
				}

			}
		}
	}

	private void viewAddEventType() {

		// Refused while loading or without a city. If no categories exist yet it starts the
		// download; otherwise it toggles the popup.
		iv_select_class.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (runingNow) {
					UIUtil.showToast(R.string.getnearcates);
				} else {
					if (city == null) {

						UIUtil.showToast(R.string.no_cate_current_location);
					} else {
						if (categories == null || categories.isEmpty()) {
							UIUtil.showToast(R.string.getnearcates);
							new DownCategorieThread().start();
						} else {
							if (mPopupWindow == null) {
								// The anchor position is computed only here, on first creation,
								// and reused by showPopWindow afterwards.
								arrayOfInt = new int[2];
								iv_select_class.getLocationOnScreen(arrayOfInt);
								arrayOfInt[0] += 10;
								arrayOfInt[1] += ManzuoApp.app.ui.DipToPixels(48);

								parLv.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
										1.0f));

								showPopWindow(categorieView, iv_select_class);
							} else if (mPopupWindow.isShowing()) {
								dismissPopUpwindow();
							} else {
								showPopWindow(categorieView, iv_select_class);
							}
						}

					}
				}
			}
		});

		near_tomap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				createMapLayout();
			}
		});
		near_tolist.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				createListLayout();
			}
		});
		// Returning false leaves the event to the map, so panning and zooming still work while
		// long presses are detected.
		near_mapView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gd.onTouchEvent(event);
				return false;
			}
		});

		// Opens ProductActivity2 for the tapped product. The list, page and branch data go through
		// app fields and a bundle, and onResume reads them back.
		lv_near_product_list.setOnItemClickListener(new OnItemClickListener() {
			Product pro;

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
				} else {
					if (!runingNow) {
						
						try {
							// currentId may be the comma list "1,2,3,4,6", which fails to parse
							// and gives index 0.
							ManzuoApp.app.curCategorieIndex = Integer.parseInt(currentId);
						} catch (Exception e) {
							ManzuoApp.app.curCategorieIndex = 0;
						}
						
						ManzuoApp.app.simPros = null;
						ManzuoApp.app.simPros = nearSmpros;
						ManzuoApp.app.xml2NearBranch = xml2NearBranch;
						ManzuoApp.app.curSelected = position;
						ManzuoApp.app.curPage = curPage;

						Bundle mBundle = new Bundle();
						mBundle.putInt("curPage", curPage);
						mBundle.putInt("curTotal", xml2NearBranch.getCuttotal());
						mBundle.putInt("type", 0);
						if (city != null) {
							mBundle.putString("code", city.getCode());
						}
						mBundle.putString("lat", String.valueOf(geoLatitude));
						mBundle.putString("lon", String.valueOf(geoLongitude));

						Intent mIntent = new Intent(NearSortActivity.this, ProductActivity2.class);
						mIntent.putExtra("switch", mBundle);
						// When the footer row is tapped, position equals the list size, so this
						// check starts the detail page only for product rows.
						if ((ManzuoApp.app.curSelected + 1 <= ManzuoApp.app.simPros.size()))// 即商品还未显示完成，则显示
							startActivity(mIntent);
					}

				}

			}
		});

		// Parent row tap: acts like a radio button. A parent with subcategories shows the sub
		// list, and one without loads its deals at once.
		parLv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
					dismissPopUpwindow();
				} else {//这里才是定位成功的判断
					if (city == null) {
						dismissPopUpwindow();
						showRemindGetLocation();
					} else {
						Categorie ca = ((Categorie) ((ParentCategorieAdapter) parent.getAdapter()).getItem(position));
						CheckBox cb = (CheckBox) view.findViewById(R.id.par_id);

						// A row that is already checked is ignored, so tapping the current parent
						// again does nothing.
						if (!cb.isChecked()) {
							cb.setChecked(true);
							ca.setChecked(true);

							if (ca.isChecked()) {
								// Unchecks every other parent so only one stays selected.
								for (Categorie mCategorie : ((ParentCategorieAdapter) parent.getAdapter()).getList()) {
									if (mCategorie != ca) {
										mCategorie.setChecked(!ca.isChecked());
									}
								}
								((ParentCategorieAdapter) parent.getAdapter()).notifyDataSetChanged();
							}

							if (ca.hasSub()) {
								if (sca == null) {
									sca = new SubCategorieAdapter(NearSortActivity.this.getApplicationContext());
									sca.setList(ca.getSubCategores());
									subLv.setAdapter(sca);
								} else {
									sca.setList(ca.getSubCategores());
								}
								subLv.setVisibility(View.VISIBLE);
							} else {
								// Without subcategories the sub list is hidden and any earlier sub
								// choice is unchecked before loading the parent id.
								subLv.setVisibility(View.INVISIBLE);
								if (lastSubcCategore != null) {
									lastSubcCategore.isChecked = false;
								}
								dismissPopUpwindow();

								currentCategoreName = String.format(getResources().getString(R.string.near_title),
										ca.getName());
								downNewCategore(ca.getId());
							}
						}
					}
				}
			}
		});

		// Sub row tap: checks one subcategory, closes the popup and loads its deals under the
		// sub's name.
		subLv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
					dismissPopUpwindow();
				} else {
					if (city == null) {
						dismissPopUpwindow();
						showRemindGetLocation();
					} else {
						// This local sca hides the adapter field with the same name inside this
						// method.
						Categorie.SubCategore sca = ((Categorie.SubCategore) ((SubCategorieAdapter) parent.getAdapter())
								.getItem(position));
						if (lastSubcCategore != null) {
							// The previous choice is unchecked only when a different sub is
							// picked, because it may belong to another parent's list.
							if (!lastSubcCategore.id.equals(sca.id)) {// 两次的项不一样
								Logger.d("lastSubcCategore", "lastSubcCategore---------");
								lastSubcCategore.isChecked = false;

							}
						}
						lastSubcCategore = sca;
						CheckBox cb = (CheckBox) view.findViewById(R.id.sub_id);

						if (!cb.isChecked()) {
							cb.setChecked(true);
							sca.isChecked = true;
							if (sca.isChecked) {
								for (Categorie.SubCategore mCategorie : ((SubCategorieAdapter) parent.getAdapter())
										.getList()) {
									if (mCategorie != sca) {
										mCategorie.isChecked = !sca.isChecked;
									}
								}
								((SubCategorieAdapter) parent.getAdapter()).notifyDataSetChanged();
							}
							dismissPopUpwindow();
							currentCategoreName = String.format(getResources().getString(R.string.near_title), sca.name);
							downNewCategore(sca.id);
						}

					}
				}

			}
		});

		close_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rl_map_title.setVisibility(View.GONE);
			}
		});
		// If every loaded branch is already drawn (or none exist), the next page is fetched.
		// Otherwise 10 more are drawn; for example, with 60 branches and a count of 50, the count
		// becomes 60 and the map is redrawn.
		iv_map_more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (nearBranchs == null || nearBranchs.size() <= mapDrawCount) {
					downMoreDate();
				} else {
					mapDrawCount = mapDrawCount + 10;
					showMap();
					needMore(iv_map_more);
				}
			}
		});
		iv_myLocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				refleshLocation();
			}
		});
		iv_refresh_location.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				refleshLocation();
			}
		});
	}

	/**
	 * Switches to category id and resets to its first page. A copy from memory is shown at once if
	 * that key loaded before; otherwise a live load with a progress dialog starts.
	 */
	private void downNewCategore(String id) {
		currentId = id;
		currentOffset = 0;
		curPage = 1;
		mapDrawCount = INITMAPCOUNT;
		runingNow = true;

		// The key is id plus offset; a subcategory id "12" at offset 0 gives "120".
		if (isDown.get(String.valueOf(currentId) + currentOffset) != null
				&& isDown.get(String.valueOf(currentId) + currentOffset)) {
			XML2NearBranch cached = cachMap.get(String.valueOf(currentId) + currentOffset);
			xml2NearBranch = new XML2NearBranch();
			xml2NearBranch.result = cached.result;
			xml2NearBranch.lastLoadCount = cached.lastLoadCount;
			xml2NearBranch.setCuttotal(cached.getCuttotal());
			xml2NearBranch.add(cached);
			Logger.s("-----下载过从内存中获取新的分类数据--------");
			initDate();
			if (atMapPage) {
				showMap();
				showListDate(nearSmpros);
			} else {
				showListDate(nearSmpros);
			}
			runingNow = false;
			near_title_textView.setText(currentCategoreName);
		} else {
			Logger.s("-----没有下载过从网络获取新分类数据--------");
			showProgressDialogDialog(R.string.get_recommend_load);

			new GetSimpleDateThread(false, false).start();
			Logger.s("-------------------firstGetDataFromCach--------------------------3");
		}
	}

	/**
	 * Empties and drops the current branch data before a freshly loaded page replaces it.
	 */
	public void setNullObject() {
		xml2NearBranch = null;
		if (nearBranchs != null)
			nearBranchs.clear();
		if (nearSmpros != null)
			nearSmpros.clear();
		nearBranchs = null;
		nearSmpros = null;

	}

	private void createListLayout() {
		fl_list.setVisibility(View.VISIBLE);
		fl_map.setVisibility(View.GONE);
		near_tolist.setVisibility(View.GONE);
		near_tomap.setVisibility(View.VISIBLE);
		// Leaving the map resets the draw count so the next map visit starts from INITMAPCOUNT
		// markers.
		mapDrawCount = INITMAPCOUNT;
		atMapPage = false;
	}

	private void createMapLayout() {
		fl_list.setVisibility(View.GONE);
		fl_map.setVisibility(View.VISIBLE);
		near_tolist.setVisibility(View.VISIBLE);
		near_tomap.setVisibility(View.GONE);
		atMapPage = true;
		showMap();
	}

	/**
	 * Bounds are set to each pin's intrinsic size so the overlays can draw them; slot 0 is left
	 * empty.
	 */
	private void getDrawableArray() {
		marker[1] = getResources().getDrawable(R.drawable.pin_type1);
		marker[1].setBounds(0, 0, marker[1].getIntrinsicWidth(), marker[1].getIntrinsicHeight());
		marker[2] = getResources().getDrawable(R.drawable.pin_type2);
		marker[2].setBounds(0, 0, marker[2].getIntrinsicWidth(), marker[2].getIntrinsicHeight());
		marker[3] = getResources().getDrawable(R.drawable.pin_type3);
		marker[3].setBounds(0, 0, marker[3].getIntrinsicWidth(), marker[3].getIntrinsicHeight());
		marker[4] = getResources().getDrawable(R.drawable.pin_type4);
		marker[4].setBounds(0, 0, marker[4].getIntrinsicWidth(), marker[4].getIntrinsicHeight());
		marker[5] = getResources().getDrawable(R.drawable.pin_type5);
		marker[5].setBounds(0, 0, marker[5].getIntrinsicWidth(), marker[5].getIntrinsicHeight());
	}

	/**
	 * Rebuilds the map from scratch. It closes marker popups, clears overlays and drawable
	 * callbacks, re-adds the location overlay, then adds one MyPoiOverlay per branch up to
	 * mapDrawCount and finally centers the view.
	 */
	private void showMap() {
		
		for (MyPoiOverlay myPoiOverlay : myPoiOverlays) {
			myPoiOverlay.closePopupWindow();
		}
		if (near_mapView.getOverlays() != null)
			near_mapView.getOverlays().clear();
		for(Drawable drawable:drawables){
			if(drawable!=null){
				drawable.setCallback(null);
			}
		}
		drawables.clear();
		near_mapView.invalidate();
		myPoiOverlays.clear();
		geoPoints.clear();

		if (mLocationOverlay != null) {
			if (near_mapView.getOverlays() != null)
				near_mapView.getOverlays().add(mLocationOverlay);
		}
		if (nearBranchs != null) {
			// Clamps the count to what exists; a count of 50 with 32 branches becomes 32, so the
			// loop stays in range.
			if (mapDrawCount >= nearBranchs.size()) {
				mapDrawCount = nearBranchs.size();
			}
		}
		Logger.s("-----------mapDrawCount-------------" + mapDrawCount);

		if (isLongPress) {
			ApsLocation.printMySelfLocation(longPressGeoPoint, near_mapView,this);
		}
		if (nearBranchs != null) {
			for (int i = 0; i < mapDrawCount; i++) {
				if (nearBranchs.get(i).getProductType() == null) {
				} else {
					// Maps product type to a pin slot: 1→1, 2→5, 3→2, 4→3, 6→4. Any other code
					// leaves markerItem null.
					int typeCode = Integer.valueOf(nearBranchs.get(i).getProductType());
					Drawable markerItem = null;
					switch (typeCode) {
					case 1:
						markerItem = marker[1];
						break;
					case 2:
						markerItem = marker[5];
						break;
					case 3:
						markerItem = marker[2];
						break;
					case 4:
						markerItem = marker[3];
						break;
					case 6:
						markerItem = marker[4];
						break;

					default:
						break;
					}
					drawables.add(markerItem);
					
					// Coordinates that fail to parse stay 0, and the positivity check below skips
					// that branch.
					double lat=0.0d;
					double lon=0.0d;
					try {
						lat = Double.valueOf(nearBranchs.get(i).getLat());
						lon = Double.valueOf(nearBranchs.get(i).getLon());
					} catch (Exception e) {
						
					}
					
					if (lat>0.0d&&lon>0.0d) {
						// GeoPoint takes microdegrees, so latitude 39.9 becomes 39900000.
						GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
						geoPoints.add(point);
						List<PoiItem> poiItems = new ArrayList<PoiItem>();
						// The item id is the branch's index in nearBranchs, written as a string.
						PoiItem poiItem = new PoiItem(String.valueOf(i), point, nearBranchs.get(i).getName(), "");
						poiItems.add(poiItem);

						if(mMapController!=null){
							mMapController.setZoom(13);
						}
						if (myPoiOverlay != null) {
							myPoiOverlay = null;
						}
						// Overlay errors are swallowed and the loop goes on; an OutOfMemoryError
						// requests a garbage collection and moves to the next branch.
						try {
							myPoiOverlay = new MyPoiOverlay(this, markerItem, poiItems, nearBranchs.get(i),showDateHandler);
							myPoiOverlay.addToMap(near_mapView);
							myPoiOverlays.add(myPoiOverlay);
						} catch (Exception e) {
							
						}catch (OutOfMemoryError e) {
							System.gc();
						}
					}
				}
			}
			// Centering order: the long-press point first, then the device location when the
			// overlay exists, and the first marker only when no location overlay exists and more
			// than one marker was placed.
			if (isLongPress) {
				if(mMapController!=null){
					mMapController.setCenter(longPressGeoPoint);
				}
			} else if (mLocationOverlay != null) {
				GeoPoint myLocation = mLocationOverlay.getMyLocation();
				if(mMapController!=null){
					mMapController.setCenter(myLocation);
				}
			} else if (geoPoints.size() > 1&&mMapController!=null) {
				mMapController.setCenter(geoPoints.get(0));
			}

		}
		// The map's "more" button follows the list's: it is hidden when the list footer button is
		// gone, and otherwise it is set by isNeedMore, which also clears the cache flag.
		if (btn_more != null && btn_more.getVisibility() == View.GONE) {
			if (iv_map_more != null) {
				iv_map_more.setVisibility(View.GONE);
			}
		} else {
			needMore(iv_map_more);
		}
	}

	/**
	 * Finds the branch whose name matches the app's curNearShopName; with duplicates, the last
	 * match wins.
	 */
	private void getCurIndexFromShopName() {
		if (nearBranchs != null) {
			for (NearBranch nearBranch : nearBranchs) {
				if (nearBranch != null) {
					if (nearBranch.getName().equals(ManzuoApp.app.curNearShopName)) {
						nearContentIndex = nearBranchs.indexOf(nearBranch);
					}
				}
			}
		}
	}

	/**
	 * Centers only when a marker overlay exists beyond the location overlay and the branch at the
	 * index has valid coordinates.
	 */
	private void moveMapToCurrentDraw() {
		if (near_mapView.getOverlays() != null) {
			if (near_mapView.getOverlays().size() > 1) {
				if (nearBranchs != null && nearContentIndex < nearBranchs.size()) {
					try {
						double lat = Double.valueOf(nearBranchs.get(nearContentIndex).getLat());
						double lon = Double.valueOf(nearBranchs.get(nearContentIndex).getLon());
						if (lat > 0.0d && lon > 0.0d && mMapController != null) {
							mMapController.setCenter(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * The first non-empty list creates the adapter and the footer holding btn_more; later lists
	 * are only swapped in. An empty or null list leaves the view unchanged.
	 */
	private void showListDate(List<SimpleProduct> list) {

		if (list != null && list.size() > 0) {
			if (simpleProductListAdapter == null) {
				View view = LayoutInflater.from(this).inflate(R.layout.near_comm_more, null);
				btn_more = (Button) view.findViewById(R.id.btn_more);
				// The footer is added before setAdapter, which older ListView versions require.
				lv_near_product_list.addFooterView(view);
				simpleProductListAdapter = new SearchListAdapter(this, list);
				lv_near_product_list.setAdapter(simpleProductListAdapter);

				btn_more.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						downMoreDate();
					}
				});
			} else {
				simpleProductListAdapter.setList(list);
			}

			// Only a first page jumps back to the top; appended pages keep the scroll position.
			if (currentOffset == 0) {
				lv_near_product_list.setSelection(0);
			}
			needMore(btn_more);
		}
	}

	/**
	 * Advances to the next page before loading, for example offset 15→30 and page 2→3; the
	 * SHOWMOREDATE handler reverses both if the result is null.
	 */
	private void downMoreDate() {
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			UIUtil.showToast(R.string.no_network);
		} else {

			currentOffset += COUNT;
			curPage += 1;
			Logger.s("-------------" + isDown);
			Logger.s("-------------" + isDown.get(String.valueOf(currentId) + currentOffset));
			showProgressDialogDialog(R.string.get_recommend_load);
			runingNow = true;
			// A key already marked as loaded is fetched with fromCach true, letting InfoLoader
			// answer from stored data.
			if (isDown.get(String.valueOf(currentId) + currentOffset) != null
					&& isDown.get(String.valueOf(currentId) + currentOffset)) {
				new GetSimpleDateThread(true, true).start();
				Logger.s("-------------------firstGetDataFromCach--------------------------1");
			} else {
				new GetSimpleDateThread(true, false).start();
				Logger.s("-------------------firstGetDataFromCach--------------------------2");
			}
		}
	}

	/**
	 * Only a non-empty result replaces the lists, so an empty page leaves the previous data
	 * showing.
	 */
	private void initDate() {
		if (xml2NearBranch != null) {
			if (xml2NearBranch.getSize() > 0) {
				nearBranchs = xml2NearBranch.getNearBranchs();
				nearSmpros = xml2NearBranch.getSimpleProducts();
				iv_noDataListBack.setVisibility(View.GONE);
				//排序-开始
				cibd.setParams(ManzuoApp.app.userInfo.getLocation().getLatitude(), ManzuoApp.app.userInfo.getLocation().getLongitude());
				Collections.sort(nearSmpros, cibd);
				//排序-结束
			}
		}
	}

	/**
	 * Stores the product in the app, but opens ProductActivity only while enterProductDesc is set,
	 * so a back press that cleared it drops a late result.
	 */
	private void showProduct(Product product) {
		if (product != null) {
			showPro = true;
			ManzuoApp.app.curProduct = product;
			Intent intent = new Intent(NearSortActivity.this, ProductActivity.class);
			if (enterProductDesc) {
				startActivityForResult(intent, 0);
			}
		}
	}

	/**
	 * 开启精确定位
	 * 
	 */
	private ApsGetLocation apsGetLocation;

	/**
	 * Reuses or creates the locator, which reports to apsHandler with the message obtained here;
	 * the result is always true.
	 */
	public boolean enableMyLocation() {
		boolean result = true;

		if (apsGetLocation == null) {
			apsGetLocation = new ApsGetLocation(apsHandler, apsHandler.obtainMessage(), 1, this);
		}
		apsGetLocation.start();

		return result;
	}

	/**
	 * 关闭精确定位
	 */
	public void disableMyLocation() {
		// Dropping the instance makes the next enableMyLocation build a fresh locator.
		if (apsGetLocation != null) {
			apsGetLocation.stopGps();
			apsGetLocation = null;
		}

	}

	/**
	 * Receives the location result. What 125 carries an ApsLocation; any other what counts as
	 * failure and falls back to cached data.
	 */
	private Handler apsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			default:
				firstGetDataFromCach = true;
				Logger.s("-------------------firstGetDataFromCach--------------------------8");
				new GetSimpleDateThread(false, true).start();
				UIUtil.showToast(R.string.no_current_location);
				break;

			case 125:
				apsGetLocation = null;
				ApsLocation apsLocation = (ApsLocation) msg.obj;
				Logger.s("-----周边定位到的城市信息----------" + apsLocation);
				if (apsLocation != null) {
					// A zero latitude or longitude is treated as no fix and falls back to cache,
					// like a null result.
					if (apsLocation.getLatitude() != 0 && apsLocation.getLongitude() != 0) {
						ManzuoApp.app.onGpsLocation(apsLocation.getLatitude(),apsLocation.getLongitude());//第一个纬度，第二个经度
						geoLatitude = apsLocation.getLatitude();
						geoLongitude = apsLocation.getLongitude();
						gpsLatitude = apsLocation.getLatitude();
						gpsLongitude = apsLocation.getLongitude();
						cityName = ApsLocation.getSimpleCityName(apsLocation.getCityName(), NearSortActivity.this);
						Logger.s("-----周边定位到的城市名----------" + cityName);
						// City is found by simplified name in the app's city list; null means no
						// city matches, so no server data is requested.
						city = ManzuoApp.app.xml2City.getCityFromName(cityName);
						Logger.s("-----周边定位到的城市----------" + String.valueOf(city));

						street = apsLocation.getAddress();
						tv_current_location.setText(street);
						if (city != null) {
							// Categories and the first page load in parallel, and both post to
							// showDateHandler.
							new DownCategorieThread().start();// 获取周边的二级分类
							new GetSimpleDateThread(false, false).start();
						} else {
							runingNow = false;
							UIUtil.showToast(R.string.no_data);
							hideLoadView();
						}
					} else {
						firstGetDataFromCach = true;
						Logger.s("-------------------firstGetDataFromCach--------------------------6");
						new GetSimpleDateThread(false, true).start();
						UIUtil.showToast(R.string.no_current_location);
						hideLoadView();
						
					}
				} else {
					firstGetDataFromCach = true;
					Logger.s("-------------------firstGetDataFromCach--------------------------7");
					new GetSimpleDateThread(false, true).start();
					UIUtil.showToast(R.string.no_current_location);
				}

				break;
			}
		}
	};

	/**
	 * Page number starting at 1; currentOffset stays equal to (curPage - 1) * COUNT.
	 */
	private int curPage = 1;
	private BuyProgressDialog progressDialog = null;
	/**
	 * Time the progress dialog appeared, checked by the 10 second timeout in showDateHandler.
	 */
	private long progressStartTick;
	boolean showPro = false;

	/**
	 * 周边加载商品解析 需要加载的分类id
	 */
	private String currentId = "1,2,3,4,6";
	private int currentOffset = 0;

	/**
	 * Loads one page on a worker thread: isMore posts SHOWMOREDATE, fromCach without isMore posts
	 * SHOWDATECACH, and otherwise SHOWDATE.
	 */
	class GetSimpleDateThread extends Thread {
		boolean isMore = false, fromCach = false;

		public GetSimpleDateThread(boolean isMore, boolean fromCach) {
			this.isMore = isMore;
			this.fromCach = fromCach;
		}

		@Override
		public void run() {
			XML2NearBranch xml2NearBranch = null;
			Logger.s("-------------------GetSimpleDateThread--------------------------");
			// Without a city nothing is fetched here, so unless the cache flag is set the handler
			// receives null.
			if (city != null) {
				Logger.s("-------------------GetSimpleDateThread--------------------------" + String.valueOf(city));
				xml2NearBranch = InfoLoader.downNearBranchSortList(city.getCode(), currentId, currentOffset, COUNT,
						String.valueOf(geoLatitude), String.valueOf(geoLongitude), fromCach);
			}
			// With the cache flag set, the result is replaced by a cached load with an empty city
			// code, even if a city load just ran.
			if (firstGetDataFromCach) {
				// 从缓存获取
				Logger.s("-------------------firstGetDataFromCach--------------------------");
				xml2NearBranch = InfoLoader.downNearBranchSortList("", currentId, currentOffset, COUNT,
						String.valueOf(geoLatitude), String.valueOf(geoLongitude), true);
			}
			Message message = showDateHandler.obtainMessage();
			message.obj = xml2NearBranch;
			if (isMore) {
				message.what = SHOWMOREDATE;
			} else {
				if (fromCach) {
					message.what = SHOWDATECACH;
				} else {
					message.what = SHOWDATE;
				}
			}
			showDateHandler.sendMessage(message);
		}
	}

	Handler showDateHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// -65535 messages only age the dialog: once 10 s have passed since
			// showProgressDialogDialog, the dialog is closed.
			if (msg.what == -65535) { // 用于加载等待的
				if ((SystemClock.elapsedRealtime() - progressStartTick) > 10000) {
					// 超过10秒，进度框还在，则销毁进度栏
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}

			} else {
				// 活动已销毁，会Null Exception
				if (!isDestroyed()) {
					switch (msg.what) {
					case GETCATEGORIE:
						XML2Categorie x = (XML2Categorie) msg.obj;
						getCategories(x);
						break;
					case SHOWDATE:
						Logger.s("=============1");
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						XML2NearBranch xmlBranch = (XML2NearBranch) msg.obj;
						Logger.s("=============" + xmlBranch);
						// A failed load falls back to cached data, unless it came from a long
						// press; then the previous coordinates are restored instead.
						if (xmlBranch == null) {
							UIUtil.showToast(R.string.getmore_wrong);
							if (!isLongPress) {
								Logger.s("=============2");
								firstGetDataFromCach = true;
								new GetSimpleDateThread(false, true).start();
								Logger.s("-------------------firstGetDataFromCach--------------------------5");
							} else {
								geoLatitude = lastGeoLatitude;
								geoLongitude = lastGeoLongitude;
							}
							runingNow = false;
						} else {
							Logger.s("=============" + xmlBranch.result);
							// Result "0" is the success code; anything else shows the no-data
							// toast.
							if (xmlBranch.result.equals("0")) {
								setNullObject();
								xml2NearBranch = xmlBranch;
								hideLoadView();
								// 记入缓存Hash
								if (isDown == null) {
									isDown = new HashMap<String, Boolean>();
								}
								isDown.put(String.valueOf(currentId) + currentOffset, true);

								// 复制一份放入内存缓存
								XML2NearBranch nearBranch = new XML2NearBranch();
								nearBranch.result = xmlBranch.result;
								nearBranch.lastLoadCount = xmlBranch.lastLoadCount;
								nearBranch.setCuttotal(xmlBranch.getCuttotal());
								nearBranch.add(xmlBranch);
								if (cachMap == null) {
									cachMap = new HashMap<String, XML2NearBranch>();
								}
								cachMap.put(String.valueOf(currentId) + currentOffset, nearBranch);
								Logger.s("-----内存中数据量--------"
										+ cachMap.get(String.valueOf(currentId) + currentOffset).getNearBranchs().size());
								initDate();
								near_title_textView.setText(currentCategoreName);
								// A successful live load ends the cache fallback mode.
								if (firstGetDataFromCach) {
									firstGetDataFromCach = false;
								}
								if (atMapPage) {
									showMap();
									showListDate(nearSmpros);
								} else {
									showListDate(nearSmpros);
								}
								runingNow = false;
							} else {
								hideLoadView();
								if (isLongPress) {
									geoLatitude = lastGeoLatitude;
									geoLongitude = lastGeoLongitude;
								}
								runingNow = false;
								UIUtil.showToast(R.string.no_data);
							}
						}
						break;
					case SHOWMOREDATE:
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						XML2NearBranch xmlmoreBranch = (XML2NearBranch) msg.obj;
						// A failed page undoes the offset and page advance made by downMoreDate,
						// so pressing "more" again retries the same page.
						if (xmlmoreBranch == null) {
							UIUtil.showToast(R.string.getmore_wrong);
							currentOffset = currentOffset - COUNT;
							curPage -= 1;
							runingNow = false;
						} else {
							if (xmlmoreBranch.result.equals("0")) {
								// The new page is appended to the current data, and initDate then
								// re-sorts the combined product list.
								xml2NearBranch.add(xmlmoreBranch);
								isDown.put(String.valueOf(currentId) + currentOffset, true);
								if (cachMap.get(String.valueOf(currentId) + 0) != null)
									Logger.s("-----内存中数据量--------"
											+ cachMap.get(String.valueOf(currentId) + 0).getNearBranchs().size());
								initDate();
								if (!atMapPage) {
									showListDate(nearSmpros);
								} else {
									// On the map, every loaded branch is drawn after paging.
									mapDrawCount = nearBranchs.size();
									showMap();
									showListDate(nearSmpros);
								}
								runingNow = false;
							} else {
								// 没有更多数据
								if (btn_more != null) {
									btn_more.setVisibility(View.GONE);
								}
								runingNow = false;
							}
						}
						break;
					case SHOWDATECACH:
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						Logger.s("=============3");
						hideLoadView();
						XML2NearBranch xmlCachBranch = (XML2NearBranch) msg.obj;
						// Cache loads show the empty-list background on failure and end the cache
						// fallback mode.
						if (xmlCachBranch == null) {
							runingNow = false;
							UIUtil.showToast(R.string.getmore_wrong);
							iv_noDataListBack.setVisibility(View.VISIBLE);
							firstGetDataFromCach = false;
						} else {
							if (xmlCachBranch.result.equals("0")) {
								xml2NearBranch = xmlCachBranch;
								near_title_textView.setText(currentCategoreName);
								initDate();
								showListDate(nearSmpros);
								runingNow = false;
							} else {

								runingNow = false;
								iv_noDataListBack.setVisibility(View.VISIBLE);
								UIUtil.showToast(R.string.no_data);
								firstGetDataFromCach = false;
							}

						}

						break;
					// A product arrives here from senders holding this handler; it is kept under
					// the "near" key and opened only while enterProductDesc is set.
					case SHOWPRODUCT:
						Product pro = (Product) msg.obj;
						if (pro == null) {
							UIUtil.showToast(R.string.getmorepro_wrong);
							hideLoadView();
							enterProductDesc = false;
						} else {

							List<Product> pros = new ArrayList<Product>();
							pros.add(pro);
							XML2Product xml2Product = new XML2Product();
							xml2Product.setProducts(pros);

							if (ManzuoApp.app.xml2ProductMap == null) {
								ManzuoApp.app.xml2ProductMap = new HashMap<String, XML2Product>();
							}

							ManzuoApp.app.xml2ProductMap.put("near", xml2Product);
							if (enterProductDesc) {
								showProduct(pro);
							}
						}
						break;
					// What 26 and 27 come from senders holding this handler, such as the
					// MyPoiOverlay instances given it in showMap; 27 centers the map on the shop
					// named in the app.
					case 26:
						showLoadView();
						break;
					case 27:
						getCurIndexFromShopName();
						moveMapToCurrentDraw();
						break;
					default:
						break;
					}

				}
			}
		}
	};

	// 清除周边推荐使存图片的缓存信息
	public void clearNearCach() {
		for (int i = 0; i < Constants.urlList.size(); i++) {
			String key = "nearbranch_" + Constants.urlList.get(i) + "_";
			SharedPreferences mySharedPreferences=getSharedPreferences("manzuo", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.remove(key);
			editor.commit();
			
		}
		Constants.urlList.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 4 must match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, 0, R.string.refresh).setIcon(R.drawable.refresh);
		menu.add(Menu.NONE, 1, 0, R.string.back_top).setIcon(R.drawable.top);
		menu.add(Menu.NONE, 2, 0, R.string.back_main).setIcon(R.drawable.main);
		menu.add(Menu.NONE, 3, 0, R.string.service).setIcon(R.drawable.service);
		menu.add(Menu.NONE, 4, 0, R.string.setting).setIcon(R.drawable.setting_img);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first cancels a pending product open, then tears the map down and returns to the
		// list, and only otherwise leaves the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (enterProductDesc) {
				hideLoadView();
				enterProductDesc = false;
				return true;
			} else if (atMapPage) {
				for (MyPoiOverlay myPoiOverlay : myPoiOverlays) {
					myPoiOverlay.closePopupWindow();
				}
				
				if (near_mapView.getOverlays() != null)
					near_mapView.getOverlays().clear();
				for(Drawable drawable:drawables){
					if(drawable!=null){
						drawable.setCallback(null);
					}
				}
				drawables.clear();
				near_mapView.invalidate();
				myPoiOverlays.clear();
				geoPoints.clear();
				mapDrawCount = INITMAPCOUNT;
				createListLayout();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			if (!ManzuoApp.app.isNetWorkAvailable()) {
				UIUtil.showToast(R.string.no_network);
			} else {
				// refleshLocation asks for the same dialog again; showProgressDialogDialog creates
				// one only when none exists.
				showProgressDialogDialog(R.string.get_recommend_load);
				refleshLocation();
			}
			break;
		case 1:
			lv_near_product_list.setSelection(0);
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
			Intent intent = new Intent(NearSortActivity.this, MoreActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Offered when a category is chosen without a city; confirming starts a new location fix.
	 */
	private void showRemindGetLocation() {
		new AlertDialog.Builder(NearSortActivity.this).setTitle(R.string.prompt)
				.setMessage(R.string.get_location_again)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (ManzuoApp.app.isNetWorkAvailable()) {
							refleshLocation();
						} else {
							UIUtil.showToast(R.string.no_network);
						}
					}
				}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

	}

	private boolean firstEnterActivity = true;

	/**
	 * Successes go to showDateHandler unchanged with their what and obj. Failures are only logged,
	 * so a failed category request leaves the categories empty.
	 */
	class NearRequestListener implements HttpAgent.RequestListener {

		@Override
		public void doSucceed(Message msg) {
			showDateHandler.sendMessage(msg);
			Logger.d("doSucceed", "---------------");
		}

		@Override
		public void doFailed(Message msg) {
			Logger.d("doFailed", ".........");
		}

	}

	/**
	 * 下载分类信息线程
	 */
	class DownCategorieThread extends Thread {
		@Override
		public void run() {
			String url = String.format("http://mp.deals.example/china/%s/categories.xml", city.getCode());
			Logger.d("url", url);
			XML2Categorie xml2Categorie = new XML2Categorie();

			Message msg = new Message();
			msg.what = GETCATEGORIE;
			if (InfoLoader.loadCachString(url, xml2Categorie, false, INDEX) != null) {
				msg.obj = xml2Categorie;
				showDateHandler.sendMessage(msg);
			} else {
				msg.arg2 = INDEX;
				HttpAgent.get(url, true, msg, xml2Categorie, nearListener);
			}
		}
	}

	/**
	 * Builds a new popup when none exists or one is showing, otherwise reshows the existing one.
	 * Its height reaches from the anchor offset to the screen bottom.
	 */
	public void showPopWindow(View contentView, View view) {
		if (mPopupWindow == null || mPopupWindow.isShowing()) {
			mPopupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,
					ManzuoApp.app.ui.getmScreenHeight() - arrayOfInt[1]);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.update();
			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.index_dropdown_bg));
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, arrayOfInt[0], arrayOfInt[1]);
		} else {
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, arrayOfInt[0], arrayOfInt[1]);
		}
	}

	private void dismissPopUpwindow() {
		if (mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
	}

	private Categorie.SubCategore lastSubcCategore;

	@Override
	protected void onDestroy() {
		// Cleanup runs on a separate thread while super.onDestroy returns at once. It hands the
		// last real fix back to the app, undoing any long-press position.
		new Thread(){
			public void run() {
				mLocationOverlay=null;
				if (cachMap != null) {
					cachMap.clear();
					cachMap = null;
				}

				if (isDown != null) {
					isDown.clear();
				}
				
				if(gpsLatitude!=0&&gpsLongitude!=0){
					ManzuoApp.app.onGpsLocation(gpsLatitude,gpsLongitude);//第一个纬度，第二个经度
				}
				
				setNullObject();
				if (categories != null) {
					categories.clear();
					categories = null;
				}
				ManzuoApp.app.simPros = null;
				clearNearCach();
			};
		}.start();
		super.onDestroy();

	}

	/**
	 * Only one dialog exists at a time; the start tick is recorded for the 10 second timeout, and
	 * the handler is given to the dialog.
	 */
	private void showProgressDialogDialog(int id) {

		if (progressDialog == null) {
			String msg = getResources().getString(id);
			progressStartTick = SystemClock.elapsedRealtime();
			progressDialog = ManzuoApp.showBuyProgressDialog(this, msg, showDateHandler);
		}

	}

	// 根据坐标反查城市名或地址的线程
	class CurrentLocationThread extends Thread {
		int what = -1;

		public CurrentLocationThread(int what) {
			this.what = what;
		}

		@Override
		public void run() {
			if (what == CITY) {
				cityName = null;
				getLocation(what);
				Message message = Message.obtain();
				// If no name is found, city keeps its previous value and the press fails.
				if (cityName != null) {
					if (cityName.length() > 0) {
						city = ManzuoApp.app.xml2City.getCityFromName(ApsLocation.getSimpleCityName(cityName, NearSortActivity.this));
					}
				}

				if (cityName == null || city == null) {
					message.what = LONGPRESSFAIL;
				} else {
					message.what = LONGPRESSSUCCESS;
				}
				currentLocationHandler.sendMessage(message);
			} else if (what == ADDR) {
				getLocation(what);
				Message message = Message.obtain();
				message.what = ADDR;
				currentLocationHandler.sendMessage(message);
			}

		}

	}

	/**
	 * LONGPRESSSUCCESS clears the caches and paging, then fetches the address and the first page
	 * for the new point in parallel; LONGPRESSFAIL restores the previous coordinates.
	 */
	Handler currentLocationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ADDR:
				if (!isDestroyed()) {
					tv_current_location.setText(street);
				}
				break;
			case LONGPRESSSUCCESS:
				if (!isDestroyed()) {
					isDown.clear();
					cachMap.clear();
					clearNearCach();
					mapDrawCount = INITMAPCOUNT;
					curPage = 1;
					currentOffset = 0;
					new CurrentLocationThread(ADDR).start();
					new GetSimpleDateThread(false, false).start();
				}

				break;
			case LONGPRESSFAIL:
				if (!isDestroyed()) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					geoLatitude = lastGeoLatitude;
					geoLongitude = lastGeoLongitude;
					isLongPress = false;
					tv_current_location.setText(R.string.no_city_location);
					runingNow = false;
					UIUtil.showToast(R.string.no_data);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Uses coder, created in onLongPress, with up to three results. For CITY, the locality wins
	 * over the admin area. For ADDR, the first non-empty address line is used, or else the
	 * no-location text.
	 */
	public void getLocation(int cityNameOrAddr) {
		if (geoLatitude != 0 && geoLongitude != 0) {
			try {
				List<Address> addressList = coder.getFromLocation(geoLatitude, geoLongitude, 3);
				if (addressList != null && addressList.size() > 0) {
					for (Address address : addressList) {
						if (cityNameOrAddr == CITY) {
							String prov = address.getAdminArea();
							String city = address.getLocality();
							if (prov != null && prov.length() != 0) {
								if (city != null && city.length() > 0) {
									cityName = city;
								} else {
									cityName = prov;
								}
								return;
							} else {
								if (city != null && city.length() > 0) {
									cityName = city;
									return;
								}
							}
						} else if (cityNameOrAddr == ADDR) {
							street = address.getAddressLine(0);
							if (street != null && street.length() > 0) {
								return;
							} else {
								street = getResources().getString(R.string.no_city_location);
							}
						}
					}
				} else {
					if (cityNameOrAddr == ADDR) {
						street = getResources().getString(R.string.no_city_location);
					}
				}
			} catch (AMapException aMapException) {
				street = getResources().getString(R.string.no_city_location);
			}
		}

	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Ignored while a load runs. The touch pixel becomes a map point; offline it is only
		// drawn, and online it becomes the new query position.
		if (!runingNow) {
			x = (int) e.getX();
			y = (int) e.getY();

			longPressGeoPoint = near_mapView.getProjection().fromPixels(x, y);
			if (!ManzuoApp.app.isNetWorkAvailable()) {
				if (near_mapView.getOverlays() != null)
					near_mapView.getOverlays().clear();
				near_mapView.invalidate();
				ApsLocation.printMySelfLocation(longPressGeoPoint, near_mapView,this);
				if (iv_map_more.getVisibility() == View.VISIBLE) {
					iv_map_more.setVisibility(View.GONE);
				}
				UIUtil.showToast(R.string.no_network);
			} else {
				showProgressDialogDialog(R.string.get_recommend_load);
				if (coder == null) {
					String mapKey = getResources().getString(R.string.maps_api_key);
					coder = new Geocoder(this, mapKey);
				}

				tv_current_location.setText(R.string.gps_loading);
				isLongPress = true;
				lastGeoLatitude = geoLatitude;
				lastGeoLongitude = geoLongitude;
				// Microdegrees back to degrees; for example 31230000 / 1E6 = 31.23.
				geoLatitude = longPressGeoPoint.getLatitudeE6()/ 1E6;
				geoLongitude = longPressGeoPoint.getLongitudeE6()/ 1E6;
				// Updating the app location also moves the reference point used for distance
				// sorting.
				ManzuoApp.app.onGpsLocation(geoLatitude,geoLongitude);//第一个纬度，第二个经度
				firstGetDataFromCach = false;
				runingNow = true;
				new CurrentLocationThread(CITY).start();
			}

		}
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * More pages exist only when curPage is below the total, the data is non-empty and the result
	 * is not "1"; page 2 of 5 with result "0" gives true. In cache mode it returns false once and
	 * clears the flag.
	 */
	public boolean isNeedMore() {
		boolean hasMore = false;
		if (firstGetDataFromCach) {
			hasMore = false;
			firstGetDataFromCach = false;
		} else {
			if (xml2NearBranch != null) {
				if (curPage < xml2NearBranch.getCuttotal()) {
					hasMore = false;
					if (xml2NearBranch != null) {
						if (xml2NearBranch.getSize() != 0) {
							if (xml2NearBranch.result.equals("1")) {
								hasMore = false;
							} else {
								hasMore = true;
							}
						}
					}
				} else {
					hasMore = false;
				}
			}
		}

		return hasMore;
	}

	/**
	 * Shows or hides whichever "more" view is passed, the list footer button or the map button.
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

	@Override
	public void hideLoadView() {
		super.hideLoadView();
		loadLinearLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void showLoadView() {
		loadLinearLayout.setVisibility(View.VISIBLE);
		super.showLoadView();
	}

	/**
	 * A 15 s timer whose finish hides the loading view, stops positioning and closes the progress
	 * dialog.
	 */
	class MyCount extends CountDownTimer{

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			hideLoadView();
			disableMyLocation();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
		
	}
	private MyCount myCount;
	/**
	 * Restarts the same timer from the full 15 s if it already exists.
	 */
	private void countDown(){
		if(myCount==null){
			myCount=new MyCount(15000, 1000);
		}else {
			myCount.cancel();
		}
		myCount.start();
	}

	private void stopCountDown() {
		if(myCount!=null){
			myCount.cancel();
			myCount=null;
		}
	}
}
