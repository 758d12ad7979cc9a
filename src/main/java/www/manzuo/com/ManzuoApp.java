/*
 * Application object holding process-wide state that screens reach through the static app field:
 * account and city, downloaded lists, caches and the list of open activities. onCreate sets up
 * helpers and directories. initThread loads saved settings, fetches the city, channel and
 * promotion-type lists and the in-app message, then posts finishInit so Main can be told on the
 * main thread. Data follows one pattern: downUrl fetches XML, parse fills an XML2Obj, and the raw
 * XML is kept in preferences, files or the movie database, with refresh times in a second
 * preferences file. Bitmaps are shared through a reference-counted cache.
 */
package www.manzuo.com;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import www.manzuo.com.mine.db.CinemaDbHelper;
import www.manzuo.com.mine.db.DbAdapter;
import www.manzuo.com.mine.db.RemindDbAdapter;
import www.manzuo.com.mine.domain.Address;
import www.manzuo.com.mine.domain.BindInfo;
import www.manzuo.com.mine.domain.Channel;
import www.manzuo.com.mine.domain.CinemaDesc;
import www.manzuo.com.mine.domain.CinemaInfo;
import www.manzuo.com.mine.domain.City;
import www.manzuo.com.mine.domain.InnerMsg;
import www.manzuo.com.mine.domain.MovieDesc;
import www.manzuo.com.mine.domain.MovieInfo;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.ProductRetailerBranch;
import www.manzuo.com.mine.domain.PromotionType;
import www.manzuo.com.mine.domain.SimpleProduct;
import www.manzuo.com.mine.domain.Ticket;
import www.manzuo.com.mine.domain.UserAccount;
import www.manzuo.com.mine.domain.UserInfo;
import www.manzuo.com.mine.exception.ExceptionHandler;
import www.manzuo.com.mine.listener.SelectCityHandler;
import www.manzuo.com.mine.model.BuyImageInfo;
import www.manzuo.com.mine.model.HttpImageResult;
import www.manzuo.com.mine.model.Constants;
import www.manzuo.com.mine.model.LoginParam;
import www.manzuo.com.mine.model.ManzuoUrl;
import www.manzuo.com.mine.parser.XML2Categorie;
import www.manzuo.com.mine.parser.XML2Channel;
import www.manzuo.com.mine.parser.XML2CinemaDesc;
import www.manzuo.com.mine.parser.XML2CinemaInfo;
import www.manzuo.com.mine.parser.XML2CinemaMovie;
import www.manzuo.com.mine.parser.XML2City;
import www.manzuo.com.mine.parser.XML2InnerMsg;
import www.manzuo.com.mine.parser.XML2MovieCinema;
import www.manzuo.com.mine.parser.XML2MovieDesc;
import www.manzuo.com.mine.parser.XML2MovieInfo;
import www.manzuo.com.mine.parser.XML2NearBranch;
import www.manzuo.com.mine.parser.XML2Obj;
import www.manzuo.com.mine.parser.XML2Product;
import www.manzuo.com.mine.parser.XML2PromotionType;
import www.manzuo.com.mine.parser.XML2Search;
import www.manzuo.com.mine.parser.XML2Ticket;
import www.manzuo.com.mine.parser.XMLGetbind;
import www.manzuo.com.mine.utils.InfoLoader;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.utils.SdUtils;
import www.manzuo.com.mine.utils.UIUtil;
import www.manzuo.com.mine.utils.http.HttpAgent;
import www.manzuo.com.mine.utils.http.NetAgent;
import www.manzuo.com.mine.widget.BuyImageView;
import www.manzuo.com.mine.widget.BuyProgressDialog;

import com.amap.mapapi.core.GeoPoint;

/**
 * 应用程序：保存全局状态（用户、城市、列表数据、页面栈），负责启动初始化、缓存与下载
 */
public class ManzuoApp extends Application {

	/**
	 * Set in onCreate; static helpers such as getTicketStatus and getBytesFromFile read it, so
	 * they need the Application to exist first.
	 */
	public static ManzuoApp app = null;

	// 与服务端约定的签名密钥（替代服务器使用相同的值）
	public static final String SESSION_KEY = "mzStubSessionKey";
	public static final String PIC_KEY = "mzStubPicKey";
	public static String urlPostFix = "";
	public static ExecutorService threadPool = Executors.newFixedThreadPool(3);

	private static final String PREFS = "manzuo";
	private static final String PREFS_REFRESH = "manzuo_refresh";
	private static final String PREFS_SEARCH = "manzuosearch";
	/**
	 * 3,600,000 ms; refreshCompareTime treats a list as stale once its saved time is older than
	 * this.
	 */
	private static final long REFRESH_INTERVAL = 60 * 60 * 1000;// 列表刷新间隔：1小时
	/**
	 * 259,200,000 ms, used by getTicketStatus: a ticket ending 2 days from now is due soon, one
	 * ending 4 days from now is not.
	 */
	private static final long DUE_SOON = 3L * 24 * 60 * 60 * 1000;// 团购券即将过期：3天内
	/**
	 * The only message code mainHandler handles; obj must then be a List<BindInfo>.
	 */
	private static final int MSG_BIND_LIST = 3;
	/**
	 * Sent once a second by showBuyProgressDialog; AddressListActivity's handler compares against
	 * the same -65535 value written literally.
	 */
	private static final int MSG_PROGRESS_TICK = -65535;

	public String RENREN_SECRET = "mz-renren-secret";
	public String SERVICE_PHONE_NUMBER = "4006000000";
	/**
	 * Separator between search history entries; saveSearchContent quotes it before splitting
	 * because split takes a regex.
	 */
	public String spitePoint = "#;#";

	// 版本
	public int appVerCode = 0;
	public String appVerName = "";
	/**
	 * Inserted into the in-app message URL by loadInnerMsg.
	 */
	public int appVerType = 1;
	public String publishName = "manzuo";// 发布渠道
	public int newAppVerCode = 0;
	public String newAppVerName = "";
	public String newAppUrl = "";
	public String changeLog = "";
	public boolean isUpdating = false;

	// 目录
	public String ManzuoRoot = "";
	/**
	 * Set by initDirs. The cache directory holds image files named by the md5 of their URL, and
	 * the xml directory holds cached XML named by the md5 of its key; the version directory is
	 * only created here.
	 */
	public String ManzuoCacheRoot = "";
	public String ManzuoxmlRoot = "";
	public String ManzuoVersionRoot = "";

	// 页面与初始化
	public List<Activity> listActivity = null;
	public Handler mainHandler = null;
	public Thread thread = null;
	/**
	 * threadCanceled is checked by initThread between steps, finishInit sets isRanMain and clears
	 * isThreadRunning, and loadCityFlag turns true once a city list has been parsed; reset clears
	 * all of them.
	 */
	public boolean isThreadRunning = false;
	public boolean threadCanceled = false;
	public boolean isRanMain = false;
	public boolean threadForever = true;
	public boolean loadCityFlag = false;

	// 用户
	public NetAgent netAgent = null;
	public UserInfo userInfo = new UserInfo();
	public City selectCity = null;
	public Location userLocation = null;
	public UIUtil ui = null;
	/**
	 * svrTime is a server time and localTime the elapsedRealtime reading taken with it, since
	 * getCurTime subtracts localTime from the current reading; svrTime 0 means no server time is
	 * known.
	 */
	public long svrTime = 0;
	public long localTime = 0;
	public boolean showNetImage = true;

