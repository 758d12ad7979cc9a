/*
 * Shows a city picker list and returns the chosen City to the caller through setResult. onCreate
 * builds ciArray, the one list the CityAdapter shows: a GPS header and the located name, a recent
 * header with the fixed hotCity names, then an all-cities header followed by every city name
 * sorted by code. alphaIndexer maps the first letter of each code to the index where that letter's
 * run of cities starts, and the side letter bar uses it to jump. Typing in the search box makes
 * onTextChanged refill the same list, either in the full layout or with fuzzy matches only, and
 * set the adapter flag that tells the letter bar and the GPS update which layout is shown.
 * onResume starts a location thread whose reply updates the GPS row through apsHandler, and
 * onPause stops it.
 */
package www.manzuo.com;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import www.manzuo.com.mine.adapter.CityAdapter;
import www.manzuo.com.mine.domain.ApsLocation;
import www.manzuo.com.mine.domain.City;
import www.manzuo.com.mine.thread.ApsGetLocation;
import www.manzuo.com.mine.widget.MyLetterListView;

/**
 * 城市选择控制
 * */
public class SelectCityActivity extends AutoActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, TextWatcher {
	/**
	 * Name shown in the row at index 1 of the full layout; when none is stored it is the
	 * gps_loading text, and a click on that placeholder row does nothing.
	 */
	public String gpsCityName = ""; // GPS定位显示
	public List<String> recentDataList = null; // 最近浏览
	public List<String> allDataList = null; // all
											// city列表，从ManzuoApp.app.xml2City获取
	private List<String> ciArray = null;
	private ListView listCity = null;
	private MyLetterListView letterListView;
	private CityAdapter cityAdapter = null;
	private EditText edit = null;

	/**
	 * First letter of a city code mapped to the ciArray index of the first city with that letter;
	 * the indices hold only for the full layout built in onCreate.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Letter bubble added straight to the window in initOverlay and removed in onDestroy;
	 * OverlayThread hides it again.
	 */
	private TextView overlay;
	private OverlayThread overlayThread;
	private Handler handler;
	private WindowManager wm;

	/**
	 * Fixed names listed under the recent header each time the full layout is built.
	 */
	String[] hotCity = { "北京", "上海", "广州", "深圳" };

	@Override
	public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	// 回退选择的城市
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only untagged row views are treated as city names; a row whose view carries a tag does
		// nothing on click.
		if (view.getTag() == null) {
			String name = ciArray.get(position);
			if (!getResources().getString(R.string.gps_loading).equals(name)) {
				// A name with no matching City falls back to one with code "all", and a toast
				// tells the user, so a result is still returned and the screen closes.
				City city = ManzuoApp.app.xml2City.getCityFromName(name);
				if (city == null) {
					city = new City();
					city.setCode("all");
					city.setName("全国");
					Toast.makeText(this, R.string.no_group, Toast.LENGTH_LONG).show();
				}
				Intent intent = new Intent();
				intent.putExtra("city", city);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * 文本改变时调用
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The query is read from the field rather than from s and trimmed, so input of spaces
		// alone counts as empty.
		EditText edit = (EditText) findViewById(R.id.select_city_edit);
		String str = edit.getText().toString();
		if (str != null) {
			str = str.trim();
		}
		// An empty query lists every city in the order left by the sort in onCreate; otherwise
		// only the fuzzySearch matches are listed.
		allDataList = new ArrayList<String>();
		if (str.length() == 0) {

			for (int i = 0; i < ManzuoApp.app.xml2City.getSize(); i++) {
				allDataList.add((ManzuoApp.app.xml2City.getCities().get(i)).getName());
			}

		} else {
			List<City> cities;
			cities = ManzuoApp.app.xml2City.fuzzySearch(str);
			if (cities.size() > 0) {
				for (int i = 0; i < cities.size(); i++) {
					allDataList.add(cities.get(i).getName());
				}
			}
		}
		// ciArray is the same list the adapter holds, so it is cleared and refilled in place.
		// Headers, the GPS row and hot cities come back only for an empty query, which keeps index
		// 1 as the GPS row and alphaIndexer positions valid again.
		ciArray.clear();
		boolean flag = str.length() != 0;
		if (!flag) {
			ciArray.add(getResources().getString(R.string.gps_city));
			ciArray.add(gpsCityName);
			recentDataList = new ArrayList<String>();
			for (int i = 0; i < hotCity.length; i++) {
				recentDataList.add(hotCity[i]);
			}
			if (recentDataList != null && recentDataList.size() > 0) {
				ciArray.add(getResources().getString(R.string.recent_city));
				ciArray.addAll(recentDataList);
			}
			ciArray.add(getResources().getString(R.string.all_city));
		}
		ciArray.addAll(allDataList);
		// true means the filtered layout; the letter bar and onGetGSPCityName read it back through
		// getFlag.
		cityAdapter.setFlag(flag);
		cityAdapter.setList(ciArray);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_city);
		// Keeps the keyboard hidden when the window opens and pans the window instead of resizing
		// it when the keyboard shows.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		handler = new Handler();
		this.overlayThread = new OverlayThread();
		// The overlay and its hide task must exist before the letter bar listener below can show
		// and hide them.
		initOverlay();
		edit = (EditText) findViewById(R.id.select_city_edit);
		edit.addTextChangedListener(this);

		listCity = (ListView) findViewById(R.id.city_listview);
		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);

