/*
 * Runs the home screen: a city's deal list with a sliding topic banner, category and sort
 * dropdowns, shake-to-query, a GPS city check and an in-app update download. Worker threads
 * (downRecommendListThread, DownCategorieThread, GetTopicsListThread) first try InfoLoader's cache
 * and otherwise call HttpAgent with indexListener, which forwards each result to mSuHandler on
 * success or mFailHandler on failure; only those main-thread handlers touch views, totalProduct,
 * categories and the adapters. Paging shares curPage, offst and threadId, and threadId stops a
 * late response from overwriting the adapter. onResume does a full reload whenever isNeedResume is
 * set, on first start and after onCityChanged. UpdateThread polls for a new version and posts to
 * myHandler; download progress goes from listener through updateHandler into a notification.
 */
package www.manzuo.com;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import www.manzuo.com.mine.adapter.AdvAdapter;
import www.manzuo.com.mine.adapter.IndexAdapter;
import www.manzuo.com.mine.adapter.ParentCategorieAdapter;
import www.manzuo.com.mine.adapter.SortAdapter;
import www.manzuo.com.mine.adapter.SubCategorieAdapter;
import www.manzuo.com.mine.domain.ApsLocation;
import www.manzuo.com.mine.domain.Categorie;
import www.manzuo.com.mine.domain.City;
import www.manzuo.com.mine.domain.ShakeResuteInfo;
import www.manzuo.com.mine.domain.SimpleProduct;
import www.manzuo.com.mine.domain.SortInfo;
import www.manzuo.com.mine.domain.Topics;
import www.manzuo.com.mine.listener.HttpThreadFileDownAgentListener;
import www.manzuo.com.mine.listener.SelectCityHandler;
import www.manzuo.com.mine.model.Constants;
import www.manzuo.com.mine.model.LoginParam;
import www.manzuo.com.mine.parser.XML2Categorie;
import www.manzuo.com.mine.parser.XML2Index;
import www.manzuo.com.mine.parser.XML2Product;
import www.manzuo.com.mine.parser.XML2ShakeMobile;
import www.manzuo.com.mine.parser.XML2Topics;
import www.manzuo.com.mine.thread.ApsGetLocation;
import www.manzuo.com.mine.thread.ShakeThread;
import www.manzuo.com.mine.utils.InfoLoader;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.utils.PhotoUtils;
import www.manzuo.com.mine.utils.UIUtil;
import www.manzuo.com.mine.utils.http.HttpAgent;
import www.manzuo.com.mine.utils.http.HttpThreadFileDownAgent;
import www.manzuo.com.mine.widget.AutoSlideGallery;
import www.manzuo.com.mine.widget.BuyProgressDialog;
import www.manzuo.com.mine.widget.DontPressWithParentCheckBox;
import www.manzuo.com.mine.widget.FlowIndicator;
import www.manzuo.com.mine.widget.PinnedHeaderListView;

/**
 * Serves as item-click and item-selected listener for the banner gallery, accelerometer listener
 * for shake detection, city-selection callback and click listener for the top buttons.
 */
