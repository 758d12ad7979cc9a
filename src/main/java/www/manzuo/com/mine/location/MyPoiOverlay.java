/*
 * Builds the map overlay that marks shop or product points and shows a popup of deal items when a
 * marker is tapped. The overlay runs in one of two modes fixed by the constructor: a nearby-branch
 * mode, which lists the branch's products under its shop name, or an index-map mode, which shows a
 * single product under its own title. A tap records the chosen shop or point on the shared app
 * object and signals the handler. The popup view is then built by getView, and clicking an item
 * loads that product on a background thread and posts it back through the same handler.
 */
package www.manzuo.com.mine.location;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MapView.LayoutParams;
import com.amap.mapapi.map.PoiOverlay;

import java.util.ArrayList;
import java.util.List;

import www.manzuo.com.IndexMapActivity;
import www.manzuo.com.ManzuoApp;
import www.manzuo.com.NearSortActivity;
import www.manzuo.com.R;
import www.manzuo.com.mine.domain.NearBranch;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.SimpleProduct;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.widget.BuyImageView;

public class MyPoiOverlay extends PoiOverlay {
	public List<PoiItem> poiItems;
	private Drawable drawable;
	private Context context;
	/**
	 * Marker height in pixels, used in getLayoutParam to lift the popup so it sits above the
	 * marker instead of covering it.
	 */
	private int height;// drawable的高度

	public MyPoiOverlay(Context context, Drawable defaultMarker,
			List<PoiItem> pois) {
		super(defaultMarker, pois);
		this.context = context;
		this.poiItems = pois;
		height = defaultMarker.getIntrinsicHeight();
	}

	/**
	 * 在mapview上画MyPoiOverlay，通过回调实现
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow flag is dropped and false is always passed on, so the parent class never
		// draws a marker shadow pass.
		super.draw(canvas, mapView, false);
	}

	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y,
			boolean shadow) {
		drawAt(canvas, drawable, x, y, false);
	}

	/**
	 * 此方法为气泡的背景
	 */
	@Override
	protected Drawable getPopupBackground() {
		drawable = context.getResources().getDrawable(
				R.drawable.tip_pointer_button);
		return drawable;
	}

	public static final int SHOWPRODUCT = 22;

	/**
	 * 此方法为气泡的布局
	 */
	@Override
	protected View getPopupView(PoiItem item) {
		LinearLayout view = null;
		// Index-map mode wraps its one product in a list and passes the marker name "xml2Index",
		// which makes getView show the product title rather than a shop name.
		if (fromIndexMap) {
			List<SimpleProduct> list2 = new ArrayList<SimpleProduct>();
			list2.add(simpleProduct);
			view = getView(list2, "xml2Index");
		} else {
			view = getView(nbBranch.getList(), nbBranch.getName());
		}

		return view;
	}

	@Override
	public void addToMap(MapView arg0) {
		super.addToMap(arg0);
	}

	/**
	 * Only one of nbBranch or simpleProduct is set, depending on which constructor built the
	 * overlay; fromIndexMap selects which one the popup and tap code read.
	 */
	private NearBranch nbBranch;
	private Handler showDataHandler;
	private SimpleProduct simpleProduct;
	private boolean fromIndexMap = false;

	/**
	 * Nearby-branch mode: the popup lists the branch's products and taps record the branch name.
	 */
	public MyPoiOverlay(Context context, Drawable defaultMarker,
			List<PoiItem> pois, NearBranch nBranch, Handler showDataHandler) {
		this(context, defaultMarker, pois);
		this.nbBranch = nBranch;
		this.showDataHandler = showDataHandler;
	}

	/**
	 * Index-map mode when fromIndexMap is true: the popup shows this single product and taps
	 * record the first POI's point.
	 */
	public MyPoiOverlay(Context context, Drawable defaultMarker,
			List<PoiItem> pois, SimpleProduct simpleProduct,
			Handler showDataHandler, boolean fromIndexMap) {
		this(context, defaultMarker, pois);
		this.simpleProduct = simpleProduct;
		this.fromIndexMap = fromIndexMap;
		this.showDataHandler = showDataHandler;
	}

	/**
	 * Horizontal popup offset; it is kept between calls, so on a density other than 1.0 or 2.0 it
	 * stays at its last value, or 0 if none was set.
	 */
	private int x_move = 0;

	/**
	 * 设置气泡的布局参数
	 */
	@Override
	protected LayoutParams getLayoutParam(int arg0) {

		// The cast requires the overlay's context to be an Activity.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		if (dm.density == 1.0) {
			x_move = 20;
		} else if (dm.density == 2.0) {
			x_move = -15;
		}

