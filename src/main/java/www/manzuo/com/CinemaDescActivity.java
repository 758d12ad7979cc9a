/*
 * Shows one cinema's page. A list holds the cinema's name, address, phone and discounted products,
 * then a three-day tab strip, then the movies showing on the chosen day, and a map view can
 * replace the list to show the cinema's pin. On resume, initProcess decides whether ManzuoApp
 * needs to load cached data or download fresh data for cid. If so, InitProcessThread does that
 * work off the UI thread and posts MSG_INIT_FINISHED to myHandler, which rebuilds the list. The
 * shared state is cid (which cinema), currentDay (which day is listed), backModel (list or map
 * visible) and refreshFlag (whether the next resume reloads). createView must run before
 * resetCinemaMovieList, because the reset uses normalLayout and listView.
 */
package www.manzuo.com;

import android.content.Context;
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.amap.mapapi.map.Projection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import www.manzuo.com.mine.domain.CinemaDesc;
import www.manzuo.com.mine.domain.MovieSchedule;
import www.manzuo.com.mine.domain.MovieScheduleInfo;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.parser.XML2CinemaMovie;
import www.manzuo.com.mine.widget.MovieScheduleLinearLayout;

public class CinemaDescActivity extends AutoMapActivity {

	private LinearLayout	cinemaDescLoadLinearLayout	= null;
	private ImageView backLayout = null;
	private RelativeLayout titleRelativeLayout=null;
	private ListView listView = null;
	private FrameLayout	cinemaMovieContent = null;
	private FrameLayout  mapFrameLayout=null;
	private MyAdapter adapter = null;
	private ImageView tomapImageView = null;
	/**
	 * True while the list is visible and false while the map is shown; onKeyDown reads it to turn
	 * Back into a return to the list.
	 */
	private boolean backModel = true;
	private String cid = "";
	private CinemaDesc cinemaDesc = null;
	private XML2CinemaMovie cinemaMovie = null;
	/**
	 * Guards creatMapSubView so the map's listeners, pin and title are set up only on the first
	 * open; later opens just toggle visibility.
	 */
	private boolean mapInit = false;
	private MapView mMapView = null;
	/**
	 * creatMapSubView fills slot 0, and showProductMap uses that slot as the cinema pin.
	 */
	private Drawable[] marker = new Drawable[6];
	private MapController mMapController = null;
	private MyLocationOverlay mLocationOverlay = null;
	/**
	 * Nine-patch bubble built in onCreate from the pin_text bitmap's chunk; OverItemT.draw
	 * stretches it behind the pin label.
	 */
	private NinePatchDrawable patchy = null;
	/**
	 * productIndex of the overlay whose label is drawn and which centerMap raises and centers;
	 * showProductMap resets it to 0.
	 */
	private int curMapIndex = 0;

	private View cinemaDescTitleListItem = null;
	private View cinemaMoviePriceListItem = null;
	private LinearLayout normalLayout = null;

	/**
	 * Starts true so the first onResume loads data; onNewIntent sets it from whether the cid
	 * changed, and onResume clears it after loading.
	 */
	private boolean refreshFlag = true;


	/**
	 * These three values are only logged by the day-tab click handlers; the selected day itself is
	 * held in currentDay.
	 */
	private int todayValue=0;
	private int tomorrowValue=1;
	private int afterTomorrowValue=2;

	/**
	 * Day offset, 0 for today, 1 for tomorrow, 2 for the day after. It drives the tab highlight,
	 * the schedule filter in MakeCurrentDayMovieScheduleList and the time list in each movie row.
	 */
	private int currentDay=0;

