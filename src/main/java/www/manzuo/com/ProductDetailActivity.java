/*
 * Shows a web page whose address comes in the "url" extra, with a back button and a progress bar
 * fed by the page's load progress. When the screen is opened from the shake feature, the title
 * switches to one of two strings depending on the "issocket" flag. The web view is hidden while a
 * page loads and shown when it finishes or fails, and every link loads inside the same view.
 */
package www.manzuo.com;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProductDetailActivity extends AutoActivity {

	private WebView webView = null;
	private String url;
	private boolean fromShake;
	private boolean issocket;

	private ImageView backLayout = null;
	ProgressBar webProgressBar = null;
	
	private TextView tv_title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.product_detail);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("url");
			fromShake = bundle.getBoolean("fromShake", false);
			issocket = bundle.getBoolean("issocket", false);
		}
		backLayout = (ImageView) this.findViewById(R.id.back);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		// Without fromShake the title keeps whatever the layout sets.
		if(fromShake){
			if(!issocket){
				tv_title.setText(R.string.look_action_info);
			}else{
				tv_title.setText(R.string.shake_award_cheats);
			}
		}
		
		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ProductDetailActivity.this.finish();
			}
		});

		webView = (WebView) findViewById(R.id.product_item_desc_url);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webProgressBar = (ProgressBar) findViewById(R.id.product_item_desc_url_progress);
		webView.setTag(webProgressBar);

		webView.setVisibility(View.INVISIBLE);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the link here keeps navigation inside this view
				// rather than handing it to another app.
				webView.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				webView.setVisibility(View.INVISIBLE);

				Object obj = webView.getTag();
				// The progress bar is shown only when the view's tag is exactly a ProgressBar
				// instance; onPageFinished instead hides the field directly.
				if (obj != null && obj.getClass() == ProgressBar.class) {
					ProgressBar webProgressBar = (ProgressBar) obj;
					webProgressBar.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				webView.setVisibility(View.VISIBLE);
				webProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				webView.setVisibility(View.VISIBLE);
				Object obj = webView.getTag();
				if (obj != null && obj.getClass() == ProgressBar.class) {
					ProgressBar webProgressBar = (ProgressBar) obj;
					webProgressBar.setVisibility(View.INVISIBLE);					
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {				
				webProgressBar.setProgress(newProgress);				
			}
		});

		this.loadWebView();
	}

	private void loadWebView() {
		// A missing or empty url leaves the web view blank and invisible, since only a page
		// finishing or failing makes it visible.
		if (url != null && !url.equals("")) {
			webView.loadUrl(url);
		}
	}
}
