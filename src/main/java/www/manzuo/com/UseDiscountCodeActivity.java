/*
 * Lets the user type or pick a discount code for an order and returns the accepted code to the
 * calling activity. The picker list holds an optional cancel row at index 0 when a previous code
 * was passed in, then the fetched codes, then a trailing row that loads the next page while more
 * may exist. Paging and validation each run on a new worker thread that posts its parsed XML reply
 * to a main-thread Handler, which updates the list or finishes with a result. Both operations
 * share one progress dialog and its start time, so starting either one dismisses any dialog still
 * shown.
 */
package www.manzuo.com;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import www.manzuo.com.mine.model.CheckDiscountCodeInfo;
import www.manzuo.com.mine.model.DiscountCodeInfo;
import www.manzuo.com.mine.parser.XML2CheckDiscountCodeResult;
import www.manzuo.com.mine.parser.XML2DiscountCodeList;
import www.manzuo.com.mine.utils.GlobalConstant;
import www.manzuo.com.mine.widget.BuyProgressDialog;

// 使用优惠券
public class UseDiscountCodeActivity extends AutoActivity
{
	/**
	 * Page size for each list request; a reply with exactly this many codes is taken to mean
	 * another page may exist, and any fewer ends paging.
	 */
	static int GET_DISCOUNT_CODE_LIMIT = 10;
	