	public final static int MSG_INIT_FINISHED = 7;
	/**
	 * Created as an activity field, so it handles messages on the UI thread; InitProcessThread
	 * posts to it to get back there.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The background thread posts with a delay, so the message can arrive after the
			// activity is gone; it is dropped then so no dead views are touched.
			if (isDestroyed())
			{
				return;
			}

			switch (msg.what) {
			case MSG_INIT_FINISHED:
				resetCinemaMovieList();
				hideLoadView();
				break;
			}
		}
	};

	/**
	 * Returns false for every event, so the map still handles all touches itself.
	 */
	View.OnTouchListener mapTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			default:
				break;
			}

			return false;
		}

	};

	/**
	 * Binds list row 1, the day tabs. getView calls it on every bind of that row, so the dates,
	 * colours and listeners are rebuilt each time. A tab click sets currentDay and calls
	 * resetCinemaMovieList, whose new adapter rebinds this row with the new highlight.
	 */
	private void showMovieTitleView(View convertView){

		TextView textView = (TextView) convertView
				.findViewById(R.id.city_title);
		textView.setText(getText(R.string.movie_show_info));

		LinearLayout todayLinearLayout=(LinearLayout) convertView.findViewById(R.id.todayLinearLayout);
		LinearLayout tomorrowLinearLayout=(LinearLayout) convertView.findViewById(R.id.tomorrowLinearLayout);
		LinearLayout afterTomorrowLinearLayout=(LinearLayout) convertView.findViewById(R.id.afterTomorrowLinearLayout);


		TextView todayView=(TextView) convertView.findViewById(R.id.today);
		TextView tomorrowView=(TextView) convertView.findViewById(R.id.tomorrow);
		TextView afterTomorrowView=(TextView) convertView.findViewById(R.id.afterTomorrow);


		TextView todayNumberView=(TextView) convertView.findViewById(R.id.todayNumber);
		TextView tomorrowNumberView=(TextView) convertView.findViewById(R.id.tomorrowNumber);
		TextView afterTomorrowNumberView=(TextView) convertView.findViewById(R.id.afterTomorrowNumber);


		// Tomorrow and the day after are the current clock plus 86,400,000 and 172,800,000 ms.
		// Both products fit in an int before being added to the long.
		long today=System.currentTimeMillis();
		long tomorrow=System.currentTimeMillis()+1000*60*60*24;
		long afterTomorrow=System.currentTimeMillis()+1000*60*60*24+1000*60*60*24;

		todayNumberView.setText("  "+ManzuoApp.timeToMonthAndDayString(today));
		tomorrowNumberView.setText("  "+ManzuoApp.timeToMonthAndDayString(tomorrow));
		afterTomorrowNumberView.setText("  "+ManzuoApp.timeToMonthAndDayString(afterTomorrow));

		// The tab matching currentDay gets the 0xFF187EC4 text colour and the tab_bg_sel
		// background; the other two get 0xFF999999 and tab_bg.
		switch(currentDay){
		case 0:
			todayView.setTextColor(0xFF187EC4);
			tomorrowView.setTextColor(0xFF999999);
			afterTomorrowView.setTextColor(0xFF999999);

			todayNumberView.setTextColor(0xFF187EC4);
			tomorrowNumberView.setTextColor(0xFF999999);
			afterTomorrowNumberView.setTextColor(0xFF999999);

			todayLinearLayout.setBackgroundResource(R.drawable.tab_bg_sel);
			tomorrowLinearLayout.setBackgroundResource(R.drawable.tab_bg);
			afterTomorrowLinearLayout.setBackgroundResource(R.drawable.tab_bg);
			break;
		case 1:

			todayView.setTextColor(0xFF999999);
			tomorrowView.setTextColor(0xFF187EC4);
			afterTomorrowView.setTextColor(0xFF999999);

			todayNumberView.setTextColor(0xFF999999);
			tomorrowNumberView.setTextColor(0xFF187EC4);
			afterTomorrowNumberView.setTextColor(0xFF999999);

			todayLinearLayout.setBackgroundResource(R.drawable.tab_bg);
			tomorrowLinearLayout.setBackgroundResource(R.drawable.tab_bg_sel);
			afterTomorrowLinearLayout.setBackgroundResource(R.drawable.tab_bg);
			break;
		case 2:
			todayView.setTextColor(0xFF999999);
			tomorrowView.setTextColor(0xFF999999);
			afterTomorrowView.setTextColor(0xFF187EC4);

			todayNumberView.setTextColor(0xFF999999);
			tomorrowNumberView.setTextColor(0xFF999999);
			afterTomorrowNumberView.setTextColor(0xFF187EC4);

			todayLinearLayout.setBackgroundResource(R.drawable.tab_bg);
			tomorrowLinearLayout.setBackgroundResource(R.drawable.tab_bg);
			afterTomorrowLinearLayout.setBackgroundResource(R.drawable.tab_bg_sel);
			break;
		}

		todayLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {


				currentDay = 0;
				resetCinemaMovieList();

				Log.d("devuser", "todayValue="+todayValue);
			}
		});

		tomorrowLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){


				currentDay = 1;

				resetCinemaMovieList();

				Log.d("devuser", "tomorrowValue="+tomorrowValue);
			}
		});

		afterTomorrowLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){


				currentDay = 2;
				resetCinemaMovieList();

				Log.d("devuser", "afterTomorrowValue="+afterTomorrowValue);

			}
		});
	}

	/**
	 * Reuses the movie row layout for the empty case: the noTelecine text is centred and the time
	 * list is hidden.
	 */
	private void showNoDataListItemView(View convertView) {
		TextView cinemaMovieName = (TextView) convertView
				.findViewById(R.id.cinemaMovieName);
		cinemaMovieName.setText((String) getText(R.string.noTelecine));
		cinemaMovieName.setGravity(Gravity.CENTER);
		LinearLayout timeList = (LinearLayout) convertView
				.findViewById(R.id.timeList);
		timeList.setVisibility(View.GONE);
	}


	/**
	 * position is already an index into myData, because getView subtracts the two fixed rows
	 * before calling this.
	 */
	@SuppressWarnings("deprecation")
	private void showListItemView(View convertView, int position,List<MovieSchedule> myData) {
		// The tag carries the schedule to the click handler below. A non-null tag also stops
		// getView from reusing this view for the day-tab row.
		convertView.setTag(myData.get(position));

		MovieSchedule movieSchedule = myData.get(position);


		TextView cinemaMovieName = (TextView) convertView
				.findViewById(R.id.cinemaMovieName);
		cinemaMovieName.setText(movieSchedule.getName());

		TextView movieTime = (TextView) convertView
				.findViewById(R.id.movie_time);
		movieTime.setText(movieSchedule.getDuration());


		MovieScheduleLinearLayout timeList = (MovieScheduleLinearLayout) convertView
				.findViewById(R.id.timeList);


		timeList.ShowMovieSchedule(movieSchedule,currentDay);




		// Opens MovieDescActivity for the tapped movie, passing its mid.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MovieSchedule movieSchedule = (MovieSchedule) v.getTag();
				if (movieSchedule != null) {
					Intent intent = new Intent(CinemaDescActivity.this, MovieDescActivity.class);
					intent.putExtra("mid", movieSchedule.getMid());
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Fills the cached header row from cinemaDesc and does nothing while cinemaDesc is null.
	 * getView calls it only when the header is freshly inflated, so the product rows are appended
	 * once per inflation.
	 */
	private void showCinemaDescTitleView() {
		if (cinemaDesc != null) {
			TextView cinemaDescTitle = (TextView) cinemaDescTitleListItem.findViewById(R.id.leftcinemaDescTitle);
			TextView cinemaDescAddress = (TextView) cinemaDescTitleListItem	.findViewById(R.id.cinemaDescAddress);
			LinearLayout cinemaDescAddress_linear= (LinearLayout) cinemaDescTitleListItem.findViewById(R.id.cinemaDescAddress_linear);
			LinearLayout cinemaDescTelLinearLayout= (LinearLayout) cinemaDescTitleListItem.findViewById(R.id.cinemaDescTelephone_linear);
			TextView cinemaDescTelephone = (TextView) cinemaDescTitleListItem.findViewById(R.id.cinemaDescTelephone);

			cinemaDescTitle.setText(cinemaDesc.getName());
			cinemaDescAddress.setText(cinemaDesc.getAddress());


			// Tapping the address opens the map the same way the tomap button does; cinemaDesc is
			// known non-null here.
			cinemaDescAddress_linear.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					backModel = false;
					creatMapSubView();
					titleRelativeLayout.setVisibility(View.GONE);
					cinemaMovieContent.setVisibility(View.GONE);
					mapFrameLayout.setVisibility(View.VISIBLE);
				}
			});
			// The number rides on the view's tag so the click handler reads it back when dialing.
			cinemaDescTelLinearLayout.setTag(cinemaDesc.getTel());
			cinemaDescTelLinearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doCall(String.valueOf(v.getTag()));
				}
			});
			cinemaDescTelephone.setText(cinemaDesc.getTel());

			LinearLayout priceContent = (LinearLayout)cinemaDescTitleListItem.findViewById(R.id.priceContent);
			int index = 0;

			if (cinemaDesc.getProducts() == null
					|| cinemaDesc.getProducts().getSize() == 0) {
			} else {
				// Each product gets an inflated price row whose buy button carries the Product in
				// its tag.
				for (Product pro : cinemaDesc.getProducts().getProducts()) {

					View cinemaMoviePriceItem = getLayoutInflater().inflate(R.layout.cinemamovie_price_item, null);
					TextView buyTextView = (TextView) cinemaMoviePriceItem.findViewById(R.id.buyTextView);
					TextView name = (TextView) cinemaMoviePriceItem.findViewById(R.id.cinemaMovieName);
					TextView sellPrice = (TextView) cinemaMoviePriceItem.findViewById(R.id.sellingPrice);
					TextView priceOff = (TextView) cinemaMoviePriceItem.findViewById(R.id.priceOff);

					buyTextView.setTag(pro);
					buyTextView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Product product = (Product) v.getTag();
							showProduct(product);
						}
					});

					name.setText(pro.getName());

					// The original price is placed into the org_price string. The whole text is
					// greyed and struck through from index 1, so its first character stays
					// unstruck.
					String param = String.format("%s", pro.getPrice());
					String text = String.format(getResources().getString(R.string.org_price), param);
					SpannableStringBuilder ss = new SpannableStringBuilder(text);
					ss.setSpan(new ForegroundColorSpan(0xFF999999), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ss.setSpan(new StrikethroughSpan(), 1,text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sellPrice.setText(ss);

					// Discounted price with a leading ￥, drawn with fake bold through the view's
					// paint.
					priceOff.setText(String.format("￥%s ", pro.getPriceOff()));

					TextPaint textPaint = priceOff.getPaint();
					textPaint.setFakeBoldText(true);
					priceContent.addView(cinemaMoviePriceItem);

					// Adds a divider after every product but the last; with three products,
					// dividers follow indexes 0 and 1 only.
					if (index != cinemaDesc.getProducts().getProducts().size() - 1) {
						ImageView imageView = new ImageView(this);
						imageView.setBackgroundResource(R.drawable.divideback);

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 5, 0, 5);
						imageView.setLayoutParams(lp);

						priceContent.addView(imageView);
					}
					index++;
				}

			}
		}
	}

 
	/**
	 * The product travels through the shared ManzuoApp.app.curProduct field, and only the "type"
	 * extra goes into the intent.
	 */
	private void showProduct(Product product) {
		 
		if (product != null) {
			ManzuoApp.app.curProduct = product;
			Intent intent = new Intent(this, ProductActivity.class);
			intent.putExtra("type", "recommond");
			startActivity(intent);
			
		}
	}

	/**
	 * Null or blank numbers are ignored. ACTION_DIAL opens the dialer with the number filled in
	 * rather than placing the call.
	 */
	private void doCall(String telephoneNum) {
		if (telephoneNum != null && !telephoneNum.trim().equals("")) {
			Intent callIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + telephoneNum));
			startActivity(callIntent);
		}
	}

	/**
	 * Inflates the list container once from createView; resetCinemaMovieList later finds listView
	 * and the no-data image in it.
	 */
	private void creatCinemaMovieList() {
		normalLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.product_list_normal, null);
		listView = (ListView) normalLayout.findViewById(R.id.product_list_normal_list);
		cinemaMovieContent.addView(normalLayout);
	}

	/**
	 * Rebuilds the list from ManzuoApp's in-memory data for cid, making a new MyAdapter each time.
	 * titleRelativeLayout is first assigned here, and the map toggles rely on it.
	 */
	private void resetCinemaMovieList() {

		cinemaDesc = ManzuoApp.app.getCinemaDesc(cid);
		cinemaMovie = ManzuoApp.app.getCinemaMovie(cid);

		titleRelativeLayout = (RelativeLayout) findViewById(R.id.title);
		if (cinemaDesc!=null){
		TextView title_textView = (TextView) findViewById(R.id.title_textView);
		title_textView.setText(cinemaDesc.getName());

		Log.d("devuser",cinemaDesc.getAddress());
		Log.d("devuser",cinemaDesc.getTel());
		}

		ImageView noDataImageView = (ImageView)normalLayout.findViewById(R.id.noDataListBack);
		// The no-data image shows only when both the cinema details and the movie list are
		// missing; otherwise the list is rebuilt.
		if (cinemaMovie == null && cinemaDesc == null) {
			noDataImageView.setVisibility(View.VISIBLE);

		} else {
			noDataImageView.setVisibility(View.GONE);

			//将取到的电影信息过滤出当前的日期范围内的内容
			if (cinemaMovie == null || cinemaMovie.getSize() == 0) {

				// An empty list makes MyAdapter show a single no-data row below the two fixed
				// rows.
				List<MovieSchedule> noTelecine = new ArrayList<MovieSchedule>();

				adapter = new MyAdapter(this,noTelecine);
			} else {

				List<MovieSchedule> currentDayMovieSchedule = new ArrayList<MovieSchedule>();
				//将刚才的电影信息列表，过滤将一下当天的，形成新的列表
				MakeCurrentDayMovieScheduleList(currentDayMovieSchedule,cinemaMovie.getMovies());

				adapter = new MyAdapter(this,currentDayMovieSchedule);
			}

			listView.setAdapter(adapter);

			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			String oldCid = cid;
			cid = (String) bundle.get("cid");

			// Reopening the same cid skips the reload in onResume; a different cid triggers it.
			// cid is null after extras without one, which counts as a different cid.
			if (oldCid != null && oldCid.equalsIgnoreCase(cid)) {
				refreshFlag = false;
			} else
				refreshFlag = true;

		}
		super.onNewIntent(intent);
	}

	/**
	 * Reads cid from the launch intent, sets up the map at zoom 12 with a location overlay, builds
	 * the label bubble, and then builds the views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.cinemadesc);

		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null) {
			cid = (String) bundle.get("cid");
		}

		cinemaDescLoadLinearLayout = (LinearLayout) findViewById(R.id.cinemadescloadlinearlayout);
		// Assigns the loadImageView field inherited from AutoMapActivity.
		loadImageView = (ImageView) findViewById(R.id.cinemadescloadimageView);

		mMapView = (MapView) findViewById(R.id.cinemaDesc_map_view);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(12);
		mMapView.setOnTouchListener(mapTouchListener);
		mLocationOverlay = new MyLocationOverlay(this, mMapView);


		Bitmap bmpBack = BitmapFactory.decodeResource(getResources(),R.drawable.pin_text);

		byte[] chunk = bmpBack.getNinePatchChunk();
		patchy = new NinePatchDrawable(bmpBack, chunk, new Rect(), null);

		createView();
	}

	/**
	 * Location updates are disabled here and re-enabled in onResume, so they run only while the
	 * activity is in the foreground.
	 */
	@Override
	public void onPause() {
		mLocationOverlay.disableMyLocation();
		super.onPause();
	}

    @Override
	public void onResume() {
		super.onResume();
		mLocationOverlay.enableMyLocation();

		// Loads at most once per flag set. Returning from MovieDescActivity does not reload unless
		// onNewIntent delivered a different cid.
		if (refreshFlag) {
			initProcess();
			refreshFlag = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Hides the superclass's loading view as well as this page's own loading layout.
	 */
	@Override
	public void hideLoadView() {
		super.hideLoadView();
		cinemaDescLoadLinearLayout.setVisibility(View.GONE);
	}

	private void createView() {

		backLayout = (ImageView) this.findViewById(R.id.back);

		// Back starts MovieTicketActivity on tab index 0 and finishes this activity instead of
		// popping back.
		backLayout.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CinemaDescActivity.this,MovieTicketActivity.class);
				intent.putExtra("movie_ticket_index", 0);
				startActivity(intent);
				CinemaDescActivity.this.finish();
			}
		});

		cinemaMovieContent = (FrameLayout)findViewById(R.id.cinemaMovieContent);
		cinemaMovieContent.setVisibility(View.VISIBLE);

		mapFrameLayout = (FrameLayout)findViewById(R.id.mapFrameLayout);
		mapFrameLayout.setVisibility(View.GONE);


		tomapImageView = (ImageView)this.findViewById(R.id.tomap);

		tomapImageView.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored until cinemaDesc has loaded, because creatMapSubView reads the cinema's
				// name and geo.
				if (cinemaDesc != null) {



					creatMapSubView();

					backModel = false;
					titleRelativeLayout.setVisibility(View.GONE);
					cinemaMovieContent.setVisibility(View.GONE);
					mapFrameLayout.setVisibility(View.VISIBLE);

				}
			}
		});

		creatCinemaMovieList();
	}

	/**
	 * Sets up the map once. The title and pin come from the cinemaDesc current at the first open.
	 */
	private void creatMapSubView() {
		if (!mapInit) {
			mapInit = true;
			ImageView tolistImageView = (ImageView)findViewById(R.id.cinemaDesc_tolist);
			tolistImageView.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					mapFrameLayout.setVisibility(View.GONE);
					cinemaMovieContent.setVisibility(View.VISIBLE);
					titleRelativeLayout.setVisibility(View.VISIBLE);
					backModel = true;
				}
			});
			
			marker[0] = getResources().getDrawable(R.drawable.pin_type6);
			// Bounds are set to the drawable's intrinsic size, and OverItemT.draw uses that same
			// size to place the label.
			marker[0].setBounds(0, 0, marker[0].getIntrinsicWidth(),marker[0].getIntrinsicHeight());
			

			View myLocationView = findViewById(R.id.myLocation);
			myLocationView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pans only when the location overlay already has a fix.
					if (mMapController != null && mLocationOverlay != null && mLocationOverlay.getMyLocation() != null)
						mMapController.animateTo(mLocationOverlay.getMyLocation());
				}
			});
			

			TextView cinemaDescTitle = (TextView)findViewById(R.id.cinemaDescTitle);
			cinemaDescTitle.setText(cinemaDesc.getName());

			showProductMap();

		}
	}

	/**
	 * Index 0 is always mLocationOverlay, so the scan starts at 1 and casts the rest to OverItemT.
	 * Moving the match to the end makes it draw last, on top, before the map centres on it.
	 */
	private void centerMap() {

		if (mMapView.getOverlays().size() > 1) {
			for (int i = 1; i < mMapView.getOverlays().size(); i++) {
				OverItemT item = (OverItemT) mMapView.getOverlays().get(i);
				
				if (item.productIndex == curMapIndex) {
					mMapView.getOverlays().remove(item);
					mMapView.getOverlays().add(item);
					mMapController.setCenter(item.pt);
					break;
				}
			}
		}
	}

	/**
	 * An overlay holding a single pin. productIndex ties it to curMapIndex, which decides whether
	 * its label bubble is drawn.
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {

		public int productIndex;
		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
		public GeoPoint pt;
		private Drawable marker;

		public OverItemT(int index, Drawable marker, GeoPoint pt, String text) {

			// boundCenterBottom anchors the marker's bottom centre on the geo point.
			super(boundCenterBottom(marker));

			productIndex = index;
			this.pt = pt;
			this.marker = marker;

			GeoList.add(new OverlayItem(pt, text, ""));

			populate();

		}

		/**
		 * For the selected overlay, the label bubble is drawn before super.draw paints the pin.
		 * For example, with a 40x50 px marker at (200,300), 32dp = 48 px and 28dp = 42 px, and a
		 * text width of 60, the bubble spans left 192, top 250, right 262, bottom 292.
		 */
		public void draw(Canvas canvas, MapView mapView,boolean shadow) {

			if (productIndex == curMapIndex) {

				Projection projection = mapView.getProjection();
				for (int index = size() - 1; index >= 0; index--) {


					OverlayItem overLayItem = getItem(index);
					String title = overLayItem.getTitle();
					Point point = projection.toPixels(overLayItem.getPoint(),null);
					Paint paintText = new Paint();
					paintText.setAntiAlias(true);
					paintText.setTextSize(14);
					paintText.setColor(Color.WHITE);
					
					int textWidth =(int) paintText.measureText(title);


					Paint.FontMetrics textMetrics = paintText.getFontMetrics();

					int textHeight =(int) Math.abs(textMetrics.descent - textMetrics.ascent);

					int textBase = (int) Math.abs(textMetrics.ascent);

					Resources r = getResources();
					float scaleHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, r.getDisplayMetrics());
					int marginLeft = 5;
					int marginRight=5;

					Point backPoint = new Point();
					float moveLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, r.getDisplayMetrics());
					backPoint.x = point.x + marker.getIntrinsicWidth()- (int)moveLeft;
					backPoint.y = point.y  - marker.getIntrinsicHeight();

					Rect scaleRect = new Rect();
					scaleRect.left = backPoint.x;
					scaleRect.top = backPoint.y;
					scaleRect.right = scaleRect.left + marginLeft + textWidth + marginRight;
					scaleRect.bottom = scaleRect.top + (int)scaleHeight;


					patchy.setBounds(scaleRect);
					patchy.draw(canvas);

					Point textPoint = new Point();
					textPoint.x = backPoint.x + marginLeft;
					// The baseline centres the text in the bubble; with ascent -13 and descent 3,
					// y = 250 + (42 - 16) / 2 + 13 = 276.
					textPoint.y = backPoint.y + (int)((scaleHeight - textHeight) / 2) + textBase;
					canvas.drawText(title, textPoint.x, textPoint.y,paintText);



				}

			}

			// Passing false skips the shadow pass for the pins.
			super.draw(canvas, mapView, false);

			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(int index) {

			return GeoList.get(index);
		}

		@Override
		public int size() {

			return GeoList.size();
		}

		/**
		 * A tap on the pin makes this overlay the selected one and consumes the event.
		 */
		@Override
		protected boolean onTap(int index) {

			CinemaDescActivity.this.onTapProduct(productIndex);

			return true;
		}

		public boolean onTap(GeoPoint point, MapView mapView){

			return super.onTap(point, mapView);
		}

	}

	/**
	 * Rebuilds the overlays with the location overlay at index 0 and adds the pin if geo parses.
	 * geo is read as "lat,lon"; "39.9,116.4" becomes GeoPoint(39900000, 116400000) in
	 * microdegrees.
	 */
	public void showProductMap() {

		curMapIndex = 0;
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(mLocationOverlay);

		Drawable markerItem = marker[0];

		double lat = 0;
		double lon = 0;
		try {
			String[] geoArray = cinemaDesc.getGeo().split(",");

			if (geoArray.length == 2) {

				lat = Double.parseDouble(geoArray[0]);
				lon = Double.parseDouble(geoArray[1]);
			}
		} catch (Exception e) {

		}

		// Only positive coordinates make a pin, and the map then centres on it.
		if (lat > 0 && lon > 0) {
			int i = 0;
			GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));

			mMapView.getOverlays().add(new OverItemT(i, markerItem, point,cinemaDesc.getName()));
		}

		if (mMapView.getOverlays().size() > 1) {
			OverItemT item = (OverItemT) mMapView.getOverlays().get(mMapView.getOverlays().size() - 1);
			mMapController.setCenter(item.pt);
		}
	}

	private void onTapProduct(int index) {
		
		curMapIndex = index;

		centerMap();
	}

	/**
	 * True when either the cinema details or the movie list for cid is missing from ManzuoApp's
	 * memory.
	 */
	private boolean needLoadCacheData() {
		boolean result = false;

		CinemaDesc desc = ManzuoApp.app.getCinemaDesc(cid);
		if (desc == null) {
			result = true;
		} else {
			XML2CinemaMovie xml2CinemaMovie = ManzuoApp.app.getCinemaMovie(cid);
			if (xml2CinemaMovie == null)
				result = true;
		}
		return result;
	}

	/**
	 * False when checkUserCity fails. Otherwise it asks refreshCompareTime about the details URL,
	 * then the movie URL, and is true if either answers true.
	 */
	private boolean needDownloadData() {
		boolean result = false;

		if (!ManzuoApp.app.checkUserCity())
			result = false;
		else {
			String url = "";
			url = ManzuoApp.app.getCinemaDescUrl(ManzuoApp.app.userInfo.getCity().getCode(), cid);
			if (ManzuoApp.app.refreshCompareTime(url))
				result = true;
			else {
				url = ManzuoApp.app.getCinemaMovieUrl(ManzuoApp.app.userInfo.getCity().getCode(), cid);

				if (ManzuoApp.app.refreshCompareTime(url))
					result = true;

			}
		}

		return result;
	}

	private void loadCacheData() {
		ManzuoApp.app.loadCinemaDesc(cid);
		ManzuoApp.app.loadCinemaMovie(cid);
	}

	private void downloadData() {
		ManzuoApp.app.downCinemaDesc(cid);
		ManzuoApp.app.downCinemaMovie(cid);

	}

	/**
	 * When nothing is needed, the list is rebuilt at once on the UI thread. Otherwise the loading
	 * view is shown and the work moves to a background thread.
	 */
	private void initProcess() {
		if (!needLoadCacheData() && !needDownloadData()) {
			hideLoadView();
			resetCinemaMovieList();

		} else {
			creatLoadView();
			InitProcessThread initProcess = new InitProcessThread();
			initProcess.start();
		}
	}

	/**
	 * Re-checks both conditions, so the cache load finishes before the download decision is made.
	 * It then posts MSG_INIT_FINISHED with a 100 ms delay so the handler rebuilds the list on the
	 * UI thread.
	 */
	class InitProcessThread extends Thread {
		@Override
		public void run() {
			if (needLoadCacheData())
				loadCacheData();
			if (needDownloadData())
				downloadData();

			Message msg = new Message();
			msg.what = MSG_INIT_FINISHED;
			msg.obj = null;
			myHandler.sendMessageDelayed(msg, 100);
		}
	}

	/**
	 * While the map is shown, the first Back press returns to the list and is consumed; repeats
	 * and list-mode presses go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0 && !backModel) {
			
			mapFrameLayout.setVisibility(View.GONE);
			cinemaMovieContent.setVisibility(View.VISIBLE);
			titleRelativeLayout.setVisibility(View.VISIBLE);
			backModel = true;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Appends to currentDayMSList each movie with at least one showing on currentDay, once per
	 * movie. The schedule date is parsed as local midnight, then diffDay = (schedule - now) in
	 * days + 1 is truncated. At 15:00, today's showing gives 0.375 → 0 and tomorrow's gives 1.375
	 * → 1.
	 */
	private void MakeCurrentDayMovieScheduleList(List<MovieSchedule> currentDayMSList,List<MovieSchedule> msList){
		for (MovieSchedule ms : msList){
			boolean currentDayValid = false;
			for (MovieScheduleInfo msi : ms.getSchedules() ){
				//根据电影院的开映信息，获取其开映时间
				String date = msi.getDate();

				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");//设置日期格式
				Date dateSchedule;
				try {
					dateSchedule = df.parse(date);//得到开映日期

				} catch (ParseException e) {
					e.printStackTrace();
					Log.d("wrong date format", date);
					// Dates that fail to parse are logged and skipped, and the next showing is
					// tried.
					continue;
				}

				//得到当天的日期，并且计算与开映日期相差的天数
				Date dateNow = new Date();

				long milisecSchedule = dateSchedule.getTime();
				long milisecNow = dateNow.getTime();

				//将相差的毫秒数换成天数
				float diffDay = (milisecSchedule - milisecNow)/(1000f*60*60*24) + 1;
				// Without this check, yesterday at 15:00 gives -0.625, and the int cast truncating
				// toward zero would list it as today.
				if (diffDay < 0){
					continue;
				}
				int intDiffDay =  (int)diffDay;
				//现将对电影院开映时间进行一次过滤，看该开映时间是否为当前时间，如果不是，就不再将此电影添加到相应的列表了
				if (intDiffDay == currentDay){
					currentDayValid = true;
					break;
				}

			}
			//如果是当天
			if (currentDayValid == true){
				currentDayMSList.add(ms);
			}
		}
	}

 

	/**
	 * Rows are laid out as 0 for the cinema header, 1 for the day tabs, then one row per movie.
	 * The count is 2 plus the movies, or 3 when the list is empty (one no-data row), or 2 when
	 * myData is null.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;
		private List<MovieSchedule> myData = null;


		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public MyAdapter(Context context, List<MovieSchedule> myData) {
			mInflater = LayoutInflater.from(context);
			this.myData = myData;
		}

		public void setDataList(List<MovieSchedule> myData) {
			this.myData = myData;
		}

		@Override
		public int getCount() {

			int count = 2;
			if (myData != null) {
				if (myData.size() > 0)
					count = count + myData.size();
				else
					count = count + 1;
			}

			return count;
		}

		@Override
		public Object getItem(int position) {

			return myData.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {


			
			// The header is reused only as the cached cinemaDescTitleListItem itself. Any other
			// view causes a fresh inflate and bind, so an unchanged header is not rebuilt on
			// scroll.
			if (position == 0) {
				if (convertView == null || convertView != cinemaDescTitleListItem) {
					cinemaDescTitleListItem = mInflater.inflate(R.layout.cinemadesc_title_list_item, null);
					showCinemaDescTitleView();
					cinemaDescTitleListItem.setTag("0");
					convertView = cinemaDescTitleListItem;
				}
			} else if (position == 1) {
				// Tagged views (header "0", movie rows holding a schedule, no-data "2") are not
				// reused here; only untagged tab rows are.
				if (convertView == null || convertView.getTag() != null) {
					convertView = mInflater.inflate(R.layout.movietitle, null);

				}

				showMovieTitleView(convertView);
			}

			else {

				// The header and price items are never recycled into movie rows. A recycled view
				// without a timeList is replaced, and an existing time list is emptied before
				// rebinding.
				if (convertView == null
						|| convertView == cinemaDescTitleListItem
						|| convertView == cinemaMoviePriceListItem) {
					convertView = mInflater.inflate(
							R.layout.cinemadesc_list_item, null);

				} else {
					LinearLayout timeList = (LinearLayout) convertView
							.findViewById(R.id.timeList);
					if (timeList == null) {
						convertView = mInflater.inflate(
								R.layout.cinemadesc_list_item, null);

					} else {
						if (timeList.getChildCount() > 0) {
							timeList.removeAllViews();
						}
					}
				}

				// Subtracting 2 maps the list position to the movie index, so position 2 shows the
				// first movie.
				if (myData.size() > 0)

					showListItemView(convertView, position - 2, myData);
				else{

					convertView.setTag("2");
					showNoDataListItemView(convertView);
				}

			}

			return convertView;
		}
	}
}
