/*
 * Shows the products of one topic as a list, and optionally on a map with one pin per product. The
 * topic arrives in the launching intent. On create, initProcess checks the page data held in
 * memory; if it is missing or due for refresh, InitThread loads or downloads it in the background
 * and posts MSG_INIT_FINISHED, and myHandler then builds the views on the UI thread. Refresh and
 * load-more run their own threads, which replace the shared xml2Product field and post
 * MSG_Topics_Products so setTopicsProductList rebinds the list. In map mode, productContentIndex
 * picks the product shown in the bottom panel, curMapIndex picks the overlay that draws a name
 * label, and backModel decides whether back leaves the map or the screen.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

import www.manzuo.com.mine.adapter.ProductListAdapter;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.ProductRetailerBranch;
import www.manzuo.com.mine.domain.Topics;
import www.manzuo.com.mine.parser.XML2Product;
import www.manzuo.com.mine.widget.BuyProgressDialog;

/**
 * 优惠主题
 */
public class TopicsListActivity extends AutoMapActivity {

	/**
	 * Posted by both product download threads; myHandler answers it by rebinding the list from
	 * xml2Product.
	 */
	public static final int MSG_Topics_Products = 0;

	// 消息初始化完整标志
	public static final int MSG_INIT_FINISHED = 1;

	// 倒计时
	public static final int MSG_TIMER = 4;

	// 优惠主题
	private Topics topics = null;

	/**
	 * Created in createTabContents. Its tag holds the load-more footer view while one is attached
	 * and null otherwise, so setTopicsProductList adds the footer at most once.
	 */
	private ListView listView = null;

	/**
	 * Root of the inflated list layout; setTopicsProductList searches it for the no-data image.
	 */
	private LinearLayout topicsContents = null;

	/**
	 * Holds the list. It is visible in list mode and INVISIBLE in map mode.
	 */
	private FrameLayout topicsContentsLayout = null;

	// 商品-列表
	private XML2Product xml2Product = null;

	// 商品-列表适配器
	private ProductListAdapter adapters = null;

	// 进度对话框
	private BuyProgressDialog progressDialog = null;

	// 返回页面图标
	private ImageView backLayout = null;

	// 刷新图标
	private ImageView refreshImageView = null;

	// progressDialog的开始时间,超过10秒关闭
	private long progressStartTick = 0l;

	// View到列表的地图标示
	private ImageView tolistImageView = null;

	// View到地图的图标标示
	private ImageView tomapImageView = null;

	// TitleLengath
	private RelativeLayout titleLinear = null;

	// MapFrameLayout
	private FrameLayout mapFrameLayout = null;

	// 上一个按钮
	private ImageView lastImageView = null;
	// 下一个按钮
	private ImageView nextImageView = null;

	/**
	 * Map-mode title panel; its tag holds the product that a tap opens.
	 */
	private LinearLayout productTitleLayout = null;

	/**
	 * Second map-mode panel; its tag holds the same product as productTitleLayout.
	 */
	private LinearLayout upLinearLayout = null;

	/**
	 * Index into xml2Product.getProducts() of the product shown in the map panel. The last and
	 * next buttons keep it within 0 to size-1.
	 */
	private int productContentIndex = 0;

	// 地图是否已初始化
	private boolean mapInit = false;

	// 地图View
	private MapView mMapView = null;

	// 地图控制器
	private MapController mMapController = null;

	// 定位地图
	private MyLocationOverlay mLocationOverlay = null;

	// 标记图标
	private Drawable marker[] = new Drawable[6];

	/**
	 * Product index whose overlay draws its name label and is centered; OverItemT.draw and
	 * centerMap compare it with each overlay's productIndex.
	 */
	private int curMapIndex = 0;

	// 带图片提示框
	private NinePatchDrawable patchy = null;

	// 显示更多页面
	private ImageView loadMoreImageView = null;

	// 提示信息
	private Toast toast = null;

	// 后退-true
	private boolean backModel = true;

	// process
	private LinearLayout loadLinearLayout = null;