	// 列表数据
	public XML2City xml2City = null;
	public XML2Channel xml2Channel = null;
	public XML2PromotionType xml2PromotionType = null;
	public XML2Categorie xml2Categorie = null;
	public XML2Product xml2Mobile = null;
	public XML2NearBranch xml2NearBranch = null;
	/**
	 * Keyed as getProductKey computes: the promotion type code for channel 0, "near" for 4,
	 * "search" for 5, the channel code otherwise.
	 */
	public HashMap<String, XML2Product> xml2ProductMap = null;
	/**
	 * Topic product lists keyed by the topic's first-page URL, with later pages appended to the
	 * stored entry.
	 */
	public HashMap<String, XML2Product> topicsCuttotal = null;
	public XML2Ticket[] xml2Ticket = null;
	public XML2Ticket[] xml2Deal = null;
	public boolean[] isLoadTicket = null;
	public boolean[] isLoadDeal = null;
	public List<SimpleProduct> simPros = null;
	public Product curProduct = null;
	public Address curAddress = null;
	public Address tempAddress = null;
	public GeoPoint indexMapCurrentGeoPoint = null;
	public String curNearShopName = "";
	public int curChannelIndex = 0;
	public int curPromotionTypeIndex = 0;
	public int curCategorieIndex = 0;
	public int curMovieTicketIndex = 0;
	public int curPage = 0;
	public int curSelected = 0;
	public int manzuoTicketIndex = 0;
	public int manzuoDealIndex = 0;
	public boolean isRefreshData = false;
	public boolean isLoadedSpecialChannelProducts = false;
	public boolean isIndexPage = false;
	public boolean isNeedRefreshMyPhoto = false;

	// 分享
	public List<BindInfo> bindList = null;
	public boolean sinaShare = false;
	public boolean renrenShare = false;
	public String sharePrefix = null;
	public String buyPrefix = null;

	// 图片
	public Bitmap productDefault = null;
	public Bitmap bmLoadSmall = null;
	public Bitmap bmAppImg = null;
	public Bitmap bmInnerMsg = null;
	public InnerMsg innerMsg = null;
	public boolean bCloseInnerMsg = false;
	/**
	 * imageCache maps URL to bitmap and imageInfo maps bitmap to its URL and reference count;
	 * retainBitmap and releaseBitmap keep both maps in step under the instance lock.
	 */
	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	private HashMap<Bitmap, BuyImageInfo> imageInfo = new HashMap<Bitmap, BuyImageInfo>();
	/**
	 * Created lazily by getHttpImage with two threads; stopImageService discards it, and the next
	 * request builds a new pool.
	 */
	private ExecutorService imageService = null;

	// 电影
	private List<CinemaInfo> cinemaData = null;
	private List<MovieInfo> movieData = null;
	private HashMap<String, CinemaDesc> cinemaDescMap = new HashMap<String, CinemaDesc>();
	private HashMap<String, XML2CinemaMovie> cinemaMovieMap = new HashMap<String, XML2CinemaMovie>();
	private HashMap<String, MovieDesc> movieDescMap = new HashMap<String, MovieDesc>();
	private HashMap<String, XML2MovieCinema> movieCinemaMap = new HashMap<String, XML2MovieCinema>();
	/**
	 * Up to three cinema ids, newest first, stored comma-joined under recent_cinema.
	 */
	private LinkedList<String> recentCinema = new LinkedList<String>();

	/**
	 * app is assigned first, so static helpers work from here on; the remaining steps build
	 * helpers, read the package version and decode the default bitmaps.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		ExceptionHandler.getInstance().init(this);
		listActivity = new ArrayList<Activity>();
		// Bound to the main looper, so runnables posted from worker threads in this class run on
		// the UI thread.
		mainHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == MSG_BIND_LIST) {
					bindList = (List<BindInfo>) msg.obj;
				}
			}
		};
		netAgent = new NetAgent();
		ui = new UIUtil(this);
		isLoadTicket = new boolean[4];
		isLoadDeal = new boolean[2];
		xml2ProductMap = new HashMap<String, XML2Product>();
		topicsCuttotal = new HashMap<String, XML2Product>();
		// Latitude and longitude start at 0 until onGpsLocation sets them.
		userLocation = new Location("manzuo");
		threadForever = true;
		// If the package lookup fails, appVerCode stays 0 and appVerName stays empty.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVerCode = info.versionCode;
			appVerName = info.versionName;
		} catch (Exception e) {
		}
		initDirs();
		productDefault = decodeBitmap(R.drawable.img_loading1);
		bmLoadSmall = decodeBitmap(R.drawable.load_small);
		bmAppImg = decodeBitmap(R.drawable.photodefault);
		startService(new Intent(this, RemindService.class));
	}

	/**
	 * External storage is used for any SD status other than not-available, otherwise the app's
	 * private files directory; mkdirs results are not checked.
	 */
	private void initDirs() {
		File root;
		if (SdUtils.getSDCardStatus() != SdUtils.SD_CARD_NOT_AVAILABLE) {
			root = new File(Environment.getExternalStorageDirectory(), "manzuo");
		} else {
			root = new File(getFilesDir(), "manzuo");
		}
		ManzuoRoot = root.getAbsolutePath();
		ManzuoCacheRoot = ManzuoRoot + "/cache";
		ManzuoxmlRoot = ManzuoRoot + "/xml";
		ManzuoVersionRoot = ManzuoRoot + "/version";
		new File(ManzuoCacheRoot).mkdirs();
		new File(ManzuoxmlRoot).mkdirs();
		new File(ManzuoVersionRoot).mkdirs();
	}