		// The popup is anchored at the first POI's point, whichever item was tapped, and raised by
		// the marker height. For example, at density 1.0 with a 40-pixel marker the offset is (20,
		// -40).
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, poiItems.get(0).getPoint(), x_move,
				-height, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		return params;
	}

	@Override
	public boolean draw(Canvas arg0, MapView arg1, boolean arg2, long arg3) {
		return super.draw(arg0, arg1, false, arg3);
	}

	@Override
	protected Drawable getPopupMarker(PoiItem arg0) {
		return super.getPopupMarker(arg0);
	}

	/**
	 * Index of the last tap handled; -1 means no tap yet.
	 */
	private int number = -1;

	@Override
	protected boolean onTap(int arg0) {
		// A branch whose name equals this marker string takes no taps, and the tap is reported as
		// not handled.
		if (nbBranch != null && nbBranch.getName().equals("###***")) {
			return false;
		}

		boolean result = false;
		// The post-increment means repeated taps on one index alternate. Starting at -1, a tap on
		// 0 is handled and number becomes 0. A second tap on 0 matches, so number becomes 1 and
		// nothing happens. A third tap on 0 no longer matches and is handled again.
		if (number++ != arg0) {
			number = arg0;
			if (fromIndexMap) {
				ManzuoApp.app.indexMapCurrentGeoPoint = poiItems.get(0)
						.getPoint();
			} else {
				ManzuoApp.app.curNearShopName = nbBranch.getName();
			}
			// The handler is signalled before the parent shows the popup, so it can read the shop
			// name or point saved just above.
			showDataHandler.sendEmptyMessage(SHOWDATEAFTERPOP);
			result = super.onTap(arg0);
		}
		return result;
	}

	/**
	 * Message codes shared with the handler's owner; SHOWPRODUCT carries the loaded Product in
	 * msg.obj.
	 */
	public static final int LOADCACHE = 24;
	public static final int DOWNDATA = 23;
	public static final int SHOWDATAVIEW = 26;
	public static final int SHOWDATEAFTERPOP = 27;

	/**
	 * Returns an empty layout when myData is null. Otherwise it adds a top divider, then each
	 * product's row followed by a divider below it.
	 */
	private LinearLayout getView(List<SimpleProduct> myData, String shopName) {
		LinearLayout linearLayout = new LinearLayout(context);
		if (null != myData) {

			linearLayout.setOrientation(LinearLayout.VERTICAL);
			ImageView divideoneimageView = new ImageView(context);
			android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			divideoneimageView.setLayoutParams(lp);
			divideoneimageView.setBackgroundResource(R.drawable.divideback);
			linearLayout.addView(divideoneimageView);

			for (int i = 0; i < myData.size(); i++) {
				final SimpleProduct product = myData.get(i);

				ImageView divideimageView = new ImageView(context);
				android.view.ViewGroup.LayoutParams lpdivide = new android.view.ViewGroup.LayoutParams(
						android.view.ViewGroup.LayoutParams.FILL_PARENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				divideimageView.setLayoutParams(lpdivide);
				divideimageView.setBackgroundResource(R.drawable.divideback);

				LayoutInflater ater = LayoutInflater.from(context);
				View convertView = ater.inflate(R.layout.near_list_item, null);

				BuyImageView img = (BuyImageView) convertView
						.findViewById(R.id.product_list_item_img);

				Button reload_image = (Button) convertView
						.findViewById(R.id.product_list_item_img_btn);
				ProgressBar reload_pro = (ProgressBar) convertView
						.findViewById(R.id.product_list_item_img_prg);
				img.setReloadView(reload_pro, reload_image);

				img.setUrl(product.getWsdImg(), ManzuoApp.app.productDefault,
						ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);

				TextView tv_Location = (TextView) convertView
						.findViewById(R.id.tv_shopname);

				if (shopName.equals("xml2Index")) {
					tv_Location.setText(product.getTitle());
				} else {
					tv_Location.setText(shopName);
				}

				TextView et_Money = (TextView) convertView
						.findViewById(R.id.tv_productPrice);
				// The currency sign alone gets the bold and orange spans, covering character range
				// 0 to 1.
				SpannableStringBuilder ss = new SpannableStringBuilder("￥");
				ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(0xFFFF6600), 0, 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The price is appended to the builder so the bold orange spans on the currency
				// sign are kept.
				ss.append(String.valueOf(product.getPriceOff()));
				et_Money.setText(ss);

				TextView et_More = (TextView) convertView
						.findViewById(R.id.tv_productContent);
				et_More.setText(product.getTitle());
				// Selecting the view lets a marquee-style TextView scroll a long title.
				et_More.setSelected(true);

				/** 点击附近的商品后，进入到商品详情的事件 **/
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Setting enterProductDesc on whichever activity is registered lets that
						// activity know the product detail screen is being opened; a missing
						// activity is skipped.
						if (!fromIndexMap) {
							NearSortActivity a = (NearSortActivity) ManzuoApp.app
									.getActivity(NearSortActivity.class);
							if (a != null)
								a.enterProductDesc = true;
						} else {
							IndexMapActivity a = (IndexMapActivity) ManzuoApp.app
									.getActivity(IndexMapActivity.class);
							if (a != null)
								a.enterProductDesc = true;
						}
						// SHOWDATAVIEW is sent at once, before loading starts; SHOWPRODUCT follows
						// when the thread finishes.
						showDataHandler.sendEmptyMessage(SHOWDATAVIEW);

						new Thread() {
							@Override
							public void run() {
								// Tries the local copy first and downloads only when it is absent.
								// If both return null, the message still goes out with a null obj.
								Product loaded = ManzuoApp.app.loadSinglePromotion(product);
								if (loaded == null) {
									loaded = ManzuoApp.app.downSinglePromotion(product);
								}
								pro = loaded;
								Logger.s("----------MyPoiOverLay--------" + loaded);
								Message msg = showDataHandler.obtainMessage();
								msg.obj = loaded;
								msg.what = SHOWPRODUCT;
								showDataHandler.sendMessage(msg);
							}
						}.start();

					}
				});

				// The row is added before its divider, so each item ends with a divider line.
				linearLayout.addView(convertView);
				linearLayout.addView(divideimageView);
			}
		}
		return linearLayout;
	}

	/**
	 * Written by the loading thread and shared by every product in the popup; it holds the most
	 * recently loaded product, while each message carries its own result.
	 */
	Product pro;
}
