/*
 * Shows the cinemas screening one movie, as a list with two header rows followed by cinemas sorted
 * by distance from the user and filtered to the selected day. onCreate finds the movie through the
 * "mid" extra. It then takes one of three paths: load the cinema data from the local copy on a
 * worker thread, download it on a worker thread, or build the list straight away. Worker threads
 * report back through myHandler with delayed messages, and the handler rebuilds the list on the UI
 * thread. A location fix delivered to apsHandler, or a tap on a date tab, also rebuilds the list
 * from the shared fields geoLatitude, geoLongitude and currentDay.
 */
package www.manzuo.com;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import www.manzuo.com.mine.domain.ApsLocation;
import www.manzuo.com.mine.domain.CinemaDesc;
import www.manzuo.com.mine.domain.CinemaProduct;
import www.manzuo.com.mine.domain.MovieCinema;
import www.manzuo.com.mine.domain.MovieDesc;
import www.manzuo.com.mine.domain.MovieSchedule;
import www.manzuo.com.mine.domain.MovieScheduleInfo;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.parser.XML2MovieCinema;
import www.manzuo.com.mine.thread.ApsGetLocation;
import www.manzuo.com.mine.utils.ComparatorInfoByDistance;
import www.manzuo.com.mine.widget.BuyProgressDialog;
import www.manzuo.com.mine.widget.MovieScheduleLinearLayout;

public class MovieShowActivity extends AutoActivity {
	
	/**
	 * Message codes for myHandler; in this activity the handler acts on MSG_CHANGE_DATA,
	 * MSG_LOAD_CHANNEL_LOCALDATA and MSG_DOWN_CINEMA_DESC, plus RESETMOVIESHOW.
	 */
	public static final int MSG_CHANGE_DATA 					= 1;
	public static final int MSG_LOAD_PROMOTION_TYPE_DATA 		= 2;
	public static final int MSG_SPECIAL_CHANNEL_CHANGE_DATA 	= 3;
	public static final int MSG_TIMER 							= 4;
	public static final int MSG_LOAD_SPECIAL_CHANNEL_LOCALDATA 	= 5;
	public static final int MSG_LOAD_CHANNEL_LOCALDATA 			= 6;
	public static final int MSG_INIT_FINISHED 					= 7;
	public static final int MSG_DOWN_CINEMA_DESC				= 8;
	
	/**
	 * Handled by myHandler by rebuilding the list, without hiding the load view.
	 */
	protected static final int RESETMOVIESHOW = 521;
	
	private BuyProgressDialog progressDialog 	= null;			// 等待框
	/**
	 * Read only in the handler's -65535 branch, which dismisses the dialog once more than 10000 ms
	 * have passed since this tick.
	 */
	private long	progressStartTick 			= 0;
	private ImageView backLayout 				= null;			// 返回按钮
	private Toast toast 						= null;
	private MovieDesc movieDesc					= null;	
	private TextView movieName					= null;
	private TextView movieType					= null;
	private TextView movieGrade					= null;
	private ListView movieShowList				= null;
	private ApsGetLocation  apsGetLocation = null;
	/**
	 * Set by the first location fix, so later fixes update the app but no longer move the sort
	 * origin or rebuild the list.
	 */
	private boolean locationFlag = false;
	private double 	geoLatitude = 0.0;				// 纬度			
	private double	geoLongitude = 0.0;				// 经度
	private LinearLayout loadLinearLayout = null;
	/**
	 * Index of the selected date tab: 0 today, 1 tomorrow, 2 the day after; it drives both the tab
	 * highlight and the day filter.
	 */
	private int currentDay = 0;
	/**
	 * Created once in onCreate and given the current user coordinates before each sort.
	 */
	private ComparatorInfoByDistance<MovieCinema> cibd;
	
	@Override
	protected void onDestroy() {
		// Cancels any toast still showing so it does not outlive the screen.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Stops location updates while the screen is hidden; onResume starts a fresh request.
		disableMyLocation();
		super.onPause();
	}
	
	@Override
	public void onResume() {
	    enableMyLocation();
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
					
		// 不显示标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.movie_show );
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);				
		
