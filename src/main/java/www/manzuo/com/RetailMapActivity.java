/*
 * Shows a product's retailer branches as pins on a map, with one branch at a time selected as the
 * current page. onCreate reads the retail type, starting page and branch list from the intent
 * extras. It then adds one OverItemT overlay per branch after the location overlay and selects the
 * starting page. showCurPage is the single point that changes curPage: it updates the address and
 * page labels, raises that branch's overlay to the end of the overlay list and centres the map on
 * it. The call, SMS and route buttons and each overlay's label drawing read curPage, and tapping a
 * pin or the paging buttons moves it.
 */
package www.manzuo.com;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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

import www.manzuo.com.mine.domain.ProductRetailerBranch;

public class RetailMapActivity extends AutoMapActivity {

	private MapView mMapView = null;
	private MapController mMapController = null;
	private MyLocationOverlay mLocationOverlay = null;
	private ArrayList<ProductRetailerBranch> listRetailer = null;
	private Drawable marker = null;
	/**
	 * Chooses the pin drawable: 1, 2 and 5 have their own pins, and any other value uses the
	 * default pin.
	 */
	private int retailType = 0;
	/**
	 * Index into listRetailer of the selected branch, so it must stay within 0 to size-1 while the
	 * list is non-empty.
	 */
	private int curPage = 0;
	/**
	 * Nine-patch background for the selected pin's label. It is built only when the list is
	 * non-empty, which is also the only case in which branch overlays exist to draw it.
	 */
	private NinePatchDrawable patchy = null;