		alphaIndexer = new HashMap<String, Integer>();

		ciArray = new ArrayList<String>();
		cityAdapter = new CityAdapter(SelectCityActivity.this, ciArray);

		// An empty or missing stored name is replaced by the gps_loading text until apsHandler
		// delivers a located name.
		gpsCityName = ManzuoApp.app.userInfo.getGSPCityName();
		if (gpsCityName == null || gpsCityName.length() == 0) {
			gpsCityName = getResources().getString(R.string.gps_loading);
		}

		ciArray.add(getResources().getString(R.string.gps_city));
		ciArray.add(gpsCityName);

		recentDataList = new ArrayList<String>();
		for (int i = 0; i < hotCity.length; i++) {
			recentDataList.add(hotCity[i]);
		}

		if (recentDataList != null && recentDataList.size() > 0) {
			ciArray.add(getResources().getString(R.string.recent_city));
			ciArray.addAll(recentDataList);
		}

		// Sorting by code groups cities by the first letter of their code, which the alphaIndexer
		// loop below needs to find one run per letter.
		Collections.sort(ManzuoApp.app.xml2City.getCities(), new CityInfoComparator());
		allDataList = new ArrayList<String>();
		for (int i = 0; i < ManzuoApp.app.xml2City.getSize(); i++) {
			allDataList.add((ManzuoApp.app.xml2City.getCities().get(i)).getName());
		}
		ciArray.add(getResources().getString(R.string.all_city));
		ciArray.addAll(allDataList);

		cityAdapter.setList(ciArray);

		String all_city = getResources().getString(R.string.all_city);
		// With the GPS header and name, the recent header and four hot cities, the all-city header
		// is at index 7, so m is 8. The first city is always recorded because the previous letter
		// is taken as empty; e.g. codes "aa", "ab", "bj" at 8, 9, 10 give A→8 and B→10.
		int m = ciArray.indexOf(all_city) + 1;
		for (int i = m; i < ciArray.size(); i++) {
			String currentStr = getAlpha(ManzuoApp.app.xml2City.getCityFromName(ciArray.get(i)).getCode());
			String f_aTemp = i - 1 >= m ? getAlpha(ManzuoApp.app.xml2City.getCityFromName(ciArray.get(i - 1)).getCode()) : "";
			if (!(f_aTemp).equals(currentStr)) {
				String name = getAlpha(ManzuoApp.app.xml2City.getCityFromName(ciArray.get(i)).getCode());
				alphaIndexer.put(name, i);
			}
		}

		listCity.setOnItemClickListener(this);

		listCity.setOnItemSelectedListener(this);
		listCity.setDivider(getResources().getDrawable(R.drawable.divideback));
		listCity.setAdapter(cityAdapter);
		String curCityName = ManzuoApp.app.getCityName();
		String title = "";
		// The title is the cur_city text joined with "-" and the current city name, or the
		// select_city_tip text when there is no current city.
		if (curCityName != null && curCityName.length() != 0) {
			title = new StringBuilder(String.valueOf(getResources().getString(R.string.cur_city))).append("-").append(curCityName).toString();
		} else {
			title = getResources().getString(R.string.select_city_tip);
		}
		TextView textView = (TextView) findViewById(R.id.select_city_title);
		textView.setText(title);