		// 设置返回按钮
		backLayout = (ImageView)this.findViewById( R.id.back );
		backLayout.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                    	MovieShowActivity.this.finish();                                      
                    }
                }
                );

		movieShowList = (ListView)findViewById(R.id.movie_show_list);
		
		loadLinearLayout 	= (LinearLayout)findViewById(R.id.loadLinearLayout);
		loadLinearLayout.setVisibility(View.GONE);
		loadImageView		= (ImageView)findViewById(R.id.loadimageview);
		
		// Without a "mid" extra, or when the app has no MovieDesc for it, movieDesc stays null and
		// nothing is loaded or shown.
		Bundle bundle = this.getIntent().getExtras();
    	if (bundle != null) {
    		String mid = bundle.getString("mid");
    		movieDesc = ManzuoApp.app.getMovieDesc(mid);
    	}
    			
		// Starts from the app's stored user location, so distances can show before this screen
		// gets its own fix.
		geoLatitude 	= ManzuoApp.app.userLocation.getLatitude();
		geoLongitude 	= ManzuoApp.app.userLocation.getLongitude();
		cibd = new ComparatorInfoByDistance<MovieCinema>();
		if (movieDesc != null) {	
			// When nothing is in memory for this movie, the local copy is read first; the handler
			// then decides whether a download is also needed.
			if (needLoadCacheData()) {
				showProgressDialog();
				new GetDataFromLocalThread().start();
			}else if (needDownloadData()) {
				showProgressDialog();
				new DownDataThread().start();
			}else{
				// Data is already in memory and no refresh is due, so the list is built at once
				// without a load view.
				resetMovieShow();
			}
		}
	}
			
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
			case 0:
				hideLoadView();	
				break;
		}
	}
	
	/**
	 * Rebuilds the whole list: two empty MovieCinema placeholders fill positions 0 and 1, which
	 * the adapter draws as the movie info row and the date tab row. They are followed by the
	 * cinemas with a showing on currentDay. With no data the list holds only the two placeholders,
	 * and the adapter then shows a "no cinema" row.
	 */
	private void resetMovieShow() {			
		if (movieDesc != null) {
			List<MovieCinema> movieCinemaList= new ArrayList<MovieCinema>();
			movieCinemaList.add((new MovieCinema()));
			movieCinemaList.add((new MovieCinema()));
			XML2MovieCinema xml2MovieCinema = ManzuoApp.app.getMovieCinema(movieDesc.getMid());
			if (xml2MovieCinema != null && xml2MovieCinema.getSize() != 0) {
				List<MovieCinema> mcList = xml2MovieCinema.getMovieCinemas();
				//sort according to distance between cinema and user	
				cibd.setParams(geoLatitude, geoLongitude);
				Collections.sort(mcList, cibd);
					
				//construt list with accoreding to current day
				List<MovieCinema> currentDayMCList= new ArrayList<MovieCinema>();
				// Filtering after sorting keeps the distance order in the filtered list.
				MakeCurrentDayMovieCinemaList(currentDayMCList, mcList);
				movieCinemaList.addAll(currentDayMCList);
			}
			resetMovieShowList (movieCinemaList);
		}
	}
	
	/**
	 * A new adapter is set on every rebuild, which also redraws the header rows, for example the
	 * date tab highlight after currentDay changes.
	 */
	private void resetMovieShowList (List<MovieCinema> movieCinemaList) {
		MovieShowAdapter adapter = new MovieShowAdapter(this);
		movieShowList.setAdapter(adapter);
		adapter.setDataList(movieCinemaList);
		adapter.notifyDataSetChanged();		
	}
	
	private void showMovieMiniInfoView(View convertView, final int position, List<MovieCinema> myData) {
		movieName 		= (TextView)convertView.findViewById(R.id.movie_name);		
		movieType 		= (TextView)convertView.findViewById(R.id.type);
		movieGrade		= (TextView)convertView.findViewById(R.id.movie_grade);
		if (movieDesc != null) {
			movieName.setText(movieDesc.getName());
			movieType.setText(movieDesc.getType());
			movieGrade.setText(movieDesc.getGrade());
		}
	}
	
	private void showMovieCinemaListItemView(View convertView, final int position, List<MovieCinema> myData) {
		// Rows at position 2 and above map directly to list entries, because the two placeholders
		// occupy indices 0 and 1.
		MovieCinema movieCinema	= myData.get(position);		
		TextView cinemaName = (TextView)convertView.findViewById(R.id.cinema_name);
		cinemaName.setText(movieCinema.getName());
		
		List<CinemaProduct> cinemaProductList = movieCinema.getProduct();
		if (cinemaProductList != null) {
			// Only the first product of a cinema is priced and bought from this row; a non-null
			// list is assumed to hold at least one product.
			CinemaProduct product = cinemaProductList.get(0);
			//set manzuo ticket price
			TextView priceManzuo = (TextView)convertView.findViewById(R.id.manzuo_ticket_price);
			priceManzuo.setText(getText(R.string.money_tag)+product.getPriceOff());
			priceManzuo.getPaint().setFakeBoldText(true); // 加粗
			//set raw price
			TextView priceRaw = (TextView)convertView.findViewById(R.id.ticket_price);
			String priceRawText = getText(R.string.ticket_price_tag)+product.getPrice()+getText(R.string.money_unit);
			// The whole raw-price text is grayed, but the strikethrough runs only from offset 5 to
			// the end.
			SpannableStringBuilder ss = new SpannableStringBuilder(priceRawText);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xff999999);
			ss.setSpan(colorSpan, 0, priceRawText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new StrikethroughSpan(), 5, priceRawText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			priceRaw.setText(ss);
			//set distance between user and cinema
			TextView cinemaDistance = (TextView)convertView.findViewById(R.id.cinema_distance);
			cinemaDistance.setTextColor(0xff888888);
			cinemaDistance.setText(getCinemaDistanceText(movieCinema.getGeo()));
			
			TextView buyTextView = (TextView)convertView.findViewById(R.id.buyTextView);
			// The tag carries the cinema to the click listener, which is shared across recycled
			// rows, so the click always acts on the row's current cinema.
			buyTextView.setTag(movieCinema);
			buyTextView.setOnClickListener(
	                new OnClickListener() {
	                    public void onClick(View v) {
	                    	MovieCinema cinema = (MovieCinema)v.getTag();
	                    	CinemaProduct cp = cinema.getProduct().get(0);
	                    	CinemaDesc cd = ManzuoApp.app.getCinemaDesc(cinema.getCid());
	                    	// If the cached cinema description already holds this product, it
	                    	// opens at once. Otherwise the description is downloaded, and the
	                    	// MSG_DOWN_CINEMA_DESC handler opens that description's first product
	                    	// or shows a toast.
	                    	if (cd != null && cd.getProducts() != null && cd.getProducts().getProduct(cp.getId()) != null) {
	                    		showProduct(cd.getProducts().getProduct(cp.getId()));
	                    	}else{
	                    		showLoadView();
	                    		new DownCinemaDescThread(cinema.getCid()).start();
	                    	}                 	                    		                    	
	                    }
	                }
	                );
		}else{
			// A recycled row may still show the previous cinema's product, so its fields are cleared.
			((TextView)convertView.findViewById(R.id.manzuo_ticket_price)).setText("");
			((TextView)convertView.findViewById(R.id.ticket_price)).setText("");
			((TextView)convertView.findViewById(R.id.cinema_distance)).setText("");
			TextView buyTextView = (TextView)convertView.findViewById(R.id.buyTextView);
			buyTextView.setTag(null);
			buyTextView.setOnClickListener(null);
			buyTextView.setClickable(false);
		}
		
		//set the movie schedule
		List<MovieSchedule> scheduleList = movieCinema.getSchedules();
		// Only the first schedule entry is drawn, for the selected day.
		if (scheduleList != null && scheduleList.size() >= 1){
			MovieSchedule schedule = scheduleList.get(0);	 
			if (schedule != null && schedule.getSchedules() != null) {
				MovieScheduleLinearLayout scheduleLayout = (MovieScheduleLinearLayout)convertView.findViewById(R.id.schedule_layout);
				scheduleLayout.ShowMovieSchedule(schedule, currentDay);
			}
		}
		
		// The row's tag was set to its MovieCinema in getView, so a row tap opens that cinema's
		// description.
		convertView.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                    	showCinemaDesc((MovieCinema)v.getTag());                    	                   	                    
                    }
                }
                );
	}
	
	/**
	 * Shows the shared load view; progressDialog stays null here, so the handler's dismiss steps
	 * find nothing to close.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			showLoadView();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids 0, 1 and 2 match the items added in onCreateOptionsMenu.
		switch (item.getItemId()) {
			case 0:
				ManzuoApp.app.closeChildActivity();
				break;
			case 1:	
				// ACTION_DIAL only opens the dialer with the service number filled in; the user
				// still places the call.
				Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+ManzuoApp.app.SERVICE_PHONE_NUMBER));
				startActivity(callIntent);					
				break;
			case 2:
				Intent intent = new Intent(this, MoreActivity.class);            	
				startActivity(intent);
				break;
		}
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.back_main).setIcon(R.drawable.main);
		menu.add(0, 1, 0, R.string.service).setIcon(R.drawable.service);
		menu.add(0, 2, 0, R.string.setting).setIcon(R.drawable.setting_img);		
		return true;
	}
	
	/**
	 * True when the app holds no parsed cinema data for this movie, or an empty set.
	 */
	private boolean needLoadCacheData() {
		XML2MovieCinema xml2MovieCinema = ManzuoApp.app.getMovieCinema(movieDesc.getMid());
		return  xml2MovieCinema == null || xml2MovieCinema.getSize() == 0;
	}
	
	/**
	 * Returns false without checking the URL when the app reports no valid user city; otherwise
	 * the answer comes from the app's refresh check for this movie's cinema URL.
	 */
	private boolean needDownloadData () {
		boolean ret = false;
		
		if (!ManzuoApp.app.checkUserCity()) {
			return ret;
		}
		
		String url = ManzuoApp.app.getMovieCinemaUrl(ManzuoApp.app.userInfo.getCity().getCode(), movieDesc.getMid());
		ret = ManzuoApp.app.refreshCompareTime(url);
		
		return ret;
	}
	
	/**
	 * Runs on DownDataThread and repeats the refresh check before downloading, so a check that
	 * turns false in the meantime skips the download.
	 */
	private void downloadData () {
		String url = ManzuoApp.app.getMovieCinemaUrl(ManzuoApp.app.userInfo.getCity().getCode(), movieDesc.getMid());
		if (ManzuoApp.app.refreshCompareTime(url)) {
			ManzuoApp.app.downMovieCinema(movieDesc.getMid());
		}
	}
	
	/**
	 * Reads the local data off the UI thread, then sends MSG_LOAD_CHANNEL_LOCALDATA to the handler
	 * 500 ms later.
	 */
	class GetDataFromLocalThread extends Thread { 	
		public GetDataFromLocalThread(){}
		
		@Override  
	    public void run() {
			ManzuoApp.app.loadMovieCinema(movieDesc.getMid());
			
			Message msg = new Message();
			msg.what = MSG_LOAD_CHANNEL_LOCALDATA;
			msg.obj = null;
			myHandler.sendMessageDelayed(msg, 500);			
	    }
	}
	
	/**
	 * Downloads off the UI thread, then posts MSG_CHANGE_DATA 500 ms later for the handler to
	 * rebuild the list.
	 */
	class DownDataThread extends Thread{	
		public DownDataThread(){}
		
		@Override  
	    public void run() {
			downloadData();
			myHandler.sendEmptyMessageDelayed(MSG_CHANGE_DATA, 500);
	    }
	}
	
	/**
	 * Created during activity construction on the UI thread, so all worker-thread messages are
	 * handled on the UI thread, where views can be touched.
	 */
	public Handler myHandler = new Handler() {  
        public void handleMessage(Message msg) {  
        	// -65535 is a progress timeout tick that only closes the dialog; every other message
        	// closes it at once.
        	if(msg.what == -65535){				// progress
        		if( (SystemClock.elapsedRealtime() - progressStartTick) > 10000 && progressDialog != null)
        		{
        			progressDialog.dismiss();
        			progressDialog = null;
        		}    		  				    		
        	}else{
        		if(progressDialog != null) {
        			progressDialog.dismiss();
        			progressDialog = null;
        		}
        		
            	// Messages can arrive after the activity is destroyed, because of the 500 ms
            	// delays; returning here keeps them from touching views.
            	if( isDestroyed() )
            	{
            		return;
            	}
            	
    			switch(msg.what) {
    				case MSG_CHANGE_DATA:
    					hideLoadView();
    					resetMovieShow();

    					XML2MovieCinema xml2MovieCinema = ManzuoApp.app.getMovieCinema(movieDesc.getMid());
    		
    					// The "no network" toast shows only when the download left the list empty
    					// and the network is unavailable.
    					if ( (xml2MovieCinema == null || xml2MovieCinema.getSize() == 0) && 
    							!ManzuoApp.app.isNetWorkAvailable()) {
    						String errorMsg = getString(R.string.no_net);
            				toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
            				toast.show();
    					}
    					
    					break;

    				// The local data has been read; it is either refreshed by a download, leaving
    				// the load view up until MSG_CHANGE_DATA, or shown now.
    				case MSG_LOAD_CHANNEL_LOCALDATA:
    					if (needDownloadData()) {
    						new DownDataThread().start();
    					}else{
    						hideLoadView();
    						resetMovieShow();				
    					}					
    					break;
    					
    				// msg.obj holds the cinema id passed by DownCinemaDescThread.
    				case MSG_DOWN_CINEMA_DESC:
    					String cid = (String)msg.obj;
    					CinemaDesc cd = ManzuoApp.app.getCinemaDesc(cid);
    					if (cd != null && cd.getProducts() != null 
    							&& cd.getProducts().getProducts() != null 
    							&& cd.getProducts().getProducts().size() > 0) {
    						// Opens the first product of the downloaded description, not
    						// necessarily the one tied to the tapped row.
    						showProduct(cd.getProducts().getProducts().get(0));
    					}else{
    						String errorMsg = getString(R.string.no_movie_cinema_product);
            				toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
            				toast.show();
    					}
    					break;
    					
    				case RESETMOVIESHOW:
    					resetMovieShow();
    					break;
    			}	
        	}
        }
	};	
	
	/**
	 * Position 0 is the movie info row, position 1 the date tabs, and later positions are cinemas;
	 * when only the two headers exist, getCount reports 3 so a "no cinema" row appears.
	 */
	public class MovieShowAdapter extends BaseAdapter {
		private LayoutInflater  mInflater = null;
		private List<MovieCinema> myData = null;
		private MovieShowActivity mContext = null;
		
		public MovieShowAdapter(MovieShowActivity context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		public MovieShowAdapter(MovieShowActivity context, List<MovieCinema> data) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			this.myData = data;
		}
		
		public void setDataList(List<MovieCinema> data) {
			this.myData = data;
		}
		
		public int getCount() {
			int count = 0;

			if (myData != null) {
				count = myData.size();
			}
			
			// 只有两个头部项时, 多留一行显示无影院提示
			if (count == 2) {	
				count = 3;
			}
			return count;
		}
		
		public Object getItem(int arg0) {
			return myData.get(arg0);
		}
	
		public long getItemId(int arg0) {
			return arg0;
		}
	
		/**
		 * Header rows are inflated fresh on every call and are never recycled into cinema rows.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			
			if (position == 0) {
				convertView = mInflater.inflate(R.layout.movie_mini_info_item, null);
				showMovieMiniInfoView(convertView, position, myData);
				view = convertView;
			}else if(position == 1){
				convertView = mInflater.inflate(R.layout.movietitle, null);
				showMovieTitleView(convertView);
				view = convertView;
			}else if(myData.size() > 2){	
				// A convertView without a tag is a header or the no-data TextView, so a cinema-row
				// layout is inflated instead of reusing it.
				if (convertView == null || convertView.getTag() == null){				
					convertView = mInflater.inflate(R.layout.movie_show_list_item, null);
				}else{
					// A recycled cinema row still holds the previous cinema's schedule views;
					// clearing them stops schedules from piling up.
					LinearLayout scheduleLayout = (LinearLayout)convertView.findViewById(R.id.schedule_layout);
					scheduleLayout.removeAllViews();
				}
				convertView.setTag(myData.get(position));
				showMovieCinemaListItemView(convertView, position, myData);					
				view = convertView;
			}else {//when no telecine, show the textView
				TextView noData = new TextView(MovieShowActivity.this);
				noData.setText(MovieShowActivity.this.getResources().getText(R.string.noTelecine));			  	   			
				noData.setTextColor(MovieShowActivity.this.getResources().getColor(R.color.gray));
		        noData.setTextSize(16);
		        noData.setGravity(Gravity.CENTER);
		        int padding_top = 8;
		        // Converts 8 dp to pixels for this screen's density.
		        padding_top = (int) TypedValue.applyDimension(
		                 TypedValue.COMPLEX_UNIT_DIP, padding_top, MovieShowActivity.this.getResources().getDisplayMetrics());
		        noData.setPadding(0, padding_top, 0 ,0);
		        view = noData;
			}		
			return view;
		}		
	}
	
	/**
	 * Always returns true; an existing ApsGetLocation is reused, otherwise a new one is built that
	 * reports to apsHandler.
	 */
	public boolean enableMyLocation() {
	    boolean result = true;
	    
		if(this.apsGetLocation == null) {
			this.apsGetLocation = new ApsGetLocation(apsHandler, apsHandler.obtainMessage(), 1, this);
		}
		
	    this.apsGetLocation.start();
	    return result;
	}
	
	/**
	 * Stops the GPS request and drops the reference, so the next enableMyLocation builds a new
	 * one.
	 */
	public void disableMyLocation() {
		if (this.apsGetLocation != null) {
			this.apsGetLocation.stopGps();
	    	this.apsGetLocation = null;
		}
	}
	
	private Handler apsHandler = new Handler() {  
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 125:		// GPS location result
					// The request is finished; clearing the reference makes onResume build a new
					// request next time.
					apsGetLocation = null;
					
					ApsLocation apsLocation = (ApsLocation)msg.obj;	
					if(apsLocation != null){
						ManzuoApp.app.onGpsLocation(apsLocation.getLatitude(), apsLocation.getLongitude());
						
						// Only the first fix moves the sort origin and rebuilds the list, so later
						// fixes do not reorder rows the user is reading.
						if( !locationFlag) {						
							geoLatitude 	= apsLocation.getLatitude();
							geoLongitude 	= apsLocation.getLongitude();
							locationFlag = true;
														
							resetMovieShow();
						}
					}
				break;
			}
		}	
	};
	
	/**
	 * Returns the "no location" text unless the geo string splits into exactly two numbers and the
	 * user coordinates are non-zero.
	 */
	private String getCinemaDistanceText(String cinemaGeo) {
		String distanceText = getText(R.string.no_location).toString();
		
		// The cinema geo is expected as "latitude,longitude"; any other number of commas falls
		// back to "no location".
		String[] geoArray = cinemaGeo.split(",");
		if (geoArray.length == 2) {
			double cinemaLatitude 	= Double.parseDouble(geoArray[0]);
			double cinemaLongitude 	= Double.parseDouble(geoArray[1]);
			if (geoLatitude != 0.0 && geoLongitude != 0.0) {	
				String distanceTag = getText(R.string.distance_tag).toString();
				double distance = ManzuoApp.getDistance(cinemaLatitude, cinemaLongitude, geoLatitude, geoLongitude);
				// The distance is treated as meters: 2500 becomes 2.5 with the km format, and 800
				// stays 800, truncated to int, with the meter format.
				if (distance > 1000) {
					distanceText = distanceTag + String.format(getText(R.string.distance_km_mode_format).toString(), distance/1000);
				}else{
					distanceText = distanceTag + String.format(getText(R.string.distance_m_mode_format).toString(), (int)distance);
				}			
			}
		}
	
		return distanceText;
	}
	
	private void showCinemaDesc (MovieCinema mc) {
		if (mc != null) {
			Intent intent = new Intent(this, CinemaDescActivity.class);
			intent.putExtra("cid", mc.getCid());
			startActivity(intent);	
		}
	}
	
	/**
	 * The local load layout becomes visible before the base class builds its load view.
	 */
	@Override
	public void creatLoadView() {
		loadLinearLayout.setVisibility(View.VISIBLE);
		super.creatLoadView();
	}
	
	public void hideLoadView(){
		super.hideLoadView();
		loadLinearLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Fills the date tabs for today, +1 and +2 days, each 86,400,000 ms apart, and highlights the
	 * tab at currentDay. A tab tap sets currentDay and rebuilds the list, which redraws this row
	 * with the new highlight.
	 */
	private void showMovieTitleView(View convertView){
		TextView textView = (TextView)convertView.findViewById(R.id.city_title);
		textView.setText(getText(R.string.movie_show_info));
		LinearLayout todayLinearLayout = (LinearLayout)convertView.findViewById(R.id.todayLinearLayout);	
		LinearLayout tomorrowLinearLayout = (LinearLayout)convertView.findViewById(R.id.tomorrowLinearLayout);
		LinearLayout afterTomorrowLinearLayout = (LinearLayout)convertView.findViewById(R.id.afterTomorrowLinearLayout);
		TextView todayView = (TextView)convertView.findViewById(R.id.today);
		TextView tomorrowView = (TextView)convertView.findViewById(R.id.tomorrow);
		TextView afterTomorrowView = (TextView)convertView.findViewById(R.id.afterTomorrow);
		TextView todayNumberView = (TextView)convertView.findViewById(R.id.todayNumber);
		TextView tomorrowNumberView = (TextView)convertView.findViewById(R.id.tomorrowNumber);
		TextView afterTomorrowNumberView = (TextView)convertView.findViewById(R.id.afterTomorrowNumber);
		long today = System.currentTimeMillis();
		long tomorrow = System.currentTimeMillis() + 1000 * 24 * 60 * 60;
		long afterTomorrow = System.currentTimeMillis() + 1000 * 24 * 60 * 60 + 1000 * 24 * 60 * 60;
		
		todayNumberView.setText("  " + ManzuoApp.timeToMonthAndDayString(today));
		tomorrowNumberView.setText("  " + ManzuoApp.timeToMonthAndDayString(tomorrow));
		afterTomorrowNumberView.setText("  " + ManzuoApp.timeToMonthAndDayString(afterTomorrow));
		
		int textColorSel 	= 0xFF1C94E6;
		int numberColorSel 	= 0xFF1C94E6;
		int textColor 		= 0xFF999999;
		int numberColor 	= 0xFF999999;
		
		switch (currentDay) {
		case 0:
			todayView.setTextColor(textColorSel);
			tomorrowView.setTextColor(textColor);
			afterTomorrowView.setTextColor(textColor);
			todayNumberView.setTextColor(numberColorSel);
			tomorrowNumberView.setTextColor(numberColor);
			afterTomorrowNumberView.setTextColor(numberColor);
			todayLinearLayout.setBackgroundResource(R.drawable.tab_bg_sel);
			tomorrowLinearLayout.setBackgroundResource(R.drawable.tab_bg);
			afterTomorrowLinearLayout.setBackgroundResource(R.drawable.tab_bg);
			break;
		case 1:
			todayView.setTextColor(textColor);
			tomorrowView.setTextColor(textColorSel);
			afterTomorrowView.setTextColor(textColor);
			todayNumberView.setTextColor(numberColor);
			tomorrowNumberView.setTextColor(numberColorSel);
			afterTomorrowNumberView.setTextColor(numberColor);
			todayLinearLayout.setBackgroundResource(R.drawable.tab_bg);
			tomorrowLinearLayout.setBackgroundResource(R.drawable.tab_bg_sel);
			afterTomorrowLinearLayout.setBackgroundResource(R.drawable.tab_bg);
			break;
		case 2:
			todayView.setTextColor(textColor);
			tomorrowView.setTextColor(textColor);
			afterTomorrowView.setTextColor(textColorSel);
			todayNumberView.setTextColor(numberColor);
			tomorrowNumberView.setTextColor(numberColor);
			afterTomorrowNumberView.setTextColor(numberColorSel);
			todayLinearLayout.setBackgroundResource(R.drawable.tab_bg);
			tomorrowLinearLayout.setBackgroundResource(R.drawable.tab_bg);
			afterTomorrowLinearLayout.setBackgroundResource(R.drawable.tab_bg_sel);
			break;			
		}
		
		todayLinearLayout.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                    	currentDay = 0;
                    	resetMovieShow();
                    }
                }
                );
		
		tomorrowLinearLayout.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                    	currentDay = 1;
                    	resetMovieShow();
                    }
                }
                );
		
		afterTomorrowLinearLayout.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                    	currentDay = 2;
                    	resetMovieShow();
                    }
                }
                );
	}
	
	/**
	 * Adds to currentDayMCList, in the same order, every cinema that has at least one schedule
	 * date falling on currentDay; the search stops at the first match for each cinema.
	 */
	private void MakeCurrentDayMovieCinemaList(List<MovieCinema> currentDayMCList, List<MovieCinema> mcList){
		  for(MovieCinema mc : mcList){
				List<MovieSchedule> msList = mc.getSchedules();
				boolean currentDayValid = false;
				for (MovieSchedule ms : msList) {
					for (MovieScheduleInfo msi : ms.getSchedules()) {
						String date = msi.getDate();
						SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
						Date dateSchedule;
						try {
							// A date that fails to parse is logged and skipped, so the cinema can
							// still match on its other dates.
							dateSchedule = df.parse(date);
						} catch (ParseException e) {
							e.printStackTrace();
							Log.d("wrong date format", date);
							continue;
						}
						Date dateNow = new Date();
						long milisecSchedule = dateSchedule.getTime();   
						long milisecNow = dateNow.getTime();   						
						
						// The parsed date is midnight, so the +1 turns partial days into day
						// indexes. At 15:00, today's midnight gives -0.625+1=0.375, which becomes
						// 0; tomorrow gives 0.375+1=1.375, which becomes 1; yesterday gives -0.625
						// and is skipped.
						double diffDay = (milisecSchedule - milisecNow)/(float)(1000*60*60*24) + 1;//add the day of now
						if (diffDay<0) continue;
						
						int diffDayRound = (int)diffDay;
						if(diffDayRound == currentDay){
							currentDayValid = true;
							break;
						}
					}
					if(currentDayValid){
						break;
					}
				}
				if(currentDayValid){
					currentDayMCList.add(mc);
				}
			}
	}
	
	/**
	 * Passes the product through the app's curProduct field rather than the intent, then starts
	 * ProductActivity with request code 0, which onActivityResult handles.
	 */
	private void showProduct (Product product) {
		if (product != null) {
			ManzuoApp.app.curProduct = product;
			
			Intent intent = new Intent(this, ProductActivity.class);
			intent.putExtra("type", "recommond");
			startActivityForResult (intent, 0);				
		}
	}
	
	/**
	 * Downloads one cinema's description off the UI thread and sends its id to myHandler 500 ms
	 * later as MSG_DOWN_CINEMA_DESC.
	 */
	class DownCinemaDescThread extends Thread { 
		String downCID = "";
		
		public DownCinemaDescThread(String cid){
			downCID = cid;
		}
		
		@Override  
	    public void run() {
			ManzuoApp.app.downCinemaDesc(downCID);
			
			Message msg = new Message();
			msg.what = MSG_DOWN_CINEMA_DESC;
			msg.obj = downCID;
			myHandler.sendMessageDelayed(msg, 500);
	    }
	}
	
}