	// 地图Touch
	OnTouchListener mapTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
			// Returning false leaves every touch unconsumed, so the map still pans and zooms
			// itself.
			return false;
		}
	};

	/**
	 * Cancels the toast and timer first so neither fires after the activity is gone, then calls
	 * the adapter's static reset before the superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if(toast != null )
		{
			toast.cancel(); 
			toast = null;
		}
		
		if(timerLoad != null )
		{
			timerLoad.cancel(); 
			timerLoad = null;
		}
		timerTaskLoad = null;
		
		ProductListAdapter.setNull();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Location and compass updates run only while the screen is in the foreground. Exceptions
		// are swallowed so the lifecycle call always reaches super.
		try {
			if (mLocationOverlay != null) {
				mLocationOverlay.disableMyLocation();
				mLocationOverlay.disableCompass();
			}
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		try {
			if (mLocationOverlay != null) {
				mLocationOverlay.enableMyLocation();
				mLocationOverlay.enableCompass();
			}
		} catch (Exception e) {
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the topic and the isTopFromService flag from the extras, sets up the map at zoom
		// 12, and hands the remaining work to initProcess.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.topicslist);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			topics = (Topics) bundle.get("topics");
			isTopFromService = bundle.getBoolean("isTopFromService", false);
		}

		// 初始化-加载视图
		loadLinearLayout = (LinearLayout) findViewById(R.id.topicsLoadLinearLayout);
		loadImageView = (ImageView) findViewById(R.id.topicsLoadimageview);

		// 初始化-地图
		tomapImageView = (ImageView) findViewById(R.id.topics_tomap);
		// The map button stays unclickable until hideLoadView runs, that is, until product data
		// exists.
		tomapImageView.setClickable(false);

		// 其他信息-title处理
		TextView titleTextView = (TextView) findViewById(R.id.topics_title);
		// If the bundle or its "topics" entry is missing, topics is null and this line throws.
		titleTextView.setText(this.topics.getName());

		// 初始化-地图
		mMapView = (MapView) findViewById(R.id.topics_list_map_view);
		mMapView.setBuiltInZoomControls(true);

		mMapController = mMapView.getController();
		mMapController.setZoom(12);
		try {
			// If construction throws, mLocationOverlay stays null. onPause, onResume and the
			// my-location button all check for that.
			mLocationOverlay = new MyLocationOverlay(this, mMapView);
		} catch (Exception e) {
		}

		// map touch listener
		mMapView.setOnTouchListener(this.mapTouchListener);

		// 其他属性-产品全部单独图标处理
		mapFrameLayout = (FrameLayout) findViewById(R.id.mapFrameLayout);
		// Map mode starts hidden; only a tap on the map button shows it.
		mapFrameLayout.setVisibility(View.GONE);

		// 处理-Init
		this.initProcess();
	}

	/**
	 * Cancels any earlier toast so messages do not queue up. Map navigation calls this when the
	 * selected product has no branch address.
	 */
	private void showTost() {
		Activity activity = ManzuoApp.app.getActivity(TopicsListActivity.class);
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(activity, "\u6ca1\u6709\u5730\u56fe\u5750\u6807\u4fe1\u606f",
				Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Passes the product through the application's curProduct field instead of the intent. A null
	 * product is ignored.
	 */
	private void showProduct(Product product)
	{
		if(product!=null)
		{
			ManzuoApp.app.curProduct = product;
			Intent toIntent = new Intent(this, ProductActivity.class);
			toIntent.putExtra("type", "recommond");
			this.startActivityForResult(toIntent, 0);
		}
	}
	
	/**
	 * Builds the list with an empty adapter. setTopicsProductList later replaces or fills that
	 * adapter once data exists.
	 */
	private void createTabContents() {

		// 创建主题列表
		LinearLayout progressItem = (LinearLayout) this.getLayoutInflater()
				.inflate(R.layout.product_list_normal, null);

		listView = (ListView) progressItem
				.findViewById(R.id.product_list_normal_list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Items are read through the parent's adapter, which wraps ours once a footer is
				// added. A footer added with addFooterView(View) carries null data, and
				// showProduct ignores null.
				Product pro = (Product) parent.getAdapter().getItem(position);
				showProduct(pro);
			}
		});

		topicsContentsLayout.addView(progressItem);

		topicsContents = progressItem;

		// 设置适配器
		adapters = new ProductListAdapter(TopicsListActivity.this);
		this.listView.setAdapter(adapters);
	}

	/**
	 * 加载更多
	 */
	private View getNewViewMore() {
		LinearLayout view_more = (LinearLayout) getLayoutInflater().inflate(
				R.layout.product_comm_more, null);

		// The footer layout's first child must be the button.
		Button btnMore = (Button) view_more.getChildAt(0);
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onViewMore();
			}
		});

		return view_more;
	}

	public void onViewMore() {

		// Shows the offline toast whenever the network is down.
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			Toast.makeText(this,
					this.getString(R.string.try_connect),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog opens before the thread starts; the thread's MSG_Topics_Products message
		// closes it through myHandler.
		this.showProgressDialog();

		new GetTopicsProductsMoreDataThread().start();
	}

	/**
	 * Replaces any open dialog. The recorded start tick is what myHandler compares when it gets
	 * the -65535 check message.
	 */
	private void showProgressDialog() {

		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}

		String msg = null;
		// 加载提示
		msg = (this.getResources().getString(R.string.get_more_product));

		this.progressStartTick = SystemClock.elapsedRealtime();

		this.progressDialog = ManzuoApp.showBuyProgressDialog(
				TopicsListActivity.this, msg,this.myHandler);
	}

	/**
	 * 设置商品数据
	 */
	private void setTopicsProductList() {
		// 成功数据
		if (this.xml2Product != null) {

			// For example, cuttotal 3 and curPage 1 mean more pages exist, so the load-more icon
			// and footer appear; with curPage 3 both are removed.
			int cuttotal = this.xml2Product.getCuttotal();
			int curPage = this.xml2Product.getCurPage();

			if (curPage < cuttotal) {
				this.loadMoreImageView.setVisibility(View.VISIBLE);
				if (this.listView.getTag() == null) {
					// Nulling the adapter makes the branch below call setAdapter again after the
					// footer is added, so the list gets a footer-aware wrapper even on platform
					// versions that require footers before setAdapter.
					this.adapters = null;
					View viewMore = this.getNewViewMore();
					this.listView.addFooterView(viewMore);
					this.listView.setTag(viewMore);
				}
			} else {
				this.loadMoreImageView.setVisibility(View.GONE);
				if (this.listView.getTag() != null) {
					this.listView.removeFooterView((View) this.listView
							.getTag());
					// Clearing the tag lets a later page count add the footer again.
					this.listView.setTag(null);
				}
			}

			if (this.adapters == null) {

				// 设置适配器
				this.adapters = new ProductListAdapter(
						TopicsListActivity.this, this.xml2Product.getProducts());
				this.listView.setAdapter(this.adapters);
			} else {
				// An existing adapter only receives the new list, so a footer wrapper already in
				// place is kept.
				this.adapters.setList(this.xml2Product
						.getProducts());
			}

			ImageView noDataImageView = (ImageView) this.topicsContents
					.findViewById(R.id.noDataListBack);
			// The no-data image shows whenever the current list is null or empty.
			if (this.xml2Product.getProducts() != null
					&& this.xml2Product.getSize() > 0) {
				noDataImageView.setVisibility(View.GONE);
			} else {
				noDataImageView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void reloadData() {
		// Always downloads page 1 again, and resets the map panel index to the first product.
		this.showProgressDialogDialog();

		new GetTopicsProductsDataThread().start();

		this.productContentIndex = 0;
	}

	private void showProgressDialogDialog() {

		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}

		String msg = null;
		// The loading text includes the user's city name when one is set; otherwise the
		// unformatted string is used.
		if (ManzuoApp.app.userInfo.getCity() != null) {
			// 加载提示
			msg = String.format(this.getResources().getString(
					R.string.gourp_ing), ManzuoApp.app.userInfo.getCity()
					.getName());
		} else {
			msg = (this.getResources().getString(R.string.gourp_ing));
		}

		this.progressStartTick = SystemClock.elapsedRealtime();

		this.progressDialog = ManzuoApp.showBuyProgressDialog(
				TopicsListActivity.this, msg,this.myHandler);
	}

	/**
	 * 创建子地图视图
	 */
	private void creatMapSubView() {

		// Listeners and markers are created only on the first entry to map mode; later entries
		// only refresh content.
		if (this.mapInit) {
			return;// 地图已经初始化了。
		}

		this.mapInit = true;

		// 商品属性处理-产品属性
		this.productContentIndex = 0;
		this.setMapProductContent(productContentIndex);

		this.tolistImageView = (ImageView) findViewById(R.id.topics_tolist);
		this.tolistImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (toast != null) {
					toast.cancel();
					toast = null;
				}

				mapFrameLayout.setVisibility(View.GONE);
				topicsContentsLayout.setVisibility(View.VISIBLE);
				titleLinear.setVisibility(View.VISIBLE);
				backModel = true;

				return;
			}
		});

		// 其他属性-产品全部单独图标处理
		this.lastImageView = (ImageView) findViewById(R.id.lastImageView);
		this.lastImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the first product. When the selected product has no branch address, the
				// toast appears and centerMap finds no matching overlay, so the map stays where it
				// is.
				if (productContentIndex > 0) {
					productContentIndex--;
					setMapProductContent(productContentIndex);
					curMapIndex = productContentIndex;
					if (xml2Product.getProducts().get(productContentIndex)
							.getBranchAddressList().size() > 0) {
						curMapIndex = productContentIndex;
					} else {
						showTost();
					}
					centerMap();
				}
			}
		});

		this.nextImageView = (ImageView) findViewById(R.id.nextImageView);
		this.nextImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (xml2Product != null) {
					// At the last product, a tap fetches the next page instead, but only while the
					// load-more icon shows that more pages exist.
					if (productContentIndex < xml2Product.getSize() - 1) {
						productContentIndex++;
						setMapProductContent(productContentIndex);
						curMapIndex = productContentIndex;
						if (xml2Product.getProducts().get(productContentIndex)
								.getBranchAddressList().size() > 0) {
							curMapIndex = productContentIndex;
						} else {
							showTost();
						}
						centerMap();
					} else {
						if (loadMoreImageView.getVisibility() == View.VISIBLE) {
							onViewMore();
						}
					}
				}
			}
		});

		// showProductMap maps type code 1 to slot 1, 2 to slot 2, 5 to slot 3 and any other code
		// to slot 4. The bounds are the drawable's intrinsic size.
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

		View myLocationView = findViewById(R.id.myLocation);
		myLocationView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMapController != null) {
					if (mLocationOverlay != null) {
						// getMyLocation stays null until the overlay has a fix, so early taps do
						// nothing.
						if (mLocationOverlay.getMyLocation() != null) {
							mMapController.animateTo(mLocationOverlay
									.getMyLocation());
						}
					}
				}
			}
		});
	}

	/**
	 * The parameter shadows the field. Does nothing when there is no data; otherwise tags both
	 * panels with the product and shows a one-based counter, so index 0 of 12 products reads
	 * "1/12".
	 */
	public void setMapProductContent(int productContentIndex) {
		if (xml2Product != null && xml2Product.getSize() > 0) {

			this.upLinearLayout = (LinearLayout) this.findViewById(R.id.upLayout);
			this.upLinearLayout.setTag(xml2Product.getProducts().get(
					productContentIndex));
			this.upLinearLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Product product = (Product) v.getTag();
					showProduct(product);
				}
			});
			
			this.productTitleLayout = (LinearLayout) this
					.findViewById(R.id.productTitleLayout);
			this.productTitleLayout.setTag(xml2Product.getProducts().get(
					productContentIndex));
			this.productTitleLayout.setVisibility(View.VISIBLE);
			this.productTitleLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Product product = (Product) v.getTag();
					showProduct(product);
				}
			});

			TextView productTitleTextView = (TextView) findViewById(R.id.productTitle);
			productTitleTextView.setText(xml2Product.getProducts()
					.get(productContentIndex).getMultipagetitle());
			TextView productContentIndexTextView = (TextView) findViewById(R.id.productContentIndex);
			String temp =String.valueOf(productContentIndex+1);
			productContentIndexTextView.setText(new StringBuilder(
					temp).append( "/" )
					.append(xml2Product.getSize()).toString());
		}
	}

	/**
	 * A tapped pin's product becomes both the panel product and the labelled pin, and the map
	 * centers on it.
	 */
	private void onTapProduct(int productId) {
		this.curMapIndex = productId;
		this.productContentIndex = this.curMapIndex;
		setMapProductContent(productContentIndex);
		centerMap();
	}

	public int getProductContentIndex() {
		return this.productContentIndex;
	}

	private void centerMap() {
		// Overlay 0 is always the location overlay, so the search starts at 1. Removing and
		// re-adding the match moves it to the end of the list, so it is drawn on top.
		if (mMapView.getOverlays().size() > 1) {
			for (int i = 1; i < mMapView.getOverlays().size(); i++) {
				OverItemT itm = (OverItemT) mMapView.getOverlays().get(i);
				if (itm.productIndex == curMapIndex) {
					mMapView.getOverlays().remove(itm);
					mMapView.getOverlays().add(itm);
					mMapController.setCenter(itm.pt);
					break;
				}
			}
		}
	}

	public void showProductMap() {

		// Rebuilds every overlay from the current data, keeping the location overlay at index 0.
		curMapIndex = 0;

		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(mLocationOverlay);

		List<Product> data = null;
		if (xml2Product != null) {
			data = xml2Product.getProducts();
		}

		if (data == null || data.size() == 0) {
			return;
		}

		int productId = 0;
		Product product = null;

		// Walking backwards adds product 0's overlay last, so it draws on top and is the one
		// centered at the end.
		for (int i = data.size() - 1; i >= 0; i--) {

			product = data.get(i);
			if (product.getBranchAddressList().size() > 0) {

				ArrayList<ProductRetailerBranch> prb = product
						.getBranchAddressList();

				if (prb.size() == 0)
					continue;

				// Each product gets one pin, placed at its first branch address.
				ProductRetailerBranch prbItem = prb.get(0);

				productId = i;

				Drawable draMark = null;
				switch (product.getTypeCode()) {
				case 1:
					draMark = marker[1];
					break;
				case 2:
					draMark = marker[2];
					break;
				case 5:
					draMark = marker[3];
					break;
				default:
					draMark = marker[4];
					break;
				}

				double lat = (Double.valueOf(prbItem.getLat()));
				double lon = (Double.valueOf(prbItem.getLon()));

				// The map works in integer microdegrees; a latitude of 39.5 becomes 39500000. A
				// non-numeric lat or lon string makes Double.valueOf throw.
				GeoPoint point = new GeoPoint((int) (lat * 1E6),
						(int) (lon * 1E6));
				mMapView.getOverlays().add(
						new OverItemT(productId, draMark, point, prbItem
								.getName()));
			}
		}

		if (mMapView.getOverlays().size() > 1) {
			List<Overlay> os = mMapView.getOverlays();
			OverItemT itm = (OverItemT) os
					.get(mMapView.getOverlays().size() - 1);
			mMapController.setCenter(itm.pt);
		}
	}

	/**
	 * Back has three outcomes. When opened from the service it goes to the index screen. In map
	 * mode it returns to the list. Otherwise the default handling applies.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 返回首页
		if (isTopFromService && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent homeIntent = new Intent(this, IndexActivity.class);
			this.startActivity(homeIntent);
			this.finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& this.backModel == false) {
			if (toast != null) {
				toast.cancel();
				toast = null;
			}

			mapFrameLayout.setVisibility(View.GONE);
			topicsContentsLayout.setVisibility(View.VISIBLE);
			titleLinear.setVisibility(View.VISIBLE);

			this.backModel = true;

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// Handler
	public Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (TopicsListActivity.this.isDestroyed())
				return;
			switch (msg.what) {
			case 0:
				onTimer();
				break;
			}
		}
	};

	// Handler
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// 进度框超时检查消息
			if (msg.what == -65535) {

				// 超过10秒关闭进度框
				long curTick = SystemClock.elapsedRealtime();
				if (curTick - progressStartTick > 10 * 1000) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}

				return;
			}
			
			// Every other message closes the dialog first, even when the activity has been
			// destroyed.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (TopicsListActivity.this.isDestroyed()) {
				return;
			}

			switch (msg.what) {
			case MSG_INIT_FINISHED:
				showProductView();
				hideLoadView();
				break;
			case MSG_Topics_Products:

				setTopicsProductList();

				// 提示刷新数据失败
				if (xml2Product != null && xml2Product.getSize() != 0) {

				} else if (!ManzuoApp.app.isNetWorkAvailable()) {
					String str = getString(R.string.no_net);
					Toast toast = Toast.makeText(ManzuoApp.app, str, Toast.LENGTH_SHORT);
					toast.show();
					productContentIndex = 0;
					setMapProductContent(productContentIndex);
					curMapIndex = productContentIndex;
					centerMap();

					return;
				}

				break;
			default:
				break;
			}
		}
	};
	/**
	 * Set from the intent. When true, back and the back icon open the index screen.
	 */
	private boolean isTopFromService = false;

	/**
	 * Takes the in-memory page data cached under the topic URL, if any, as a side effect. Returns
	 * true when no usable products are held.
	 */
	private boolean needLoadCacheData() {

		// 从缓存中加载数据
		if (ManzuoApp.app.topicsCuttotal != null
				&& ManzuoApp.app.topicsCuttotal.get(this.topics.getUrl()) != null) {
			this.xml2Product = ManzuoApp.app.topicsCuttotal
					.get(this.topics.getUrl());
		}

		if (this.xml2Product == null || this.xml2Product.getSize() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Same cache lookup as needLoadCacheData. Non-empty data still needs a download when the
	 * application's refresh-time check says so.
	 */
	private boolean needDownloadData() {

		// 从缓存中加载数据
		if (ManzuoApp.app.topicsCuttotal != null
				&& ManzuoApp.app.topicsCuttotal.get(this.topics.getUrl()) != null) {
			this.xml2Product = ManzuoApp.app.topicsCuttotal
					.get(this.topics.getUrl());
		}

		// 检查数据是否定时更新
		if (this.xml2Product == null || this.xml2Product.getSize() == 0) {
			return true;
		} else {
			return ManzuoApp.app.refreshCompareTime(this.topics.getUrl())
					.booleanValue();
		}
	}

	/**
	 * Runs once the data is ready, either directly from initProcess or through MSG_INIT_FINISHED.
	 */
	private void creatView() {
		// 创建主题列表
		this.titleLinear = (RelativeLayout) findViewById(R.id.title);
		this.backLayout = (ImageView) findViewById(R.id.topics_back);
		this.backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if(isTopFromService )
				{
					Intent homeIntent  = new Intent(TopicsListActivity.this, IndexActivity.class);
					TopicsListActivity.this.startActivity(homeIntent);
				}

				TopicsListActivity.this.finish();
			}
		});

		this.topicsContentsLayout = (FrameLayout) findViewById(R.id.topicsContents);
		this.topicsContentsLayout.setVisibility(View.VISIBLE);

		// 其他属性-产品全部单独图标处理

		if (topics.getType().length() > 1 ) {
			if (topics.getType().substring(1, 2).equals("0")) {
				this.tomapImageView.setVisibility(View.GONE);
			} else if (topics.getType().substring(1, 2).equals("1")) {
				this.tomapImageView.setVisibility(View.VISIBLE);
			}
		} 

		// Entering map mode always restarts at the first product and rebuilds every pin.
		this.tomapImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 地图信息
				creatMapSubView();

				backModel = false;

				mapFrameLayout.setVisibility(View.VISIBLE);
				topicsContentsLayout.setVisibility(View.INVISIBLE);
				titleLinear.setVisibility(View.GONE);

				productContentIndex = 0;
				setMapProductContent(productContentIndex);
				showProductMap();
			}
		});

		this.refreshImageView = (ImageView) findViewById(R.id.topics_refresh);
		this.refreshImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadData();
			}
		});

		// 更多视图
		this.loadMoreImageView = (ImageView) this
				.findViewById(R.id.topics_loadMoreImageView);
		this.loadMoreImageView.setVisibility(View.GONE);
		this.loadMoreImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onViewMore();
			}
		});

		this.createTabContents();

		// 显示-产品数据
		Bitmap bmpBack = BitmapFactory.decodeResource(getResources(),
				R.drawable.pin_text);
		byte[] chunk = bmpBack.getNinePatchChunk();
		this.patchy = new NinePatchDrawable(bmpBack, chunk, new Rect(), null);

		// First bind of whatever data initProcess or InitThread left in xml2Product.
		this.setTopicsProductList();
	}

	/**
	 * Loads the saved product list for this topic URL through the application.
	 */
	private void loadCacheData() {
		this.xml2Product = ManzuoApp.app
				.loadTopicsProductList(this.topics.getUrl());
	}

	private void downloadData() {

		// 检查数据是否定时更新
		// 到刷新时间才下载数据
		if (ManzuoApp.app.refreshCompareTime(this.topics.getUrl())) {
			this.xml2Product = ManzuoApp.app
					.downTopicsProductList(this.topics.getUrl(), "1");
		}
	}
	
	@Override
	public void hideLoadView()
	{
		loadLinearLayout.setVisibility(View.GONE);
		// The map button becomes usable here, once the loading view is gone.
		tomapImageView.setClickable(true);
		super.hideLoadView();
	}
	
	private void showProductView() {
		this.creatView();	
	}

	class InitThread extends Thread {
		public void run() {

			// Repeats the checks off the UI thread, because loading and downloading may block.
			// Views are built only after the handler receives the message 100 ms later.
			if (needLoadCacheData()) {
				// 加载缓存数据
				loadCacheData();
			}

			if (needDownloadData()) {
				// 检查数据是否定时更新
				downloadData();
			}

			// 消息准备初始化完毕
			{
				Message msg = new Message();
				msg.what = TopicsListActivity.MSG_INIT_FINISHED;
				msg.obj = null;
				TopicsListActivity.this.myHandler.sendMessageDelayed(msg, 100);
			}
		}
	}

	private void initProcess() {

		// 初始化应用程序数据
		boolean res = this.needLoadCacheData();
		if (res == false) {
			res = this.needDownloadData();
		}

		// 后台 处理-下载-数据
		if (res) {
			showLoadView();
			InitThread initThread = new InitThread();
			initThread.start();
		} else {
			// 构建数据
			hideLoadView();
			showProductView();
		}
	}

	/**
	 * 地图标注
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {
		/**
		 * Each overlay holds exactly one item; productIndex links it back to the product list, and
		 * pt is the point used for centering.
		 */
		public GeoPoint pt;
		private Drawable marker;
		public int productIndex;

		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();

		public OverItemT(int productIndex, Drawable marker, GeoPoint pt,
				String desc) {
			super(boundCenterBottom(marker));
			this.productIndex = productIndex;
			this.pt = pt;
			this.marker = marker;
			GeoList.add(new OverlayItem(pt, desc, ""));
			// populate reads size and createItem, so GeoList must hold its item first. The field
			// initializer runs before this constructor body.
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Only the selected product's pin draws a label.
			if (productIndex == curMapIndex) {

				Projection projection = mapView.getProjection();
				for (int index = size() - 1; index >= 0; index--) { // 遍历mGeoList

					OverlayItem overLayItem = getItem(index); // 得到给定索引的item
					String title = overLayItem.getTitle();
					// 把经纬度变换到相对于MapView左上角的屏幕像素坐标
					Point point = projection.toPixels(overLayItem.getPoint(),
							null);

					Paint paintText = new Paint();
					paintText.setAntiAlias(true);
					paintText.setTextSize(14);
					paintText.setColor(Color.WHITE);
					int textWidth = (int) paintText.measureText(title); // 计算字符长度
					FontMetrics fontMetrics = paintText.getFontMetrics();
					// textHeight is the full line height and textBase is the distance from the top
					// of the line to the baseline.
					int textHeight = (int) Math.abs(fontMetrics.descent
							- fontMetrics.ascent);
					int textBase = (int) Math.abs(fontMetrics.ascent);

					Resources r = TopicsListActivity.this.getResources();
					float height = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 28,
							r.getDisplayMetrics());
					int fix = 5;
					int fix5 = 5;
					Point leftTopText = new Point();
					float move = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 32,
							r.getDisplayMetrics());
					// The label starts 32 dp left of the marker's right edge and is raised by the
					// marker's height.
					leftTopText.x = point.x + marker.getIntrinsicWidth()
							- (int) move;
					leftTopText.y = point.y - marker.getIntrinsicHeight();

					// 画背景
					Rect rcImg = new Rect();
					rcImg.left = leftTopText.x;
					rcImg.top = leftTopText.y;
					// The label is 5 px of padding, the text and 5 px more; 60 px of text gives a
					// 70 px wide box, 28 dp tall.
					rcImg.right = rcImg.left + fix + textWidth + fix5;
					rcImg.bottom = rcImg.top + (int) height;
					patchy.setBounds(rcImg);
					patchy.draw(canvas);

					// 画文字
					Point textP = new Point();
					textP.x = leftTopText.x + fix;
					// Centers the text vertically. With a 28 px box, textHeight 16 and textBase
					// 13, the baseline sits at top + 6 + 13 = top + 19.
					textP.y = leftTopText.y + (int) ((height - textHeight) / 2)
							+ textBase;
					canvas.drawText(title, textP.x, textP.y, paintText);
				}
			}

			// Draws the marker itself without a shadow after the label. The marker drawables are
			// shared by all overlays, so bottom-center bounds are applied again afterwards.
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

		@Override
		protected boolean onTap(int index) {
			// Any tap on this overlay's item selects its product.
			TopicsListActivity.this.onTapProduct(this.productIndex);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			return super.onTap(pt, mapView);
		}
	}

	/**
	 * 加载主题商品数据
	 */
	class GetTopicsProductsDataThread extends Thread {
		public GetTopicsProductsDataThread() {
		}

		public void run() {
			
			// Replaces the shared data with page 1 from the network. The delayed message then
			// closes the dialog and rebinds the list on the UI thread.
			xml2Product = ManzuoApp.app.downTopicsProductList(
					topics.getUrl(), "1");

			myHandler.sendEmptyMessageDelayed(
					TopicsListActivity.MSG_Topics_Products, 500);
		}
	}

	/**
	 * 加载下一页主题商品数据
	 */
	class GetTopicsProductsMoreDataThread extends Thread {
		public GetTopicsProductsMoreDataThread() {
		}

		public void run() {
			int cuttotal = 0;
			int curPage = 0;

			if (xml2Product != null) {
				cuttotal = xml2Product.getCuttotal();
				curPage = xml2Product.getCurPage();
			}

			// A page number below 1 counts as 1. With curPage 2 and cuttotal 3, page "3" is
			// fetched; at the last page nothing is fetched or posted.
			if (curPage < 1) {
				curPage = 1;
			}

			if (curPage + 1 <= cuttotal) {
				curPage++;
				xml2Product = ManzuoApp.app
						.downTopicsProductList(topics.getUrl(),
								String.valueOf(curPage));
				myHandler.sendEmptyMessageDelayed(
						TopicsListActivity.MSG_Topics_Products, 500);
			}
		}
	}
}
