/*
 * Pages through the user's discount codes. A worker thread fetches up to ten codes from netAgent
 * at offset nextDiscountCodeIndex and posts the result to myHandler. On the main thread, the
 * handler ends the first-load animation, shows the empty tip when the first page is empty, and
 * creates the adapter and "more" footer on the first page. Later pages are appended to the same
 * list, and the offset advances by each page's size.
 */
package www.manzuo.com;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import www.manzuo.com.mine.adapter.DiscountCodeListAdapter;
import www.manzuo.com.mine.model.DiscountCodeInfo;
import www.manzuo.com.mine.parser.XML2DiscountCodeList;
import www.manzuo.com.mine.utils.UIUtil;
import www.manzuo.com.mine.widget.BuyProgressDialog;

/**
 * 奖券
 */
public class MyDiscountActivity extends AutoActivity {

	private TextView textView;
	private ImageView iv_shake_back;
	private LinearLayout loadLinearLayout;

	/**
	 * Page size sent with each request; a page shorter than this also hides the "more" footer.
	 */
	private static final int GET_DISCOUNT_CODE_LIMIT = 10;

	private ListView product_list_normal_list;
	DiscountCodeListAdapter adapter = null;

	private View footView;
	private TextView tv_no_discount_code_tip;
	private AnimationDrawable animationDrawable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mydiscount);

		creatTextview();
		iv_shake_back = (ImageView) findViewById(R.id.iv_shake_back);
		iv_shake_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		product_list_normal_list = (ListView) findViewById(R.id.product_list_normal_list);
		tv_no_discount_code_tip = (TextView) findViewById(R.id.tv_no_discount_code_tip);
		loadLinearLayout = (LinearLayout) this
				.findViewById(R.id.loadLinearLayout);
		loadImageView = (ImageView) findViewById(R.id.loadimageview);
		loadImageView.setBackgroundResource(R.drawable.loading);
		// The cast requires R.drawable.loading to be an animation drawable; the animation itself
		// starts on the first window focus.
		animationDrawable = (AnimationDrawable) loadImageView.getBackground();
		// The first request uses offset 0.
		new GetMoreDiscountCodeThread().start();
	}

	private void creatTextview() {
		textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		textView.setText(R.string.show_more_discount_code);
		textView.setPadding(10, 10, 10, 10);

		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Checks the network before fetching; the footer button at d_btn_more starts a
				// fetch without this check.
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
				} else {
					new GetMoreDiscountCodeThread().start();
				}
			}
		});
	}

	/**
	 * 显示更多的按钮
	 */
	private void initMoreButton() {
		footView = LayoutInflater.from(this).inflate(
				R.layout.product_comm_more, null);
		Button d_btn_more = (Button) footView.findViewById(R.id.d_btn_more);
		product_list_normal_list.addFooterView(footView);
		d_btn_more.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				new GetMoreDiscountCodeThread().start();
			}
		});
	}

	Handler myHandler = new Handler() {

		/**
		 * @param msg
		 *            msg.obj 为下载结果 XML2DiscountCodeList,超时为 null
		 */
		public void handleMessage(android.os.Message msg) {
			isLoading = false;
			// The first response of any kind, including a failure, ends the loading animation.
			if (isfirstGet) {
				hideView();
			}
			/**
			 * 关闭ProgressDialog
			 */
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			XML2DiscountCodeList resultList = (XML2DiscountCodeList) msg.obj;
			if (resultList != null) {
				// result 0 means success; any other value changes nothing beyond hiding the
				// first-load view.
				if (resultList.result == 0) {
					if (isfirstGet) {
						isfirstGet = false;
						// An empty first page shows the tip and returns before any adapter or
						// footer exists, so no "more" button appears.
						if (resultList.discountCodeList != null
								&& resultList.discountCodeList.size() == 0) {
							tv_no_discount_code_tip.setVisibility(View.VISIBLE);
							return;
						}
					}
					// The first non-empty page keeps its list object as discountCodeList and hands
					// it to the adapter; later pages are appended to that same list.
					if (adapter == null) {
						discountCodeList = resultList.discountCodeList;
						adapter = new DiscountCodeListAdapter(
								MyDiscountActivity.this, discountCodeList);
						initMoreButton();
						product_list_normal_list.setAdapter(adapter);
					} else {
						discountCodeList.addAll(resultList.discountCodeList);
						adapter.setList(discountCodeList);
					}
					// With 25 codes, pages of 10, 10 and 5 arrive and the footer hides after the
					// third, leaving the offset at 25. With exactly 20 codes, a third request
					// returns 0 and hides it.
					if (resultList.discountCodeList != null
							&& resultList.discountCodeList.size() < GET_DISCOUNT_CODE_LIMIT) {
						footView.setVisibility(View.GONE);
					}
					if (resultList.discountCodeList != null) {
						nextDiscountCodeIndex += resultList.discountCodeList
								.size();
					}
				}
			} else {
				// A null result is treated as a timeout, as the note on handleMessage states.
				UIUtil.showToast(R.string.downdata_timeout);
				if (isfirstGet) {
					isfirstGet = false;
					tv_no_discount_code_tip.setVisibility(View.VISIBLE);
				}
			}
		};
	};

	private int nextDiscountCodeIndex = 0;
	private boolean isLoading = false;

	class GetMoreDiscountCodeThread extends Thread {

		@Override
		public synchronized void start() {
			if (isLoading) {
				return;
			}
			isLoading = true;
			super.start();
		}

		public void run() {
			// Runs off the main thread and reads nextDiscountCodeIndex when the request starts;
			// the main thread advances it only after the result is handled.
			XML2DiscountCodeList discountCodeList = ManzuoApp.app.netAgent
					.getDiscountCodeList(nextDiscountCodeIndex,
							GET_DISCOUNT_CODE_LIMIT);
			Message msg = new Message();
			msg.obj = discountCodeList;
			myHandler.sendMessage(msg);
		}
	}

	List<DiscountCodeInfo> discountCodeList = null;
	private boolean isfirstGet = true;

	/**
	 * 转菊花对话框
	 */
	private BuyProgressDialog progressDialog = null;

	private void showProgressDialogDialog() {
		if (progressDialog == null) {
			String msg = getResources().getString(R.string.search_more);
			progressDialog = ManzuoApp.showBuyProgressDialog(this, msg,
					myHandler);
		}
	}

	private boolean isfirst = true;

	public void onWindowFocusChanged(boolean hasFocus) {

		// Starts the loading animation on the first focus change only.
		if (isfirst) {
			showView();
			isfirst = false;
		}

		super.onWindowFocusChanged(hasFocus);
	}

	private void showView() {
		animationDrawable.start();
		loadLinearLayout.setVisibility(View.VISIBLE);
	}

	private void hideView() {
		isfirst = false;
		animationDrawable.stop();
		loadLinearLayout.setVisibility(View.GONE);
	}
}
