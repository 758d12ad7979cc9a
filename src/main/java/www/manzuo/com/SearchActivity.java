/*
 * Runs a keyword search screen. The user types a term, or taps a history, hot-word or suggestion
 * row, and background threads fetch the results. Each thread posts its reply to downDataHandler,
 * which applies it to the views on the main thread. A new search resets offset and curPage, starts
 * downSearchThread, and the DOWNSEARCHLIST reply builds or refreshes the result list through
 * initSearchListView; the footer button then pages in 15 more items through MOREDATA. The flags
 * isSearch, isSearchContent and isSearchPage are shared by the listeners, the handler and
 * onKeyDown. They decide which replies are shown and what the back key restores.
 */
package www.manzuo.com;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import www.manzuo.com.mine.adapter.ArrayListAdapter;
import www.manzuo.com.mine.adapter.SearchListAdapter;
import www.manzuo.com.mine.adapter.SortAdapter;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.SimpleProduct;
import www.manzuo.com.mine.domain.SortInfo;
import www.manzuo.com.mine.parser.XML2Product;
import www.manzuo.com.mine.parser.XML2Search;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.widget.BuyProgressDialog;

/**
 * All screen state lives in fields shared by the listeners, the handler and the worker threads.
 * downSearchThread reads offset, count, search_word and sortType when it runs, so they must be set
 * before the thread is started.
 */
public class SearchActivity extends AutoActivity {

	private LinearLayout				ll_searchContent			= null;
	private LinearLayout				view						= null;
	private View						footView					= null;
	private ListView					historyListView				= null;

	private ListView					contentListView				= null;
	private LinearLayout				ll_sch						= null;
	ImageView							iv_clearHistory;
	private TextView					iv_history					= null;
	private TextView					iv_hot_word					= null;
	/**
	 * Item offset of the requested page; kept at (curPage - 1) * count, so page 3 asks for offset
	 * 30.
	 */
	private int							offset						= 0;
	private int							curPage						= 1;
	/**
	 * Page size sent with every list request; the MOREDATA failure path subtracts a literal 15, so
	 * both must change together.
	 */
	private final int					count						= 15;
	/**
	 * Total hit count as text from the last fresh search; needMore parses it and falls back to "0"
	 * when it is not a number.
	 */
	private String						total						= "0";
	private LinearLayout				ll_searchHistory			= null;
	private RelativeLayout				near_title					= null;
	private TextView					headTextView				= null;
	private SearchListAdapter			listAdapter					= null;
	private ArrayAdapter<String>		arrayAdapter				= null;
	private InputMethodManager			m							= null;
	private LayoutInflater				mInflater					= null;
	private HistoryListAdapter			historyListAdapter			= null;
	private AutoCompleteTextView		et_searchContent			= null;
	private Button						btn_searchContent			= null;
	private Button						d_btn_more					= null;
	private ImageView					near_back;
	private ImageView					blackImageView				= null;
	private RelativeLayout				rl_loading					= null;
	private LinearLayout				loadLinearLayout			= null;
	private ImageView					loadImageView				= null;
	private ImageView					searchNoDataListBack		= null;
	private AnimationDrawable			animationDrawable			= null;
	/**
	 * True while the shared list shows HotWordList and false while it shows historyList; item
	 * clicks and the back key branch on it.
	 */
	private boolean						isHotWordChannel;
	/**
	 * Label shown in the header, which may be shortened to 4 characters plus "..."; search_word
	 * below keeps the term actually sent.
	 */
	private String						edit_content				= null;
	private String						search_word					= null;
	/**
	 * Accumulated results of the current search: MOREDATA appends pages to it, and every new
	 * search clears and nulls it first.
	 */
	private XML2Search					globalXml2Search			= null;
	/**
	 * True while the screen is in search mode; a DOWNSEARCHLIST reply is applied only while it is
	 * true, so a reply that arrives after the back key has left search mode is ignored.
	 */
	private boolean						isSearchContent				= false;
	private boolean						isSearchPage				= false;
	/**
	 * Set by the downSearchThread constructor; picks MOREDATA or DOWNSEARCHLIST and stops
	 * initSearchListView from scrolling back to the top after a page append.
	 */
	private boolean						isMoreDown;
	private List<SimpleProduct>			emptyList;
	private List<String>				historyList					= null;
	private Toast						toast;

	/**
	 * Last suggestion list received; the back key clears it.
	 */
	private List<String>				tepList;
	private List<String>				HotWordList;
	/**
	 * True from the start of a search until its reply arrives. setText on the search box fires
	 * onTextChanged, and this flag keeps that from starting a suggestion fetch or opening the
	 * drop-down.
	 */
	private boolean						isSearch					= false;

	/**
	 * Message codes; the handler picks its branch by these values.
	 */
	private static final int			DOWNSEARCHLIST				= 101;
	protected static final int			MOREDATA					= 102;
	protected static final int			SHOWPRODUCT					= 103;
	protected static final int			INNOMAL						= 104;
	public static final int				HOTWORD						= 105;
	public static final int				MindWORD					= 106;
	private PopupWindow					mPopupWindow;
	int									x;
	int									y;
	private List<SortInfo>				mSortInfos;
	ListView							lv;
	View								myview;
	/**
	 * Labels of the sort popup; entry i becomes a SortInfo with position i + 1, which popDown
	 * matches against SORTPERSON..SORTDISCOUNT.
	 */
	String[]							strs						= new String[] { "人气最高", "最新发布", "价格最低",
	"折扣最低"									};