	/**
	 * Exceptions become null, so an undecodable drawable leaves that default bitmap null instead
	 * of failing onCreate.
	 */
	private Bitmap decodeBitmap(int id) {
		try {
			return BitmapFactory.decodeResource(getResources(), id);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 启动初始化：读取用户与城市，取城市、频道、促销类型列表，启动会话守护线程；完成后在主线程通知Main
	 */
	public Runnable initThread = new Runnable() {
		// threadCanceled is checked after each slow step. A cancelled run still reaches
		// finishInit, so isThreadRunning is cleared, but it skips the daemon thread and the in-app
		// message.
		public void run() {
			loadUserInfo();
			if (threadCanceled) {
				finishInit();
				return;
			}
			loadDeviceInfo();
			loadConfig();
			// Bindings come from the XML saved by saveBindList; an empty string parses to null.
			bindList = parseBindList(loadSharedString("bind_list"));
			loadRecentCinema();
			if (threadCanceled) {
				finishInit();
				return;
			}
			loadCityList();
			if (threadCanceled) {
				finishInit();
				return;
			}
			// When neither download nor cache yields a list, an empty parser is stored instead, so
			// the field is non-null after init.
			xml2Channel = loadList(ManzuoUrl.urlChannel, new XML2Channel());
			if (xml2Channel == null) {
				xml2Channel = new XML2Channel();
			}
			xml2PromotionType = loadList(ManzuoUrl.urlPromotionType, new XML2PromotionType());
			if (xml2PromotionType == null) {
				xml2PromotionType = new XML2PromotionType();
			}
			if (!threadCanceled) {
				netAgent.startDeamonThread();
				loadInnerMsg();
			}
			finishInit();
		}
	};

	/**
	 * Always posts to the main thread. Main is found in listActivity by exact class; if it is not
	 * open or the run was cancelled, nothing is notified, though isRanMain still becomes true.
	 */
	private void finishInit() {
		mainHandler.post(new Runnable() {
			public void run() {
				isRanMain = true;
				isThreadRunning = false;
				if (!threadCanceled) {
					Main main = (Main) getActivity(Main.class);
					if (main != null) {
						main.initFinished();
					}
				}
			}
		});
	}

	/**
	 * synchronized because initThread and doSelectCity's thread both call it. It downloads only
	 * when no list with entries is held. xml2City is non-null on return, and loadCityFlag is set
	 * only when a list was actually obtained.
	 */
	private synchronized void loadCityList() {
		if (xml2City == null || xml2City.getSize() == 0) {
			xml2City = loadList(ManzuoUrl.urlCity, new XML2City());
		}
		if (xml2City == null) {
			xml2City = new XML2City();
		} else {
			loadCityFlag = true;
		}
	}

	/**
	 * 取列表：过期或无缓存时从网络下载，下载失败时用缓存
	 */
	private <T extends XML2Obj> T loadList(String url, T obj) {
		// With no saved XML, a failed download returns null. With saved XML older than an hour, a
		// failed or unparsable download falls back to the saved copy. Downloaded XML is saved only
		// once it parses, together with its refresh time.
		String xml = loadSharedString(url);
		if (xml.length() == 0 || refreshCompareTime(url)) {
			String down = downUrl(url, 1, false);
			if (down != null && parse(down, obj) != null) {
				saveSharedString(url, down);
				saveRefreshTimeBy(url);
				return obj;
			}
		}
		if (xml.length() == 0) {
			return null;
		}
		return parse(xml, obj);
	}

	/**
	 * Null or empty XML returns null without touching obj; any parse exception is logged and also
	 * returns null, so callers read null as failure. On success the raw XML stays on obj through
	 * setXml.
	 */
	private <T extends XML2Obj> T parse(String xml, T obj) {
		if (xml == null || xml.length() == 0) {
			return null;
		}
		try {
			HttpAgent.parse(xml, obj);
			obj.setXml(xml);
			return obj;
		} catch (Exception e) {
			Logger.d("ManzuoApp parse : " + e.toString());
			return null;
		}
	}

	/**
	 * 设备信息：IMEI、机型、系统、SDK、联网方式（1:WIFI；7:其他）、运营商（1:移动；2:联通；3:电信）、本机号码
	 */
	private void loadDeviceInfo() {
		// connType is "1" on Wi-Fi and "7" otherwise, including when there is no network;
		// telephony exceptions leave IMEI, number and operator as empty strings.
		userInfo.setMobileType(Build.MODEL == null ? "" : Build.MODEL);
		userInfo.setMobileOs(Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
		userInfo.setMobileSdk(String.valueOf(Build.VERSION.SDK_INT));
		userInfo.setConnType(isWiFiActive() ? "1" : "7");
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		String number = null;
		String operator = null;
		try {
			imei = tm.getDeviceId();
			number = tm.getLine1Number();
			operator = tm.getSimOperator();
		} catch (Exception e) {
		}
		userInfo.setIMEI(imei == null ? "" : imei);
		userInfo.setMobileNumber(number == null ? "" : number);
		// SIM operator codes map to "1", "2" or "3" by the groups below; null or any unlisted code
		// gives an empty string.
		if (operator == null) {
			userInfo.setOperator("");
		} else if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
			userInfo.setOperator("1");
		} else if (operator.equals("46001") || operator.equals("46006")) {
			userInfo.setOperator("2");
		} else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
			userInfo.setOperator("3");
		} else {
			userInfo.setOperator("");
		}
	}

	// ---------------- 页面栈 ----------------

	public Activity getActivity(Class<?> c) {
		// Matches the exact class, not subclasses, and returns the first match in list order.
		for (int i = 0; i < listActivity.size(); i++) {
			Activity activity = listActivity.get(i);
			if (activity.getClass() == c) {
				return activity;
			}
		}
		return null;
	}

	/**
	 * Iterates over a copy, so the loop is unaffected if listActivity changes while activities
	 * finish.
	 */
	public void closeAllActivity() {
		List<Activity> list = new ArrayList<Activity>(listActivity);
		for (Activity activity : list) {
			activity.finish();
		}
	}

	public void closeAllActivityExcept(Class<?> keep) {
		List<Activity> list = new ArrayList<Activity>(listActivity);
		for (Activity activity : list) {
			if (activity.getClass() != keep) {
				activity.finish();
			}
		}
	}

	/**
	 * Keeps IndexActivity instances open and finishes every other tracked activity.
	 */
	public void closeChildActivity() {
		closeAllActivityExcept(IndexActivity.class);
	}

	/**
	 * 退出后回到初始化前的状态，同一进程内可再次启动
	 */
	public void reset() {
		// Clears init flags, network agent state, downloaded lists and movie caches, and
		// reallocates the load-flag arrays. The account, saved preferences, imageCache, bindList
		// and innerMsg are left as they are. Clearing bmInnerMsg makes the next showInnerMsg fetch
		// again.
		isRanMain = false;
		isThreadRunning = false;
		threadCanceled = false;
		loadCityFlag = false;
		netAgent.reset();
		netAgent.setFlag(false);// 守护线程在下次启动时重新开始
		xml2City = null;
		xml2Channel = null;
		xml2PromotionType = null;
		xml2Categorie = null;
		xml2Mobile = null;
		xml2NearBranch = null;
		xml2ProductMap.clear();
		topicsCuttotal.clear();
		xml2Ticket = null;
		xml2Deal = null;
		isLoadTicket = new boolean[4];
		isLoadDeal = new boolean[2];
		simPros = null;
		curProduct = null;
		curChannelIndex = 0;
		curPromotionTypeIndex = 0;
		curCategorieIndex = 0;
		curMovieTicketIndex = 0;
		curPage = 0;
		curSelected = 0;
		selectCity = null;
		bmInnerMsg = null;
		bCloseInnerMsg = false;
		cinemaData = null;
		movieData = null;
		cinemaDescMap.clear();
		cinemaMovieMap.clear();
		movieDescMap.clear();
		movieCinemaMap.clear();
	}

	// ---------------- 用户、城市、账号 ----------------

	private SharedPreferences prefs() {
		// The main private preferences file; refresh times and search history live in two separate
		// files.
		return getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
	}

	/**
	 * Missing keys default to empty strings, user id 0 and logoff true, so a fresh install counts
	 * as logged off.
	 */
	private void loadUserInfo() {
		SharedPreferences sp = prefs();
		City city = new City();
		city.setCode(sp.getString("city_code", ""));
		city.setName(sp.getString("city_name", ""));
		userInfo.setCity(city);
		userInfo.getRecentCity().clear();
		String recent = sp.getString("city_recent", "");
		// city_recent holds code,name pairs, each ending in ';', e.g. "c1,N1;c2,N2;".
		if (recent.length() > 0) {
			for (String item : recent.split(";")) {
				String[] pair = item.split(",");
				// An entry that does not split into exactly two parts is skipped, so a name
				// containing a comma is not restored.
				if (pair.length == 2) {
					City c = new City();
					c.setCode(pair[0]);
					c.setName(pair[1]);
					userInfo.getRecentCity().add(c);
				}
			}
		}
		UserAccount account = userInfo.getAccount();
		account.setAccountType(sp.getInt("account_type", UserAccount.ACCOUNT_TYPE_MANZUO));
		account.setName(sp.getString("account_name", ""));
		account.setPassword(sp.getString("account_password", ""));
		account.setToken(sp.getString("account_token", ""));
		account.setUserId(sp.getInt("account_uid", 0));
		account.setNick(sp.getString("account_nick", ""));
		account.setRealName(sp.getString("account_realname", ""));
		account.setMobile(sp.getString("account_mobile", ""));
		account.setMail(sp.getString("account_mail", ""));
		account.setBindMobile(sp.getString("account_bindmobile", ""));
		account.setLogoffFlag(sp.getBoolean("account_logoff", true));
	}

	/**
	 * Writes the same keys loadUserInfo reads and commits them synchronously.
	 */
	public void saveUserInfo() {
		UserAccount account = userInfo.getAccount();
		SharedPreferences.Editor editor = prefs().edit();
		putCity(editor);
		editor.putInt("account_type", account.getAccountType());
		editor.putString("account_name", account.getName());
		editor.putString("account_password", account.getPassword());
		editor.putString("account_token", account.getToken());
		editor.putInt("account_uid", account.getUserId());
		editor.putString("account_nick", account.getNick());
		editor.putString("account_realname", account.getRealName());
		editor.putString("account_mobile", account.getMobile());
		editor.putString("account_mail", account.getMail());
		editor.putString("account_bindmobile", account.getBindMobile());
		editor.putBoolean("account_logoff", account.getLogoffFlag());
		editor.commit();
	}

	public void saveUserCity() {
		SharedPreferences.Editor editor = prefs().edit();
		putCity(editor);
		editor.commit();
	}

	/**
	 * A null city writes empty code and name; null recent entries are skipped, and every kept
	 * entry ends with ';' as loadUserInfo expects.
	 */
	private void putCity(SharedPreferences.Editor editor) {
		City city = userInfo.getCity();
		editor.putString("city_code", city == null ? "" : city.getCode());
		editor.putString("city_name", city == null ? "" : city.getName());
		StringBuilder recent = new StringBuilder();
		for (City c : userInfo.getRecentCity()) {
			if (c != null) {
				recent.append(c.getCode()).append(',').append(c.getName()).append(';');
			}
		}
		editor.putString("city_recent", recent.toString());
	}

	/**
	 * Clears the account and the in-memory bindings, then persists the cleared account; the saved
	 * bind_list XML is not touched here.
	 */
	public void resetAccountInfo() {
		userInfo.getAccount().reset();
		bindList = null;
		saveUserInfo();
	}

	/**
	 * Logged on needs a non-empty token, a non-zero user id and the logoff flag false;
	 * getUserIdString decides on this whether the id goes into URLs.
	 */
	public boolean isAccountLogon() {
		UserAccount account = userInfo.getAccount();
		return account.getToken() != null && account.getToken().length() > 0
				&& account.getUserId() != 0 && !account.getLogoffFlag();
	}

	/**
	 * 确保城市列表已加载，然后在主线程回调
	 */
	public void doSelectCity(final SelectCityHandler handler) {
		// With the list already loaded, the callback runs at once on the caller's thread.
		// Otherwise it runs on the main thread after loadCityList, even when no list could be
		// obtained.
		if (loadCityFlag) {
			handler.onCitySelected();
			return;
		}
		new Thread() {
			public void run() {
				loadCityList();
				mainHandler.post(new Runnable() {
					public void run() {
						handler.onCitySelected();
					}
				});
			}
		}.start();
	}

	public boolean checkUserCity() {
		City city = userInfo.getCity();
		return city != null && city.getCode() != null && city.getCode().length() > 0;
	}

	public String getCityCode() {
		City city = userInfo.getCity();
		return city == null || city.getCode() == null ? "" : city.getCode();
	}

	public String getCityName() {
		City city = userInfo.getCity();
		return city == null || city.getName() == null ? "" : city.getName();
	}

	/**
	 * Updates userLocation and the location inside userInfo together, so both hold the same
	 * coordinates.
	 */
	public void onGpsLocation(double lat, double lon) {
		userLocation.setLatitude(lat);
		userLocation.setLongitude(lon);
		userInfo.getLocation().setLatitude(lat);
		userInfo.getLocation().setLongitude(lon);
	}

	// ---------------- 配置与缓存 ----------------

	public String loadSharedString(String key) {
		// Missing keys give "" rather than null, which loadList relies on when checking length.
		return prefs().getString(key, "");
	}

	public void saveSharedString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	/**
	 * Keys get a help_ prefix and read false until saveHelp has been called with the same key.
	 */
	public boolean loadHelp(String key) {
		return prefs().getBoolean("help_" + key, false);
	}

	public void saveHelp(String key) {
		prefs().edit().putBoolean("help_" + key, true).commit();
	}

	/**
	 * Image display defaults to on when the setting was never saved.
	 */
	private void loadConfig() {
		showNetImage = prefs().getBoolean("show_net_image", true);
	}

	public void saveConfig() {
		prefs().edit().putBoolean("show_net_image", showNetImage).commit();
	}

	/**
	 * Stale when no time was saved (0) or more than an hour has passed: saved 61 minutes ago gives
	 * true, 59 minutes gives false.
	 */
	public Boolean refreshCompareTime(String url) {
		long time = getSharedPreferences(PREFS_REFRESH, Activity.MODE_PRIVATE).getLong(url, 0);
		return Boolean.valueOf(time == 0 || System.currentTimeMillis() - time > REFRESH_INTERVAL);
	}

	public void saveRefreshTimeBy(String url) {
		getSharedPreferences(PREFS_REFRESH, Activity.MODE_PRIVATE).edit()
				.putLong(url, System.currentTimeMillis()).commit();
	}

	/**
	 * Starts from defaults (daily reminder on at 09:30, due reminder on), overlaid by public and
	 * then per-user database values, so user settings win. Database errors are swallowed and
	 * whatever was gathered is returned.
	 */
	public HashMap<String, String> getLastSetRemindParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(RemindDbAdapter.IS_DAILY_BUYREMIND, "true");
		params.put(RemindDbAdapter.REMIND_TIME, "09:30");
		params.put(RemindDbAdapter.IS_TICKET_DUE_REMIND, "true");
		RemindDbAdapter db = new RemindDbAdapter(this);
		try {
			db.open();
			HashMap<String, String> pub = db.getLastSetPublicRemindParams();
			if (pub != null) {
				params.putAll(pub);
			}
			HashMap<String, String> person = db.getLastSetPersonRemindParams(
					String.valueOf(userInfo.getAccount().getUserId()));
			if (person != null) {
				params.putAll(person);
			}
		} catch (Exception e) {
		} finally {
			db.close();
		}
		return params;
	}

