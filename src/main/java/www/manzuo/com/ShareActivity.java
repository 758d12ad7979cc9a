/*
 * Lets the user edit a product-share message and send it to Sina Weibo, Renren or SMS. onCreate
 * reads the photo path, text, promotion URL and photo URL from the intent, adds a prefix, trims
 * the result to the 140-character budget and shows the local photo. The share button opens a
 * chooser dialog. Each network target either posts at once with a stored token or starts a binding
 * or login activity; a binding sets a flag on the app object so onRestart posts when the user
 * comes back. Posting runs on a background thread that hands the raw response to shareHandler,
 * which shows a toast, closes the progress dialog and finishes the activity.
 */
package www.manzuo.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import www.manzuo.com.mine.domain.BindInfo;
import www.manzuo.com.mine.model.Constants;
import www.manzuo.com.mine.utils.GlobalConstant;
import www.manzuo.com.mine.utils.JsonUtil;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.utils.http.HttpAgent;
import www.manzuo.com.mine.widget.BuyProgressDialog;
import www.manzuo.com.sinaweibo.HttpManager;
import www.manzuo.com.sinaweibo.WeiboParameters;

public class ShareActivity extends AutoActivity {

	/**
	 * Values of Message.what that the sharing threads send to shareHandler to pick the result
	 * branch.
	 */
	protected static final int			RENRENSHARE	= 1;
	protected static final int			SINASHARE	= 0;
	protected static final int			SHAREFAIL	= 2;
	/**
	 * Character budget used to trim the initial text, to cap typing and to compute the
	 * remaining-count label.
	 */
	private final int			TEXT_MAX	= 140;
	private Button						shareButton;
	private AlertDialog					dialog;
	private EditText					edit		= null;
	private GlobalConstant				globalConstant	= null;
	private Toast						toast			= null;
	private BuyProgressDialog			progressDialog	= null;
	/**
	 * Set to the elapsed-realtime clock each time the progress dialog is shown.
	 */
	private long						progressStartTick = 0;
	private ImageView					iv_product;
	private ImageButton					product_list_d;
	private TextView					tv_text_number;
	/**
	 * Local path of the product photo; an empty string means no photo, and sinaShare uploads the
	 * file only when this is non-empty.
	 */
	private String						photoFile = "";
	private String						title = "";
	private String						promotionUrl = "";	//分享的网址
	private String						photoUrl = "";	//分享的图片
	private String						shareString = "";	//分享的文字

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_sina);
		globalConstant = new GlobalConstant(this);
		toast = new Toast(getApplicationContext());
		product_list_d = (ImageButton) findViewById(R.id.product_list_d);
		tv_text_number = (TextView) findViewById(R.id.tv_number); // 剩余字数
		ImageView backLayout = (ImageView) findViewById(R.id.sys_share);
		iv_product = (ImageView) findViewById(R.id.iv_product);
		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edit = (EditText) findViewById(R.id.share_edit);
		setWordSize();
		shareButton = (Button) findViewById(R.id.share_commit);
		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chooser dialog and its view are built on the first click only; later clicks
				// reuse the same dialog and its listeners.
				if (dialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
					dialog = builder.setTitle(R.string.share_send).create();
					dialog.setView(getDialogView());
					dialog.show();
				} else {
					dialog.show();
				}
			}
		});
		
		// Without extras the four fields keep their empty-string defaults.
		Bundle bundle  = getIntent().getExtras();
		if(bundle != null){
			
			photoFile = bundle.getString("photoFile");	//　分享商品的图片路径
			shareString = bundle.getString("shareString");	//分享商品的名字
			promotionUrl = bundle.getString("promotionUrl");	//分享商品的网址 
			photoUrl = bundle.getString("photoUrl");	//分享商品的图片链接
		}
		
		// An unreadable path deletes the temp file and clears photoFile, so the Sina post goes out
		// as text only.
		if(!photoFile.equals("")){
			try {
				FileInputStream in = new FileInputStream(photoFile);
				try {
					iv_product.setImageBitmap(BitmapFactory.decodeStream(in));
				} finally {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
			} catch (FileNotFoundException e) {
				deleteTempFile();
				photoFile = "";
				e.printStackTrace();
			}
		}
		
		// isFromBuy selects the buy prefix instead of the share prefix; a null prefix leaves the
		// text unprefixed, and a trailing space is appended either way.
		boolean isFromBuy  = getIntent().getBooleanExtra("isFromBuy", false);
		if(!isFromBuy){
			//分享
			if(ManzuoApp.app.sharePrefix != null){
				title = ManzuoApp.app.sharePrefix + shareString + promotionUrl + " ";
			}else{
				title = shareString + promotionUrl + " ";
			}
		}else{
			//抢购购买成功
			if(ManzuoApp.app.buyPrefix != null){
				title = ManzuoApp.app.buyPrefix + shareString + promotionUrl + " ";
			}else{
				title = shareString + promotionUrl + " ";
			}
		}
		
		Logger.s("----分享内容------------" + ManzuoApp.app.sharePrefix);
		// When the composed text reaches TEXT_MAX, it is cut so that prefix, kept text and URL
		// together fit; for example a 10-character prefix and a 30-character URL leave 140 - 40 =
		// 100 characters taken from the start of the shared text.
		if (title.length() >= TEXT_MAX) {
			// The same prefix as above is chosen again here so its length can be subtracted from
			// the budget; the rebuilt text drops the trailing space.
			String prefix = isFromBuy ? ManzuoApp.app.buyPrefix : ManzuoApp.app.sharePrefix;
			int sharePrefixLength = 0;
			if ((prefix != null) && (!prefix.equals(""))) {
				sharePrefixLength = prefix.length();
			}
			int preSize = sharePrefixLength + promotionUrl.length();
			// Math.max keeps the end index at zero when the prefix and URL alone exceed 140, and
			// Math.min handles short text; e.g. prefix 10, text 100, URL 30 gives 141 before the
			// cut and exactly 140 after it.
			String ch = shareString.substring(0, Math.min(shareString.length(), Math.max(0, TEXT_MAX - preSize)));
			title = (prefix != null ? prefix : "") + ch + promotionUrl;
			edit.setText(title);
		} else {
			edit.setText(title);
		}
		// Shows the characters left, e.g. 140 - 140 = 0 right after the text was trimmed.
		tv_text_number.setText(String.valueOf(TEXT_MAX - edit.length()));
		// Removing the photo hides the preview, deletes the file and clears both the path and the
		// URL, so neither the Sina upload nor the Renren thumbnail is sent.
		product_list_d.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				iv_product.setVisibility(View.GONE);
				product_list_d.setVisibility(View.GONE);
				deleteTempFile();
				photoFile = "";
				photoUrl = "";
			}
		});

	}

	/** 评论的字数显示 */
	private void setWordSize() {
		// Keeps typed text within the limit and refreshes the remaining-count label after every
		// edit.
		edit.addTextChangedListener(new TextWatcher() {

			private int				selectionStart;
			private int				selectionEnd;
			private CharSequence	temp;

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				// Keeps the CharSequence seen before the change; its length is checked in
				// afterTextChanged.
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = edit.getSelectionStart();
				selectionEnd = edit.getSelectionEnd();
				// When over 140 characters and the caret is not at the start, this toasts, deletes
				// from one character before the caret to the selection end, resets the text and
				// puts the caret back, clamped to the new length.
				if (temp.length() > 140 && selectionStart > 0) {
					Toast.makeText(ShareActivity.this, R.string.edit_content_limit, Toast.LENGTH_SHORT).show();
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					// Setting the text runs this watcher again, so the check repeats on the
					// shortened text.
					edit.setText(s);
					edit.setSelection(Math.min(tempSelection, edit.length()));
				}
				tv_text_number.setText(String.valueOf(TEXT_MAX - edit.length()));
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the toast held in the field so it does not stay on screen after the activity
		// leaves the foreground.
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Any earlier dialog is closed first so the field tracks only one; the start time is recorded
	 * with the elapsed-realtime clock.
	 */
	private void showProgressDialog() {
		closeProgressDialog();
		progressStartTick = SystemClock.elapsedRealtime();
		progressDialog = ManzuoApp.showBuyProgressDialog(this, getResources().getString(R.string.wait_please), new Handler());
	}

	private void closeProgressDialog() {
		// The field is nulled after dismissing, so repeat calls, e.g. from each shareHandler
		// branch, do nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private static enum SENDING_RESULT {
		SENDING_NONE, SENDING_PROCESSING, SENDING_SUCCESS, SENDING_FAILED
	};

	/**
	 * Removes the photo file if it exists; called when the photo is removed or unreadable, and on
	 * destroy.
	 */
	private void deleteTempFile() {
		Log.d("dealapp", "deleteTempFile");
		File file = new File(photoFile);
		Log.d("dealapp", "deleteTempFilephotoFile" + photoFile);
		if (file.exists()) {
			file.delete();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The sinaShare and renrenShare flags are set just before SynchronizeActivity starts. On
	 * return, a stored binding with a token posts at once, and each flag is cleared whatever the
	 * outcome, so a later restart does not post again.
	 */
	@Override
	protected void onRestart() {
		if (ManzuoApp.app.sinaShare) {
			BindInfo bindInfo = getBindingInfo("sina");
			if (bindInfo != null && !bindInfo.getAuthToken().equals("")) {
				showProgressDialog();
				String access_token = bindInfo.getAuthToken();
				sinaShare(access_token);
			}
			ManzuoApp.app.sinaShare = false;
		}
		if (ManzuoApp.app.renrenShare) {
			BindInfo bindInfo = getBindingInfo("renren");
			if (bindInfo != null && !bindInfo.getAuthToken().equals("")) {
				showProgressDialog();
				String access_token = bindInfo.getAuthToken();
				renrenShare(access_token);
			}
			ManzuoApp.app.renrenShare = false;
		}
		super.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private View getDialogView() {
		View view = LayoutInflater.from(ShareActivity.this).inflate(R.layout.search_dropdown_item, null);
		LinearLayout ll_sina = (LinearLayout) view.findViewById(R.id.ll_sina);
		LinearLayout ll_renren = (LinearLayout) view.findViewById(R.id.ll_renren);
		LinearLayout ll_message = (LinearLayout) view.findViewById(R.id.ll_message);

		// Sina target: dismisses the chooser, then picks a token source depending on whether the
		// user is logged in to an account.
		ll_sina.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				if (ManzuoApp.app.isAccountLogon()) {

					BindInfo bindInfo = getBindingInfo("sina");
					if (bindInfo != null && !bindInfo.getAuthToken().equals("")) {
						// expires_in is compared with currentTimeMillis as an absolute time in
						// milliseconds; a value that fails to parse leaves 0, which counts as
						// expired.
						long time = 0;
						try {
							time = Long.parseLong(bindInfo.getExpires_in());
						} catch (Exception e) {
						}
						if (System.currentTimeMillis() < time) {
							showProgressDialog();
							String access_token = bindInfo.getAuthToken();
							sinaShare(access_token);
						} else {
							// An expired binding is dropped from the app's list and the user is
							// sent to rebind. The flag lets onRestart post with the new token, and
							// the edited text and photo URL travel as extras.
							ManzuoApp.app.bindList.remove(bindInfo);
							Intent intent = new Intent(ShareActivity.this, SynchronizeActivity.class);
							ManzuoApp.app.sinaShare = true;
							intent.putExtra("neverBind", true);
							intent.putExtra("photoUrl", photoUrl);
							intent.putExtra("shareString", edit.getText().toString().trim());
							startActivity(intent);
						}
					} else {
						Intent intent = new Intent(ShareActivity.this, SynchronizeActivity.class);
						ManzuoApp.app.sinaShare = true;
						intent.putExtra("neverBind", true);
						intent.putExtra("photoUrl", photoUrl);
						intent.putExtra("shareString", edit.getText().toString().trim());
						startActivity(intent);
					}
				} else {
					// Without an account login, a non-empty token held in Constants is used
					// directly; otherwise the login activity starts with request code 0, which
					// onActivityResult handles.
					if (!"".equals(Constants.sina_access_token)) {
						sinaShare(Constants.sina_access_token);
					} else {
						Intent intent = new Intent(ShareActivity.this, SinaWeiboActivity.class);
						intent.putExtra("noAccountLogon", true);
						intent.putExtra("photoUrl", photoUrl);
						intent.putExtra("promotionUrl", promotionUrl);
						intent.putExtra("photofile", photoFile);
						intent.putExtra("shareString", edit.getText().toString().trim());
						ShareActivity.this.startActivityForResult(intent, 0);
					}
				}
			}
		});
		// Renren target: unlike Sina, it first rejects sending when there is no network or the
		// trimmed text is empty, with a toast for each case.
		ll_renren.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				if (!ManzuoApp.app.isNetWorkAvailable()) {
					Toast.makeText(ShareActivity.this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				} else if (edit.getText().toString().trim().equals("")) {
					Toast.makeText(ShareActivity.this, getString(R.string.share_empty), Toast.LENGTH_SHORT).show();
				} else if (ManzuoApp.app.isAccountLogon()) {

					BindInfo bindInfo = getBindingInfo("renren");
					if (bindInfo != null && !bindInfo.getAuthToken().equals("")) {
						// Same expiry rule as the Sina branch: expires_in is read as absolute
						// milliseconds.
						if (System.currentTimeMillis() < Long.parseLong(bindInfo.getExpires_in())) {
							showProgressDialog();
							String access_token = bindInfo.getAuthToken();
							renrenShare(access_token);
						} else {
							WebView webView = new WebView(ShareActivity.this);
							webView.loadUrl("https://login.renren.com/mlogin/auth/swipe");
							ManzuoApp.app.bindList.remove(bindInfo);
							Intent intent = new Intent(ShareActivity.this, SynchronizeActivity.class);
							ManzuoApp.app.renrenShare = true;
							intent.putExtra("neverRenBind", true);
							intent.putExtra("photoUrl", photoUrl);
							intent.putExtra("shareString", edit.getText().toString().trim());
							startActivity(intent);
						}
					} else {
						Intent intent = new Intent(ShareActivity.this, SynchronizeActivity.class);
						ManzuoApp.app.renrenShare = true;
						intent.putExtra("neverRenBind", true);
						intent.putExtra("photoUrl", photoUrl);
						intent.putExtra("shareString", edit.getText().toString().trim());
						startActivity(intent);
					}
				}else{
					if (!"".equals(Constants.renren_access_token)) {
						renrenShare(Constants.renren_access_token);
					} else {
						Intent intent = new Intent(ShareActivity.this, RenrenWeibo.class);
						intent.putExtra("noAccountLogon", true);
						intent.putExtra("photoUrl", photoUrl);
						intent.putExtra("promotionUrl", promotionUrl);
						intent.putExtra("shareString", edit.getText().toString().trim());
						ShareActivity.this.startActivityForResult(intent, 0);
					}
				}
			}
		});
		// SMS target: hands the trimmed editor text to the app's SMS helper; no token or progress
		// dialog is involved.
		ll_message.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				ManzuoApp.sendSms(ShareActivity.this, edit.getText().toString().trim());
			}
		});
		return view;
	}

	@Override
	protected void onDestroy() {
		// Besides deleting the photo file, this clears both global flags so that no pending share
		// is posted by a later restart.
		super.onDestroy();
		deleteTempFile();
		ManzuoApp.app.sinaShare = false;
		ManzuoApp.app.renrenShare = false;
	}

	/**
	 * Linear scan of the app's binding list; it returns the first entry whose source matches, or
	 * null when the list is null or has no match.
	 */
	private BindInfo getBindingInfo(String bindingSource) {
		BindInfo find = null;
		if (ManzuoApp.app.bindList != null) {
			for (int i = 0; i < ManzuoApp.app.bindList.size(); i++) {
				BindInfo tryBindInfo = ManzuoApp.app.bindList.get(i);
				if (tryBindInfo.getUsersrc().equals(bindingSource)) {
					find = tryBindInfo;
					break;
				}
			}
		}
		return find;
	}
	
	/**
	 * Created as a field on the main thread, so handleMessage runs on the UI thread. Every branch
	 * shows a toast, closes the progress dialog and finishes the activity; SHAREFAIL messages
	 * carry no obj.
	 */
	Handler shareHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String dataString = (String) msg.obj;
			Map<String, String> resultMap = JsonUtil.toMap(dataString);

			switch (msg.what) {
			case SINASHARE:
				if(resultMap != null){
					// Sina counts as success when the response has no error_code or an empty one;
					// Renren counts only a result value of "1".
					if(resultMap.get("error_code") == null || "".equals(resultMap.get("error_code"))){
						Toast.makeText(ShareActivity.this, ShareActivity.this.getResources().getString(R.string.sina_share_success), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ShareActivity.this, ShareActivity.this.getResources().getString(R.string.sina_share_failed), Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(ShareActivity.this, ShareActivity.this.getResources().getString(R.string.sina_share_failed), Toast.LENGTH_SHORT).show();
				}
				closeProgressDialog();
				ShareActivity.this.finish();
				break;
			case RENRENSHARE:
				if(resultMap != null){
					if("1".equals(resultMap.get("result"))){
						Toast.makeText(ShareActivity.this, ShareActivity.this.getResources().getString(R.string.sina_share_success), Toast.LENGTH_SHORT).show();
					}else
						Toast.makeText(ShareActivity.this, ShareActivity.this.getResources().getString(R.string.sina_share_failed), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ShareActivity.this, ShareActivity.this.getResources().getString(R.string.sina_share_failed), Toast.LENGTH_SHORT).show();
				}
				closeProgressDialog();
				ShareActivity.this.finish();
				break;
			case SHAREFAIL:
				Toast.makeText(ShareActivity.this, ShareActivity.this.getResources().getString(R.string.sina_share_failed), Toast.LENGTH_SHORT).show();
				closeProgressDialog();
				ShareActivity.this.finish();
				break;
			}
		}
	};

	/** sina分享 */
	private void sinaShare(final String accessToken) {
		// A null or empty token sends SHAREFAIL. Otherwise, with a photo path the file goes to the
		// upload endpoint, and without one the status goes to the text-only endpoint; the raw
		// response is forwarded as SINASHARE.
		new Thread() {

			@Override
			public void run() {

				if (accessToken != null && accessToken.length() > 0) {

					String dataString = "";
					WeiboParameters parameters = new WeiboParameters();
					parameters.add("access_token", accessToken);
					parameters.add("status", edit.getText().toString().trim());
					
					if (photoFile != null && photoFile.length() > 0) {
						parameters.add("pic", photoFile);
						dataString = HttpManager.openUrl("https://upload.api.weibo.com/2/statuses/upload.json",
								"POST", parameters, photoFile);
					} else {
						dataString = HttpManager.openUrl("https://api.weibo.com/2/statuses/update.json",
								"POST", parameters, "");
					}
					Logger.s("------新浪分享返回值--" +dataString);
					Message message = shareHandler.obtainMessage();
					message.obj = dataString;
					message.what = SINASHARE;
					shareHandler.sendMessage(message);
				} else {
					Message message = shareHandler.obtainMessage();
					message.what = SHAREFAIL;
					shareHandler.sendMessage(message);
				}
			}

		}
		.start();
	}

	/** 人人网分享 */
	private void renrenShare(final String accessToken) {
		new Thread() {

			@Override
			public void run() {

				if (accessToken != null && accessToken.length() > 0) {

					// The call id is the current time in milliseconds. The TreeMap keeps keys
					// sorted, which signature relies on to build its input string.
					long call_id = System.currentTimeMillis();
					String v = "1.0";
					TreeMap<String, String> map = new TreeMap<String, String>();
					map.put("call_id", String.valueOf(call_id));
					map.put("v", v);
					// Both branches use the same title; only the link differs, with a fixed site
					// address used when no promotion URL was passed.
					if (!promotionUrl.equals("")) {
						map.put("title", getResources().getString(R.string.manzuo_newthings));
						map.put("url", promotionUrl);
					} else {
						map.put("title", getResources().getString(R.string.manzuo_newthings));
						map.put("url","http://www.dealsite.example/");
					}

					// A thumbnail is attached only when a photo URL is present, so removing the
					// photo also drops it here.
					if (!photoUrl.equals("")) {
						map.put("thumb_url", photoUrl);
					}
					
					map.put("desc", edit.getText().toString().trim());
					map.put("access_token", accessToken);
					// Signing must come after every other parameter is added, because signature
					// hashes the current map contents and then inserts sig into the map.
					signature(map, ManzuoApp.app.RENREN_SECRET);
					String postUrl = "http://api.m.renren.com/api/share/publishLink";
					String dataString = HttpAgent.postData(postUrl, map);
					Logger.s("------人人分享返回值--" + dataString);
					Message message = shareHandler.obtainMessage();
					message.obj = dataString;
					message.what = RENRENSHARE;
					shareHandler.sendMessage(message);
				} else {
					Message message = shareHandler.obtainMessage();
					message.what = SHAREFAIL;
					shareHandler.sendMessage(message);
				}
			}

		}
		.start();
	}

	/** 按键排序拼接参数(值截取前50字符)加密钥后取md5, 结果作为sig放入map */
	public String signature(TreeMap<String, String> map, String secretKey) {
		// Example: entries a=x and b=y with secret S give the input a=xb=yS. Calling this again on
		// the same map would also hash the earlier sig entry.
		StringBuffer sb = new StringBuffer();
		Iterator<?> it = map.entrySet().iterator();
		while (it.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> e = (Map.Entry<String, String>) it.next();
			String key = e.getKey();
			String value = e.getValue();
			sb.append(key);
			sb.append("=");
			if (value.length() > 50) {
				value = value.substring(0, 50);
			}
			sb.append(value);
		}
		sb.append(secretKey);

		String sig = ManzuoApp.md5(sb.toString().getBytes());
		map.put("sig", sig);
		return sig;
	}

	/**
	 * Both login activities start with request code 0. RESULT_OK closes this editor, and any other
	 * result leaves it open for another try.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				finish();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