	/**
	 * Popup positions, not the values sent: popDown maps 1 to sortType -1, 2 to 3, 3 to 2 and 4 to
	 * 4.
	 */
	public static final int				SORTPERSON					= 1;
	public static final int				SORTTIME					= 2;
	public static final int				SORTPRICE					= 3;
	public static final int				SORTDISCOUNT				= 4;
	/**
	 * Set once showProduct has opened a product page; onResume then stops the loading animation.
	 */
	boolean								showPro						= false;

	/**
	 * Created with no Looper argument, so it handles messages on the thread that built the
	 * activity. Every reply from a worker thread touches the views only from here.
	 */
	Handler								downDataHandler				= new Handler()
																	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DOWNSEARCHLIST:
					// Cleared first, even when the reply is ignored, so typing fetches suggestions
					// again.
					isSearch = false;

					if (isSearchContent)
					{
						rl_loading.setVisibility(View.GONE);
						near_title.setVisibility(View.VISIBLE);
						sort_commit.setVisibility(View.VISIBLE);
						ll_searchContent.setVisibility(View.VISIBLE);
						XML2Search xml2Search = (XML2Search) msg.obj;
						globalXml2Search = xml2Search;
						if (globalXml2Search == null)
						{
							String mess = getResources().getString(R.string.downdata_timeout);
							showToast(mess);
							globalXml2Search = new XML2Search();
							globalXml2Search.result = "1";
							et_searchContent.setCursorVisible(false);
							if (isSearchContent)
							{
								initSearchListView();
							}
							btn_searchContent.setClickable(true);
						}
						else
						{
							et_searchContent.setCursorVisible(false);
							// Copied before initSearchListView because both the header text and
							// needMore read total.
							total = globalXml2Search.total;
							if (isSearchContent)
							{
								initSearchListView();
							}
							btn_searchContent.setClickable(true);
						}
					}
					break;
				case MOREDATA:
					XML2Search xml2MoreSearch = (XML2Search) msg.obj;
					if (xml2MoreSearch == null)
					{
						/** 主要是为了下拉最后一条的时候，后退到上次的搜索结果 */
						String mess = getResources().getString(R.string.downdata_timeout);
						showToast(mess);

						// Undoes the increments made by the footer tap, so the next tap asks for
						// the same page again: page 3 at offset 30 goes back to page 2 at offset
						// 15.
						curPage = curPage - 1;
						offset = offset - 15;
					}
					else
					{
						// Appends the new page to the current results; initSearchListView then
						// hands the longer list to the adapter without scrolling to the top.
						globalXml2Search.add(xml2MoreSearch);
						if (isSearchContent)
						{
							initSearchListView();
						}
					}
					// The dialog is nulled after dismissal so the next footer tap builds a new one
					// in showProgressDialogDialog.
					if (null != progressDialog)
					{
						if (progressDialog.isShowing())
						{
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
					break;
				case SHOWPRODUCT:
					isSearch = false;
					Product pro = (Product) msg.obj;
					if (pro == null)
					{
						String mesg = getResources().getString(R.string.getmorepro_wrong);
						showToast(mesg);
						hideView();
						 isSearchPage=false;
					}
					else
					{
						// Wraps the single product in an XML2Product stored under "search" in the
						// app-wide map; onKeyDown and onDestroy remove that entry.
						List<Product> pros = new ArrayList<Product>();
						pros.add(pro);
						XML2Product xml2Product = new XML2Product();
						xml2Product.setProducts(pros);
						ManzuoApp.app.xml2ProductMap.put("search", xml2Product);
						if (isSearchPage)
						{
							showProduct(pro);
						}
					}
					break;
				case HOTWORD:

					XML2Search xm = (XML2Search) msg.obj;
					if (xm != null)
					{
						List<String> hotlist = xm.getHotlist();
						if (hotlist != null)
						{
							// Keeps the previous hot list when the reply has none;
							// initSearchHistoryList runs either way, so the list is set up even
							// after a failed download.
							HotWordList = hotlist;
						}
					}
					initSearchHistoryList();

					break;

				case MindWORD:
					XML2Search x = (XML2Search) msg.obj;
					if (x != null)
					{
						final List<String> strings = x.getWlist();
						tepList = strings;
						if (strings != null)
						{

							if (arrayAdapter != null)
							{
								arrayAdapter = null;
							}

							// A new adapter is built for every suggestion reply. A tap on a row
							// runs the same full search as a history-row tap.
							arrayAdapter = new ArrayAdapter<String>(SearchActivity.this, R.layout.search_mind_item, strings) {
								@Override
								public View getView(final int position, View convertView, ViewGroup parent)
								{
									TextView tv;
									final int myPosition = position;
									if (convertView == null)
									{
										tv = (TextView) LayoutInflater.from(SearchActivity.this).inflate(R.layout.search_mind_item, null);
									}
									else
									{
										tv = (TextView) convertView;
									}
									tv.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v)
										{
											if (!ManzuoApp.app.isNetWorkAvailable())
											{
												String mesg = getResources().getString(R.string.no_network);
												showToast(mesg);
											}
											else
											{
												isSearch = true;
												et_searchContent.dismissDropDown();
												// The row may outlive its data, because strings is
												// cleared after a tap or when a reply is dropped; an
												// out-of-range position searches with an empty
												// string.
												if (strings != null && strings.size() >= myPosition + 1)
												{
													edit_content = strings.get(myPosition);
												}
												else
												{
													edit_content = "";
												}
												// Remove then insert at 0 moves the term to the top
												// without a duplicate: ["a","b"] with "b" tapped
												// becomes ["b","a"].
												historyList.remove(edit_content);
												if (historyListAdapter != null)
												{
													historyListAdapter.notifyDataSetChanged();
												}
												historyList.add(0, edit_content);
												if (historyListAdapter != null)
												{
													historyListAdapter.notifyDataSetChanged();
												}
												isSearchContent = true;
												if (null != d_btn_more)
												{
													d_btn_more.setVisibility(View.GONE);
												}
												near_title.setVisibility(View.GONE);
												ll_searchHistory.setVisibility(View.GONE);
												ll_sch.setVisibility(View.GONE);
												if (globalXml2Search != null)
												{
													if (globalXml2Search.getList().size() > 0)
													{
														globalXml2Search.getList().clear();
													}
													globalXml2Search = null;
												}
												/*******************隐藏键盘**************************/
												m.hideSoftInputFromWindow(btn_searchContent.getWindowToken(), 0);
												ll_searchContent.setVisibility(View.GONE);
												rl_loading.setVisibility(View.VISIBLE);
												offset = 0;
												curPage = 1;
												btn_searchContent.setClickable(false);
												search_word = edit_content;
												// The thread is started before the label is
												// shortened below; the thread reads search_word,
												// which already holds the whole term.
												new downSearchThread(false).start();
												// The box and the header get a shortened label of at
												// most 4 characters plus "..."; the requests keep
												// the whole term in search_word.
												if (edit_content.length() > 4)
												{
													edit_content = edit_content.subSequence(0, 4) + "...";
												}
												// Persists historyList in its new order.
												sortHistorySearchContent();// 保存搜索记录
												et_searchContent.setText(edit_content);
												// Empties the list the drop-down adapter was built
												// on, so the shown suggestions are discarded.
												strings.clear();
											}
										}
									});
									return super.getView(position, tv, parent);
								}
							};

							// The drop-down opens only when no search is running and the box is
							// not blank; otherwise the late reply is dropped by clearing its list.
							if (!isSearch && !et_searchContent.getText().toString().trim().equals(""))
							{
								et_searchContent.setAdapter(arrayAdapter);
								et_searchContent.showDropDown();
							}
							else
							{
								strings.clear();
							}
						}
					}
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_enter);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mInflater = LayoutInflater.from(this);
		historyList = new ArrayList<String>();
		HotWordList = new ArrayList<String>();
		mSortInfos = new ArrayList<SortInfo>();
		// Only the first sort option starts marked, matching the default sortType of -1.
		for (int i = 0; i < strs.length; i++)
		{
			SortInfo info = new SortInfo();
			if (i == 0)
			{
				info.setShow(true);
			}
			else
			{
				info.setShow(false);
			}
			info.setInfo(strs[i]);
			info.setPosition(i + 1);
			mSortInfos.add(info);
		}
		// The popup content is inflated once here and reused by every popup built in
		// showPopWindow.
		myview = LayoutInflater.from(this).inflate(R.layout.search_sort, null);
		lv = (ListView) myview.findViewById(R.id.sort_lv);
		sort_commit = (Button) findViewById(R.id.sort_commit);
		sort_commit.setVisibility(View.GONE);
		ll_searchContent = (LinearLayout) findViewById(R.id.ll_searchContent);// 将标题与内容的Listview整合在一起
		ll_searchHistory = (LinearLayout) findViewById(R.id.ll_searchHistory);
		near_title = (RelativeLayout) findViewById(R.id.near_title);
		et_searchContent = (AutoCompleteTextView) findViewById(R.id.et_searchContent);
		m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		btn_searchContent = (Button) findViewById(R.id.btn_searchContent);
		rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
		loadLinearLayout = (LinearLayout) findViewById(R.id.loadLinearLayout);
		ll_sch = (LinearLayout) findViewById(R.id.ll_sch);
		loadImageView = (ImageView) findViewById(R.id.loadimageview);
		loadImageView.setBackgroundResource(R.drawable.loading);
		animationDrawable = (AnimationDrawable) loadImageView.getBackground();
		searchNoDataListBack = (ImageView) findViewById(R.id.noDataListBack);// 点上面搜索后，点击手机返回键可以初始化。

		iv_history = (TextView) findViewById(R.id.iv_history);
		iv_hot_word = (TextView) findViewById(R.id.iv_hot_word);
		// Tapping the box enters search mode, which is what lets a later DOWNSEARCHLIST reply be
		// shown.
		et_searchContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				et_searchContent.setCursorVisible(true);
				near_title.setVisibility(View.GONE);// 点进searchEdittext后，标题没有，因为双悬浮
				isSearchContent = true;
			}
		});

		// Every non-blank change starts its own suggestion thread unless a search is in progress.
		et_searchContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (s != null)
				{
					if (!s.toString().trim().equals(""))
					{
						if (!isSearch)
						{
							new downMindwordThread(s).start();
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		btn_searchContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (!ManzuoApp.app.isNetWorkAvailable())
				{
					String mesg = getResources().getString(R.string.no_network);
					showToast(mesg);
				}
				else
				{
					edit_content = et_searchContent.getText().toString().trim();
					if (edit_content != null && !edit_content.equals(""))
					{
						isSearch = true;
						m.hideSoftInputFromWindow(btn_searchContent.getWindowToken(), 0);
						rl_loading.setVisibility(View.VISIBLE);
						ll_searchHistory.setVisibility(View.GONE);
						ll_sch.setVisibility(View.GONE);
						if (null != d_btn_more)
						{
							d_btn_more.setVisibility(View.GONE);
						}
						// Stays unclickable until the DOWNSEARCHLIST reply turns it back on, which
						// blocks a second search while one is loading.
						btn_searchContent.setClickable(false);
						searchNoDataListBack.setVisibility(View.GONE);
						ll_searchContent.setVisibility(View.GONE);
						if (globalXml2Search != null)
						{
							if (globalXml2Search.getList().size() > 0)
							{
								globalXml2Search.getList().clear();
							}
							globalXml2Search = null;
						}
						// Only a term not yet in the stored string is saved and prepended; a term
						// already stored keeps its place in historyList.
						if(!isExitString())
						{
							//保存搜索内容
							ManzuoApp.app.saveSearchContent(edit_content);
							//将搜索内容添加到列表中
							historyList.add(0,edit_content);
							if(historyListAdapter!=null)
							{
								historyListAdapter.notifyDataSetChanged();
							}
						}
						offset = 0;
						curPage = 1;
						// The request is cut to 20 characters before the thread starts; the
						// 4-character shortening below changes only the header's label.
						if (edit_content.length() > 20) { //只允许搜索20个字
							edit_content = edit_content.substring(0, 20);
						}
						search_word = edit_content;
						new downSearchThread(false).start();
						if (edit_content.length() > 4)//截取edittext中的文字
						{
							edit_content = edit_content.substring(0, 4) + "...";
						}
					}
					else
					{
						String inputEdit = getResources().getString(R.string.search_inedit);
						showToast(inputEdit);
					}
				}
			}
		});

		near_back = (ImageView) findViewById(R.id.near_back);
		near_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Sends a synthetic back event with repeat count 0, so the back image takes the
				// same path as the hardware key.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		});

		// Stored history loads first; the hot-word thread then fills the shared list, and the
		// disabled hot-word tab marks it as the tab on show.
		getSearchContent();
		new downHotwordThread().start();
		isHotWordChannel = true;
		iv_hot_word.setEnabled(false);
		iv_history.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// iv_clearHistory exists only after the HOTWORD reply has run
				// initSearchHistoryList; until then this tap does nothing.
				if (iv_clearHistory != null)
				{
					searchNoDataListBack.setVisibility(View.GONE);
					iv_clearHistory.setVisibility(View.VISIBLE);
					iv_hot_word.setEnabled(true);
					iv_history.setEnabled(false);
					isHotWordChannel = false;
					if (null != historyListAdapter)
					{

						historyListAdapter.setList(historyList);
					}
					if (historyList.size() == 0)
					{
						iv_clearHistory.setVisibility(View.GONE);
						searchNoDataListBack.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		iv_hot_word.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				searchNoDataListBack.setVisibility(View.GONE);
				// Hot words cannot be cleared, so the clear footer is hidden on this tab.
				iv_clearHistory.setVisibility(View.GONE);
				iv_hot_word.setEnabled(false);
				iv_history.setEnabled(true);
				isHotWordChannel = true;
				if (null != historyListAdapter)
				{
					historyListAdapter.setList(HotWordList);

				}
				if (HotWordList.size() == 0)
				{
					searchNoDataListBack.setVisibility(View.VISIBLE);
					
				}
				
			}
		});
		sort_commit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				showPopWindow(sort_commit);	
			}});
	}

	private Button sort_commit;
	/**
	 * -1 is the value popDown sends for the first sort option.
	 */
	private int	sortType								= -1;
	@Override
	public void onResume()
	{
		super.onResume();
		if (isSearchPage)
		{
			isSearchContent = true;
		}
		// simPros is set to the result list when a row is opened. If on return it still contains
		// every current item, it is taken over, together with the page counter the app reports.
		// Example: curPage 2 and app curPage 4 give curPage 4 and offset 45.
		if (ManzuoApp.app.simPros != null)
		{

			if (null != globalXml2Search)
			{
				List<SimpleProduct> spros = ManzuoApp.app.simPros;

				if (spros.containsAll(globalXml2Search.getList()))
				{
					if (curPage < ManzuoApp.app.curPage)
					{
						curPage = ManzuoApp.app.curPage;
						offset = (curPage - 1) * count;
						Logger.s("---offset----" + offset);
						// Reset so a later resume does not apply the same page again.
						ManzuoApp.app.curPage = 0;
					}
					if (listAdapter != null)
					{
						listAdapter.setList(spros);
					}
					needMore();
				}
			}
		}
		isSearchPage = false;
		if(showPro)
		{
			// Stops the loading animation left running when a product page was opened.
			hideView();
		}
	}

	private void showProduct(Product product)
	{
		if (product != null)
		{
			showPro = true;
			ManzuoApp.app.curProduct = product;
			Intent intent = new Intent(SearchActivity.this, ProductActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * On the first call, builds the result list, its header and its footer and adds them to
	 * ll_searchContent; later calls only update the header text and the adapter. result "1"
	 * selects the no-data branch, and the other branch shows the list and updates the footer
	 * button through needMore.
	 */
	private void initSearchListView()
	{
		if (globalXml2Search != null)
		{
			if (isSearchContent)
			{
				if (contentListView == null)
				{
					view = (LinearLayout) mInflater.inflate(R.layout.product_list_normal, null);// 将表头跟listview放在一个布局中
					contentListView = (ListView) view.findViewById(R.id.product_list_normal_list);
					// Hands the list, the tapped position, the page and the sort and keyword
					// settings to ProductActivity2, through app fields and a bundle under
					// "switch".
					contentListView.setOnItemClickListener(new OnItemClickListener() {
						Product	pro;

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							Logger.d("startActivity", "startActivity__________");
							ManzuoApp.app.simPros=null;
							ManzuoApp.app.simPros=globalXml2Search.getList();
							ManzuoApp.app.curSelected = position;
							ManzuoApp.app.curPage = curPage;
							Bundle mBundle=new Bundle();
							mBundle.putInt("curPage", curPage);
							mBundle.putInt("curTotal", globalXml2Search.getCuttotal());
							mBundle.putInt("type", sortType);
							mBundle.putString("kw", search_word);
							Intent mIntent=new Intent(SearchActivity.this,ProductActivity2.class);
							mIntent.putExtra("switch", mBundle);
							startActivity(mIntent);
						}
					});
					blackImageView = (ImageView) view.findViewById(R.id.noDataListBack);
				}
				if (globalXml2Search.result.equals("1"))
				{

					if (isSearchContent)// 与取消按钮进行切换
					{
						searchNoDataListBack.setVisibility(View.VISIBLE);// 显示无数据
						blackImageView.setVisibility(View.GONE);
						total = "0";
						// Views are added to ll_searchContent only when the adapter is first
						// created; adding them again would show the header and list twice.
						if (listAdapter == null)
						{

							headTextView = new TextView(this);
							configTextView(headTextView);
							headTextView.setTextSize(15);
							headTextView.setPadding(15, 11, 10, 5);
							headTextView.setText(String.format(getResources().getString(R.string.search_describe), "0", edit_content));
							if (emptyList == null)
							{
								emptyList = new ArrayList<SimpleProduct>();
							}
							listAdapter = new SearchListAdapter(SearchActivity.this, emptyList);
							initMoreButton();
							if (null != d_btn_more)
							{
								d_btn_more.setVisibility(View.GONE);
							}
							contentListView.setAdapter(listAdapter);
							blackImageView.setVisibility(View.GONE);
							ll_searchContent.addView(headTextView);
							ll_searchContent.addView(view);
						}
						else
						{
							if (isSearchContent)
							{
								if (emptyList == null)
								{
									emptyList = new ArrayList<SimpleProduct>();
								}
								listAdapter.setList(emptyList);

								headTextView.setText(String.format(getResources().getString(R.string.search_describe), "0", edit_content));
							}
						}
					}
				}
				else
				{
					if (isSearchContent)
					{
						searchNoDataListBack.setVisibility(View.GONE);
						blackImageView.setVisibility(View.GONE);
						if (listAdapter == null)
						{
							headTextView = new TextView(this);
							configTextView(headTextView);
							headTextView.setTextSize(15);
							headTextView.setPadding(15, 11, 10, 5);
							headTextView.setText(String.format(getResources().getString(R.string.search_describe), total, edit_content));
							listAdapter = new SearchListAdapter(SearchActivity.this, globalXml2Search.getList());
							initMoreButton();
							contentListView.setAdapter(listAdapter);
							ll_searchContent.addView(headTextView);
							ll_searchContent.addView(view);
						}
						else
						{
							if (isSearchContent)
							{
								headTextView.setText(String.format(getResources().getString(R.string.search_describe), total, edit_content));
								listAdapter.setList(globalXml2Search.getList());
								// After a page append the scroll position is kept; a fresh search
								// jumps back to the first row.
								if (!isMoreDown)
								{
									contentListView.setSelection(0);// 让listview自动回到头部
								}
							}
							
						}
						// Shows or hides the footer button against the new list size.
						needMore();
					}
				}
			}
		}
	}

	private void configTextView(TextView textView)
	{
		textView.setSingleLine();
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setTextColor(0xff333333);
		textView.setBackgroundColor(0xffB2E0FE);
		// Fixed header height of 36dp, converted to pixels by the app helper.
		textView.setHeight(ManzuoApp.app.ui.DipToPixels(36));
	}

	/**
	 * Runs only when listAdapter is first created, so the list gets a single footer. A tap
	 * advances the paging before the thread starts: offset 0 on page 1 becomes offset 15 on page
	 * 2, and the thread runs with isMore true.
	 */
	private void initMoreButton()
	{
		footView = mInflater.inflate(R.layout.product_comm_more, null);
		d_btn_more = (Button) footView.findViewById(R.id.d_btn_more);
		contentListView.addFooterView(footView);

		d_btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (!ManzuoApp.app.isNetWorkAvailable())
				{
					String mesg = getResources().getString(R.string.no_network);
					showToast(mesg);
				}
				else
				{
					showProgressDialogDialog();
					offset += count;
					curPage++;
					new downSearchThread(true).start();
				}
			}
		});
	}

	/**
	 * Shows the footer button only while fewer items are loaded than total: with total "40", 30
	 * loaded shows it and 40 hides it. A non-numeric total becomes "0", which hides it.
	 */
	private void needMore()
	{
		if (globalXml2Search == null)
		{
			return;
		}
		if (d_btn_more == null)
		{
			return;
		}
		// 控制是否有更多按钮,前提是标头必须有
		try
		{
			Integer.parseInt(total);
		}
		catch (Exception e)
		{
			total = "0";
		}
		if (!(globalXml2Search.getList().size() < Integer.parseInt(total)))// 加载后和总个数相同就不再显示更多了
		{
			d_btn_more.setVisibility(View.GONE);
		}
		else
		{
			d_btn_more.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the shared list on the first call: it starts on HotWordList, has a clear-history
	 * footer, hides the keyboard on scroll and runs a search when a row is tapped. Later calls
	 * only refresh the adapter.
	 */
	private void initSearchHistoryList()
	{
		if (historyListView == null)
		{
			historyListView = (ListView) findViewById(R.id.product_list_normal_list);
			historyListView.setDivider(null);// 不显示分隔线
			View hisFootView = mInflater.inflate(R.layout.clear_history_search, null);
			iv_clearHistory = (ImageView) hisFootView.findViewById(R.id.iv_clearHistory);
			iv_clearHistory.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Clears the in-memory list, then the stored copy through the app.
					historyList.clear();
					if (historyListAdapter != null)
					{
						historyListAdapter.notifyDataSetChanged();
					}
					iv_clearHistory.setVisibility(View.GONE);
					ManzuoApp.app.clearSearchContent();
					
					searchNoDataListBack.setVisibility(View.VISIBLE);
				}
			});
			historyListView.addFooterView(hisFootView);

			// The adapter starts on the HotWordList reference; the two tabs switch it with
			// setList.
			historyListAdapter = new HistoryListAdapter(SearchActivity.this, HotWordList);
			historyListView.setAdapter(historyListAdapter);

			iv_clearHistory.setVisibility(View.GONE);
			historyListView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					m.hideSoftInputFromWindow(historyListView.getWindowToken(), 0);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{

				}
			});
			historyListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
				{
					if (!ManzuoApp.app.isNetWorkAvailable())
					{
						String mesg = getResources().getString(R.string.no_network);
						showToast(mesg);
					}
					else
					{

						// 热词的点击
						if (isHotWordChannel)
						{
						}
						else if (arg2 + 1 > historyList.size()) // 历史搜索的点击
						{
							return;
						}
						isSearch = true;
						// Read from whichever list the adapter holds; a tapped hot word is also
						// moved to the front of historyList.
						edit_content = (String) arg0.getAdapter().getItem(arg2);
						// 将内容填入到搜索框
						et_searchContent.setText(edit_content);
						historyList.remove(edit_content);
						if (null != historyListAdapter)
						{
							historyListAdapter.notifyDataSetChanged();
						}
						historyList.add(0, edit_content);
						if (null != historyListAdapter)
						{
							historyListAdapter.notifyDataSetChanged();
						}
						isSearchContent = true;
						if (null != d_btn_more)
						{
							d_btn_more.setVisibility(View.GONE);
						}
						near_title.setVisibility(View.GONE);
						ll_searchHistory.setVisibility(View.GONE);
						ll_sch.setVisibility(View.GONE);
						if (globalXml2Search != null)
						{
							if (globalXml2Search.getList().size() > 0)
							{
								globalXml2Search.getList().clear();
							}
							globalXml2Search = null;
						}
						/*** 隐藏键盘 **/
						m.hideSoftInputFromWindow(btn_searchContent.getWindowToken(), 0);
						ll_searchContent.setVisibility(View.GONE);
						rl_loading.setVisibility(View.VISIBLE);
						offset = 0;
						curPage = 1;
						btn_searchContent.setClickable(false);
						search_word = edit_content;
						new downSearchThread(false).start();
						// Shortened only after search_word has been set and the thread started.
						if (edit_content.length() > 4)// 截取edittext中的文字
						{
							edit_content = edit_content.subSequence(0, 4) + "...";
						}
						sortHistorySearchContent();// 保存搜索记录
					}
				}
			});
		}
		else
		{
			historyListAdapter.notifyDataSetChanged();
		}

	}

	/** 简化，并且去除城市名称中的"市"字 */
	public String getSimpleCityName(String fullName)
	{
		if (fullName == null || fullName.length() < 2)
		{
			return fullName;
		}

		String simpleCityName;
		String strCity = getResources().getString(R.string.city);
		char cityChar = strCity.charAt(0);
		char tmpChar = fullName.charAt(fullName.length() - 1);

		if (tmpChar == cityChar)
		{
			simpleCityName = fullName.substring(0, fullName.length() - 1);
		}
		else
		{
			simpleCityName = fullName;
		}
		return simpleCityName;
	}

	private void showToast(String msg)
	{
		// Cancels the previous toast so rapid messages replace each other instead of queuing.
		if (toast != null)
		{
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(SearchActivity.this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/*****
	 * 
	 * <br>
	 * 功能简述:验证要保存的String是否已经在文件中存在 <br>
	 * 功能详细描述: <br>
	 * 注意:
	 * 
	 * @return
	 */
	private boolean isExitString()
	{
		boolean result = false;
		
		String string=ManzuoApp.app.loadSearchContent();
		if (!string.equals(""))
		{
			String[] split = string.split(ManzuoApp.app.spitePoint);
			for (int i = 0; i < split.length; i++)
			{
				if (split[i].trim().equals(edit_content))
				{
					//这里用split[i].equals(edit_content)对以空格的字符串进行搜索时会出错
					result=true;
				}
			}
			return result;
		}
		
		return result;
	}

	/**
	 * <br>
	 * 功能简述:读取已保存的搜索文字 <br>
	 * 功能详细描述: <br>
	 * 注意:
	 */
	private void getSearchContent()
	{
		
		String string=ManzuoApp.app.loadSearchContent();
		if (!string.equals(""))
		{
			String[] split = string.split(ManzuoApp.app.spitePoint);
			for (int i = 0; i < split.length; i++)
			{
				if (!split[i].equals(""))
				{
				historyList.add(split[i]);
				}
			}
		}
	}
	

	/** 更多数据加载 */
	private void showProgressDialogDialog()
	{
		// Only one dialog at a time; the MOREDATA branch dismisses it and nulls it.
		if (progressDialog == null)
		{
			String msg = getResources().getString(R.string.search_more);
			progressDialog = ManzuoApp.showBuyProgressDialog(SearchActivity.this, msg, downDataHandler);
		}
	}

	/**
	 * Fetches the hot-word list off the main thread and posts it as HOTWORD, even when the result
	 * is null.
	 */
	class downHotwordThread extends Thread
	{
		@Override
		public void run()
		{
			XML2Search xml2Search = ManzuoApp.app.downSearchHotList();
			Message message = downDataHandler.obtainMessage();
			message.obj = xml2Search;
			message.what = HOTWORD;
			downDataHandler.sendMessage(message);
		}
	}

	private BuyProgressDialog	progressDialog	= null;

	class downMindwordThread extends Thread
	{
		String	mindString	= null;

		/**
		 * The text is copied when the thread is built, because the Editable keeps changing while
		 * the user types.
		 */
		public downMindwordThread(CharSequence s)
		{
			mindString = s.toString();
		}

		@Override
		public void run()
		{
			synchronized (this)
			{
				XML2Search xml2Search = ManzuoApp.app.downSearchMindList(mindString);
				Message message = downDataHandler.obtainMessage();
				message.obj = xml2Search;
				message.what = MindWORD;
				downDataHandler.sendMessage(message);
			}
		}
	}

	private double	latitude				= 0d;
	private double	longitude				= 0d;

	class downSearchThread extends Thread
	{

		/**
		 * isMoreDown is set on the calling thread before start(), so the message code is fixed
		 * when run posts.
		 */
		public downSearchThread(boolean isMore)
		{
			isMoreDown = isMore;
		}

		@Override
		public void run()
		{
			XML2Search xml2Search = null;
			// A non-zero sortType sends "0.0" coordinates; otherwise the latitude and longitude
			// fields are sent as text.
			if (sortType!=0)
			{
				xml2Search = ManzuoApp.app.downSearchList(getSimpleCityName(ManzuoApp.app.userInfo.getCity().getName()), offset, count,
						search_word, sortType, "0.0", "0.0");
			}
			else
			{
				xml2Search = ManzuoApp.app.downSearchList(getSimpleCityName(ManzuoApp.app.userInfo.getCity().getName()), offset, count,
						search_word, sortType, String.valueOf(latitude), String.valueOf(longitude));

			}
			
			Message message = downDataHandler.obtainMessage();
			message.obj = xml2Search;
			if (!isMoreDown)
				message.what = DOWNSEARCHLIST; // 搜索
			else
				message.what = MOREDATA;// 更多
			downDataHandler.sendMessage(message);
		}
	}

	/**
	 * Handles only the first back press. While isSearchPage is set it just stops the loading
	 * animation. In search mode it restores the entry panel, resets the paging and consumes the
	 * key. Otherwise the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (isSearchPage)
			{
				hideView();
				isSearchPage = false;
				return false;
			}
			if (isSearchContent)
			{
				if (null != tepList)
				{
					tepList.clear();// 清楚过滤的列表
				}
				ManzuoApp.app.xml2ProductMap.remove("search");
				rl_loading.setVisibility(View.GONE);
				near_title.setVisibility(View.VISIBLE);
				sort_commit.setVisibility(View.GONE);
				ll_searchContent.setVisibility(View.GONE);
				btn_searchContent.setClickable(true);
				et_searchContent.setCursorVisible(false);
				et_searchContent.setText("");
				ll_sch.setVisibility(View.VISIBLE);
				ll_searchHistory.setVisibility(View.VISIBLE);
				
				// Restores the empty-state image and clear button that match the tab the user
				// left.
				if (!isHotWordChannel)
				{
					if (historyList.size() != 0)
					{
						searchNoDataListBack.setVisibility(View.GONE);
						iv_clearHistory.setVisibility(View.VISIBLE);
						if (null != historyListAdapter)
						{
							historyListAdapter.notifyDataSetChanged();
						}
						else
						{
							initSearchHistoryList();
						}
					}
					else
					{
						iv_clearHistory.setVisibility(View.GONE);
						searchNoDataListBack.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (HotWordList.size() != 0)
					{
						searchNoDataListBack.setVisibility(View.GONE);
					}
				}
				isSearchContent = false;// 标头回到隐藏状态了,true表示通过搜索显示出列表了，false标头回到未显示状态
				// Paging is reset so the next search starts on page 1.
				offset = 0;
				curPage = 1;// 防止下拉菜单时，超过了上限
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 历史搜索的适配器 */
	public class HistoryListAdapter extends ArrayListAdapter<String>
	{
		public HistoryListAdapter(Context context, List<String> list)
		{
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Holder holder;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(this.mContext).inflate(R.layout.search_textview, null);
				holder = new Holder();
				holder.textView = (TextView) convertView.findViewById(R.id.tv_search_his);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}
			holder.textView.setText(this.mList.get(position));
			return convertView;
		}
	}

	static class Holder
	{
		TextView	textView;
	}
	

	private void showView()
	{
		// Starts the loading animation and shows its container; hideView undoes both.
		animationDrawable.start();
		loadLinearLayout.setVisibility(View.VISIBLE);
	}

	private void hideView()
	{
		animationDrawable.stop();
		loadLinearLayout.setVisibility(View.GONE);
	}

	// 保存搜索记录到本地
	public void sortHistorySearchContent()
	{

		SharedPreferences mySharedPreferences = getSharedPreferences("manzuosearch", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		StringBuilder builder = new StringBuilder();
		for (String type : historyList)
		{
			builder.append(type + ManzuoApp.app.spitePoint);
		}
		ManzuoApp.app.clearSearchContent();//清空
		editor.putString("search_content", builder.toString());
		editor.commit();
	}

	/**
	 * The first call places the popup 48dp below the anchor's window position and keeps that spot
	 * in x and y. A popup closed by choosing an option is nulled and rebuilt next time; one closed
	 * by an outside touch is shown again at the saved spot.
	 */
	public void showPopWindow(View parent)
	{
		if (mPopupWindow != null)
		{
			mPopupWindow.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, x, y);
		}
		else
		{
			int[] loc = new int[2];
			parent.getLocationInWindow(loc);
			if (null == sortAdapter)
			{
				sortAdapter = new SortAdapter(SearchActivity.this, mSortInfos);
				lv.setAdapter(sortAdapter);
			}
			else
			{
				sortAdapter.setList(mSortInfos);
			}

			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Marks only the chosen option and re-sets the adapter so its mark follows the
					// choice.
					SortInfo sorinfo = (SortInfo) parent.getAdapter().getItem(position);
					popDown(sorinfo.getPosition());
					for (SortInfo info : mSortInfos)
					{
						info.setShow(false);
					}
					mSortInfos.get(position).setShow(true);
					sortAdapter.setList(mSortInfos);
					dismissPopUpwindow();
				}
			});
			mPopupWindow = new PopupWindow(myview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.white));
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.update();
			x = loc[0];
			y = loc[1] + ManzuoApp.app.ui.DipToPixels(48);
			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dropdown_bg));
			mPopupWindow.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, x, y);
		}
	}

	/**
	 * Clears the current results, maps the chosen position to the sortType sent to the server
	 * (position 2 gives 3), resets to page 1 and searches search_word again. Without a network it
	 * only shows a toast.
	 */
	public void popDown(int position)
	{
		if (!ManzuoApp.app.isNetWorkAvailable())
		{
			String mesg = getResources().getString(R.string.no_network);
			showToast(mesg);
		}
		else
		{
			isSearch=true;
			
			m.hideSoftInputFromWindow(btn_searchContent.getWindowToken(), 0);
			rl_loading.setVisibility(View.VISIBLE);
			if (null != d_btn_more)
			{
				d_btn_more.setVisibility(View.GONE);
			}
			btn_searchContent.setClickable(false);
			searchNoDataListBack.setVisibility(View.GONE);
			ll_searchContent.setVisibility(View.GONE);
			if (globalXml2Search != null)
			{
				if (globalXml2Search.getList().size() > 0)
				{
					globalXml2Search.getList().clear();
				}
				globalXml2Search = null;
			}

			switch (position)
			{
				case SORTPERSON:// 默认 综合排序 按人气-1
					sortType = -1;
					curPage = 1;
					offset = 0;
					new downSearchThread(false).start();
					break;
				case SORTTIME://最新发布 2
					sortType = 3;
					curPage = 1;
					offset = 0;
					new downSearchThread(false).start();
					break;
				case SORTPRICE://价位最低排序 3
					sortType = 2;
					curPage = 1;
					offset = 0;
					new downSearchThread(false).start();
					break;

				case SORTDISCOUNT:// 折扣最低排序 4
					sortType = 4;
					curPage = 1;
					offset = 0;
					new downSearchThread(false).start();
					break;
			}
		}
	}
	private SortAdapter sortAdapter=null;
	/**
	 * Nulls the popup after dismissal, so showPopWindow builds a new one on the next tap.
	 */
	private void dismissPopUpwindow()
	{
		if (mPopupWindow != null && mPopupWindow.isShowing())
		{
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Releases the app-wide result list and product entry that this screen shared with the
		// product pages.
		ManzuoApp.app.simPros = null;
		ManzuoApp.app.xml2ProductMap.remove("search");
		super.onDestroy();
	}

}