	@Override	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.retail_map);

		View backLayout = findViewById(R.id.tolist);
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Recentres on the device position only after a fix exists, since getMyLocation can be
		// null before the first fix.
		View myLocation = findViewById(R.id.myLocation);
		myLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMapController != null && mLocationOverlay != null
						&& mLocationOverlay.getMyLocation() != null)
					mMapController.animateTo(mLocationOverlay.getMyLocation());
			}
		});
		View btnCall = findViewById(R.id.retail_map_btn_call);
		btnCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCall();
			}
		});
		View btnSms = findViewById(R.id.retail_map_btn_sms);
		btnSms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSms();
			}
		});
		View btnRoute = findViewById(R.id.retail_map_btn_route);
		btnRoute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRoute();
			}
		});
		View btnPrevPage = findViewById(R.id.retail_map_page_prev);
		btnPrevPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goPrevPage();
			}
		});
		View btnNextPage = findViewById(R.id.retail_map_page_next);
		btnNextPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goNextPage();
			}
		});
		mMapView = (MapView) this.findViewById(R.id.retail_map_view);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(12);
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				handler.sendMessage(Message.obtain(handler, 1002));
			}
		});
		// The location overlay is added before any branch overlay, so it sits at index 0;
		// showCurPage relies on this and scans from index 1.
		mMapView.getOverlays().add(mLocationOverlay);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String typeNumber = bundle.getString("retail_type");
			if (typeNumber != null && typeNumber.length() > 0) {
				// The extras carry numbers as strings; a non-numeric value makes Integer.valueOf
				// throw.
				retailType = Integer.valueOf(typeNumber);
			}
			String pageNumber = bundle.getString("page_index");
			if (pageNumber != null && pageNumber.length() > 0) {
				curPage = Integer.valueOf(pageNumber);
			}
			Object dataList = bundle.getSerializable("retail_list");
			if (dataList != null) {
				dataList = (ArrayList<ProductRetailerBranch>) dataList;
				listRetailer = (ArrayList<ProductRetailerBranch>) dataList;
			}
		}
		switch (retailType) {
		case 1:
			marker = getResources().getDrawable(R.drawable.pin_type1);
			break;
		case 2:
			marker = getResources().getDrawable(R.drawable.pin_type2);
			break;
		case 5:
			marker = getResources().getDrawable(R.drawable.pin_type3);
			break;
		default:
			marker = getResources().getDrawable(R.drawable.pin_type0);
		}
		// Bounds must be set before the drawable is shared by the overlays, which size the pin
		// from them.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());

		if (listRetailer != null && listRetailer.size() != 0) {
			// Adds branches in reverse, so the overlay list becomes [location, n-1, …, 0]; later
			// entries draw over earlier ones, leaving branch 0 on top until showCurPage reorders.
			for (int i = listRetailer.size() - 1; i >= 0; i--) {
				ProductRetailerBranch branch = listRetailer.get(i);
				double lat = Double.valueOf(branch.getLat());
				double lon = Double.valueOf(branch.getLon());
				// Converts degrees to the integer microdegrees GeoPoint takes, e.g. latitude 39.9
				// becomes 39900000.
				GeoPoint point = new GeoPoint((int) (1E6 * lat),
						(int) (1E6 * lon));
				mMapView.getOverlays().add(
						new OverItemT(i, marker, point, branch.getName()));
			}

			showCurPage(curPage);
			Bitmap bmpBack = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.pin_text);
			byte[] chunk = bmpBack.getNinePatchChunk();
			patchy = new NinePatchDrawable(bmpBack, chunk, new Rect(), null);
		}
	}

	@Override
	public void onPause() {
		// Stops location and compass updates while the activity is not visible; onResume turns
		// them back on.
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		super.onPause();
	}

	@Override
	public void onResume() {
		try {
			// Any exception from enabling is swallowed so that super.onResume still runs.
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.enableCompass();
		} catch (Exception e) {
		}
		super.onResume();
	}

	private void onCall() {
		if (listRetailer != null && listRetailer.size() != 0) {
			ProductRetailerBranch product = listRetailer.get(curPage);
			if (product.getTel() != null && product.getTel().length() != 0) {
				String tel = product.getTel();
				// Several numbers are joined with "<br>", and only the first is dialled:
				// "010-1<br>010-2" opens the dialer with "tel:010-1".
				String[] telephonesList = tel != null ? tel.split("<br>") : null;
				if (telephonesList != null && telephonesList.length > 0) {
					tel = telephonesList[0];
				}
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
				startActivity(callIntent);
			} else {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.no_phone_info), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	private void onSms() {
		if (listRetailer != null && listRetailer.size() != 0) {
			ProductRetailerBranch product = listRetailer.get(curPage);
			String name = product.getName();
			String address = product.getAddress();
			String tel = product.getTel();
			String text;
			// Empty fields get a placeholder so the formatted message never shows "null" or a
			// blank slot.
			if (name == null || name.length() == 0)
				name = "暂无";
			if (address == null || address.length() == 0)
				address = "暂无";
			if (tel == null || tel.length() == 0)
				tel = "暂无";

			text = String.format("商户名称：%s，地址：%s，电话：%s", name, address, tel);

			ManzuoApp.sendSms(this, text);
		}
	}

	private void onRoute() {
		if (listRetailer != null && listRetailer.size() != 0) {
			ProductRetailerBranch product = listRetailer.get(curPage);
			ManzuoApp.showRetailRoute(this, product);
		}
	}

	private void goPrevPage() {
		// Moves back only while curPage > 0, so the first branch has no previous page.
		if (listRetailer != null && listRetailer.size() != 0 && curPage > 0) {
			showCurPage(curPage - 1);
		}
	}

	private void goNextPage() {
		// Moves forward only while curPage < size-1; with 5 branches the last reachable index is
		// 4.
		if (listRetailer != null && listRetailer.size() != 0
				&& curPage < listRetailer.size() - 1) {
			showCurPage(curPage + 1);
		}
	}

	private void showCurPage(int newPage) {
		if (listRetailer == null || listRetailer.size() == 0) {
			return;
		}
		curPage = newPage;
		ProductRetailerBranch product = listRetailer.get(curPage);
		String address = product.getAddress();
		if (address == null || address.length() == 0)
			address = "暂无";
		TextView textView = (TextView) findViewById(R.id.retail_map_address);
		textView.setText(address);
		int pageNumber = curPage + 1;
		// Shows a 1-based position, e.g. curPage 2 of 7 branches reads "3 / 7".
		String page = String.format("%d / %d", pageNumber, listRetailer.size());
		textView = (TextView) findViewById(R.id.retail_map_page);
		textView.setText(page);

		// 把当前页对应的覆盖物移到最上层
		if (this.mMapView.getOverlays().size() > 1) {
			// Starts at 1 to skip the location overlay; every later entry is an OverItemT, which
			// the cast depends on.
			for (int i = 1; i < this.mMapView.getOverlays().size(); i++) {
				OverItemT item = (OverItemT) (this.mMapView.getOverlays().get(i));
				if (item.index == curPage) {
					// Removing and re-adding puts the overlay last, so its pin and label draw over
					// all others; the loop breaks at once because the list has just changed.
					this.mMapView.getOverlays().remove(item);
					this.mMapView.getOverlays().add(item);
					break;
				}
			}
		}

		double lat = Double.valueOf(product.getLat());
		double lon = Double.valueOf(product.getLon());
		GeoPoint point = new GeoPoint((int) (1E6 * lat), (int) (1E6 * lon));
		mMapController.setCenter(point);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Overlay holding a single branch pin. index ties it to its position in listRetailer, and it
	 * draws a text label only while that position is the current page.
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
		private Drawable marker;
		private int index;

		public OverItemT(int index, Drawable marker, GeoPoint pt, String text) {
			// boundCenterBottom anchors the pin's bottom centre on the geographic point.
			super(boundCenterBottom(marker));

			this.index = index;
			this.marker = marker;
			GeoList.add(new OverlayItem(pt, text, ""));
			// populate must run after the item is in GeoList so that the base class reads it
			// through size and createItem.
			populate();
		}

		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {
			// Only the selected branch gets a label; other pins draw as plain markers via
			// super.draw.
			if (this.index == curPage) {
				Projection projection = mapView.getProjection();
				for (int index = size() - 1; index >= 0; index--) {
					OverlayItem overLayItem = getItem(index);
					String title = overLayItem.getTitle();

					Point point = projection.toPixels(overLayItem.getPoint(),
							null);

					// 绘制文字的画笔，白色 14 号字体
					Paint paintText = new Paint();
					paintText.setAntiAlias(true);
					paintText.setTextSize(14);
					paintText.setColor(0xFFFFFFFF);
					int textWidth = (int) paintText.measureText(title);
					Paint.FontMetrics textMetrics = paintText.getFontMetrics();
					// Text height is descent minus ascent, and the baseline sits |ascent| below
					// the top of the text box.
					int textHeight = (int) Math.abs((textMetrics.descent - textMetrics.ascent));
					int textBase = (int) Math.abs(textMetrics.ascent);
					Resources r = getResources();
					float scaleHeight = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 28, r.getDisplayMetrics());
					int marginLeft = 5;
					int marginRight = 5;

					// 背景图的位置与大小
					Point backPoint = new Point();
					float moveLeft = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 32, r.getDisplayMetrics());
					// Places the label left edge at the pin's x plus its width minus 32dp, with
					// its top at the pin's top (point is the pin's bottom).
					backPoint.x = point.x + marker.getIntrinsicWidth()
							- (int) moveLeft;
					backPoint.y = point.y - marker.getIntrinsicHeight();

					Rect scaleRect = new Rect();
					scaleRect.left = backPoint.x;
					scaleRect.top = backPoint.y;
					// Width fits the text plus 5px each side, e.g. 80px of text gives a 90px wide
					// bubble; height is fixed at 28dp.
					scaleRect.right = scaleRect.left + marginLeft + textWidth
							+ marginRight;
					scaleRect.bottom = scaleRect.top + (int) scaleHeight;

					patchy.setBounds(scaleRect);
					patchy.draw(canvas);

					Point textPoint = new Point();
					textPoint.x = backPoint.x + marginLeft;
					// Centres text vertically: with a 42px bubble, 16px text height and 13px
					// ascent the baseline lands 13 + 13 = 26px below the top.
					textPoint.y = backPoint.y
							+ (int) ((scaleHeight - textHeight) / 2) + textBase;
					canvas.drawText(title, textPoint.x, textPoint.y, paintText);
				}
			}
			// Pins are drawn after the label so the marker appears over its bubble.
			super.draw(canvas, mapView, false);
			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(int i) {
			// i 是从 0 开始的
			return GeoList.get(i);
		}

		@Override
		public int size() {
			return GeoList.size();
		}

		@Override
		protected boolean onTap(int i) {
			// Selecting by this overlay's own index makes the tapped pin the current page;
			// returning true consumes the tap.
			showCurPage(index);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			return super.onTap(point, mapView);
		}
	}
}