public class IndexActivity extends AutoActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
		SensorEventListener, SelectCityHandler, View.OnClickListener {
	// 分类处理
	public static final int MSG_INDEXLIST = 8;
	/**
	 * Message.what codes shared by the worker threads and the handlers: first-page list, next-page
	 * list, categories, topics and the mobile list.
	 */
	public static final int MSG_INDEXMORELIST = 9;
	public static final int GETCATEGORIE = 21;
	public static final int MSG_GET_Topics = 14;
	public static final int MSG_GET_MOBILE = 15;
	
	/**
	 * what codes handled by myHandler, kept distinct from the update-flow flags further down.
	 */
	protected static final int GETINDEXLIST = 0x10;
	public static final int GETINDEXFROMINTERNET = 0x16;

	private LinearLayout viewPagerContent = null;
	private ImageView btnSetting, backlist;
	private String updateVersionFromNotif;
	private boolean isUpdateFromService = false;
	/**
	 * Tag put in msg.arg2 and passed as the last argument to InfoLoader.loadCachString for every
	 * list or category request made by this screen.
	 */
	public static final int INDEX = 58;
	/**
	 * True while the first page for a newly chosen category, or a forced reload, is in flight; the
	 * dropdown buttons ignore checks while it is set, and both the success and failure paths of
	 * MSG_INDEXLIST clear it.
	 */
	private boolean runingNow = false;
	/**
	 * Topics per city code, filled by loadInfo and MSG_GET_Topics; resetTopicsList reads the entry
	 * for ManzuoApp.app.selectCity.
	 */
	public HashMap<String, XML2Topics> xml2TopicsMap = null;
	public HashMap<String, XML2Index> xml2ProductMap = null;
	public List<Categorie> categories = null;
	/**
	 * Category id meaning no filter; whenever selectedId differs from it, the list scrolls to the
	 * category bar after loading.
	 */
	private static final String defaultId = "all";
	/**
	 * True at creation and after onCityChanged; onResume then does one full reload and clears it,
	 * so a return from a child screen keeps the current list.
	 */
	private boolean isNeedResume = true;

	private TextView tv_move_move;
	private PopupWindow mPopupWindow;
	private DontPressWithParentCheckBox btnCategories;
	/**
	 * Id of the most recently started worker thread, also carried in msg.arg1; a result whose arg1
	 * differs still replaces totalProduct but does not touch the adapter.
	 */
	private int threadId;
	public SubCategorieAdapter sca;
	private ListView subLv, parLv;

	private AutoSlideGallery mAutoSlideGallery;
	private FlowIndicator mAdvNavPointFlowIndicator;
	private TextView btnCity;
	private Button btn_more;
	private AdvAdapter mAdvAdapter;
	List<Topics> topicsList;
	ListView sortLv;
	View sortView;
	public ParentCategorieAdapter pca;
	private LayoutInflater mInflater;
	private PinnedHeaderListView mListView;
	private IndexRequestListener indexListener;
	private IndexAdapter indexAdapter;
	private ImageView wm_left_iv, btnMymanzuo, btn_near, btn_search,
			index_tomap;
	private TextView wm_left_tv, wm_right_tv;
	private View headView, mFirstVisibleView, categorieView;
	
	private ViewGroup btn_false;

	private WindowManager.LayoutParams wml;
	private WindowManager wm;

	private DontPressWithParentCheckBox alpBtnCategories,
			alpBtnSort;
	private String[] mAdvRes;
	private List<SortInfo> mSortInfos;
	private CheckedChangeListener mChangeListener;

	/**
	 * Currently checked parent category, sub-category and sort entry; each is cleared or replaced
	 * so that only one stays checked at a time.
	 */
	private Categorie lastCategore;
	private Categorie.SubCategore lastSubCategore;
	private SortInfo lastSortInfo;

	private String leftButtontext;
	// 默认的左上角按钮图标为 全部
	private int leftButtonDrawId = R.drawable.all;

	// 总页数
	int allPage;
	// 当前页码
	int curPage = 1;
	/**
	 * Sort type sent as the st parameter; -1 matches the default entry built at index 0 in
	 * onCreate.
	 */
	private int curType = -1;
	// offset
	private int offst = 0;

	/**
	 * Products gathered across all loaded pages; a first page replaces it, later pages are copied
	 * into it, and the list click and map button hand it to other screens.
	 */
	private XML2Index totalProduct;
	/**
	 * In GETINDEXLIST, chooses between a fresh network request and a background read of the cached
	 * list.
	 */
	private boolean refreshTime;
	/**
	 * Main-thread handler for topics, the mobile list, the cached index list, every update-flow
	 * flag and the shake result; the isDestroyed check drops messages that arrive after the
	 * activity is gone.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isDestroyed()) {
				switch (msg.what) {
					case MSG_GET_Topics:
						XML2Topics xml2Topics = (XML2Topics) msg.obj;
						if (xml2Topics != null) {
							resetTopicsList();
						}
						break;
					case MSG_GET_MOBILE:
						XML2Product xml2Mobile = (XML2Product) msg.obj;
						if (xml2Mobile != null) {
							ManzuoApp.app.xml2Mobile = xml2Mobile;
						}
						break;
					case GETINDEXLIST:
						// Refresh path: with no network it warns and reads the cache, otherwise it
						// requests page one with the current sort, or type 1 when no sort was
						// chosen.
						if (refreshTime) {
							if (!ManzuoApp.app.isNetWorkAvailable()) {
								String msga = getResources().getString(
										R.string.no_network);
								showToast(msga);
								XML2Index xml2Product = getIndexListFromCache();
								if (xml2Product != null) {
									pb_wait.setVisibility(View.GONE);
								} else {
									pb_wait.setVisibility(View.GONE);
								}
							} else {
								if (lastSortInfo == null) {
									doGetProduct(selectedId, 1);
								} else {
									doGetProduct(selectedId,
											lastSortInfo.getType());
								}
							}
						} else {
							// Reads the cache off the main thread and posts back; the adapter is
							// only filled if the city button still shows the app's city name, so a
							// list cached for another city is not displayed.
							new Thread() {
								public void run() {
									threadId = (int) getId();
									final XML2Index xml2Product = getIndexListFromCache();
									myHandler.post(new Runnable() {
										public void run() {
											if (xml2Product != null) {
												pb_wait.setVisibility(View.GONE);
												if (btnCity
														.getText()
														.equals(ManzuoApp.app
																.getCityName())) {
													if (indexAdapter == null) {
														indexAdapter = new IndexAdapter(IndexActivity.this);
														indexAdapter
																.setList(xml2Product
																		.getProducts());
														mListView.setAdapter(indexAdapter);
													} else {
														indexAdapter
																.setList(xml2Product
																		.getProducts());
													}
												}
											}
										}
									});
								}
							}.start();
						}
						break;
					case flag_startThread:
						/**
						 * 版本检测
						 */
						final long curTime = (Long) msg.obj;
						flag = false;
						showUpdateDialog(curTime);
						break;

					case flag_updateStart: // 开始更新
						Toast
								.makeText(getBaseContext(),
										getString(R.string.start_down),
										Toast.LENGTH_LONG).show();
						break;
					case flag_updateFail:
						// Notification id 0 is the one beforeUpdate and showNotificationProcess
						// use for the download, so cancelling it removes the progress
						// notification.
						notiManager.cancel(0);
						Toast.makeText(getBaseContext(),
								getString(R.string.failure_down),
								Toast.LENGTH_LONG).show();
						break;
					case flag_cancelUpdate:
						notiManager.cancel(0);
						Toast.makeText(getBaseContext(),
								getString(R.string.cancel_down),
								Toast.LENGTH_LONG).show();
						break;
					case flag_updateFailNoSDcard:
						notiManager.cancel(0);
						Toast.makeText(getBaseContext(),
								getString(R.string.failure_down_nosdcard),
								Toast.LENGTH_LONG).show();
						break;
					// Shake result from ShakeThread: shakeEnd is set again so the accelerometer
					// can start another shake, a null result is treated as a timeout, and result
					// "0" opens ShakeActivity.
					case 19:
						// 摇一摇结果
						shakeEnd = true;
						hideMoveProgressDialog();
						XML2ShakeMobile xml2ShakeMobile = (XML2ShakeMobile) msg.obj;
						if (xml2ShakeMobile == null) {
							UIUtil.showToast(R.string.downdata_timeout);
							return;
						}
						if ("0".equals(xml2ShakeMobile.result)) { // 成功时响应
							shakeServerSuccess(xml2ShakeMobile
									.getShakeResuteInfo());
						} else {
							// 其他失败情况
							UIUtil
									.showToast(xml2ShakeMobile.resultContent);
						}
						break;
				}
			}
		}
	};

	/**
	 * Builds a cache key from the current city code and returns what InfoLoader.getListFromCache
	 * yields for it, parsing into a fresh XML2Index.
	 */
	public static XML2Index getIndexListFromCache() {
		XML2Index products = new XML2Index();
		String keyS = "manzuotopiclist";
		String id = ManzuoApp.app.getCityCode() + "_" + "_topic_list_xml";
		return InfoLoader.getListFromCache(keyS, id, products);
	}

	/**
	 * Success handler; it receives cache hits posted directly by worker threads and network
	 * results forwarded by IndexRequestListener.doSucceed.
	 */
	public Handler mSuHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isDestroyed()) {
				switch (msg.what) {
					// First page: re-enables the load-more button and clears runingNow before the
					// result is checked, so an empty result still unlocks the dropdowns.
					case MSG_INDEXLIST: {
						btn_more.setText(R.string.more_photo);
						btn_more.setEnabled(true);
						runingNow = false;
						XML2Index xml2Pro = (XML2Index) msg.obj;
						Logger.s("------第一次加载到的全部数据的长度---------"
								+ xml2Pro.getList().size());
						hideProgressBar();
						if (xml2Pro != null && xml2Pro.getSize() != 0) {
							// The icon and label chosen before the request are applied only now,
							// once data for that choice actually arrived.
							resetCateButton(leftButtonDrawId, leftButtontext);
							// Earlier pages are dropped so the new category or sort starts from
							// its own first page.
							if (totalProduct != null) {
								totalProduct.getList().clear();
								totalProduct = null;
							}
							totalProduct = new XML2Index();
							totalProduct.copyFromXML2Product(xml2Pro);
							if (threadId == msg.arg1) {
								if (indexAdapter == null) {
									indexAdapter = new IndexAdapter(
											IndexActivity.this);
									indexAdapter.setList(totalProduct
											.getProducts());
									mListView.setAdapter(indexAdapter);
									// 选择了具体分类时滚动到分类栏
									if (!selectedId.equals(defaultId)) {
										// Position 0 is the banner header, so selecting 1 brings
										// the category and sort bar to the top.
										mListView.setSelection(1);
									}
								} else {
									indexAdapter.setList(totalProduct
											.getProducts());

									// With an existing adapter, the scroll is posted after a 100
									// ms sleep instead of being set at once, so the list has taken
									// the new data before it moves.
									new Thread() {
										@Override
										public void run() {
											try {
												this.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											mSuHandler.post(new Runnable() {
												public void run() {
													// 选择了具体分类时滚动到分类栏
													if (!selectedId
															.equals(defaultId)) {
														mListView.setSelection(1);
													}
												}
											});
										}
									}.start();

								}
								// The load-more button depends on the page count in totalProduct
								// versus curPage, so it is rechecked after each new page.
								needMore();
							}
							// allPage is handed to ProductActivity2 as curTotal when a product is
							// opened.
							allPage = xml2Pro.getCuttotal();
						}
						break;
					}
					// Next page: the result is copied into totalProduct, the combined list goes to
					// the adapter if this thread is still the latest, and needMore is rechecked.
					case MSG_INDEXMORELIST: {
						/**
						 * 
						 * 加载更多
						 */
						btn_more.setText(R.string.more_photo);
						btn_more.setEnabled(true);
						XML2Index xml2ProMore = (XML2Index) msg.obj;
						if (xml2ProMore != null && xml2ProMore.getSize() != 0) {
							if (totalProduct == null) {
								totalProduct = new XML2Index();
							}
							totalProduct.copyFromXML2Product(xml2ProMore);
							if (threadId == msg.arg1) {
								if (indexAdapter == null) {
									indexAdapter = new IndexAdapter(
											IndexActivity.this);
									indexAdapter.setList(totalProduct
											.getProducts());
									mListView.setAdapter(indexAdapter);
								} else {
									indexAdapter.setList(totalProduct
											.getProducts());
								}
							}
							needMore();
						}
						break;
					}
					// Stores the categories on ManzuoApp.app, and for every category with
					// sub-categories inserts at index 0 an entry carrying the parent's id, code,
					// name and number (type set to the parent id), so picking it loads the whole
					// parent category. An empty result leaves the previous categories list as it
					// was.
					case GETCATEGORIE: {
						Logger.d("XML2Categorie", "XML2Categorie-----------");
						XML2Categorie xml2Categorie = (XML2Categorie) msg.obj;
						ManzuoApp.app.xml2Categorie = xml2Categorie;
						if (xml2Categorie != null
								&& xml2Categorie.getCategories() != null
								&& xml2Categorie.getCategories().size() > 0) {
							List<Categorie> mList = xml2Categorie
									.getCategories();
							for (Categorie cate : mList) {
								if (cate.getSubCategores() != null
										&& cate.getSubCategores().size() > 0) {
									Categorie.SubCategore subC = new Categorie.SubCategore();
									subC.id = cate.getId();
									subC.code = cate.getCode();
									subC.name = cate.getName();
									subC.isChecked = false;
									subC.number = cate.getNumber();
									subC.type = cate.getId();
									cate.getSubCategores().add(0, subC);

								}
							}
							categories = mList;
						}
						// The parent adapter is created on first use and reused afterwards, and it
						// is only fed when a non-empty list exists.
						if (categories != null && categories.size() > 0) {
							if (pca == null) {
								pca = new ParentCategorieAdapter(
										getApplicationContext());
								pca.setList(categories);
								parLv.setAdapter(pca);
							} else {
								pca.setList(categories);
							}
						}
						break;
					}
					// Topics result: a non-empty one is stored per city, its XML saved through
					// ManzuoApp.app, and the refresh time for the home topics URL recorded, which
					// loadInfo later checks through refreshCompareTime. The banner is rebuilt in
					// every case from whatever the map holds.
					case MSG_GET_Topics: {
						XML2Topics xml2Topics = (XML2Topics) msg.obj;

						String url = String.format(
								"http://mp.deals.example/china/%s/home_1.xml",
								ManzuoApp.app.userInfo.getCity().getCode());
						if (xml2Topics != null && xml2Topics.getSize() != 0) {
							if (xml2TopicsMap == null) {
								xml2TopicsMap = new HashMap<String, XML2Topics>();
							}
							xml2TopicsMap.put(ManzuoApp.app.userInfo.getCity()
									.getCode(), xml2Topics);
							ManzuoApp.app.saveTopicsList(ManzuoApp.app
									.getCityCode(), xml2Topics.getXml());
							ManzuoApp.app.saveRefreshTimeBy(url);
						}
						Logger.d("MSG_GET_Topics", xml2Topics + ".....");
						resetTopicsList();
						break;
					}
				}
			}
		}
	};
	/**
	 * Failure handler fed by IndexRequestListener.doFailed; list and category failures fall back
	 * to the cache.
	 */
	public Handler mFailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isDestroyed()) {
				switch (msg.what) {

					// First page failed: the cache is read for the same URL with the third
					// argument true instead of false; a hit is posted to mSuHandler as
					// MSG_INDEXLIST with a new threadId, so that handler accepts it.
					case MSG_INDEXLIST:
						hideProgressBar();
						UIUtil.showToast(R.string.downdata_timeout);

						new Thread() {
							@Override
							public void run() {

								XML2Index t = new XML2Index();
								XML2Index list = InfoLoader.loadCachString(getUrl(
										selectedId, curType, offst), t, true,
										INDEX);
								if (list != null) {
									threadId = (int) getId();
									Message msga = new Message();
									msga.arg1 = threadId;
									msga.what = MSG_INDEXLIST;
									msga.obj = t;
									mSuHandler.sendMessage(msga);
								}
							}
						}.start();
						runingNow = false;
						btn_more.setVisibility(View.GONE);
						break;

					// Next page failed: doGetMoreProduct advanced offst and curPage before
					// sending, so both are rolled back; e.g. curPage 2 and offst 15 return to 1
					// and 0, and the next tap asks for the same page again.
					case MSG_INDEXMORELIST:
						UIUtil.showToast(R.string.downdata_timeout);
						btn_more.setText(R.string.more_photo);
						btn_more.setEnabled(true);
						offst = offst - 15;
						--curPage;
						break;
					// Categories failed: retries from the cache with the third argument true and
					// posts any hit as GETCATEGORIE to the success handler.
					case GETCATEGORIE: {
						Logger.d("get categories failed", "//////////");
						new Thread() {
							@Override
							public void run() {

								XML2Categorie t = new XML2Categorie();
								XML2Categorie list = InfoLoader
										.loadCachString(
												String
														.format(
																"http://mp.deals.example/china/%s/categories.xml",
																ManzuoApp.app
																		.getCityCode()),
												t, true,
												INDEX);
								if (list != null) {
									Message msga = new Message();
									msga.what = GETCATEGORIE;
									msga.obj = t;
									mSuHandler.sendMessage(msga);
								}
							}
						}.start();
						UIUtil.showToast(R.string.getCateFail);
					}
						break;
				}
			}
		}
	};
	private LinearLayout pb_wait;
	private DontPressWithParentCheckBox btnSort;

	private ImageView hide_left_iv;

	private TextView hide_left_tv;

	private TextView hide_right_tv;

	private ImageView index_first_left_iv;

	private TextView index_first_left_tv;

	private TextView index_first_right_tv;

	private View hideViewGroup;

	AudioManager audioManager;

	/**
	 * Builds the sort list, the two dropdown views, the list with its header, pinned bar and
	 * load-more footer, and the floating bar window, then starts location lookup and UpdateThread.
	 * Data loading itself waits for onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index);

		mInflater = getLayoutInflater();
		mSortInfos = new ArrayList<SortInfo>();
		indexListener = new IndexRequestListener();
		// The HttpAgent listener is static and can be replaced by other screens, which is why the
		// request threads check and restore it before sending.
		HttpAgent.setLisener(indexListener);
		// 排序类型
		strs = getResources().getStringArray(R.array.sort_array);
		// Sort types: entry 0 is the default -1, entries 1 and 3 get their negated index and the
		// rest their index; five entries give -1, -1, 2, -3, 4. Only entry 0 starts marked as
		// shown.
		for (int i = 0; i < strs.length; i++) {
			SortInfo info = new SortInfo();
			if (i == 0)
				info.setShow(true);
			else
				info.setShow(false);
			info.setInfo(strs[i]);
			if (i == 1 || i == 3) {
				info.setType(-i);
			} else if (i == 0) {
				// 表示默认
				info.setType(-1);
			} else
				info.setType(i);
			mSortInfos.add(info);
		}
		// 默认排序
		lastSortInfo = mSortInfos.get(0);

		tv_move_move = (TextView) findViewById(R.id.tv_move_move);

		// 初始化
		xml2ProductMap = new HashMap<String, XML2Index>();
		// 排序view
		sortView = mInflater.inflate(R.layout.index_sort, null);
		sortLv = (ListView) sortView.findViewById(R.id.sort_lv);
		// The sort dropdown takes half the screen width.
		sortLv.setLayoutParams(new LinearLayout.LayoutParams(
				ManzuoApp.app.ui.getmScreenWidth() / 2, ViewGroup.LayoutParams.MATCH_PARENT));

		// 分类view
		categorieView = mInflater.inflate(R.layout.index_categorie, null);
		parLv = (ListView) categorieView.findViewById(R.id.par_categorie);
		subLv = (ListView) categorieView.findViewById(R.id.sub_categorie);

		mPopDismissListener = new PopDismissListener();
		mChangeListener = new CheckedChangeListener();
		// 父listview的点击事件
		parLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				if (!ManzuoApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
				} else {
					Categorie ca = (Categorie) parent.getAdapter().getItem(
							position);
					CheckBox cb = (CheckBox) view.findViewById(R.id.par_id);
					// 只能点击一个
					if (lastCategore != null) {
						if (!lastCategore.getId().equals(ca.getId())) {
							Logger.d("lastCategore", "lastCategore---------");
							lastCategore.setChecked(false);
						}
					}
					if (!cb.isChecked()) {
						cb.setChecked(true);
						ca.setChecked(true);
						if (ca.isChecked()) {
							((ParentCategorieAdapter) parent.getAdapter())
									.notifyDataSetChanged();
							lastCategore = ca;
						}
						// 判断是否包含子分类
						if (ca.hasSub()) {
							if (sca == null) {
								sca = new SubCategorieAdapter(
										getApplicationContext());
								sca.setList(ca.getSubCategores());
								subLv.setAdapter(sca);
							} else {
								sca.setList(ca.getSubCategores());
							}
							subLv.setVisibility(View.VISIBLE);
						} else {
							subLv.setVisibility(View.INVISIBLE);
							String n = ca.getId();
							try {
								// curCategorieIndex falls back to 0 when the id is not an integer.
								ManzuoApp.app.curCategorieIndex = Integer
										.parseInt(n);
							} catch (Exception e) {
								ManzuoApp.app.curCategorieIndex = 0;
							}
							int dId = 0;
							// An empty id skips the icon lookup; an id that fails to parse leaves
							// dId at 0 before it goes to getDrawbleId.
							if (!ca.getId().equals("")) {
								try {
									dId = Integer.parseInt(ca.getId());

								} catch (Exception e) {
								}
								dId = ((ParentCategorieAdapter) parent.getAdapter())
										.getDrawbleId(dId);
								if (dId != -1) {
									leftButtonDrawId = dId;
								}
							}
							// 设置文字标题
							leftButtontext = ca.getName();
							// 恢复相应子目录为可选的状态
							if (lastSubCategore != null) {
								lastSubCategore.isChecked = false;
							}
							// 取消popwindow
							dismissPopUpwindow();
							selectedId = ca.getId();
							// 保存排序的curType
							int type = lastSortInfo.getType();
							runingNow = true;
							showProgressBar();
							doGetProduct(selectedId, type);
						}
					}

				}
			}
		});
		// 子listview点击事件
		subLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				if (!ManzuoApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
				} else {
					Categorie.SubCategore sca = (Categorie.SubCategore) parent
							.getAdapter().getItem(position);

					if (lastSubCategore != null)
						if (lastSubCategore != sca) {
							Logger.d("lastSubcCategore", "lastSubcCategore---------");
							lastSubCategore.isChecked = false;
						}
					CheckBox cb = (CheckBox) view.findViewById(R.id.sub_id);
					cb.setOnCheckedChangeListener(mChangeListener);
					if (!cb.isChecked()) {
						cb.setChecked(true);
						sca.isChecked = true;
						if (sca.isChecked) {
							((SubCategorieAdapter) parent.getAdapter())
									.notifyDataSetChanged();
							lastSubCategore = sca;
						}
						int dId = 0;
						if (sca.type != null && !"".equals(sca.type)) {

							dId = Integer.parseInt(sca.type);
							dId = ((SubCategorieAdapter) parent.getAdapter())
									.getDrawbleId(dId);
							if (dId != -1) {
								leftButtonDrawId = dId;
							}
						}
						String n = sca.id;
						ManzuoApp.app.curCategorieIndex = Integer.parseInt(n);
						// 设置文字标题
						leftButtontext = sca.name;
						// 取消popwindow
						dismissPopUpwindow();
						selectedId = sca.id;
						// 保存排序的curType
						int type = lastSortInfo.getType();
						runingNow = true;
						showProgressBar();
						doGetProduct(selectedId, type);
					}
				}
			}
		});

		// sort view listview点击事件
		if (sortAdapter == null) {
			sortAdapter = new SortAdapter(this, mSortInfos);
			sortLv.setAdapter(sortAdapter);
		} else {
			sortAdapter.setList(mSortInfos);
		}
		// Sort click: lastSortInfo and curType change even when the same entry is tapped again,
		// but only a different entry updates the three labels and reloads page one.
		sortLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
				} else {
					SortInfo sorinfo = (SortInfo) parent.getAdapter().getItem(
							position);

					lastSortInfo = sorinfo;
					// 保证curType和Type同步
					curType = lastSortInfo.getType();
					// 点击不同的sortinfo
					if (!sorinfo.isShow()) {
						for (SortInfo info : mSortInfos) {
							info.setShow(false);

						}
						mSortInfos.get(position).setShow(true);
						sortAdapter.setList(mSortInfos);
						// 更新文字
						wm_right_tv.setText(sorinfo.getInfo());
						index_first_right_tv.setText(sorinfo.getInfo());
						hide_right_tv.setText(sorinfo.getInfo());
						showProgressBar();
						// 发送请求
						// 第一页种子数据
						doGetProduct(selectedId, curType);
						dismissPopUpwindow();
					} else
						dismissPopUpwindow();

				}

			}
		});

		// The category and sort bar exists in three copies, the list's first row
		// (mFirstVisibleView), the pinned header (hideViewGroup) and the floating window
		// (btn_false), and resetCateButton keeps all three in step.
		mFirstVisibleView = mInflater.inflate(R.layout.index_item_first, null);
		headView = mInflater.inflate(R.layout.index_item_head, null);
		// 固定在顶部的分类栏
		hideViewGroup = getViewByID(R.id.index_hidegroup);

		hide_left_iv = (ImageView) hideViewGroup
				.findViewById(R.id.index_first_left_iv);
		hide_left_tv = (TextView) hideViewGroup
				.findViewById(R.id.index_first_left_tv);
		hide_right_tv = (TextView) hideViewGroup
				.findViewById(R.id.index_first_right_tv);

		indexAdapter = new IndexAdapter(this);
		// 列表的第一项使用index_item_first填充
		indexAdapter.setmFirstVisibleView(mFirstVisibleView);
		indexAdapter.setHideViewGroup(hideViewGroup);

		// The banner header takes list position 0, and the load-more footer starts hidden until
		// needMore shows it.
		mListView = (PinnedHeaderListView) getViewByID(R.id.index_listview_content);
		// 添加包含广告轮播的头部
		mListView.addHeaderView(headView);
		// 设置加载更多
		View view = LayoutInflater.from(this).inflate(R.layout.loadmore, null);
		btn_more = (Button) view.findViewById(R.id.btn_more);
		mListView.addFooterView(view);
		btn_more.setVisibility(View.GONE);
		// 设置监听
		btn_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
				} else {
					doGetMoreProduct(selectedId, lastSortInfo.getType());
				}
			}
		});
		// 设置adapter
		mListView.setAdapter(indexAdapter);

		// The adapter is the scroll listener, and through the DrawListener below it adds or
		// removes the floating bar window while scrolling.
		mListView.setOnScrollListener(indexAdapter);
		mListView.setPinnedHeaderView(hideViewGroup);
		// Positions 0 and 1 are the banner and the category bar, so a product is position - 2;
		// e.g. tapping position 2 opens product 0. The whole product list goes to
		// ManzuoApp.app.simPros, and ProductActivity2 starts only if it holds that index.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Logger.d("position---", position + "-------");
				if (position > 1) {
					if (parent.getAdapter().getItem(position) == null) {
						return;
					}

					try {
						ManzuoApp.app.curCategorieIndex = Integer
								.parseInt(selectedId);
					} catch (Exception e) {
						ManzuoApp.app.curCategorieIndex = 0;
					}
					ManzuoApp.app.curChannelIndex = 0;
					XML2Index xml = totalProduct;
					ManzuoApp.app.simPros = xml.getProducts();
					ManzuoApp.app.curSelected = position - 2;
					Logger.d("curSelected",
							ManzuoApp.app.curSelected + "...");
					ManzuoApp.app.curPage = curPage;
					Bundle mBundle = new Bundle();
					mBundle.putInt("curPage", curPage);
					mBundle.putInt("curTotal", allPage);

					mBundle.putInt("type", curType);
					Intent mIntent = new Intent(IndexActivity.this,
							ProductActivity2.class);
					mIntent.putExtra("switch", mBundle);
					if (ManzuoApp.app.simPros.size() >= ManzuoApp.app.curSelected + 1) {
						startActivity(mIntent);
					}
				}
			}
		});

		
		btn_false = (ViewGroup) mInflater.inflate(R.layout.index_wm, null);
		alpBtnCategories = (DontPressWithParentCheckBox) btn_false
				.findViewById(R.id.btn_today_recommend);
		alpBtnSort = (DontPressWithParentCheckBox) btn_false
				.findViewById(R.id.btn_shopping);
		wm_left_iv = (ImageView) btn_false.findViewById(R.id.wm_left_iv);
		wm_left_tv = (TextView) btn_false.findViewById(R.id.wm_left_tv);
		wm_right_tv = (TextView) btn_false.findViewById(R.id.wm_right_tv);
		alpBtnCategories.setOnCheckedChangeListener(mChangeListener);
		alpBtnSort.setOnCheckedChangeListener(mChangeListener);

		// The floating bar is added to the WindowManager as a separate window over the activity.
		indexAdapter.setDrawListener(new IndexAdapter.DrawListener() {

			@Override
			public void remove() {
				// Only removed while shown, so a second remove call leaves the WindowManager
				// alone.
				if (btn_false.isShown()) {
					wm.removeView(btn_false);
					btn_false.setVisibility(View.GONE);
				}
			}

			// Sizes the bar to the screen width at 46dp high, each half button taking half the
			// width, puts it 48dp below the top without focus, and ignores a failing addView.
			@Override
			public void add() {
				if (btn_false.isShown()||isDestroyed()) {
					return;
				}

				int width = ManzuoApp.app.ui.getmScreenWidth();
				int height = (int) (46 * ManzuoApp.app.ui.getDensity());
				alpBtnCategories.setLayoutParams(new RelativeLayout.LayoutParams(
						width / 2, height));
				alpBtnSort.setLayoutParams(new RelativeLayout.LayoutParams(
						width / 2, height));

				wm = (WindowManager) mInflater.getContext().getSystemService(
						Context.WINDOW_SERVICE);
				wml = new WindowManager.LayoutParams();
				wml.type = WindowManager.LayoutParams.TYPE_APPLICATION;
				wml.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				wml.height = height;
				wml.width = width;
				wml.alpha = 1.0f;
				btn_false.setVisibility(View.VISIBLE);
				wml.gravity = Gravity.TOP;
				// 设置状态栏的高度
				wml.y = (int) (48 * ManzuoApp.app.ui.getDensity());
				try {
					wm.addView(btn_false, wml);
				} catch (Exception e) {
					// 添加失败时忽略
				}
			}
		});

		// listview
		mListView = (PinnedHeaderListView) getViewByID(R.id.index_listview_content);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 读取是否从更新通知启动
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			isUpdateFromService = extras.getBoolean("isUpdateFromService",
					false);
			if (isUpdateFromService) {
				SharedPreferences activeSharedPreferences = this
						.getSharedPreferences("manzuo",
								Context.MODE_PRIVATE);
				updateVersionFromNotif = activeSharedPreferences.getString(
						"ActiveMsg", "");
			}
		}
		// popwindow软键盘问题
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		pb_wait = (LinearLayout) findViewById(R.id.pb_waiting);
		// 开始界定城市
		if (ManzuoApp.app.isNetWorkAvailable()) {
			enableMyLocation();
		} else {
			String message = getResources().getString(R.string.no_network);
			showToast(message);
		}
		tv_move_move.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 播放音效
				PhotoUtils.playShakeSound(IndexActivity.this,
						R.raw.shake_sound_male);
				moveAndMove(0);
			}
		});
		// 搖一搖
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// 震动
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// 恢复按钮
		backlist = (ImageView) findViewById(R.id.home_list_back);

		btnCategories = (DontPressWithParentCheckBox) mFirstVisibleView
				.findViewById(R.id.btn_today_categorie);
		btnCategories.setOnCheckedChangeListener(mChangeListener);
		btnSort = (DontPressWithParentCheckBox) mFirstVisibleView
				.findViewById(R.id.btn_sort);
		btnSort.setOnCheckedChangeListener(mChangeListener);

		index_first_left_iv = (ImageView) mFirstVisibleView
				.findViewById(R.id.index_first_left_iv);
		index_first_left_tv = (TextView) mFirstVisibleView
				.findViewById(R.id.index_first_left_tv);
		index_first_right_tv = (TextView) mFirstVisibleView
				.findViewById(R.id.index_first_right_tv);

		btnMymanzuo = (ImageView) findViewById(R.id.btn_mymanzuo);
		btnMymanzuo.setOnClickListener(this);
		btnSetting = (ImageView) findViewById(R.id.btn_setting);
		btnSetting.setOnClickListener(this);
		index_tomap = (ImageView) findViewById(R.id.index_tomap);
		index_tomap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IndexActivity.this,
						IndexMapActivity.class);
				if (totalProduct != null) {
					ManzuoApp.app.simPros = totalProduct.getList();
					intent.putExtra("titleName", leftButtontext);
					startActivity(intent);
				}

			}
		});
		btn_near = (ImageView) findViewById(R.id.btn_photo);
		btn_near.setOnClickListener(this);
		btn_search = (ImageView) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		btnCity = (TextView) findViewById(R.id.btn_city);
		btnCity.setOnClickListener(this);
		viewPagerContent = (LinearLayout) headView
				.findViewById(R.id.viewPagerContent);
		// selectCity begins as the user's city so resetTopicsList and onResume have a key for
		// xml2TopicsMap.
		ManzuoApp.app.selectCity = ManzuoApp.app.userInfo.getCity();
		// UpdateThread loops while flag stays true; onStop and flag_startThread clear it.
		new UpdateThread().start();

		// 初始化文字
		leftButtontext = getResources().getString(R.string.all);
		Logger.s("----------------");

	}

	/**
	 * Restores the all-categories icon and the generic category label on all three copies of the
	 * bar, and resets the stored icon and title text as well.
	 */
	private void resetCateButton() {
		leftButtonDrawId = R.drawable.all;
		leftButtontext = getResources().getString(R.string.all);
		wm_left_iv.setBackgroundResource(R.drawable.all);
		index_first_left_iv.setBackgroundResource(R.drawable.all);
		hide_left_iv.setBackgroundResource(R.drawable.all);

		wm_left_tv.setText(R.string.index_cate);
		hide_left_tv.setText(R.string.index_cate);
		index_first_left_tv.setText(R.string.index_cate);


	}

	/**
	 * Applies the given icon and text to the floating bar, the pinned header and the list's first
	 * row.
	 */
	private void resetCateButton(int id, String name) {
		wm_left_iv.setBackgroundResource(id);
		index_first_left_iv.setBackgroundResource(id);
		hide_left_iv.setBackgroundResource(id);

		wm_left_tv.setText(name);
		hide_left_tv.setText(name);
		index_first_left_tv.setText(name);
	}

	/**
	 * Registers the accelerometer and mutes the system stream while the screen is visible; onPause
	 * undoes both.
	 */
	@Override
	public void onResume() {
		mSensorManager.registerListener(this, mSensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		isPause = false;
		if (audioManager != null) {
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		}
		super.onResume();
		if (mAutoSlideGallery != null) {
			mAutoSlideGallery.cancelAutoSlide();
			mAutoSlideGallery.startAutoSlide();
		}

		// Without isRanMain the activity finishes instead of loading.
		if (!ManzuoApp.app.isRanMain) {
			finish();
		} else {
			// Full reload: banner from the map or loadInfo, categories cleared and fetched again,
			// selection reset to all, the list emptied and page one requested with the current
			// sort.
			if (isNeedResume) {
				resetCateButton();
				isNeedResume = false;
				/**
				 * 刷新数据
				 */
				showProgressBar();
				// 注册HttpAgent的监听
				if (HttpAgent.getListener() != indexListener) {
					HttpAgent.setLisener(indexListener);
				}
				if (xml2TopicsMap == null) {
					loadInfo();
				} else {
					XML2Topics xml2Topics = xml2TopicsMap
							.get(ManzuoApp.app.selectCity.getCode());

					if (xml2Topics == null || xml2Topics.getSize() <= 0) {
						loadInfo();
					} else {
						resetTopicsList();
					}
				}
				// 分类数据
				categories = null;
				mCategorieThread = new DownCategorieThread();
				mCategorieThread.start();
				// 第一页种子数据

				selectedId = defaultId;
				if (totalProduct != null) {
					if(indexAdapter!=null){
					totalProduct.getProducts().clear();
					totalProduct.setCuttotal(0);
					indexAdapter.setList(totalProduct.getList());
					// 隐藏加载更多
					btn_more.setVisibility(View.GONE);
					}
				}
				if (lastSortInfo == null) {
					doGetProduct(selectedId, 1);
				} else {
					doGetProduct(selectedId, lastSortInfo.getType());
				}

			} else {

				// Returning from a product screen: simPros may hold more pages loaded there. When
				// it still contains every product shown here, the adapter takes it and curPage
				// moves forward to ManzuoApp.app.curPage, which is then reset to 0.
				if (ManzuoApp.app.simPros != null) {
					List<SimpleProduct> spros = ManzuoApp.app.simPros;
					if (spros.containsAll(totalProduct.getProducts())) {
						if (curPage < ManzuoApp.app.curPage) {
							curPage = ManzuoApp.app.curPage;
							ManzuoApp.app.curPage = 0;
						}

						if(indexAdapter!=null){
						indexAdapter.setList(spros);
						}
						needMore();
					}
					ManzuoApp.app.simPros = null;
				}
			}
		}

	}

	/**
	 * Clearing flag ends UpdateThread's polling once the screen stops.
	 */
	@Override
	public void onStop() {
		flag = false;
		mSensorManager.unregisterListener(this);
		super.onStop();
	}

	// 加载缓存的广告和手机数据，必要时刷新
	private void loadInfo() {
		boolean refresh = false;
		XML2Topics xml2Topics = InfoLoader.loadTopicsList(ManzuoApp.app.userInfo
				.getCity().getCode());
		if (xml2Topics != null && xml2Topics.getSize() != 0) {
			if (xml2TopicsMap == null) {
				xml2TopicsMap = new HashMap<String, XML2Topics>();
			}
			xml2TopicsMap.put(ManzuoApp.app.userInfo.getCity().getCode(),
					xml2Topics);
		}
		XML2Product xml2Mobile = ManzuoApp.app.loadMobileList(ManzuoApp.app.userInfo
				.getCity().getCode());
		if (xml2Mobile != null && xml2Mobile.getSize() > 0) {
			ManzuoApp.app.xml2Mobile = xml2Mobile;
		}
		if (xml2Topics == null || xml2Topics.getSize() <= 0) {
			refresh = true;
		}
		resetTopicsList();
		String urlTopics = String.format(
				"http://mp.deals.example/china/%s/home_1.xml",
				ManzuoApp.app.getCityCode());
		if (ManzuoApp.app.refreshCompareTime(urlTopics)) {
			refresh = true;
		}
		if (refresh) {
			Logger.d("refresh", "-------------");
			reloadData(false);
		}
	}

	/**
	 * Stops app-wide services, logs the session off if online, saves user info only when
	 * isRanMain, clears caches, products and social tokens, and removes the static HttpAgent
	 * listener.
	 */
	@Override
	protected void onDestroy() {
		ManzuoApp.app.stopImageService();
		ManzuoApp.app.netAgent.setFlag(false);
		ManzuoApp.app.thread = null;

		// 释放session
		if (ManzuoApp.app.netAgent.isSessionOnline()) {
			ManzuoApp.app.netAgent.doLogoff(true);
		}
		if (ManzuoApp.app.isRanMain){
		ManzuoApp.app.saveUserInfo();
		}
		ManzuoApp.app.reset();
		ManzuoApp.app.clearCacheFile();
		ManzuoApp.app.clearSinaData();
		ManzuoApp.app.clearMovieDb();
		if (totalProduct != null) {
			totalProduct.getList().clear();
			totalProduct = null;
		}
		if (ManzuoApp.app.simPros != null) {
			ManzuoApp.app.simPros.clear();
			ManzuoApp.app.simPros = null;
		}
		
		// 清空sina，renren信息
		Constants.sina_access_token = "";
		Constants.renren_access_token = "";
		// 移除监听
		HttpAgent.removeListener();
		if (wm != null && btn_false != null && btn_false.getParent() != null) {
			wm.removeView(btn_false);
		}
		super.onDestroy();
	}

	/**
	 * A first Back press opens the exit dialog and returns true so the activity is not finished
	 * directly; other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean _return = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

			setDialog();
		} else {
			_return = super.onKeyDown(keyCode, event);
		}
		return _return;
	}

	private PopDismissListener mPopDismissListener;

	/**
	 * Shown only while IndexActivity is still registered with the app. "Update now" clears the
	 * postponement, prepares the ongoing notification and downloads the new package into
	 * ManzuoVersionRoot; "later" or Back stores curTime so UpdateThread waits a day before asking
	 * again.
	 */
	public void showUpdateDialog(final long curTime) {

		if (ManzuoApp.app.getActivity(IndexActivity.class) != null) { // 判断IndexActivity是否仍在运行

			Spanned changeLogSpan = Html.fromHtml(ManzuoApp.app.changeLog);
			String message = String.format(getString(R.string.update_content),
					ManzuoApp.app.newAppVerName, changeLogSpan);
			AlertDialog alert = new AlertDialog.Builder(this).setIcon(
					R.drawable.icon).setTitle(
					String.format(getString(R.string.update_title),
							ManzuoApp.app.newAppVerName)).setMessage(message)
					.setPositiveButton(getString(R.string.update_now),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences sharedPreferences = IndexActivity.this
											.getSharedPreferences("manzuo",
													Context.MODE_PRIVATE);
									sharedPreferences.edit().remove(
											"lastUpdateTime").commit();

									beforeUpdate();

									myHandler.sendEmptyMessage(flag_updateStart);

									newVersionName = "manzuo_update.apk";

									HttpThreadFileDownAgent httpThreadAgent = new HttpThreadFileDownAgent(
											listener, 0, null,
											ManzuoApp.app.newAppUrl,
											ManzuoApp.app.ManzuoVersionRoot,
											newVersionName);
									httpThreadAgent.start();
								}
							})
					.setNegativeButton(getString(R.string.update_later),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

									cancelOperate((AlertDialog) dialog, curTime);
								}
							}).show();

			alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if ((keyCode == KeyEvent.KEYCODE_BACK)
							&& (event.getRepeatCount() == 0)) {
						cancelOperate((AlertDialog) dialog, curTime);
					}
					// Returning false leaves the dialog's own Back handling in place after the
					// postponement is saved.
					return false;
				}
			});

		}

	}

	/**
	 * Saves the postponement time that UpdateThread compares against, then closes the dialog.
	 */
	private void cancelOperate(AlertDialog dialog, long curTime) {
		SharedPreferences sharedPreferences = getSharedPreferences("manzuo",
				Context.MODE_PRIVATE);
		sharedPreferences.edit().putLong("lastUpdateTime", curTime).commit();
		dialog.cancel();
	}

	/**
	 * Replaces the progress view with a finished view stamped HH:mm, zero-padded so 9:05 reads
	 * "09:05", and points the notification at the downloaded package so tapping it starts
	 * installation.
	 */
	private void showNotificationFinished(int id) {
		RemoteViews viewFinished = new RemoteViews(getPackageName(),
				R.layout.update_version_notification_finish);

		long time = ManzuoApp.app.getCurTime();
		Date date = new Date(time);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		String hourString = "";
		String mString = "";
		if (hour < 10) {
			hourString = "0" + hour;
		} else
			hourString = hour + "";
		if (minute < 10) {
			mString = "0" + minute;
		} else
			mString = minute + "";
		viewFinished.setTextViewText(R.id.time, hourString + ":" + mString);
		notification.contentView = viewFinished;

		// 点击通知安装下载的apk
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(
				ManzuoApp.app.ManzuoVersionRoot + File.separator
						+ newVersionName)), "application/vnd.android.package-archive");

		pIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Clearing the flags removes FLAG_ONGOING_EVENT set in beforeUpdate, so the finished
		// notification can be dismissed.
		notification.flags = 0;
		notification.contentIntent = pIntent;
		notiManager.notify(id, notification);
	}

	private NotificationManager notiManager = null;

	private RemoteViews viewUpdate = null;

	private Notification notification = null;

	private PendingIntent pIntent = null;

	private String newVersionName = null;

	private long notifyProcessTime = 0;

	/**
	 * Must run before the download starts: it creates notiManager and the ongoing notification
	 * that the progress, finish and failure paths all use with id 0.
	 */
	private void beforeUpdate() {
		notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		viewUpdate = new RemoteViews(getPackageName(),
				R.layout.update_version_notification_process);
		Intent intent = new Intent();
		pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.contentView = viewUpdate;
		notification.contentIntent = pIntent;
		notification.flags = Notification.FLAG_ONGOING_EVENT;
	}

	/**
	 * While bytes remain, the notification is refreshed at most every 2000 ms; the final call,
	 * where totalSize equals hasDownSize, always goes through. The percent is integer math, e.g.
	 * 512 of 2048 gives 25.
	 */
	private void showNotificationProcess(int totalSize, int hasDownSize, int id) {

		long curTime = System.currentTimeMillis();
		// 未下载完成时，最多每2秒刷新一次
		if ((totalSize > hasDownSize)) {
			if ((curTime - notifyProcessTime) < 2000) {
				return;
			}
		}
		notifyProcessTime = curTime;

		if (viewUpdate != null) {
			viewUpdate.setProgressBar(R.id.pb, totalSize, hasDownSize, false);
			viewUpdate.setTextViewText(R.id.progress,
					getString(R.string.down_progress,
							totalSize > 0 ? (int) ((long) hasDownSize * 100 / totalSize) : 0));
		}

		if (notiManager != null && notification != null)
			notiManager.notify(id, notification);
	}

	/**
	 * Callbacks from HttpThreadFileDownAgent; progress updates the notification through
	 * updateHandler.
	 */
	private HttpThreadFileDownAgentListener listener = new HttpThreadFileDownAgentListener() {

		@Override
		public void doHttpProcess(int totalSize, int hasDownSize,
				int requestId, Object requestObject) {

			UpdateProcessInfo upi = new UpdateProcessInfo();
			upi.totalSize = totalSize;
			upi.hasDownSize = hasDownSize;
			upi.id = 0;

			Message msg = new Message();
			msg.what = 0;
			msg.obj = upi;
			updateHandler.sendMessage(msg);
		}

		@Override
		public void doHttpFinished(int result, int requestId, Object requestObject) {

			switch (result) {
			case 0:
				if (isSignedAsThisApp(new File(ManzuoApp.app.ManzuoVersionRoot
						+ File.separator + newVersionName))) {
					showNotificationFinished(0);
				} else {
					myHandler.sendEmptyMessageDelayed(flag_updateFail, 500);
				}
				break;
			case 1:
				myHandler.sendEmptyMessageDelayed(flag_updateFail, 500);
				break;
			case 2:
				myHandler.sendEmptyMessageDelayed(flag_cancelUpdate, 500);
				break;
			case 3:
				myHandler.sendEmptyMessageDelayed(flag_updateFailNoSDcard, 500);
				break;
			}
		}

		@Override
		public void doDeleteAllOriginalFile(File dir) {

			if (dir.exists()) {
				File[] files = dir.listFiles();
				for (File f : files) {
					if (f.exists()) {
						f.delete();
					}
				}
			}
		}
	};

	// 下载的安装包必须与当前应用包名和签名一致
	private boolean isSignedAsThisApp(File apk) {
		// Signatures are compared as sets so their order does not matter; a missing archive, empty
		// signatures, a different package name or any exception gives false.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays
							.asList(installed.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Carries one progress report from the download callback to updateHandler.
	 */
	class UpdateProcessInfo {
		public int totalSize;
		public int hasDownSize;
		public int id;
	}

	/**
	 * Replays a progress report into showNotificationProcess, where the 2 s throttle applies
	 * again.
	 */
	public Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UpdateProcessInfo upi = (UpdateProcessInfo) msg.obj;
			showNotificationProcess(upi.totalSize, upi.hasDownSize, upi.id);
		}
	};

	/**
	 * what values for the update flow, handled by myHandler.
	 */
	private static final int flag_startThread = 1;
	private static final int flag_updateStart = 3;
	private static final int flag_updateFail = 4;
	private static final int flag_cancelUpdate = 5;
	private static final int flag_updateFailNoSDcard = 7;

	/**
	 * Confirm closes every activity through ManzuoApp.app; cancel only closes the dialog.
	 */
	private void setDialog() {

		new AlertDialog.Builder(getDialogContext()).setTitle(R.string.prompt)
				.setMessage(R.string.isExit).setPositiveButton(
						R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ManzuoApp.app.closeAllActivity();
							}
						}).setNeutralButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
	}

	private boolean isPause = false;

	/**
	 * Sets the city button text, then rebuilds the banner from a fresh frame and adapter whenever
	 * topics exist for the selected city; otherwise the current banner content is left in place.
	 * The dot indicator gets one dot per image.
	 */
	private void resetTopicsList() {
		if (ManzuoApp.app.getCityName() != null
				&& ManzuoApp.app.getCityName().length() > 0) {
			setTitle(ManzuoApp.app.getCityName());
		}
		XML2Topics xml2Topics = null;
		if (xml2TopicsMap != null && ManzuoApp.app.selectCity != null) {
			xml2Topics = xml2TopicsMap.get(ManzuoApp.app.selectCity.getCode());
		}
		if (xml2Topics != null && xml2Topics.getSize() > 0) {
			mAdvAdapter = new AdvAdapter(this);
			viewPagerContent.removeAllViews();
			FrameLayout frame = (FrameLayout) mInflater.inflate(
					R.layout.index_viewpager, null);
			viewPagerContent.addView(frame);
			mAutoSlideGallery = (AutoSlideGallery) frame
					.findViewById(R.id.adv_asg);
			initViewPagerViews(xml2Topics);
			mAdvAdapter.setList(mAdvRes);
			mAutoSlideGallery.setAdapter(mAdvAdapter);
			mAutoSlideGallery.startAutoSlide();
			mAutoSlideGallery.setOnItemClickListener(this);
			mAutoSlideGallery.setOnItemSelectedListener(this);
			mAdvNavPointFlowIndicator = (FlowIndicator) frame
					.findViewById(R.id.adv_nav_point_fi);
			mAdvNavPointFlowIndicator.setCount(mAdvRes.length);
		}
	}

	/**
	 * Undoes onResume: sensor off, sound playback released, location stopped, system sound unmuted
	 * and auto-slide stopped; isPause blocks the city-mismatch dialog.
	 */
	@Override
	public void onPause() {
		mSensorManager.unregisterListener(this);
		PhotoUtils.releaseMediaPlay();
		isPause = true;
		disableMyLocation();
		// 恢复系统声音
		if (audioManager != null) {
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		}
		if (mAutoSlideGallery != null) {
			mAutoSlideGallery.cancelAutoSlide();

		}
		super.onPause();
	}

	/**
	 * Writes to btnCity, the text that the cached-list path in myHandler compares against the
	 * app's city name.
	 */
	public void setTitle(String title) {
		btnCity.setText(title);
	}

	/**
	 * Query parameters: session id, user id (0 when not logged in), city code, category id as pt,
	 * offset as ffst, page size 15 and sort type as st; e.g. page two of all with default sort
	 * gives pt=all, ffst=15, st=-1. An empty or null session id is replaced with a fixed value.
	 */
	public String getUrl(String id, int type, int offst) {
		String city = ManzuoApp.app.getCityCode();
		int sid = 0;
		if (ManzuoApp.app.isAccountLogon()) {
			sid = ManzuoApp.app.userInfo.getAccount().getUserId();
		}

		String sessionId = ManzuoApp.app.netAgent.getSessionId();
		if (sessionId == null || sessionId.equals("")) {
			sessionId = "123";
		}
		String url = String.format(
				"http://mps.deals.example/mps/cate?sid=%s&id=%s&cc=%s&pt=%s&ffst=%d&mnt=15&st=%d&hp=1",
				sessionId, sid, city, id, offst, type);
		return url;
	}

	// 第一次访问某一种子的种子列表
	public void doGetProduct(String id, int type) {
		curPage = 1;
		offst = 0;
		String url = getUrl(id, type, offst);
		Logger.s("--------第一次加载某个分类的url-------" + url);
		Message msgMessage = new Message();
		msgMessage.what = MSG_INDEXLIST;
		new downRecommendListThread(url, msgMessage).start();
	}

	// 增加某一种子下的消息列表，每页15条
	public synchronized void doGetMoreProduct(String id, int type) {
		offst = (curPage) * 15;
		curPage = curPage + 1;
		String url = getUrl(id, type, offst);
		Logger.s("--------加载更多分类的url-------" + url);
		btn_more.setText(R.string.wait_please);
		btn_more.setEnabled(false);
		Message msgMessage = new Message();
		msgMessage.what = MSG_INDEXMORELIST;
		new downRecommendListThread(url, msgMessage).start();
	}

	// 是否需要显示更多按钮
	private void needMore() {
		btn_more.setVisibility(View.GONE);
		if (totalProduct != null) {

			Logger.s("-------加载到的产品的最大数量---------"
					+ totalProduct.getCuttotal());
			if (totalProduct.getCuttotal() > curPage) {
				Logger.s("-------btnmore-----VISIBLE----");
				btn_more.setVisibility(View.VISIBLE);
			} else {
				Logger.s("-------btnmore-----GONE----");
				btn_more.setVisibility(View.GONE);
			}
		} else {
			btn_more.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches one page of the list for a prepared URL and message.
	 */
	class downRecommendListThread extends Thread {
		private Message msg;
		private String url;

		public downRecommendListThread(String url, Message msg) {
			this.url = url;
			this.msg = msg;
		}

		@Override
		public void run() {
			// threadId and arg1 are set first, so this thread is the latest as far as the handlers
			// can tell.
			threadId = (int) getId();
			msg.arg1 = (int) getId();

			XML2Index t = new XML2Index();
			XML2Index list;
			// With isRefreshData set, the cache is skipped; nothing in this thread resets that
			// flag.
			if (ManzuoApp.app.isRefreshData) {
				// 强制刷新时跳过缓存
			} else {
				list = InfoLoader.loadCachString(url, t, false, INDEX);
				if (list != null) {

					msg.obj = t;
					mSuHandler.sendMessage(msg);
					return;
				}
			}
			if (HttpAgent.getListener() != indexListener) {
				HttpAgent.setLisener(indexListener);
				Logger.s(""
						+ (HttpAgent.getListener() == indexListener));
			}
			// On a cache miss the request goes through HttpAgent, and indexListener delivers the
			// message to mSuHandler or mFailHandler.
			msg.arg2 = INDEX;
			HttpAgent.get(url, true, msg, t, indexListener);

		}
	}

	/**
	 * Loads the city's categories from cache unless a forced refresh is set, otherwise over the
	 * network, and always ends in GETCATEGORIE on mSuHandler or a failure on mFailHandler.
	 */
	class DownCategorieThread extends Thread {
		@Override
		public void run() {
			String url = String.format(
					"http://mp.deals.example/china/%s/categories.xml",
					ManzuoApp.app.getCityCode());
			Logger.d("url", url);
			XML2Categorie xml2Categorie = new XML2Categorie();
			Message msg = new Message();
			msg.what = GETCATEGORIE;
			if (!ManzuoApp.app.isRefreshData
					&& InfoLoader.loadCachString(url, xml2Categorie, false,
							INDEX) != null) {
				msg.obj = xml2Categorie;
				mSuHandler.sendMessage(msg);
			} else {
				msg.arg2 = INDEX;
				HttpAgent.get(url, true, msg, xml2Categorie, indexListener);
			}
		}
	}

	/**
	 * Downloads the city's mobile list on this thread and posts it to myHandler after 100 ms, null
	 * included.
	 */
	class GetMobileListThread extends Thread {
		public GetMobileListThread() {
		}

		@Override
		public void run() {
			XML2Product xml2Mobile = ManzuoApp.app.downMobileList(ManzuoApp.app.userInfo
					.getCity().getCode());
			Message msg = new Message();
			msg.what = MSG_GET_MOBILE;
			msg.obj = xml2Mobile;
			myHandler.sendMessageDelayed(msg, 100);
		}
	}

	/**
	 * Always fetches the topics over the network; the result reaches mSuHandler as MSG_GET_Topics
	 * through indexListener.
	 */
	class GetTopicsListThread extends Thread {
		public GetTopicsListThread() {
		}

		@Override
		public void run() {
			String url = String.format(
					"http://mp.deals.example/china/%s/home_1.xml",
					ManzuoApp.app.userInfo.getCity().getCode());
			Message msg = new Message();
			msg.what = MSG_GET_Topics;
			XML2Topics xml2topics = new XML2Topics();
			if (HttpAgent.getListener() != indexListener) {
				HttpAgent.setLisener(indexListener);
			}
			HttpAgent.get(url, true, msg, xml2topics, indexListener);
		}
	}

	/**
	 * The list and the waiting panel swap visibility, so the list is hidden while a first page
	 * loads.
	 */
	private void showProgressBar() {
		mListView.setVisibility(View.GONE);
		pb_wait.setVisibility(View.VISIBLE);
	}

	private void hideProgressBar() {
		mListView.setVisibility(View.VISIBLE);
		pb_wait.setVisibility(View.GONE);
	}

	// 顶部按钮被点击时触发
	@Override
	public void onClick(View v) {
		if (v == btnMymanzuo) {

			if (!ManzuoApp.app.isAccountLogon()) { // 未登录
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					Toast toast = Toast.makeText(this, getResources()
							.getString(R.string.try_connect), Toast.LENGTH_LONG);
					toast.show();
					return;
				}
				LoginParam buyLoginParam = new LoginParam();

				buyLoginParam.setType(3);
				ManzuoApp.showLogin(this, buyLoginParam);
				return;
			}

			Intent intent = new Intent(this, MyManzuoActivity.class);
			startActivity(intent);
		}

		else if (v == btnSetting) { // 系统设置
			Intent intent = new Intent(this, MoreActivity.class);
			startActivity(intent);
		} else if (v == btnCity) {
			if (loadCityDialog != null) {
				loadCityDialog.dismiss();
				loadCityDialog = null;
			}
			if (!ManzuoApp.app.loadCityFlag) {
				String msg = getResources().getString(R.string.load_city);
				loadCityDialog = ManzuoApp.showBuyProgressDialog(this, msg,
						myHandler);
				loadCityDialog.show();
			}

			ManzuoApp.app.doSelectCity(this);
		}

		else if (v == btn_near) { // 附近界面
			ManzuoApp.app.curChannelIndex = 4;
			Intent intent = new Intent(this, NearSortActivity.class);
			startActivity(intent);
		} else if (v == btn_search) { // 搜索界面
			ManzuoApp.app.curChannelIndex = 5;
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * 切换到所选城市
	 */
	public void onCityChanged() {
		if (ManzuoApp.app.selectCity != null) {
			ManzuoApp.app.isLoadedSpecialChannelProducts = false;
			if (!ManzuoApp.app.selectCity.getCode().equals(
					ManzuoApp.app.getCityCode())) {
				// 改变城市的时候，置空下面两个
				if (lastCategore != null) {
					lastCategore.setChecked(false);
				}
				if (lastSubCategore != null) {
					lastSubCategore.isChecked = false;
				}
				categories = null;

				subLv.setVisibility(View.INVISIBLE);

				btn_more.setVisibility(View.GONE);
				ManzuoApp.app.xml2Categorie = null;
				final City oldCity = ManzuoApp.app.userInfo.getCity();
				ManzuoApp.app.userInfo.setCity(ManzuoApp.app.selectCity);
				ManzuoApp.app.userInfo.setRecentCity(oldCity);
				new Thread() {
					public void run() {
						ManzuoApp.app.netAgent.changeCity();
						ManzuoApp.app.saveUserCity();
					}
				}.start();
				if (ManzuoApp.app.getCityName() != null
						&& ManzuoApp.app.getCityName().length() > 0) {
					setTitle(ManzuoApp.app.getCityName());
				}
				backlist.setVisibility(View.VISIBLE);
				LinearLayout layout = (LinearLayout) findViewById(R.id.viewPagerContent);
				layout.removeAllViews();
				isNeedResume = true;
				ManzuoApp.app.curChannelIndex = 0;
				ManzuoApp.app.curPromotionTypeIndex = 0;
				if (xml2ProductMap == null) {
					xml2ProductMap = new HashMap<String, XML2Index>();
				}
				ManzuoApp.app.sharePrefix = null;
			}
		}
	}

	/**
	 * Request code 0 comes from onCitySelected; a returned "city" extra becomes selectCity and is
	 * applied.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent intent) {
	    switch (requestCode) {
	    case 0:
	        switch (resultCode) {
	        case RESULT_OK:
	            if (intent != null) {
	                Bundle bundle = intent.getExtras();
	                if (bundle != null) {
	                    ManzuoApp.app.selectCity = (City) bundle.getSerializable("city");
	                    onCityChanged();
	                }
	            }
	            break;
	        }
	        break;
	    }
	}

	/**
	 * Item ids match onCreateOptionsMenu: 0 refresh, 1 dial the service number, 2 choose a city.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			reloadData(true);
			break;
		case 1:
			Intent callIntent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + ManzuoApp.app.SERVICE_PHONE_NUMBER));
			startActivity(callIntent);
			break;
		case 2:
			onCitySelected();
			break;
		}
		return true;

	}

	/**
	 * showDialog true does a full reload (topics, mobile list, categories and page one with
	 * isRefreshData forcing the network); false refreshes only topics and the mobile list. Without
	 * network it only warns and hides the progress panel.
	 */
	public void reloadData(boolean showDialog) {
		Logger.s("......刷新数据.....");
		if (showDialog) {
			showProgressBar();
		}
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			String msg = getResources().getString(R.string.no_network);
			showToast(msg);
			hideProgressBar();
		} else {
			// 刷新广告文件数据
			new GetTopicsListThread().start();
			// 刷新手机数据
			new GetMobileListThread().start();
			if (showDialog) {
				if (totalProduct != null && indexAdapter != null) {
					totalProduct.getProducts().clear();
					totalProduct.setCuttotal(0);
					indexAdapter.setList(totalProduct.getList());
					// 隐藏加载更多
					btn_more.setVisibility(View.GONE);
				}
				if (categories != null) {
					categories = null;
				}
				mCategorieThread = new DownCategorieThread();
				mCategorieThread.start();
				if (lastSortInfo == null) {
					// 强制刷新
					ManzuoApp.app.isRefreshData = true;
					runingNow = true;
					doGetProduct(selectedId, 1);
				} else {
					// 强制刷新
					ManzuoApp.app.isRefreshData = true;
					runingNow = true;
					doGetProduct(selectedId, lastSortInfo.getType());
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.refresh).setIcon(R.drawable.refresh);
		menu.add(0, 1, 0, R.string.service).setIcon(R.drawable.service);
		menu.add(0, 2, 0, R.string.change_city).setIcon(R.drawable.cityswitch);
		return true;
	}

	@Override
	public void onCitySelected() {
		if (loadCityDialog != null) {
			loadCityDialog.dismiss();
			loadCityDialog = null;
		}
		Intent intent = new Intent(this, SelectCityActivity.class);
		startActivityForResult(intent,0);

	}

	/**
	 * Returns false when checkUserCity fails, otherwise whether refreshCompareTime finds the
	 * recommend list URL due.
	 */
	private boolean needDownloadData() {
		boolean refreshTime = true;
		if (!ManzuoApp.app.checkUserCity()) {
			refreshTime = false;

		} else {
			String url = ManzuoApp.app.getUrlRecommondList();
			refreshTime = ManzuoApp.app.refreshCompareTime(url);
		}

		return refreshTime;
	}

	/**
	 * 广告适配器的初始化
	 */
	private void initViewPagerViews(XML2Topics xml2Topics) {
		topicsList = xml2Topics.getTopicsList();
		int length = topicsList.size();
		mAdvRes = new String[length];
		for (int i = 0; i < length; i++) {
			Topics topics = topicsList.get(i);
			mAdvRes[i] = topics.getImg();
			backlist.setVisibility(View.GONE);
		}

	}

	private BuyProgressDialog loadCityDialog = null;

	private String GPScityName = null;

	private boolean isNeutral = false;

	private City GPSCity;

	/**
	 * Routes HttpAgent results to the handlers. If sending the original Message throws, a copy
	 * with what, arg1 and obj is sent instead; arg2 is not copied.
	 */
	class IndexRequestListener implements HttpAgent.RequestListener {

		@Override
		public void doSucceed(Message msg) {

			try {
				mSuHandler.sendMessage(msg);
			} catch (Exception e) {
				Message message = new Message();
				message.what = msg.what;
				message.arg1 = msg.arg1;
				message.obj = msg.obj;
				mSuHandler.sendMessage(message);
			}

		}

		@Override
		public void doFailed(Message msg) {

			try {
				mFailHandler.sendMessage(msg);
			} catch (Exception e) {
				Message message = new Message();
				message.what = msg.what;
				message.arg1 = msg.arg1;
				message.obj = msg.obj;
				mFailHandler.sendMessage(message);
			}

		}

	}

	private ApsGetLocation apsGetLocation;

	/**
	 * Creates the locator on demand with apsHandler as its callback and starts it; always returns
	 * true.
	 */
	public boolean enableMyLocation() {
		boolean _result = true;

		if (apsGetLocation == null) {
			apsGetLocation = new ApsGetLocation(apsHandler, apsHandler
					.obtainMessage(), 1, this);
		}
		apsGetLocation.start();

		return _result;
	}

	/**
	 * Stops GPS and drops the locator so the next enableMyLocation builds a new one.
	 */
	public void disableMyLocation() {
		if (apsGetLocation != null) {
			apsGetLocation.stopGps();
			apsGetLocation = null;
		}
	}

	/**
	 * On a location result, the city name is shortened and looked up among known cities; only a
	 * known city is stored, and the mismatch dialog appears only while the screen is visible.
	 */
	private Handler apsHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
				case 125:
					// 定位完成

					apsGetLocation = null;
					ApsLocation apsLocation = (ApsLocation) msg.obj;
					if (apsLocation != null) {
						String cityName = ApsLocation.getSimpleCityName(apsLocation
								.getCityName(), IndexActivity.this);
						GPSCity = ManzuoApp.app.xml2City.getCityFromName(cityName);
						if (GPSCity != null) {
							ManzuoApp.app.userInfo.setGSPCityName(cityName);
							GPScityName = cityName;
							// 如果将页面转化成后台，或者退出的时候就停止弹出窗口
							if (!isPause&&!isDestroyed()) {
								// 比较城市是否相同
								compareCity();
							}
						}
					}

					break;
			}
		}
	};

	/**
	 * isNeutral is set before the dialog shows, so the mismatch prompt appears at most once per
	 * activity. Accepting switches to the GPS city and does a full reload.
	 */
	public void compareCity() {
		String userCity = ManzuoApp.app.getCityName();

		if (GPScityName != null && !GPScityName.equals(userCity)
				&& !isNeutral) {
			isNeutral = true;
			String message = getResources().getString(R.string.city_wrong);
			message = String.format(message, GPScityName, userCity);
			new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(
					message).setPositiveButton(R.string.update_cityname,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (GPSCity != null) {
								ManzuoApp.app.selectCity = GPSCity;
								onCityChanged();
							}
							reloadData(true);
						}
					}).setNeutralButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isNeutral = true;
						}
					}).show();
		}
	}

	/**
	 * Drops the last character when it equals the first character of the R.string.city text; names
	 * shorter than two characters come back unchanged.
	 */
	public String getSimpleCityName(String fullName) {
		String simpleCityName = fullName;
		if (fullName != null && fullName.length() >= 2) {
			String strCity = getResources().getString(R.string.city);
			char cityName = strCity.charAt(0);
			if (fullName.charAt(fullName.length() - 1) == cityName) {
				simpleCityName = fullName
						.substring(0, fullName.length() - 1);
			}
		}
		return simpleCityName;
	}

	Toast toast;

	/**
	 * Cancels the previous toast first, so quick messages replace each other instead of queueing.
	 */
	private void showToast(String msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(IndexActivity.this, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	public void downXmlOfCategorieFromCache(String url) {
	}

	private boolean isSort;

	/**
	 * Toggles: a showing popup is dismissed, otherwise a new one opens at the given screen point.
	 * Sort popups wrap their content; category popups reach down to 48dp above the screen bottom,
	 * e.g. screen 800 px, y 300 and 48dp = 72 px give 428 px.
	 */
	public void showPopWindow(View contentView, View view, int[] position) {

		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		} else {
			if (isSort) {
				mPopupWindow = new PopupWindow(contentView,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}else{
			mPopupWindow = new PopupWindow(contentView,
					ViewGroup.LayoutParams.WRAP_CONTENT, ManzuoApp.app.ui
							.getmScreenHeight()
							- position[1] - ManzuoApp.app.ui.DipToPixels(48));
			}
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.update();
			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.index_dropdown_bg));
			mPopupWindow.setOnDismissListener(mPopDismissListener);
			mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT,
					position[0], position[1]);
		}
	}

	/**
	 * Closing any popup unchecks all four bar buttons, shows the banner again and clears isSort,
	 * whichever button opened it.
	 */
	class PopDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			viewPagerContent.setVisibility(View.VISIBLE);
			btnSort.setChecked(false);
			btnCategories.setChecked(false);
			isSort = false;

			alpBtnCategories.setChecked(false);
			alpBtnSort.setChecked(false);

		}
	}

	/**
	 * Only dismisses a popup that is showing, so calling it with no popup is harmless.
	 */
	private void dismissPopUpwindow() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	/**
	 * Handles the category and sort buttons of the list's first row and of the floating bar; each
	 * press is ignored while runingNow is set.
	 */
	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			switch (buttonView.getId()) {

			case R.id.btn_today_categorie:
				if (runingNow)
					return;
				mListView.setSelection(1);
				if (isChecked) {
					// With no categories yet, the button unchecks itself and starts a download
					// unless one is running or there is no network.
					if (categories == null || categories.size() == 0) {
						btnCategories.setChecked(false);
						alpBtnCategories.setChecked(false);
						if (mCategorieThread.isAlive()) {
							Toast.makeText(getApplicationContext(), "正在获取分类信息",
									Toast.LENGTH_LONG).show();
							return;
						}
						if (!ManzuoApp.app.isNetWorkAvailable()) {
							Toast.makeText(
									getApplicationContext(),
									"获取分类信息失败， 请检查您的网络设置", Toast.LENGTH_LONG)
									.show();
							return;
						}
						mCategorieThread = new DownCategorieThread();
						mCategorieThread.start();
					} else {
						View v =getWindow().findViewById(android.R.id.content);
						v.getHeight();
						System.out.println(v.getHeight()+"{{{{{{{{{{{");
						
						System.out.println(ManzuoApp.app.ui.getmScreenHeight()+"........");
						ListAdapter adapter=mListView.getAdapter();
						int count;
						if(adapter instanceof HeaderViewListAdapter){
							count=adapter.getCount()-((HeaderViewListAdapter)adapter).getFootersCount()-((HeaderViewListAdapter)adapter).getFootersCount();
						
						}else{
							count=adapter.getCount();
						}
							
						System.out.println(ManzuoApp.app.ui.DipToPixels(count*92));
						System.out.println(v.getHeight()-ManzuoApp.app.ui.DipToPixels(142));
						// 列表内容较少时隐藏广告
						if(v.getHeight()-ManzuoApp.app.ui.DipToPixels(96)>
						ManzuoApp.app.ui.DipToPixels(count*92)){
							viewPagerContent.setVisibility(View.GONE);
						}
						int[] position = new int[2];
						tv_move_move.getLocationOnScreen(position);
						// 加10的缩进量
						position[0] += 10;
						// The popup opens 10 px right of and 90dp below tv_move_move, and the
						// parent list is sized to end 48dp above the screen bottom.
						position[1] += ManzuoApp.app.ui.DipToPixels(90);
						parLv.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ManzuoApp.app.ui.getmScreenHeight()
										- position[1]-ManzuoApp.app.ui.DipToPixels(48), 1));
						showPopWindow(categorieView, tv_move_move,
								position);
					}
				} else {
					dismissPopUpwindow();
				}

				break;

			// Category button of the floating bar: same flow, but the popup opens 94dp below
			// tv_move_move.
			case R.id.btn_today_recommend:
				if (runingNow)
					return;
				if (isChecked) {
					if (categories == null || categories.size() == 0) {
						btnCategories.setChecked(false);
						alpBtnCategories.setChecked(false);
						if (mCategorieThread.isAlive()) {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.getnearcates),
									Toast.LENGTH_LONG).show();
							return;
						}
						if (!ManzuoApp.app.isNetWorkAvailable()) {
							Toast
									.makeText(
											getApplicationContext(),
											getResources().getString(
													R.string.getCateFail),
											Toast.LENGTH_LONG).show();
							return;
						}
						mCategorieThread = new DownCategorieThread();
						mCategorieThread.start();
					} else {
						int[] position = new int[2];
						tv_move_move.getLocationOnScreen(position);
						// 加10的缩进量
						position[0] += 10;
						position[1] += ManzuoApp.app.ui.DipToPixels(94);
						parLv.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ManzuoApp.app.ui.getmScreenHeight()
										- position[1]
										- ManzuoApp.app.ui.DipToPixels(48), 1));
						showPopWindow(categorieView, tv_move_move,
								position);
					}
				} else {
					dismissPopUpwindow();
				}
				break;
			// isSort makes showPopWindow use wrap-content height; the sort popup opens 40dp below
			// the button.
			case R.id.btn_sort:
				if (runingNow)
					return;
				if (isChecked) {
					isSort = true;
					int[] position = new int[2];
					btnSort.getLocationOnScreen(position);
					position[1] += ManzuoApp.app.ui.DipToPixels(40);
					showPopWindow(sortView, btnSort, position);
				} else {

					dismissPopUpwindow();
				}
				break;

			// Sort button of the floating bar, anchored 10 px right of and 94dp below the map
			// button.
			case R.id.btn_shopping:
				if (runingNow)
					return;
				if (isChecked) {
					isSort = true;
					int[] position = new int[2];
					index_tomap.getLocationOnScreen(position);
					position[0] += 10;
					position[1] += ManzuoApp.app.ui.DipToPixels(94);
					showPopWindow(sortView, index_tomap, position);
				} else {

					dismissPopUpwindow();
				}
				break;

			}
		}
	}

	AlertDialog dialog;

	// 摇动是否结束
	private boolean shakeEnd = true;

	/**
	 * 摇动模块
	 */
	private void moveAndMove(float maxValue) {
		// A shake needs network and a logged-in account; otherwise a toast or a login prompt
		// appears instead of the server query.
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			UIUtil.showToast(R.string.no_network);
			shakeEnd = true;
		} else {
			if (ManzuoApp.app.isAccountLogon()) {

				showMoveProgressDialog();
				// 开线程检测服务器
				new ShakeThread(myHandler, maxValue).start();
			} else {
				remindloging();
			}
		}
	}

	Dialog progressDialog;

	/**
	 * A hidden existing dialog is shown again; otherwise a new one is created.
	 */
	private void showMoveProgressDialog() {
		if (progressDialog != null && !progressDialog.isShowing()) { // 已存在，则显示
			progressDialog.show();
		} else { // 不存在，则创建
			progressDialog = new Dialog(this, R.style.myDialogTheme);
			View view = getLayoutInflater().inflate(R.layout.move_loading, null);
			progressDialog.setContentView(view);
			progressDialog.show();
		}
	}

	private void hideMoveProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 摇动成功后打开ShakeActivity显示结果
	 * 
	 * @param shakeResuteInfo
	 */
	private void shakeServerSuccess(ShakeResuteInfo shakeResuteInfo) {
		// Hands the server's shake result to ShakeActivity through the "xmlShake" extra.
		Intent intent = new Intent(this, ShakeActivity.class);
		intent.putExtra("xmlShake", shakeResuteInfo);
		startActivity(intent);

	}

	/**
	 * Both buttons set shakeEnd back to true so shaking works again; confirm also opens the login
	 * screen with type 12.
	 */
	private void remindloging() {
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.prompt).setMessage(R.string.login_remind)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 登陆，震动解除
									LoginParam buyLoginParam = new LoginParam();
									buyLoginParam.setType(12);
									ManzuoApp.showLogin(IndexActivity.this,
											buyLoginParam);
									shakeEnd = true;
								}
							}).setNeutralButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 不登陆，震动解除
									shakeEnd = true;
								}
							});
			dialog = builder.create();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					shakeEnd = true;
				}
			});
			dialog.show();
		}
	}

	private SensorManager mSensorManager;
	private Vibrator vibrator;

	/**
	 * Gallery positions can exceed the topic count, so they are reduced modulo its length, e.g.
	 * position 7 with 3 topics opens topic 1. The topic's surl is requested on a background thread
	 * without waiting; the first character of the type then picks the screen: 1 list, 2 web page,
	 * 3 with target 1 movie tickets, 3 with target 2 app screen, anything else nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final Topics topics = topicsList.get(position % mAdvRes.length);
		Logger.s("----专题-----" + topics);
		// 后台请求专题链接
		new Thread() {
			public void run() {
				HttpAgent.get(topics.getSurl(), false);
			}
		}.start();
		if (topics.getType().substring(0, 1).equals("1")) {
			Intent intent = new Intent(this, TopicsListActivity.class);
			intent.putExtra("topics", topics);
			startActivity(intent);
		} else if (topics.getType().substring(0, 1).equals("2")) {
			Intent intent = new Intent(this, TopicsWebActivity.class);
			intent.putExtra("topics", topics);
			startActivity(intent);
		} else if (topics.getType().substring(0, 1).equals("3")
				&& topics.getTarget().equals("1")) {
			ManzuoApp.app.curMovieTicketIndex = 1;
			Intent intent = new Intent(this, MovieTicketActivity.class);
			intent.putExtra("movie_ticket_index",
					ManzuoApp.app.curMovieTicketIndex);
			startActivity(intent);
		} else if (topics.getType().substring(0, 1).equals("3")
				&& topics.getTarget().equals("2")) {
			Intent intent = new Intent(this, AppActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Uses the same modulo as onItemClick, so the dot matches the image shown.
		mAdvNavPointFlowIndicator.setSeletion(position % mAdvRes.length);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * A shake counts only when the previous one has finished and any axis exceeds 17. shakeEnd is
	 * cleared at once to block repeats, and the largest axis divided by 10 goes to the server;
	 * e.g. values 3, 19.5 and 8 send 1.95.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// 如果摇动结束
		if (shakeEnd) {
			int sensorType = event.sensor.getType();
			float[] values = event.values;
			if (sensorType == Sensor.TYPE_ACCELEROMETER) {
				if (Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17
						|| Math.abs(values[2]) > 17) {
					shakeEnd = false;
					float maxValue = Math.max(Math.abs(values[0]), Math.abs(values[1]));
					maxValue = Math.max(maxValue, Math.abs(values[2]));
					Logger.s("-------index 摇动大小---------" + maxValue);
					maxValue = maxValue / 10;
					vibrator.vibrate(500);
					PhotoUtils.playShakeSound(this, R.raw.shake_sound_male);
					moveAndMove(maxValue);
				}
			}

		}
	}

	/**
	 * Checks for a new version at most every 10 s while no new version code is known. An
	 * up-to-date app, or one already at the version named by the notification, stops the loop;
	 * otherwise, if the user never postponed or postponed over a day ago, flag_startThread is
	 * posted after 500 ms with the current time and the loop ends, else the loop stops.
	 */
	public class UpdateThread extends Thread {
		public void run() {
			while (flag) {
				if (ManzuoApp.app.newAppVerCode == 0) {
					// 每10秒检查一次新版本
					if (SystemClock.elapsedRealtime() - threadStart > 10000) {

						threadStart = SystemClock.elapsedRealtime();
						SharedPreferences activeSharedPreferences = getSharedPreferences(
								"manzuo", Context.MODE_PRIVATE);
						long lastUpdateTime = activeSharedPreferences.getLong(
								"lastUpdateTime", -1);
						long curTime = ManzuoApp.app.getCurTime();
						if (ManzuoApp.app.netAgent.checkUpdateVersion()) {

							if (ManzuoApp.app.appVerCode >= ManzuoApp.app.newAppVerCode) {
								flag = false;
							} else {
								if (isUpdateFromService) {
									if (ManzuoApp.app.appVerCode >= Integer
											.parseInt(updateVersionFromNotif)) {
										flag = false;
										continue;
									}
								}

								// 距上次取消更新超过一天才再次提示
								if (lastUpdateTime == -1
										|| lastUpdateTime + 86400000L < curTime) {
									Message msg = new Message();
									msg.obj = curTime;
									msg.what = flag_startThread;
									myHandler.sendMessageDelayed(msg, 500);
									break;
								} else {
									flag = false;
								}
							}
						}
					}
				}
			}
		}
	}

	long threadStartTime = 0;
	long threadEndTime = 0;
	/**
	 * Shared by UpdateThread and the main thread: onStop and flag_startThread clear it to end the
	 * polling loop.
	 */
	boolean flag = true;

	/**
	 * elapsedRealtime of the last version check; starting at 0, the first check runs once the
	 * device has been up over 10 seconds.
	 */
	public long threadStart = 0;

	private SortAdapter sortAdapter = null;

	/**
	 * Latest category download thread; the category buttons check isAlive on it before starting
	 * another, and onResume creates it before those buttons can be pressed.
	 */
	private DownCategorieThread mCategorieThread;

	/**
	 * Category id sent as pt; it starts as all and onResume resets it to all on a full reload.
	 */
	private String selectedId = defaultId;

	/**
	 * Sort labels from resources, turned into mSortInfos in onCreate.
	 */
	String[] strs;
}
