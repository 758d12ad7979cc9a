/*
 * Shows one movie deal for a cinema. The CinemaDesc and Product come from the launching intent's
 * extras and fill the title, name, distance, highlights and a price row. A Timer ticks every
 * second on a background thread and posts message 0 to timeHandler, which redraws the countdown on
 * the UI thread. A location arrives either as message 125 from ApsGetLocation or through
 * onLocationChanged; the first accepted fix is kept in geoLatitude/geoLongitude and used to
 * rewrite the distance text. Location lookup starts in onResume and stops in onPause, and the
 * timer is cancelled in onDestroy.
 */
package www.manzuo.com;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import www.manzuo.com.mine.domain.ApsLocation;
import www.manzuo.com.mine.domain.CinemaDesc;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.thread.ApsGetLocation;

public class MovieDealActivity extends AutoActivity implements LocationListener {
	private CinemaDesc cinemaDesc = null;
	private Product product = null;
	private TextView highlights = null;
	private TextView cinemaName = null;
	private TextView buyButton = null;

	private ImageView backLayout = null;
	private Timer timer = null;
	private TimerTask timerTask = null;

	private ApsGetLocation apsGetLocation;
	/**
	 * Set by the first accepted fix. Later fixes still go to ManzuoApp but leave the stored
	 * coordinates and the distance text unchanged.
	 */
	private boolean locationFlag = false;
	/**
	 * A value of 0.0 means no fix yet; getCinemaDistance treats either coordinate being zero as no
	 * location.
	 */
	private double geoLatitude = 0.0;
	private double geoLongitude = 0.0;
	private TextView cinemaDistance = null;