		letterListView.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(final String s) {
				int position = 0;
				// "#" jumps to the top in either layout; another letter moves only in the full
				// layout and only when some city code starts with it.
				if (s.equals("#")) {
					listCity.setSelection(position);// 搜索到首个#字符
				} else {
					if (!cityAdapter.getFlag() && alphaIndexer.get(s) != null) {
						position = alphaIndexer.get(s);
						listCity.setSelection(position);// 定位
					}
				}
				overlay.setText(s);
				overlay.setVisibility(View.VISIBLE);
				// Dropping the pending hide first restarts the 1.5 s timer on each letter change,
				// so the bubble stays up while the finger moves.
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 1500);// 设定字母浮层显示时间
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Location lookup runs only while the screen is in front; onPause stops it.
		enableMyLocation();
	}

	@Override
	public void onPause() {
		super.onPause();
		disableMyLocation();
	}

	/**
	 * Orders cities by code without regard to case, e.g. "bj" before "SH".
	 */
	class CityInfoComparator implements Comparator<City> {
		public int compare(City lhs, City rhs) {
			String lhsCode = lhs.getCode();
			String rhsCode = rhs.getCode();
			return lhsCode.compareToIgnoreCase(rhsCode);
		}
	}

	/**
	 * Row 1 holds the GPS name only in the full layout, so a filtered list is left alone; the next
	 * empty query rebuild picks up the new gpsCityName.
	 */
	public void onGetGSPCityName() {
		gpsCityName = ManzuoApp.app.userInfo.getGSPCityName();
		if (!cityAdapter.getFlag()) {
			ciArray.set(1, gpsCityName);
			cityAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Drops the last character when it equals the first character of the city string resource;
	 * null and names shorter than two characters are returned as given.
	 */
	public String getSimpleCityName(String cityName) {
		if (cityName != null && cityName.length() >= 2) {
			String strCity = getResources().getString(R.string.city);

			if (cityName.charAt(cityName.length() - 1) == strCity.charAt(0)) {
				cityName = cityName.substring(0, cityName.length() - 1);
			}
		}
		return cityName;
	}

	private ApsGetLocation apsGetLocation;

	/**
	 * Keeps one ApsGetLocation that reports to apsHandler and starts it only when it is not
	 * already running; the result is always true.
	 */
	public boolean enableMyLocation() {
		boolean isBegan = true;
		if (apsGetLocation == null) {
			apsGetLocation = new ApsGetLocation(apsHandler, apsHandler.obtainMessage(), 2, this);
		}
		if (!apsGetLocation.isAlive()) {
			apsGetLocation.start();
		}

		return isBegan;
	}

	/**
	 * Stopping and dropping the instance makes the next enableMyLocation build a new one.
	 */
	public void disableMyLocation() {
		if (apsGetLocation != null) {
			apsGetLocation.stopGps();
			apsGetLocation = null;
		}
	}

	private Handler apsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 125: // 定位获取成功
				// The reference is cleared so a later enableMyLocation creates a new instance
				// instead of reusing this one.
				apsGetLocation = null;
				ApsLocation apsLocation = (ApsLocation) msg.obj;
				if (apsLocation != null) {
					ManzuoApp.app.onGpsLocation(apsLocation.getLatitude(), apsLocation.getLongitude());
					// The shortened city name is stored first, because onGetGSPCityName reads it
					// back from userInfo.
					ManzuoApp.app.userInfo.setGSPCityName(ApsLocation.getSimpleCityName(apsLocation.getCityName(), SelectCityActivity.this));
					onGetGSPCityName();
				}
				break;
			}
		}
	};

	// gps定位
	private Handler myHandler = new Handler() {
		// Message 1 carries a city name string, stored and shown the same way as a located city.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:

				String cityName = (String) msg.obj;
				ManzuoApp.app.userInfo.setGSPCityName(cityName);
				onGetGSPCityName();
				break;
			}
		}

	};

	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// The flags let touches and keys pass through to the list beneath, and the translucent
		// format lets the bubble keep see-through pixels.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		wm.addView(overlay, lp);
	}

	private class OverlayThread implements Runnable {

		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	/**
	 * Gives the upper-case first letter of a code, e.g. "bj" gives "B"; a null or blank code gives
	 * "#", and a first character that is not a Latin letter is returned as it is, e.g. "1x" gives
	 * "1".
	 */
	private String getAlpha(String str) {
		if (str == null) {
			return "#";
		}

		if (str.trim().length() == 0) {
			return "#";
		}

		char c = str.trim().substring(0, 1).charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase();
		} else {
			return str.trim().substring(0, 1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the bubble added to the window in initOverlay.
		wm.removeView(overlay);
	}
}