	/**
	 * Creates parent directories, overwrites any existing file, returns false on any exception,
	 * and closes the stream in every case.
	 */
	public boolean saveToFile(String path, byte[] data) {
		FileOutputStream out = null;
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 下载url的内容，失败时最多重试n次
	 */
	public static String downUrl(String url, int n, boolean useCaches) {
		// Makes n+1 attempts, so n=1 means two tries. Bytes are decoded as UTF-8, and the result
		// is null when every try fails.
		for (int i = 0; i <= n; i++) {
			byte[] data = HttpAgent.get(url, useCaches);
			if (data != null) {
				try {
					return new String(data, "UTF-8");
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * The caller passes a name already hashed, as getHttpImage hashes URLs with md5.
	 */
	public static byte[] getBytesFromFile(String md5Name) {
		return InfoLoader.getBytesFromFile(app.ManzuoCacheRoot + "/" + md5Name, true);
	}

	/**
	 * 清理图片缓存：只保留最近7天用过的文件
	 */
	public void clearCacheFile() {
		// Age is judged by lastModified against a 604,800,000 ms limit; listFiles gives null for a
		// missing directory, and nothing is deleted.
		File[] files = new File(ManzuoCacheRoot).listFiles();
		if (files != null) {
			long limit = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
			for (File file : files) {
				if (file.lastModified() < limit) {
					file.delete();
				}
			}
		}
	}

	/**
	 * md5 turns any key, usually a URL, into a 32-character file name under the xml directory.
	 */
	private String cacheKeyPath(String key) {
		return ManzuoxmlRoot + "/" + md5(key.getBytes());
	}

	private void cacheXml(String key, String xml) {
		if (xml != null) {
			saveToFile(cacheKeyPath(key), xml.getBytes());
		}
	}

	/**
	 * Decodes with the platform default charset, the same one cacheXml used to encode, so the two
	 * round-trip.
	 */
	private String loadCacheXml(String key) {
		byte[] data = InfoLoader.getBytesFromFile(cacheKeyPath(key), true);
		return data == null ? null : new String(data);
	}

	// ---------------- 频道与促销列表 ----------------

	private String getProductKey(int chIdx, int typeIdx) {
		// Channel 0 uses the promotion type code at typeIdx; channels 4 and 5 have fixed keys;
		// others use their channel code. Out-of-range indexes give null.
		if (chIdx == 0) {
			if (xml2PromotionType != null && typeIdx >= 0 && typeIdx < xml2PromotionType.getSize()) {
				return xml2PromotionType.getPromotionTypes().get(typeIdx).getCode();
			}
			return null;
		} else if (chIdx == 4) {
			return "near";
		} else if (chIdx == 5) {
			return "search";
		}
		return getChannelCode(chIdx);
	}

	private String getChannelCode(int chIdx) {
		if (xml2Channel != null && chIdx >= 0 && chIdx < xml2Channel.getSize()) {
			return xml2Channel.getChannels().get(chIdx).getCode();
		}
		return null;
	}

	/**
	 * Looks up the list for the current channel and promotion type indexes; null when nothing has
	 * been loaded for that key.
	 */
	public XML2Product getXml2Product() {
		String key = getProductKey(curChannelIndex, curPromotionTypeIndex);
		return key == null ? null : xml2ProductMap.get(key);
	}

	public List<Product> getCurChannelData() {
		XML2Product xml = getXml2Product();
		return xml == null ? null : xml.getProducts();
	}

	/**
	 * A non-null type code selects the daily format with four arguments; otherwise the
	 * three-argument format is used.
	 */
	public String getPromotionUrl(String city, int chIdx, String chCode, String typeCode, String page) {
		if (typeCode != null) {
			return String.format(ManzuoUrl.urlDailyPromotion, city, chCode, typeCode, page);
		}
		return String.format(ManzuoUrl.urlPromotion, city, chCode, page);
	}

	/**
	 * 1 when the page was downloaded and parsed, 0 otherwise.
	 */
	public int downPromotionList(String city, int chIdx, int typeIdx, String page) {
		XML2Product result = downPromotionPage(city, chIdx, typeIdx, page);
		return result == null ? 0 : 1;
	}

	/**
	 * On success it sends what 3, arg1 5000 and the new page's products to h and returns 2; on
	 * failure it returns 0 and sends nothing.
	 */
	public int downPromotionList(String city, int chIdx, int typeIdx, String page, Handler h) {
		XML2Product result = downPromotionPage(city, chIdx, typeIdx, page);
		if (result == null) {
			return 0;
		}
		Message msg = h.obtainMessage(3, 5000, 0, result.getProducts());
		h.sendMessage(msg);
		return 2;
	}

	/**
	 * 下载一页促销列表：第1页替换并缓存，之后的页追加到已有列表，返回新下载的这一页
	 */
	private XML2Product downPromotionPage(String city, int chIdx, int typeIdx, String page) {
		// Page "1" replaces the stored list and caches it under the page-"0" URL that
		// loadPromotionList reads back; page "3" appends to the stored list and sets curPage 3. A
		// non-numeric page throws NumberFormatException.
		String chCode = getChannelCode(chIdx);
		String key = getProductKey(chIdx, typeIdx);
		if (chCode == null || key == null) {
			return null;
		}
		// Only channel 0 has promotion types, so only it passes a type code into the URL.
		String typeCode = chIdx == 0 ? key : null;
		String url = getPromotionUrl(city, chIdx, chCode, typeCode, page);
		XML2Product xml = parse(downUrl(url, 1, false), new XML2Product());
		if (xml == null) {
			return null;
		}
		int pageNo = Integer.parseInt(page);
		XML2Product old = xml2ProductMap.get(key);
		if (pageNo <= 1 || old == null) {
			xml.setCurPage(1);
			xml2ProductMap.put(key, xml);
			// Cache file and refresh time are keyed by the page-0 URL, so they do not depend on
			// which page was fetched.
			String refreshUrl = getPromotionUrl(city, chIdx, chCode, typeCode, "0");
			cacheXml(refreshUrl, xml.getXml());
			saveRefreshTimeBy(refreshUrl);
		} else {
			old.getProducts().addAll(xml.getProducts());
			old.setCurPage(pageNo);
		}
		return xml;
	}

	/**
	 * Reads the file cache only and stores the result under the type code or channel code, the
	 * same key downPromotionPage uses.
	 */
	public XML2Product loadPromotionList(String city, int chIdx, String typeCode, String page) {
		String chCode = getChannelCode(chIdx);
		if (chCode == null) {
			return null;
		}
		String url = getPromotionUrl(city, chIdx, chCode, typeCode, "0");
		XML2Product xml = parse(loadCacheXml(url), new XML2Product());
		if (xml != null) {
			xml.setCurPage(1);
			xml2ProductMap.put(typeCode != null ? typeCode : chCode, xml);
		}
		return xml;
	}

	/**
	 * The XML and refresh time are cached only when the download parses.
	 */
	public XML2Product downMobileList(String city) {
		String url = String.format(ManzuoUrl.urlMobileList, city);
		XML2Product xml = parse(downUrl(url, 1, false), new XML2Product());
		if (xml != null) {
			cacheXml(url, xml.getXml());
			saveRefreshTimeBy(url);
		}
		return xml;
	}

	public XML2Product loadMobileList(String city) {
		return parse(loadCacheXml(String.format(ManzuoUrl.urlMobileList, city)), new XML2Product());
	}

	// ---------------- 专题 ----------------

	public void saveTopicsList(String city, String xml) {
		saveSharedString(city + "_topics_list_xml", xml);
	}

	/**
	 * "t_1.xml" with page "3" becomes "t_3.xml"; page "1", or a URL not ending in _1.xml, comes
	 * back unchanged.
	 */
	private String getTopicsPageUrl(String url, String page) {
		if (!"1".equals(page) && url.endsWith("_1.xml")) {
			return url.substring(0, url.length() - "_1.xml".length()) + "_" + page + ".xml";
		}
		return url;
	}

	/**
	 * If the download fails, the list already held for the topic is returned, possibly null. Page
	 * 1 replaces and caches the list; later pages append to the held list and return it whole,
	 * while downPromotionPage returns only the new page.
	 */
	public XML2Product downTopicsProductList(String topicUrl, String page) {
		XML2Product xml = parse(downUrl(getTopicsPageUrl(topicUrl, page), 1, false), new XML2Product());
		if (xml == null) {
			return topicsCuttotal.get(topicUrl);
		}
		int pageNo = Integer.parseInt(page);
		XML2Product old = topicsCuttotal.get(topicUrl);
		if (pageNo <= 1 || old == null) {
			xml.setCurPage(1);
			topicsCuttotal.put(topicUrl, xml);
			cacheXml(topicUrl, xml.getXml());
			saveRefreshTimeBy(topicUrl);
			return xml;
		}
		old.getProducts().addAll(xml.getProducts());
		old.setCurPage(pageNo);
		return old;
	}

	public XML2Product loadTopicsProductList(String topicUrl) {
		XML2Product xml = parse(loadCacheXml(topicUrl), new XML2Product());
		if (xml != null) {
			xml.setCurPage(1);
			topicsCuttotal.put(topicUrl, xml);
		}
		return xml;
	}

	public String getUrlRecommondList() {
		return String.format(ManzuoUrl.urlRecommondList, getCityCode());
	}

	public String getDailyMessageUrl(String city) {
		return String.format(ManzuoUrl.urlDailyMsg, city);
	}

	// ---------------- 周边 ----------------

	private String getUserIdString() {
		// Empty when not logged on, so the user id slot in the URL is blank.
		return isAccountLogon() ? String.valueOf(userInfo.getAccount().getUserId()) : "";
	}

	/**
	 * offset and count fill integer slots of the format; the raw XML is kept on the result so it
	 * can be saved with saveNearBranchList.
	 */
	public XML2NearBranch downNearBranchList(String city, String type, int offset, int count, String lat, String lon) {
		String url = String.format(ManzuoUrl.urlNearBranch, getUserIdString(), city, type, offset, count, lat, lon);
		String xml = downUrl(url, 1, false);
		XML2NearBranch branch = parse(xml, new XML2NearBranch());
		if (branch != null) {
			branch.xml = xml;
		}
		return branch;
	}

	/**
	 * Keys are wrapped as nearbranch_<key>_, the same wrapping loadNearBranchSortList reads.
	 */
	public void saveNearBranchList(String key, String xml) {
		saveSharedString("nearbranch_" + key + "_", xml);
	}

	public String loadNearBranchSortList(String key) {
		return loadSharedString("nearbranch_" + key + "_");
	}

	public XML2NearBranch loadNearBranchList(String type) {
		String xml = loadNearBranchSortList(type);
		XML2NearBranch branch = parse(xml, new XML2NearBranch());
		if (branch != null) {
			branch.xml = xml;
		}
		return branch;
	}

	/**
	 * Uses the product's own durl when present. Otherwise the group is pid/10000, e.g. pid 123456
	 * gives group 12; a non-numeric pid is used unchanged as the group.
	 */
	private String getSinglePromotionUrl(SimpleProduct p) {
		if (p.getDurl() != null && p.getDurl().length() > 0) {
			return p.getDurl();
		}
		String group = p.getPid();
		try {
			group = String.valueOf(Integer.parseInt(p.getPid()) / 10000);
		} catch (Exception e) {
		}
		return String.format(ManzuoUrl.urlSinglePromotion, group, p.getPid());
	}

	/**
	 * First product of the cached XML, or null when nothing is cached or the list is empty.
	 */
	public Product loadSinglePromotion(SimpleProduct p) {
		XML2Product xml = parse(loadCacheXml(getSinglePromotionUrl(p)), new XML2Product());
		return xml == null || xml.getSize() == 0 ? null : xml.getProducts().get(0);
	}

	/**
	 * Caches the XML only when it holds at least one product, and returns that first product.
	 */
	public Product downSinglePromotion(SimpleProduct p) {
		String url = getSinglePromotionUrl(p);
		XML2Product xml = parse(downUrl(url, 1, false), new XML2Product());
		if (xml == null || xml.getSize() == 0) {
			return null;
		}
		cacheXml(url, xml.getXml());
		return xml.getProducts().get(0);
	}

	// ---------------- 搜索 ----------------

	private static String encode(String s) {
		// Null becomes an empty string before UTF-8 URL encoding; an encoding failure also gives
		// "".
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public XML2Search downSearchHotList() {
		return parse(downUrl(String.format(ManzuoUrl.urlSearchHot, getCityCode()), 1, false), new XML2Search());
	}

	public XML2Search downSearchMindList(String prefix) {
		return parse(downUrl(String.format(ManzuoUrl.urlSearchmind, encode(prefix)), 1, false), new XML2Search());
	}

	/**
	 * City name and keyword are URL-encoded; the coordinates are inserted as given.
	 */
	public XML2Search downSearchList(String cityName, int offset, int count, String kw, int sortType, String lat, String lon) {
		String url = String.format(ManzuoUrl.urlSearch, getUserIdString(), encode(cityName), offset, count,
				encode(kw), sortType, lat, lon);
		return parse(downUrl(url, 1, false), new XML2Search());
	}

	/**
	 * 搜索历史：最新的在前，每条后跟分隔符，不重复，最多10条
	 */
	public void saveSearchContent(String content) {
		// History "b#;#a#;#" plus "a" becomes "a#;#b#;#". Blank input is ignored, and surrounding
		// spaces are trimmed before comparing.
		if (content == null || content.trim().length() == 0) {
			return;
		}
		content = content.trim();
		StringBuilder builder = new StringBuilder(content).append(spitePoint);
		// Counts the new entry, so at most nine older entries follow it.
		int n = 1;
		for (String item : loadSearchContent().split(java.util.regex.Pattern.quote(spitePoint))) {
			if (item.length() > 0 && !item.equals(content) && n < 10) {
				builder.append(item).append(spitePoint);
				n++;
			}
		}
		getSharedPreferences(PREFS_SEARCH, Activity.MODE_PRIVATE).edit()
				.putString("search_content", builder.toString()).commit();
	}

	/**
	 * Empty string when there is no history yet.
	 */
	public String loadSearchContent() {
		return getSharedPreferences(PREFS_SEARCH, Activity.MODE_PRIVATE).getString("search_content", "");
	}

	public void clearSearchContent() {
		getSharedPreferences(PREFS_SEARCH, Activity.MODE_PRIVATE).edit().remove("search_content").commit();
	}

	// ---------------- 电影与影院 ----------------

	public String getCinemaUrl(String city) {
		// These URLs also key the file cache, the refresh times and, through the id, the movie
		// database rows.
		return String.format(ManzuoUrl.urlCinemaList, city);
	}

	public String getMovieUrl(String city) {
		return String.format(ManzuoUrl.urlMovieList, city);
	}

	public String getCinemaDescUrl(String city, String cid) {
		return String.format(ManzuoUrl.urlCinemaDesc, city, cid);
	}

	public String getCinemaMovieUrl(String city, String cid) {
		return String.format(ManzuoUrl.urlCinemaMovie, city, cid);
	}

	public String getMovieDescUrl(String city, String mid) {
		return String.format(ManzuoUrl.urlMovieDesc, city, mid);
	}

	public String getMovieCinemaUrl(String city, String mid) {
		return String.format(ManzuoUrl.urlMovieCinema, city, mid);
	}

	/**
	 * On success it replaces cinemaData and caches the XML under the city's URL; on failure the
	 * previous list stays.
	 */
	public void downCinemaList() {
		String url = getCinemaUrl(getCityCode());
		String xml = downUrl(url, 1, false);
		XML2CinemaInfo info = parse(xml, new XML2CinemaInfo());
		if (info != null) {
			cinemaData = info.getCinemas();
			cacheXml(url, xml);
			saveRefreshTimeBy(url);
		}
	}

	/**
	 * Reads the file cache only; a miss leaves cinemaData as it was.
	 */
	public void loadCinemaList() {
		XML2CinemaInfo info = parse(loadCacheXml(getCinemaUrl(getCityCode())), new XML2CinemaInfo());
		if (info != null) {
			cinemaData = info.getCinemas();
		}
	}

	/**
	 * Same shape as downCinemaList, but for the movie list.
	 */
	public void downMovieList() {
		String url = getMovieUrl(getCityCode());
		String xml = downUrl(url, 1, false);
		XML2MovieInfo info = parse(xml, new XML2MovieInfo());
		if (info != null) {
			movieData = info.getMovies();
			cacheXml(url, xml);
			saveRefreshTimeBy(url);
		}
	}

	public void loadMovieList() {
		XML2MovieInfo info = parse(loadCacheXml(getMovieUrl(getCityCode())), new XML2MovieInfo());
		if (info != null) {
			movieData = info.getMovies();
		}
	}

	public List<CinemaInfo> getCinemaData() {
		return cinemaData;
	}

	public List<MovieInfo> getMovieData() {
		return movieData;
	}

	/**
	 * Linear search calling equals on each stored cid, so stored cids must be non-null; null when
	 * no list is loaded.
	 */
	public CinemaInfo getCinema(String cid) {
		if (cinemaData != null) {
			for (CinemaInfo info : cinemaData) {
				if (info.getCid().equals(cid)) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * Deletes and then inserts, so each table holds one row per id, stamped with the city and the
	 * current time that clearMovieDb compares against.
	 */
	private void saveMovieDb(String table, String id, String xml) {
		DbAdapter db = new DbAdapter(this);
		try {
			db.deleteById(table, id);
			db.saveInfo(table, id, xml, getCityCode(), System.currentTimeMillis());
		} finally {
			db.release();
		}
	}

	private String loadMovieDb(String table, String id) {
		DbAdapter db = new DbAdapter(this);
		try {
			return db.getInfoById(table, id);
		} finally {
			db.release();
		}
	}

	/**
	 * setProductToList is run on the raw XML after the main parse and before the description is
	 * read out.
	 */
	private CinemaDesc parseCinemaDesc(String xml) {
		XML2CinemaDesc desc = parse(xml, new XML2CinemaDesc());
		if (desc == null) {
			return null;
		}
		desc.setProductToList(xml);
		return desc.getCinemaDesc();
	}

	/**
	 * The four detail kinds share this shape: download, parse, keep in memory by id, store the XML
	 * in the database and save the refresh time. The load methods read only the database.
	 */
	public void downCinemaDesc(String cid) {
		String url = getCinemaDescUrl(getCityCode(), cid);
		String xml = downUrl(url, 1, false);
		CinemaDesc desc = parseCinemaDesc(xml);
		if (desc != null) {
			cinemaDescMap.put(cid, desc);
			saveMovieDb(CinemaDbHelper.CINEMADESC_TABLE_NAME, cid, xml);
			saveRefreshTimeBy(url);
		}
	}

	public void loadCinemaDesc(String cid) {
		CinemaDesc desc = parseCinemaDesc(loadMovieDb(CinemaDbHelper.CINEMADESC_TABLE_NAME, cid));
		if (desc != null) {
			cinemaDescMap.put(cid, desc);
		}
	}

	public CinemaDesc getCinemaDesc(String cid) {
		return cinemaDescMap.get(cid);
	}

	public void downCinemaMovie(String cid) {
		String url = getCinemaMovieUrl(getCityCode(), cid);
		String xml = downUrl(url, 1, false);
		XML2CinemaMovie movie = parse(xml, new XML2CinemaMovie());
		if (movie != null) {
			cinemaMovieMap.put(cid, movie);
			saveMovieDb(CinemaDbHelper.CINEMAMOVIE_TABLE_NAME, cid, xml);
			saveRefreshTimeBy(url);
		}
	}

	public void loadCinemaMovie(String cid) {
		XML2CinemaMovie movie = parse(loadMovieDb(CinemaDbHelper.CINEMAMOVIE_TABLE_NAME, cid), new XML2CinemaMovie());
		if (movie != null) {
			cinemaMovieMap.put(cid, movie);
		}
	}

	public XML2CinemaMovie getCinemaMovie(String cid) {
		return cinemaMovieMap.get(cid);
	}

	public void downMovieDesc(String mid) {
		String url = getMovieDescUrl(getCityCode(), mid);
		String xml = downUrl(url, 1, false);
		XML2MovieDesc desc = parse(xml, new XML2MovieDesc());
		// A parse that yields no MovieDesc counts as failure, and nothing is stored.
		if (desc != null && desc.getMovieDesc() != null) {
			movieDescMap.put(mid, desc.getMovieDesc());
			saveMovieDb(CinemaDbHelper.MOVIEDESC_TABLE_NAME, mid, xml);
			saveRefreshTimeBy(url);
		}
	}

	public void loadMovieDesc(String mid) {
		XML2MovieDesc desc = parse(loadMovieDb(CinemaDbHelper.MOVIEDESC_TABLE_NAME, mid), new XML2MovieDesc());
		if (desc != null && desc.getMovieDesc() != null) {
			movieDescMap.put(mid, desc.getMovieDesc());
		}
	}

	public MovieDesc getMovieDesc(String mid) {
		return movieDescMap.get(mid);
	}

	public void downMovieCinema(String mid) {
		String url = getMovieCinemaUrl(getCityCode(), mid);
		String xml = downUrl(url, 1, false);
		XML2MovieCinema cinema = parse(xml, new XML2MovieCinema());
		if (cinema != null) {
			movieCinemaMap.put(mid, cinema);
			saveMovieDb(CinemaDbHelper.MOVIECINEMA_TABLE_NAME, mid, xml);
			saveRefreshTimeBy(url);
		}
	}

	public void loadMovieCinema(String mid) {
		XML2MovieCinema cinema = parse(loadMovieDb(CinemaDbHelper.MOVIECINEMA_TABLE_NAME, mid), new XML2MovieCinema());
		if (cinema != null) {
			movieCinemaMap.put(mid, cinema);
		}
	}

	public XML2MovieCinema getMovieCinema(String mid) {
		return movieCinemaMap.get(mid);
	}

	/**
	 * 退出时删除一天前的影院、影片缓存
	 */
	public void clearMovieDb() {
		// Rows saved more than 86,400,000 ms ago go from all four tables; errors are ignored, and
		// the adapter is released in every case.
		long time = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
		DbAdapter db = new DbAdapter(this);
		try {
			db.deleteByTime(CinemaDbHelper.CINEMADESC_TABLE_NAME, time);
			db.deleteByTime(CinemaDbHelper.CINEMAMOVIE_TABLE_NAME, time);
			db.deleteByTime(CinemaDbHelper.MOVIEDESC_TABLE_NAME, time);
			db.deleteByTime(CinemaDbHelper.MOVIECINEMA_TABLE_NAME, time);
		} catch (Exception e) {
		} finally {
			db.release();
		}
	}

	public LinkedList<String> getRecentCinema() {
		return recentCinema;
	}

	/**
	 * An existing id moves to the front instead of appearing twice, then the list is cut to three:
	 * [a,b,c] plus d gives [d,a,b], and [a,b,c] plus b gives [b,a,c].
	 */
	public void setRecentCinema(String cid) {
		recentCinema.remove(cid);
		recentCinema.addFirst(cid);
		while (recentCinema.size() > 3) {
			recentCinema.removeLast();
		}
	}

	/**
	 * Every id gets a trailing comma; loadRecentCinema skips the resulting empty piece.
	 */
	public void saveRecentCinema() {
		StringBuilder builder = new StringBuilder();
		for (String cid : recentCinema) {
			builder.append(cid).append(',');
		}
		saveSharedString("recent_cinema", builder.toString());
	}

	private void loadRecentCinema() {
		recentCinema.clear();
		for (String cid : loadSharedString("recent_cinema").split(",")) {
			if (cid.length() > 0) {
				recentCinema.add(cid);
			}
		}
	}

	// ---------------- 团购券 ----------------

	public void saveTicketList(String key, String xml) {
		// Keys are prefixed with ticket_, the same prefix loadTicketList uses.
		saveSharedString("ticket_" + key, xml);
	}

	public String loadTicketList(String key) {
		return loadSharedString("ticket_" + key);
	}

	/**
	 * 团购券状态：4 表示未使用、未冻结且即将过期
	 */
	public static int getTicketStatus(Ticket ticket) {
		int status = 0;
		String freeze = ticket.getIsFreeze();
		// Frozen means isFreeze is non-empty and not "0"; a frozen ticket, or one without codes or
		// product, gets 0.
		boolean frozen = freeze != null && freeze.length() > 0 && !freeze.equals("0");
		String[] codes = ticket.getCodes();
		if (!frozen && codes != null && codes.length > 0 && ticket.getProduct() != null) {
			long end = stringToTime(ticket.getProduct().getDealEndTime());
			long now = app.getCurTime();
			// Measured against getCurTime: an end 2 days ahead gives 4, while an end already
			// passed or 5 days ahead gives 0.
			if (end > now && end - now < DUE_SOON) {
				status |= 4;
			}
		}
		return status;
	}

	// ---------------- 时间 ----------------

	public long getCurTime() {
		// svrTime 1,000,000 recorded at elapsed 500 gives 1,002,000 at elapsed 2,500.
		// elapsedRealtime is unaffected by changes to the device clock.
		if (svrTime == 0) {
			return System.currentTimeMillis();
		}
		return svrTime + SystemClock.elapsedRealtime() - localTime;
	}

	/**
	 * Tries three date patterns in the default time zone, longest first, then a plain number taken
	 * as seconds, so "120" gives 120,000. Blank or unparseable input gives 0.
	 */
	public static long stringToTime(String str) {
		if (str == null || str.trim().length() == 0) {
			return 0;
		}
		str = str.trim();
		String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String format : formats) {
			try {
				return new SimpleDateFormat(format).parse(str).getTime();
			} catch (Exception e) {
			}
		}
		try {
			return Long.parseLong(str) * 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Calendar months are zero-based, hence the +1; the default time zone applies.
	 */
	public static String timeToMonthAndDayString(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
	}

	// ---------------- 图片 ----------------

	public static String md5(byte[] data) {
		// Lowercase hex, 32 characters; empty string if MD5 is unavailable.
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 从内存或文件缓存取图片（取到即计数）；否则除非只用缓存，排队下载，完成后通知h
	 */
	public synchronized Bitmap getHttpImage(BuyImageView v, final String url, final Handler h, boolean onlyCache) {
		// A hit is retained, so the caller owns one reference and must release it. On a miss the
		// download runs on imageService, saves the bytes and sends what 0 with an HttpImageResult
		// to h. That bitmap is null on failure and is not retained here.
		Bitmap bitmap = imageCache.get(url);
		// A recycled bitmap in memory counts as a miss and is decoded again from the file cache.
		if (bitmap == null || bitmap.isRecycled()) {
			byte[] data = InfoLoader.getBytesFromFile(ManzuoCacheRoot + "/" + md5(url.getBytes()), true);
			bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		if (bitmap != null) {
			retainBitmap(bitmap, url);
			return bitmap;
		}
		if (!onlyCache) {
			if (imageService == null) {
				imageService = Executors.newFixedThreadPool(2);
			}
			imageService.execute(new Runnable() {
				public void run() {
					Bitmap bmp = null;
					byte[] data = HttpAgent.get(url, true);
					if (data != null) {
						saveToFile(ManzuoCacheRoot + "/" + md5(url.getBytes()), data);
						bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
					h.sendMessage(h.obtainMessage(0, new HttpImageResult(url, bmp)));
				}
			});
		}
		return null;
	}

	/**
	 * The first retain registers the bitmap under url; later calls only raise the count and keep
	 * the first url.
	 */
	public synchronized void retainBitmap(Bitmap bitmap, String url) {
		BuyImageInfo info = imageInfo.get(bitmap);
		if (info == null) {
			info = new BuyImageInfo();
			info.url = url;
			imageInfo.put(bitmap, info);
			imageCache.put(url, bitmap);
		}
		info.ref++;
	}

	/**
	 * At count zero the bitmap is unregistered and recycled. The cache entry goes only if it still
	 * points to this bitmap, since a newer bitmap may hold the url. Unknown bitmaps are ignored.
	 */
	public synchronized void releaseBitmap(Bitmap bitmap) {
		BuyImageInfo info = imageInfo.get(bitmap);
		if (info == null) {
			return;
		}
		info.ref--;
		if (info.ref <= 0) {
			imageInfo.remove(bitmap);
			if (imageCache.get(info.url) == bitmap) {
				imageCache.remove(info.url);
			}
			bitmap.recycle();
		}
	}

	/**
	 * shutdownNow interrupts running downloads, and queued ones never send their message.
	 */
	public synchronized void stopImageService() {
		if (imageService != null) {
			imageService.shutdownNow();
			imageService = null;
		}
	}

	// ---------------- 网络 ----------------

	public boolean isNetWorkAvailable() {
		// False when the connectivity service or an active network is missing.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isWiFiActive() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// ---------------- 站内信 ----------------

	private void loadInnerMsg() {
		// Keeps only the first message, then fetches its image; a failed image fetch leaves
		// bmInnerMsg unchanged.
		XML2InnerMsg msg = parse(downUrl(String.format(ManzuoUrl.urlInnerMsg, appVerType), 1, false), new XML2InnerMsg());
		if (msg != null && msg.getSize() > 0) {
			innerMsg = msg.getInnerMsgs().get(0);
			byte[] data = HttpAgent.get(innerMsg.getImgurl(), true);
			if (data != null) {
				bmInnerMsg = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
	}

	/**
	 * 在当前的列表页面显示站内信，用户关闭后不再显示
	 */
	public void showInnerMsg() {
		// Once bCloseInnerMsg is set, nothing further is shown.
		if (bCloseInnerMsg) {
			return;
		}
		// Loads on a new thread and calls itself again on the main thread only once a bitmap
		// exists, so a failed load ends without retrying.
		if (bmInnerMsg == null) {
			new Thread() {
				public void run() {
					loadInnerMsg();
					if (bmInnerMsg != null) {
						mainHandler.post(new Runnable() {
							public void run() {
								showInnerMsg();
							}
						});
					}
				}
			}.start();
			return;
		}
		// Only the last activity in listActivity is asked, and only if it is one of the three list
		// screens.
		Activity activity = listActivity.isEmpty() ? null : listActivity.get(listActivity.size() - 1);
		if (activity instanceof ProductListActivity) {
			((ProductListActivity) activity).showInnerMsg();
		} else if (activity instanceof MovieTicketActivity) {
			((MovieTicketActivity) activity).showInnerMsg();
		} else if (activity instanceof NearActivity) {
			((NearActivity) activity).showInnerMsg();
		}
	}

	// ---------------- 分享绑定 ----------------

	private List<BindInfo> parseBindList(String xml) {
		XMLGetbind bind = parse(xml, new XMLGetbind());
		return bind == null ? null : bind.getData();
	}

	/**
	 * Persists the XML and reparses it, so bindList becomes null when it does not parse.
	 */
	public void saveBindList(String xml) {
		saveSharedString("bind_list", xml);
		bindList = parseBindList(xml);
	}

	/**
	 * True when any binding's usersrc equals src; false with no bindings.
	 */
	public boolean isWeiboBinding(String src) {
		if (bindList != null) {
			for (BindInfo info : bindList) {
				if (src.equals(info.getUsersrc())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clears both access tokens and both share flags together.
	 */
	public void clearSinaData() {
		Constants.sina_access_token = "";
		Constants.renren_access_token = "";
		sinaShare = false;
		renrenShare = false;
	}

	// ---------------- 工具 ----------------

	public String removeTailZero(String str) {
		// Only strings with a dot are trimmed: "12.50" becomes "12.5", "12.00" becomes "12", and
		// "100" is unchanged.
		if (str == null || str.indexOf('.') < 0) {
			return str;
		}
		while (str.endsWith("0")) {
			str = str.substring(0, str.length() - 1);
		}
		if (str.endsWith(".")) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	/**
	 * 显示进度框；显示期间每秒给h发一个what为-65535的空消息，由h决定超时关闭
	 */
	public static BuyProgressDialog showBuyProgressDialog(Context context, String msg, final Handler h) {
		final BuyProgressDialog dialog = new BuyProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setHandler(h);
		dialog.show();
		// With a null handler no ticks are sent. The first tick comes after 1000 ms, and each tick
		// reschedules the next only while the dialog still shows.
		if (h != null) {
			h.postDelayed(new Runnable() {
				public void run() {
					if (dialog.isShowing()) {
						h.sendEmptyMessage(MSG_PROGRESS_TICK);
						h.postDelayed(this, 1000);
					}
				}
			}, 1000);
		}
		return dialog;
	}

	/**
	 * The login parameters travel as the "param" extra.
	 */
	public static void showLogin(Activity activity, LoginParam p) {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("param", p);
		activity.startActivity(intent);
	}

	public static void sendSms(Context context, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", body);
		context.startActivity(intent);
	}

	/**
	 * Retail type and page index are sent as strings, and the branch list as a further extra.
	 */
	public static void showRetailMap(Activity activity, int retailType, int pageIndex, ArrayList<ProductRetailerBranch> list) {
		Intent intent = new Intent(activity, RetailMapActivity.class);
		intent.putExtra("retail_type", String.valueOf(retailType));
		intent.putExtra("page_index", String.valueOf(pageIndex));
		intent.putExtra("retail_list", list);
		activity.startActivity(intent);
	}

	public static void showRetailRoute(Activity activity, ProductRetailerBranch branch) {
		Intent intent = new Intent(activity, www.manzuo.com.route.RouteToRetailerActivity.class);
		intent.putExtra("retailer", branch);
		activity.startActivity(intent);
	}

	/**
	 * 两点间的球面距离（米）
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		// Haversine formula with radius 6,378,137 m; min(1, …) keeps asin in range against
		// rounding. One degree of latitude apart gives about 111,319 m.
		double r = 6378137;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