	// handler
	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Delayed timer messages can still be queued after the activity is destroyed, so they
			// are dropped here and no views are touched.
			if (isDestroyed()) {
				return;
			}
			switch (msg.what) {
			case 0:
				onTimerStarting();
				break;

			default:
				break;
			}
		}
	};

	private Handler apsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 125: {
				// The reference is cleared so that the next enableMyLocation call builds a fresh
				// ApsGetLocation instead of restarting this one.
				apsGetLocation = null;
				ApsLocation apsLocation = (ApsLocation) msg.obj;
				if ((cinemaDesc != null) && (apsLocation != null)) {
					ManzuoApp.app.onGpsLocation(apsLocation.getLatitude(),
							apsLocation.getLongitude());
					if (!locationFlag) {
						geoLatitude = apsLocation.getLatitude();
						geoLongitude = apsLocation.getLongitude();
						locationFlag = true;
						if (null != cinemaDistance) {
							cinemaDistance.setText(
									getCinemaDistance(cinemaDesc.getGeo()));
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moviedeal);

		// Without extras both fields stay null.
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			cinemaDesc = (CinemaDesc) bundle.getSerializable("CinemaDesc");
			product = (Product) bundle.getSerializable("Product");
		}
		creatView();
	}

	private void creatView() {
		backLayout = (ImageView) findViewById(R.id.back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				MovieDealActivity.this.finish();
			}
		});
		
		if (null != cinemaDesc) {
			TextView title_textView = (TextView) findViewById(R.id.title_textView);
			title_textView.setText(cinemaDesc.getName());
		}
		
		cinemaName = (TextView)findViewById(R.id.cinemaName);
		cinemaName.setText(cinemaDesc.getName());
		
		cinemaDistance = (TextView)findViewById(R.id.cinemaDistance);
		cinemaDistance.setText(getCinemaDistance(cinemaDesc.getGeo()));
		
		highlights = (TextView)findViewById(R.id.highlights);
		highlights.setText(product.getHighlights());
		
		buyButton = (TextView)findViewById(R.id.buyButton);
		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(MovieDealActivity.this,
						DealActivity.class);
				try {
					Bundle bundle = new Bundle();
					// The key here is "product" in lowercase, which is not the "Product" key read
					// in onCreate.
					bundle.putSerializable("product", product);
					intent.putExtras(bundle);
				} catch (Exception e) {
				}
				startActivity(intent);
			}
		});
		
		creatPriceView();
		beginTimer();
	}
	
	private void creatPriceView() {
		LayoutInflater mInflater = LayoutInflater.from(this);
		LinearLayout priceContent = (LinearLayout) findViewById(R.id.priceContent);
		// The row is inflated without a parent and then attached to priceContent explicitly.
		View cinemaMoviePriceItem = mInflater.inflate(R.layout.cinemamovie_price_item, null);
		TextView name = (TextView)cinemaMoviePriceItem.findViewById(R.id.cinemaMovieName);
		TextView sellPrice = (TextView)cinemaMoviePriceItem.findViewById(R.id.sellingPrice);
		TextView priceOff = (TextView)cinemaMoviePriceItem.findViewById(R.id.priceOff);
		
		name.setText(product.getName());
		sellPrice.setText(String.format("%s 元 ", product.getPrice()));
		priceOff.setText(String.format("%s 元 ", product.getPriceOff()));
		priceContent.addView(cinemaMoviePriceItem);
	}

	/**
	 * Pairs with onResume, so the location lookup runs only while the activity is in the
	 * foreground.
	 */
	public void onPause() {
		disableMyLocation();
		super.onPause();
	}

	public void onResume() {
		enableMyLocation();
		super.onResume();
	}

	protected void onDestroy() {
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}
	
	// timer
	private void beginTimer() {
		// The old timer is cancelled first so that only one tick source posts messages.
		if (null != timer) {
			timer.cancel();
		}
		timer = new Timer();

		timerTask = null;
		timerTask = new TimerTask() {
			public void run() {
				// The first tick fires immediately and later ticks every 1000 ms. Each tick asks
				// for a redraw 500 ms later on the handler's thread.
				timeHandler.sendEmptyMessageDelayed(0, 500);
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	/**
	 * A sold-out product whose getHassub is not "0" shows the over_time text with the close time.
	 * When getHassub is "0", the closed text is shown only if every sub-product is sold out, which
	 * includes an empty list. If any sub-product is still on sale, the code falls through to the
	 * countdown.
	 */
	private void onTimerStarting() {
		TextView timer_textView = (TextView) findViewById(R.id.timer_textView);
		if (null == product) {
			timer_textView.setVisibility(View.INVISIBLE);
			return;
		}
		StringBuffer text = new StringBuffer(30);
		if (product.isSellOut()) {
			boolean isShowTimer = false;
			if (!product.getHassub().equals("0")) {
				timer_textView.setText(text.append(
						getResources().getString(R.string.over_time)).append(
						product.getCloseTime()));
				timer_textView.setVisibility(View.VISIBLE);
				return;
			} else {
				List<Product> subPromotionList = product.getSubProductList();
				int length = subPromotionList.size();
				for (int i = 0; i < length; i++) {
					if (!subPromotionList.get(i).isSellOut()) {
						isShowTimer = true;
						break;
					}
				}
				if (!isShowTimer) {
					timer_textView.setText(text.append(
							getResources().getString(R.string.over_time))
							.append(product.getCloseTime()));
					timer_textView.setVisibility(View.VISIBLE);
					return;
				}
			}
		}

		long endTime = ManzuoApp.stringToTime(product.getEndTime());
		long curTime = ManzuoApp.app.getCurTime();
		// Once the end time has passed, the countdown is hidden and nothing else is shown.
		if (endTime <= curTime) {
			if (timer_textView.getVisibility() == View.VISIBLE) {
				timer_textView.setVisibility(View.INVISIBLE);
			}
		} else {
			// For a gap of 93,784,000 ms, totalSecond is 93784 and remainTime is 1563 minutes.
			// That gives 26 hours, 3 minutes and 4 seconds, which splits into 1 day and 2 hours
			// and displays as 01, 02, 03 and 04.
			long totalSecond = (endTime - curTime) / 1000;
			long remainTime = (endTime - curTime) / (60 * 1000);

			int remainHour = (int) (remainTime / 60);
			int remainMinite = (int) (remainTime % 60);
			int remainSecond = (int) (totalSecond % 60);
			int remainDay = remainHour / 24;
			remainHour = remainHour % 24;

			String hour = String.format("%02d", remainHour);
			String minute = String.format("%02d", remainMinite);
			String second = String.format("%02d", remainSecond);
			// The %02d format only sets a minimum width, so 100 or more days prints with three
			// digits.
			String day = String.format("%02d", remainDay);

			text.append(String.format("%s", day));
			text.append(getResources().getString(R.string.day));
			text.append(String.format("%s", hour));
			text.append(getResources().getString(R.string.hour));
			text.append(String.format("%s", minute));
			text.append(getResources().getString(R.string.minute));
			text.append(String.format("%s", second));
			text.append(getResources().getString(R.string.second));
			timer_textView.setText(text.toString());
			if (timer_textView.getVisibility() != View.VISIBLE) {
				timer_textView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * cinemaGeo is expected as "latitude,longitude". Any other number of parts, or no fix yet,
	 * returns the no_location text. Above 1000 metres the km format gets metres/1000 as a double,
	 * so 2500 m is passed as 2.5. Otherwise the m format gets the truncated int, so 850.7 m
	 * becomes 850.
	 */
	private String getCinemaDistance(String cinemaGeo) {
		String[] geoArray = cinemaGeo.split(",");
		String distance = "";
		if (geoArray.length == 2) {
			double cinemaLatitude = Double.parseDouble(geoArray[0]);
			double cinemaLongitude = Double.parseDouble(geoArray[1]);
			if (geoLatitude !=0 && geoLongitude != 0) {
				distance = getText(R.string.distance_tag).toString();

				double metres = ManzuoApp.getDistance(cinemaLatitude,
						cinemaLongitude, geoLatitude, geoLongitude);
				if (metres > 1000) {
					distance += String
							.format(getText(R.string.distance_km_mode_format)
									.toString(), metres / 1000);
				} else {
					distance += String
							.format(getText(R.string.distance_m_mode_format)
									.toString(), (int) metres);
				}
				return distance;
			}
		}
		distance = getText(R.string.no_location).toString();
		return distance;
	}
	
	/**
	 * This always returns true. An existing ApsGetLocation is reused, and a new one is built only
	 * after disableMyLocation or a delivered result has cleared the field.
	 */
	public boolean enableMyLocation() {
		boolean bSuccess = true;
		if (null == apsGetLocation) {
			apsGetLocation = new ApsGetLocation(apsHandler,
					apsHandler.obtainMessage(), 2, this);
		}
		apsGetLocation.start();
		return bSuccess;
	}

	public void disableMyLocation() {
		if (null != apsGetLocation) {
			// The lookup is stopped and the reference dropped, so the next onResume creates a new
			// one.
			apsGetLocation.stopGps();
			apsGetLocation = null;
		}
	}

	/**
	 * Follows the same path as message 125 on apsHandler, but also rejects a fix with a zero
	 * latitude or longitude.
	 */
	public void onLocationChanged(Location location) {
		if (cinemaDesc != null && location != null
				&& location.getLatitude() != 0
				&& location.getLongitude() != 0 ) {
			ManzuoApp.app.onGpsLocation(location.getLatitude(),
					location.getLongitude());
			if (!locationFlag) {
				geoLatitude = location.getLatitude();
				geoLongitude = location.getLongitude();
				locationFlag = true;
				if (null != cinemaDistance) {
					cinemaDistance.setText(getCinemaDistance(cinemaDesc.getGeo()));
				}
			}
		}
	}

	/**
	 * These empty bodies only satisfy the LocationListener interface; provider changes are
	 * ignored.
	 */
	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
