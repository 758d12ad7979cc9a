/*
 * Shows a topic's web page inside this activity, with a title bar and a back button. onCreate
 * reads a Topics object and a flag from the intent extras, sets up the WebView and loads the
 * topic's URL. The WebViewClient sends message 2 to the Handler when a page starts loading, which
 * shows a progress dialog. It sends message 1 when the page finishes or fails, and onStop sends 1
 * as well; message 1 dismisses the dialog. The back key goes to IndexActivity when the page was
 * opened from the service, and otherwise just finishes.
 */
package www.manzuo.com;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import www.manzuo.com.mine.domain.Topics;

public class TopicsWebActivity extends AutoActivity {

	private WebView webView;

	private Topics topics = null;

	private ProgressDialog dialog = null;

	// 1: dismiss the progress dialog, 2: show it
	private Handler showDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// The isFinishing check skips dismissing once the activity is closing. Resetting
				// dialog to null lets case 2 create a fresh dialog for the next page.
				if (dialog != null && !TopicsWebActivity.this.isFinishing()) {
					dialog.dismiss();
					dialog = null;
				}
			}
				break;
			case 2: {
				// A dialog is created only when none exists, so repeated start messages from
				// redirects or link clicks still show a single dialog.
				if (dialog == null && !TopicsWebActivity.this.isFinishing()) {
					dialog = new ProgressDialog(TopicsWebActivity.this);
					dialog.setMessage(getResources().getString(
							R.string.wait_please));
					dialog.show();
				}
			}
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Set from the launching intent; it decides what the back key does in onKeyDown.
	 */
	private boolean isTopFromService = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.topicsweb);

		// 获取传递过来的参数
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// If the extra is missing, topics stays null, so no page is loaded and the title keeps
			// its layout text.
			this.topics = (Topics) bundle.get("topics");
			this.isTopFromService = bundle.getBoolean("isTopFromService", false);
		}

		webView = (WebView) this.findViewById(R.id.topics_webview);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// With LOAD_NO_CACHE, every load is fetched from the network instead of the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				showDialogHandler.sendEmptyMessage(1);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showDialogHandler.sendEmptyMessage(2);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				showDialogHandler.sendEmptyMessage(1);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in this same WebView and returning true keeps navigation inside
				// the activity instead of handing the URL to another app.
				webView.loadUrl(url);
				return true;
			}

		});

		if (topics != null) {
			webView.loadUrl(topics.getUrl());
		}

		ImageView backLayout = (ImageView) this
				.findViewById(R.id.topics_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView titleTextView = (TextView) this
				.findViewById(R.id.topics_title);
		if (topics != null) {
			titleTextView.setText(topics.getName());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismisses a dialog that is still open if the activity leaves the screen before the page
		// finishes.
		showDialogHandler.sendEmptyMessage(1);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// The activity returns true for every key. Back started from the service opens
		// IndexActivity before finishing, so the user lands on the home screen.
		if (this.isTopFromService && keyCode == KeyEvent.KEYCODE_BACK) {

			//直接回到主页
			Intent buyIntent = new Intent(this, IndexActivity.class);
			this.startActivity(buyIntent);
			this.finish();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			this.setResult(RESULT_OK);
		}
		return true;
	}

}
