/*
 * Displays the in-app message held in ManzuoApp.app.innerMsg in a WebView with JavaScript on. Its
 * title goes to a text view, then the page loads msgurl, or the content as UTF-8 HTML when msgurl
 * is null or empty. With no message, only the back button does anything.
 */
package www.manzuo.com;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import www.manzuo.com.mine.domain.InnerMsg;

/**
 * 站内信: shows the current in-app message that ManzuoApp.showInnerMsg fetched (its banner is
 * ManzuoApp.bmInnerMsg). The page is msgurl, or the content when there is no url.
 */
public class InnerMsgActivity extends AutoActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.inner_msg);

		findViewById(R.id.inner_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.inner_msg_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// Every link followed inside the page loads in this same WebView instead of leaving for
		// another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		InnerMsg msg = ManzuoApp.app.innerMsg;
		if (msg == null) {
			return;
		}
		((TextView) findViewById(R.id.inner_msg_title)).setText(msg.getTitle());
		if (msg.getMsgurl() != null && msg.getMsgurl().length() > 0) {
			webView.loadUrl(msg.getMsgurl());
		} else {
			webView.loadDataWithBaseURL(null, msg.getContent(), "text/html", "utf-8", null);
		}
	}
}
