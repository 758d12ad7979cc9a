/*
 * Lets the user link or unlink two external sharing accounts, "sina" and "renren", with the app's
 * server, and keeps the shared ManzuoApp.app.bindList in step. A button click or a launch extra
 * checks the network, then either asks to confirm an unlink, which runs CancelBindThread, or
 * starts an authorization activity whose result feeds BindThread. Both threads report to handler,
 * which on success starts GetBindThread to refetch the list. bindHandler then stores that list,
 * clears the progress dialog and relabels the buttons. When launched with "neverBind" or
 * "neverRenBind" no layout is set and globalConstant stays null, and later code reads that null as
 * the signal to finish instead of showing toasts.
 */
package www.manzuo.com;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

import www.manzuo.com.mine.domain.BindInfo;
import www.manzuo.com.mine.parser.XMLBind;
import www.manzuo.com.mine.utils.GlobalConstant;
import www.manzuo.com.mine.utils.http.NetAgent;

public class SynchronizeActivity extends AutoActivity {
	private Button sinaButton = null;
	private Button renrenButton = null;
	private GlobalConstant globalConstant = null;
	private ProgressDialog dialog = null;
	private boolean syn;
	private Toast toast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The two extras jump straight into one source's flow without setContentView, so
		// globalConstant, toast and both buttons stay null; the methods below test globalConstant
		// to tell this screenless launch apart.
		if(getIntent().getBooleanExtra("neverBind", false)){
			onSinaShareClick();
		}else if(getIntent().getBooleanExtra("neverRenBind", false)){
			onRenrenShareClick();
		}else{
			setContentView(R.layout.synchronize);
			// When "syn" is false the activity closes after a bind list refresh or a case 0
			// message; when true it stays open.
			syn = getIntent().getBooleanExtra("syn", false);
			ImageView backLayout = (ImageView) findViewById(R.id.sys_synchronize);
			backLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					// The back image returns RESULT_OK with an empty intent.
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			LinearLayout synchronizeContentLayout = (LinearLayout) findViewById(R.id.synchronize_content);
			View synchronizeContentView = getLayoutInflater().inflate(R.layout.syn_set_2, null);
			synchronizeContentLayout.addView(synchronizeContentView);
			globalConstant = new GlobalConstant(this);
			toast = new Toast(getApplicationContext());
			initControls();
		}
	}

	/**
	 * Labels come from the local bindList as it stands now, not from a server query; bindHandler
	 * relabels the buttons after each refresh.
	 */
	private void initControls() {
		sinaButton = (Button) findViewById(R.id.syn_set_item_bound_sina);
		renrenButton = (Button) findViewById(R.id.syn_renrenset_item_bound);
		if (isAccountBinding("renren"))
			renrenButton.setText(R.string.a_cancel_bind);
		else
			renrenButton.setText(R.string.add_bind);
		if (isAccountBinding("sina"))
			sinaButton.setText(R.string.a_cancel_bind);
		else
			sinaButton.setText(R.string.add_bind);
		sinaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSinaShareClick();
			}
		});
		renrenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRenrenShareClick();
			}
		});
	}

	/**
	 * With no network the visible screen shows a toast, while the screenless launch just closes.
	 * Otherwise a bound source asks for confirmation to cancel, and an unbound one starts
	 * authorization.
	 */
	private void onSinaShareClick() {
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			if (globalConstant != null)
				globalConstant.autoToastLength(
						getResources().getString(R.string.no_connection), toast);
			else
				finish();
		} else {
			if (isAccountBinding("sina"))
				tryCancelBinding("sina", getResources().getString(
						R.string.cancel_syn_sina), getResources().getString(
						R.string.cancel_syn_sina_text));
			else
				bindingSinaWeibo();
		}
	}

	/**
	 * Mirrors onSinaShareClick for "renren", authorizing through RenrenWeibo with request code 1.
	 */
	private void onRenrenShareClick() {
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			if (globalConstant != null)
				globalConstant.autoToastLength(
						getResources().getString(R.string.no_connection), toast);
			else
				finish();
		} else {
			if (isAccountBinding("renren"))
				tryCancelBinding("renren", getResources().getString(
						R.string.cancel_syn_renren), getResources().getString(
						R.string.cancel_syn_renren_text));
			else
				bindingRenWeibo();
		}
	}

	private void tryCancelBinding(final String bindingSource, String title,
			String msg) {
		new AlertDialog.Builder(getDialogContext()).setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// If no entry exists for this source, no request is sent and the local
						// list is left as is.
						BindInfo bindInfo = getBindingInfo(bindingSource);
						if (bindInfo != null) {
							showSinaProgressDialog();
							new CancelBindThread(bindingSource,
									bindInfo.getPuid()).start();
						}
						// For renren, confirming also loads a page in a new WebView, whether or
						// not a bind entry was found.
						if (bindingSource.equals("renren")) {
							WebView webview = new WebView(
									SynchronizeActivity.this);
							webview.loadUrl("https://login.renren.com/mlogin/auth/swipe");
						}
					}
				})
				.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel closes only the screenless launch; on the full screen the dialog
						// simply goes away.
						if (globalConstant == null)
							finish();
					}
				}).show();
	}

	/**
	 * Linear scan that returns the first entry whose getUsersrc equals the source, or null when
	 * the list is null or has no match; for example, a list holding only a "sina" entry returns
	 * null for "renren".
	 */
	private BindInfo getBindingInfo(String bindingSource) {
		BindInfo find = null;
		if (ManzuoApp.app.bindList != null) {
			for (int i = 0; i < ManzuoApp.app.bindList.size(); i++) {
				BindInfo data = ManzuoApp.app.bindList.get(i);
				if (data.getUsersrc().equals(bindingSource)) {
					find = data;
					break;
				}
			}
		}
		return find;
	}

	private boolean isAccountBinding(String bindingSource) {
		BindInfo bindingInfo = getBindingInfo(bindingSource);
		return (bindingInfo != null);
	}

	/**
	 * Any earlier dialog is dismissed first, so the field tracks exactly one dialog and later
	 * dismiss calls reach the one on screen.
	 */
	private void showSinaProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.wait_please));
		dialog.show();
	}

	// 发起绑定新浪微博的上级activity
	private void bindingSinaWeibo() {
		Intent sinaOAuthIntent = new Intent(this, SinaWeiboActivity.class);
		// Request code 0 marks a sina result in onActivityResult.
		startActivityForResult(sinaOAuthIntent, 0);
	}

	// 发起绑定人人微博的上级activity
	private void bindingRenWeibo() {
		Intent renrenIntent = new Intent(this, RenrenWeibo.class);
		// Request code 1 marks a renren result in onActivityResult.
		startActivityForResult(renrenIntent, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog window from outliving the activity if a worker thread
		// is still running.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case RESULT_OK:
				// A missing token or expiry sends nothing. Otherwise the bind request uses the uid
				// from the result and an empty token secret.
				if (intent != null && resultCode == RESULT_OK) {
					String strAcctoken = intent.getStringExtra("access_token");
					String expires_in = intent.getStringExtra("expires_in");
					String uid = intent.getStringExtra("uid");
					if (strAcctoken == null || expires_in == null) {
						// 尝试绑定失败
					} else {
						showSinaProgressDialog();
						new BindThread("sina", uid, strAcctoken, "", expires_in).start();
					}
				}
				break;
			}
			break;
		case 1:
			switch (resultCode) {
			case RESULT_OK:
				String strAcctoken = intent.getStringExtra("access_token");
				String expires_in = intent.getStringExtra("expires_in");
				if (strAcctoken == null || expires_in == null) {
					// 尝试绑定失败
				} else {
					showSinaProgressDialog();
					// For renren the device IMEI from userInfo is sent in the uid position.
					new BindThread("renren", ManzuoApp.app.userInfo.getIMEI(),
							strAcctoken, "", expires_in).start();
				}
				break;
			}
			break;
		}
		// In the screenless launch, if no request was started the dialog is still null and the
		// activity closes here; otherwise the handlers close it once the request finishes.
		if (globalConstant == null && dialog == null)
			finish();
	}

	/**
	 * Sends the bind request on a background thread and posts -1 to handler on failure or 1 on
	 * success.
	 */
	private class BindThread extends Thread {
		String src;
		String uid;
		String token;
		String tokenSecret;
		String expires_in;

		public BindThread(String srcM, String uidM, String tokenM,
				String tokenMSecret, String expires_inM) {
			src = srcM;
			uid = uidM;
			token = tokenM;
			tokenSecret = tokenMSecret;
			expires_in = expires_inM;
		}

		public void run() {
			byte[] buffer = null;
			String html = "";
			NetAgent netAgent = ManzuoApp.app.netAgent;
			// Makes up to three attempts (i = 0, 1, 2) and sleeps 500 ms after each null response,
			// so a server that never answers costs about 1.5 s of sleeping plus three request
			// times before failing.
			for (int i = 0; i <= 2; i++) {
				buffer = netAgent.bindSina(src, uid, token, tokenSecret,
						expires_in);
				if (buffer == null) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				} else
					break;
			}
			if (buffer == null) {
				handler.sendEmptyMessage(-1);
				return;
			}
			try {
				// If this runs out of memory, html stays empty and the parse below gets an empty
				// string.
				html = new String(buffer);
			} catch (OutOfMemoryError e) {
			}
			XMLBind xmlbind = new XMLBind();
			try {
				Xml.parse(html, xmlbind);
			} catch (Exception e) {
				Log.d("manzuo", e.getMessage());
			}
			String result = xmlbind.getData();
			// Only an exact "0" parsed from the reply counts as success; null, empty or any other
			// code posts -1.
			if (result == null || result.equals("") || !result.equals("0")) {
				handler.sendEmptyMessage(-1);// 绑定失败
				return;
			} else {
				Message message = new Message();
				message.what = 1; // 绑定成功
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Uses the same three-attempt retry and the same result parse as BindThread, but against
	 * cancelBind; success posts 2.
	 */
	private class CancelBindThread extends Thread {
		String uid;
		String usersrc;

		public CancelBindThread(String usersrcM, String uidM) {
			uid = uidM;
			usersrc = usersrcM;
		}

		public void run() {
			byte[] buffer = null;
			String html = "";
			NetAgent netAgent = ManzuoApp.app.netAgent;
			for (int i = 0; i <= 2; i++) {
				buffer = netAgent.cancelBind(usersrc, uid);
				if (buffer == null) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				} else
					break;
			}
			if (buffer == null) {
				handler.sendEmptyMessage(-1);
				return;
			}
			try {
				html = new String(buffer);
			} catch (OutOfMemoryError e) {
			}
			XMLBind xmlbind = new XMLBind();
			try {
				Xml.parse(html, xmlbind);
			} catch (Exception e) {
				Log.d("manzuo", e.getMessage());
			}
			String result = xmlbind.getData();
			if (result == null || result.equals("") || !result.equals("0")) {
				handler.sendEmptyMessage(-1);// 取消失败
				return;
			} else {
				Message message = new Message();
				message.what = 2; // 取消成功
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Fetches the server's bind list off the main thread and passes it, even when null, as the obj
	 * of a what 0 message so bindHandler can do the UI work.
	 */
	class GetBindThread extends Thread {
		@Override
		public void run() {
			NetAgent netAgent = ManzuoApp.app.netAgent;
			List<BindInfo> bindList = netAgent.getBindList();
			Message masMessage = new Message();
			masMessage.what = 0;
			masMessage.obj = bindList;
			bindHandler.sendMessage(masMessage);
		}
	}

	/**
	 * Created during construction without a looper argument, so messages run on the activity's
	 * main thread. Codes: -1 request failed, 1 bound, 2 unbound, 0 failure that also obeys syn.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				if (globalConstant != null)
					globalConstant.autoToastShort(getResources().getString(
							R.string.again_auth), toast);
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				// After a failure the screenless launch closes, while the visible screen stays
				// open so the user can retry.
				if (globalConstant == null)
					finish();
				break;
			case 0:
				if (globalConstant != null)
					globalConstant.autoToastLength(getResources().getString(
							R.string.again_auth), toast);
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				if (!syn)
					finish();
				break;
			case 1:
				if (globalConstant != null)
					globalConstant.autoToastShort(getResources().getString(
							R.string.already_bind), toast);
				// The progress dialog stays up until bindHandler receives the refreshed list.
				new GetBindThread().start();
				break;
			case 2:
				if (globalConstant != null)
					globalConstant.autoToastShort(getResources().getString(R.string.cancel_bind), toast);
				// 保存到SharedPreference 取消
				{
					// Both the in-memory and the saved list are cleared before refetching, so
					// until the new list arrives the cancelled source reads as unbound.
					ManzuoApp.app.bindList = null;
					ManzuoApp.app.saveBindList("");
				}
				new GetBindThread().start();
				break;
			}
		}
	};
	Handler bindHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The fetched list replaces the shared one as it is, null included.
				ManzuoApp.app.bindList = (List<BindInfo>) msg.obj;
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				if (ManzuoApp.app.isWeiboBinding("sina")) {
					if (sinaButton != null)
						sinaButton.setText(R.string.a_cancel_bind);
				} else {
					if (sinaButton != null)
						sinaButton.setText(R.string.add_bind);
				}
				if (ManzuoApp.app.isWeiboBinding("renren")) {
					if (sinaButton != null)
						renrenButton.setText(R.string.a_cancel_bind);
				} else {
					if (sinaButton != null)
						renrenButton.setText(R.string.add_bind);
				}
				// Follows the same syn rule as handler case 0: without syn the activity closes
				// once the labels are updated.
				if (!syn)
					finish();
				break;
			}
		}
	};

}