	private GlobalConstant globalConstant = null;
	private Toast toast = null;
	EditText inputDiscountCodeEditText = null;
	View selectDiscountCodeLayout = null;
	View noDiscountCodeLayout = null;
	ListView discountCodeListView = null;
	View discountCodeListLayout = null;
	/**
	 * Code passed in by the caller; when non-null the list gains a cancel row at index 0 and the
	 * edit box starts with its code.
	 */
	DiscountCodeInfo oldDiscountCodeInfo;
	List<DiscountCodeInfo> discountCodeList = null;
	DiscountCodeListAdapter adapter = null;
	/**
	 * True while the last list row is the load-more entry; cleared once a short page arrives and
	 * that row is removed.
	 */
	boolean isGetMoreDiscountCode = true;
	/**
	 * Adapter position of the row showing the check mark, or -1 when the typed text matches no
	 * listed code.
	 */
	int currentSelectedDisounCode = -1;
	/**
	 * Server offset for the next page: the count of fetched codes, not counting the cancel and
	 * load-more rows.
	 */
	int nextDiscountCodeIndex = 0;
	private int currentPromotionId;
	private int currentDealNum;
	private String currentCityName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, which is why this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.usediscountcode);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ImageView backLayout = (ImageView) findViewById(R.id.sys_use_discount_code);
		backLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		inputDiscountCodeEditText = (EditText)findViewById(R.id.input_discount_code);
		inputDiscountCodeEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			    // Every edit re-matches the text against the list, so typing a listed code moves
			    // the check mark to that row.
			    setDiscountCodeSelected();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}});
		selectDiscountCodeLayout = findViewById(R.id.select_discount_code_layout);
		noDiscountCodeLayout = findViewById(R.id.no_discount_code_layout);
		discountCodeListLayout = findViewById(R.id.discount_code_list_layout);
		discountCodeListView = (ListView)findViewById(R.id.discount_code_list);
		discountCodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    onDiscountCodeClicked(position);
			}});
		Button commitButton = (Button)findViewById(R.id.discount_code_commit);
		commitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickUseDiscountCode();
			}});
		
		// Caller extras: the previous code, plus the order details that the validation request
		// sends; missing ints default to 0 and a missing city name stays null.
		oldDiscountCodeInfo = (DiscountCodeInfo)getIntent().getSerializableExtra("old_discount_code");
		currentPromotionId = getIntent().getIntExtra("promotionid", 0);
		currentDealNum = getIntent().getIntExtra("dealnum", 0);
		currentCityName = getIntent().getStringExtra("cityname");
		
        globalConstant = new GlobalConstant(this);
        toast = new Toast(getApplicationContext());
        // The list has to exist before initControls, which appends the fixed rows to it.
        discountCodeList = new ArrayList<DiscountCodeInfo>();
        
        initControls();
	}
	
	/**
	 * Calls resetSelectDiscountCode while the list is still empty, so the no-code layout shows
	 * until the first page arrives. It then adds the fixed rows in a set order, cancel first and
	 * load-more last. The index checks in showListItemView, onDiscountCodeClicked and the page
	 * handler rely on that order.
	 */
	private void initControls() {
		if (oldDiscountCodeInfo != null) {
			inputDiscountCodeEditText.setText(oldDiscountCodeInfo.discountCode);
		}
		resetSelectDiscountCode();
		if (oldDiscountCodeInfo != null) {
			DiscountCodeInfo cancelUse = new DiscountCodeInfo();
			cancelUse.discountNote = getString(R.string.cancel_use_discount_code);
			discountCodeList.add(cancelUse);
		}
		DiscountCodeInfo moreDiscountCodeInfo = new DiscountCodeInfo();
		moreDiscountCodeInfo.discountNote = getString(R.string.show_more_discount_code);
		discountCodeList.add(moreDiscountCodeInfo);
		adapter = new DiscountCodeListAdapter(this, discountCodeList);
		discountCodeListView.setAdapter(adapter);
		
		// The first page is requested with nextDiscountCodeIndex still 0.
		getMoreDiscountCode();
	}
	
	private void onClickUseDiscountCode() {
		// Empty input only shows a toast and sends no request.
		if (inputDiscountCodeEditText.getText().length() > 0) {
		    checkDiscountCodeInfo(inputDiscountCodeEditText.getText().toString());
		} else {
			globalConstant.autoToastShort(
					getResources().getString(R.string.discount_code_empty), toast);
		}
	}
    private BuyProgressDialog progressDialog = null;
    private long progressStartTick = 0;
   /**
    * Shows the progress dialog first, then validates on a worker thread; the reply arrives at
    * checkDiscountCodeHandler.
    */
   private void checkDiscountCodeInfo(String discountCode) {
        showCheckDiscountCodeProcess();
        CheckDiscountCodeThread thread = new 
        CheckDiscountCodeThread(discountCode);
        thread.start();
    }
    private void showCheckDiscountCodeProcess(){
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Recorded so that the timeout message can measure how long the dialog has been up.
        progressStartTick = SystemClock.elapsedRealtime();
        progressDialog = 
                ManzuoApp.showBuyProgressDialog(this, 
                        getResources().getString(R.string.check_discount_code_process), 
                        getMoreDiscountCodeHandler);
    }
    /**
     * Runs on the main thread. A message whose what is -65535 is a timeout tick: it dismisses the
     * dialog only when more than 10000 ms have passed since progressStartTick, and is otherwise
     * ignored. Any other message carries the validation reply in obj, which may be null.
     */
    Handler checkDiscountCodeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // progress dialog timeout
            if (msg.what == -65535){
                if ((SystemClock.elapsedRealtime() - progressStartTick) > 
                    10000L){
                if (progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                    }
                }
                return;
            }
            if (progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The dialog is dismissed before this check so that it never outlives the request;
            // past this point nothing touches a destroyed activity.
            if (isDestroyed()) return;
            
            XML2CheckDiscountCodeResult result = 
                    (XML2CheckDiscountCodeResult)msg.obj;
            if (result != null) {
                // Result 0 means the code was accepted: the code from the reply, not the typed
                // text, is sent back under use_discount_code with RESULT_OK.
                if (result.result == 0){
                	Intent intent = new Intent();
                	intent.putExtra("use_discount_code", result.discountCode);
                	setResult(RESULT_OK, intent);
                	UseDiscountCodeActivity.this.finish();
                }else{
                	String errorMsg;
                	// Each of the three known negative codes maps to its own message; any other
                	// nonzero value gets the generic failure text.
                	switch(result.result){
                	case -10800:
                		errorMsg = getResources().getString(R.string.discount_code_invalid);
                		break;
                	case -10801:
                		errorMsg = getResources().getString(R.string.discount_code_conflict_value);
                		break;
                	case -10802:
                		errorMsg = getResources().getString(R.string.discount_code_conflict_product);
                		break;
                	default:
                		errorMsg = getString(R.string.check_discount_code_failed);
                		break;
                	}
                    globalConstant.autoToastShort(errorMsg, toast);
                }
             } else {
                // A null reply is reported as missing connectivity when the app sees no network,
                // and otherwise as a communication error.
                if (!ManzuoApp.app.isNetWorkAvailable())
                    globalConstant.autoToastLength(
                            getResources().getString(R.string.no_connection), toast);
                else
                    globalConstant.autoToastLength(
                            getResources().getString(R.string.communication_error), toast);                 
            }
        }
    };
	
	class CheckDiscountCodeThread extends Thread{
		/**
		 * The code to check is captured when the thread is built; the order fields are read from
		 * the activity when run starts.
		 */
		String discountCode;
		public CheckDiscountCodeThread(String code) {
			discountCode = code;
		}

		@Override
		public void run() {
			CheckDiscountCodeInfo checkDiscountCodeInfo = new CheckDiscountCodeInfo();
			checkDiscountCodeInfo.promotionId = currentPromotionId;
			checkDiscountCodeInfo.dealNum = currentDealNum;
			checkDiscountCodeInfo.discountCode = discountCode;
			checkDiscountCodeInfo.cityName = currentCityName;
			// Blocking network call, which is why it runs off the main thread; whatever it
			// returns, null included, is posted unchanged to the handler.
			XML2CheckDiscountCodeResult result =
			ManzuoApp.app.netAgent.checkDiscountCode(checkDiscountCodeInfo);
			Message msg = new Message();
			msg.obj = result;
			checkDiscountCodeHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Shows the picker when the list has rows and the empty-state layout otherwise. For example,
	 * with no old code and an empty first page, dropping the load-more row leaves size 0. With
	 * more than five rows the list area is capped at half the display height, so it scrolls
	 * instead of growing. The cap is never undone once set.
	 */
	private void resetSelectDiscountCode() {
    	if (discountCodeList.size() > 0) {
    		selectDiscountCodeLayout.setVisibility(View.VISIBLE);
    		noDiscountCodeLayout.setVisibility(View.GONE);
    	} else {
    		selectDiscountCodeLayout.setVisibility(View.GONE);
    		noDiscountCodeLayout.setVisibility(View.VISIBLE);
    	}
    	if (discountCodeList.size() > 5) {
    		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) discountCodeListLayout.getLayoutParams();
    		linearParams.height = getWindowManager().getDefaultDisplay().getHeight() / 2;
    		discountCodeListLayout.setLayoutParams(linearParams);
    	}
	}
	
	/**
	 * Binds one row. The cancel row (index 0 when an old code exists) and the load-more row (last
	 * while paging) show only their note. Real codes also show their value and end time through
	 * the discount_info_format string. The row is tagged with its item so that getView can skip
	 * rebinding.
	 */
	private void showListItemView(View convertView, int position, List<DiscountCodeInfo> myData) {
		TextView discountCodeTextView =  (TextView) convertView.findViewById(R.id.discount_code);
		TextView discountInfoTextView =  (TextView) convertView.findViewById(R.id.discount_info);
		DiscountCodeInfo info = myData.get(position);
		if ((oldDiscountCodeInfo != null && position == 0) ||
			(isGetMoreDiscountCode && position == myData.size() - 1)) {
			discountInfoTextView.setVisibility(View.GONE);
		} else {
			discountInfoTextView.setVisibility(View.VISIBLE);
			String discountInfo = 
					String.format(getString(R.string.discount_info_format), info.discountValue, info.endTime);
			discountInfoTextView.setText(discountInfo);
		}
		View checkImage = convertView.findViewById(R.id.select_tag);
		if (position == currentSelectedDisounCode) {
			checkImage.setVisibility(View.VISIBLE);
		} else {
			checkImage.setVisibility(View.GONE);
		}
		discountCodeTextView.setText(info.discountNote);
		convertView.setTag(info);
	}
	
	/**
	 * Used both for the first page and for each tap on the load-more row.
	 */
	private void getMoreDiscountCode() {
		showGetMoreDiscountCodeProgress();
		GetMoreDiscountCodeThread thread = new
		GetMoreDiscountCodeThread();
		thread.start();
	}
	
	class GetMoreDiscountCodeThread extends Thread{
		@Override
		public void run() {
			// Reads nextDiscountCodeIndex when the thread runs; only the page handler updates it,
			// after a reply.
			XML2DiscountCodeList list =
			ManzuoApp.app.netAgent.getDiscountCodeList(nextDiscountCodeIndex, GET_DISCOUNT_CODE_LIMIT);
			Message msg = new Message();
			msg.obj = list;
			getMoreDiscountCodeHandler.sendMessage(msg);
		}
	}
	private void showGetMoreDiscountCodeProgress(){
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressStartTick = SystemClock.elapsedRealtime();
        progressDialog = 
                ManzuoApp.showBuyProgressDialog(this, 
                        getResources().getString(R.string.get_discount_code_process), 
                        getMoreDiscountCodeHandler);
    }
    /**
     * Same timeout and null handling as checkDiscountCodeHandler; other messages carry one page of
     * codes.
     */
    Handler getMoreDiscountCodeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // progress dialog timeout
            if (msg.what == -65535){
                if ((SystemClock.elapsedRealtime() - progressStartTick) > 
                    10000L){
                if (progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                    }
                }
                return;
            }
            if (progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (isDestroyed()) return;
            
            XML2DiscountCodeList result = 
                    (XML2DiscountCodeList)msg.obj;
            if (result != null) {
                if (result.result == 0){
                	// A full page keeps paging on. A shorter page, even an empty one, ends paging
                	// and drops the load-more row for good.
                	if (result.discountCodeList.size() == GET_DISCOUNT_CODE_LIMIT) {
                		isGetMoreDiscountCode = true;
                		// insert before the "more" entry
                		discountCodeList.addAll(discountCodeList.size() - 1, result.discountCodeList);
                	} else {
                		// at the end
                		isGetMoreDiscountCode = false;
                		// remove more entry
                		discountCodeList.remove(discountCodeList.size() - 1);
                		discountCodeList.addAll(result.discountCodeList);
                	}
                	// Example with an old code: [cancel, more] plus a full page of 10 gives 12
                	// rows and an offset of 12-1-1 = 10. A next page of 3 drops the more row,
                	// giving 14 rows and an offset of 14-1 = 13, the number of codes fetched.
                	nextDiscountCodeIndex = discountCodeList.size();
                	if (isGetMoreDiscountCode) nextDiscountCodeIndex--;
                	if (oldDiscountCodeInfo != null) nextDiscountCodeIndex--;
                	adapter.notifyDataSetChanged();
                	// New rows may include a code that matches the typed text, so the check mark
                	// is recomputed. The visibility and height rules are then reapplied for the
                	// new size.
                	setDiscountCodeSelected();
                	resetSelectDiscountCode();
                }else{
                	globalConstant.autoToastShort(getResources().getString(R.string.get_discount_code_failed), toast);
                }
             } else {
                if (!ManzuoApp.app.isNetWorkAvailable())
                    globalConstant.autoToastLength(
                            getResources().getString(R.string.no_connection), toast);
                else
                    globalConstant.autoToastLength(
                            getResources().getString(R.string.communication_error), toast);                 
            }
        }
    };
	
    /**
     * Wraps the activity's own list by reference, so rows the handler adds show up after
     * notifyDataSetChanged.
     */
    public class DiscountCodeListAdapter extends BaseAdapter{
        
        private LayoutInflater mInflater = null;
        private List<DiscountCodeInfo> myData = null;
        
        public DiscountCodeListAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }
        public DiscountCodeListAdapter(Context context, List<DiscountCodeInfo> myData){
            mInflater = LayoutInflater.from(context);
            this.myData = myData;
        }
        
        public void setDataList(List<DiscountCodeInfo> myData){
            this.myData = myData;
        }
        
        @Override
        public int getCount() {
            // Only getCount guards against a null list, as left by the one-argument constructor;
            // getItem and getView index into it directly.
            return myData == null ? 0 : myData.size();
        }

        @Override
        public Object getItem(int arg0) {
            return myData.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.discount_code_list_item, null);
                convertView.setPadding(0, 8, 0, 8);
            }
            // A recycled view whose tag equals this position's item is returned as is; otherwise
            // the row is rebound.
            if (!myData.get(position).equals(convertView.getTag())) 
            	showListItemView(convertView, position, myData);
            return convertView;
        }
        
    }
    
    /**
     * The old mark is cleared first, then the first entry whose discountCode equals the typed text
     * is marked. If nothing matches, the selection stays at -1. Entries with no code, such as
     * "cancel", are skipped.
     */
    private void setDiscountCodeSelected() {
	    String discountString = inputDiscountCodeEditText.getText().toString();
    	setDiscountCodeItemSelected(currentSelectedDisounCode, false);
    	currentSelectedDisounCode = -1;
    	for (int i = 0; i < discountCodeList.size(); i++) {
    		DiscountCodeInfo dci = discountCodeList.get(i);
    		if (dci == null || dci.discountCode == null) continue;
    		if (dci.discountCode.equals(discountString)) {
    			if (currentSelectedDisounCode != i) {
        			setDiscountCodeItemSelected(currentSelectedDisounCode, false);
        			setDiscountCodeItemSelected(i, true);
        			currentSelectedDisounCode = i;
    			}
    			break;
    		}
    	}
    }
    
    /**
     * Updates the check mark on an on-screen row directly, without rebinding. The adapter position
     * is shifted by the first visible position to get the child index. Off-screen rows, and
     * position -1, give no child and are skipped.
     */
    private void setDiscountCodeItemSelected(int position, boolean isSelected) {
    	int absolute = position - discountCodeListView.getFirstVisiblePosition();
        View itemView = discountCodeListView.getChildAt(absolute);
        if (itemView != null) {
        	View checkImage = itemView.findViewById(R.id.select_tag);
        	if (isSelected) {
        		checkImage.setVisibility(View.VISIBLE);
        	} else {
        		checkImage.setVisibility(View.GONE);
        	}
        }
    }
    
    /**
     * Handles row taps. The cancel row finishes with RESULT_OK and an intent without
     * use_discount_code. The load-more row fetches the next page. Any other row copies its code
     * into the edit box without validating it; validation waits for the commit button.
     */
    private void onDiscountCodeClicked(int position) {
    	if (position == 0 && oldDiscountCodeInfo != null) {
    		// cancel to use discount code
    		setResult(RESULT_OK, new Intent());
    		finish();
    	} else if (position == discountCodeList.size() - 1 && isGetMoreDiscountCode) {
    		getMoreDiscountCode();
    	} else {
	    	DiscountCodeInfo discountCodeInfo = discountCodeList.get(position);
	    	// setText already fires the TextWatcher, which runs the same matching.
	    	inputDiscountCodeEditText.setText(discountCodeInfo.discountCode);
	    	setDiscountCodeSelected();
    	}
    }

}
