/*
 * Runs a browser login in a WebView, watches for the redirect that carries an access token, and
 * then either returns the token to the caller or posts a share with it. onCreate loads the login
 * page only when the network is up; otherwise it shows a toast and closes. RenrenWebViewClient
 * catches the redirect in onPageStarted. In share mode it signs the parameters with signature,
 * posts them, reports the outcome, logs out, clears cookies and finishes. Pressing back also
 * closes SynchronizeActivity.
 */
package www.manzuo.com;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import www.manzuo.com.mine.model.Constants;
import www.manzuo.com.mine.utils.JsonUtil;
import www.manzuo.com.mine.utils.Util;
import www.manzuo.com.mine.utils.http.HttpAgent;

public class RenrenWeibo extends AutoActivity {

    public static final String renrenUrl = "https://login.renren.com/mlogin/auth/auth?client_id=YOUR_RENREN_CLIENT_ID&scope=feed.publishFeed&redirect_uri=https://login.renren.com/mlogin/code.jsp&response_type=token";
	private String accessToken;        // 调用人人接口时使用的accessToken
    /**
     * When false, the screen only logs in and returns the token; when true, it posts the share and
     * returns RESULT_OK with no data.
     */
    private boolean noAccountLogon;
    private String photoPath = "";
    private String promotionUrl = "";
    private String shareString = "";
    private float call_id;
    private WebView webView;
    private ProgressDialog progress;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
		Intent intent = getIntent();
		noAccountLogon = intent.getBooleanExtra("noAccountLogon", false);
		// Shown until the first page finishes loading; onPageFinished dismisses it once and nulls
		// the field.
		progress = new ProgressDialog(this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setMessage("加载中...");
		progress.show();
		photoPath = intent.getStringExtra("photoUrl");
		shareString = intent.getStringExtra("shareString");
	    promotionUrl = intent.getStringExtra("promotionUrl");
		webView = (WebView) findViewById(R.id.web);
		webView.setVerticalScrollBarEnabled(false);  
    	webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new RenrenWebViewClient());
		if(ManzuoApp.app.isNetWorkAvailable()) {
			webView.loadUrl(renrenUrl);
		} else {
				String mesg = getResources().getString(R.string.no_network);
				Toast.makeText(this, mesg,Toast.LENGTH_SHORT).show();
				finish();
		}
	}

	public void logout() {
		webView.loadUrl("https://login.renren.com/mlogin/auth/swipe");
	}
	
	private class RenrenWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView follow every navigation itself, so the redirect
			// still passes through onPageStarted.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The token comes in the redirect URL, which Util.parseUrl turns into a Bundle;
			// loading is stopped right away.
			if (url.startsWith("https://login.renren.com/mlogin/code.jsp")) {
				Bundle values = Util.parseUrl(url);
				view.stopLoading();
				accessToken = values.getString("access_token");
				Constants.renren_access_token = accessToken;
				if(!noAccountLogon) {
					String expires_in = values.getString("expires_in");
					// The expiry is returned as an absolute time in milliseconds: an expires_in of
					// "3600" seen at time T becomes T + 3600000, sent as a string. A redirect with
					// none (a denied login) returns none, which the caller takes as a failed bind.
					String time = expires_in == null ? null : String.valueOf(System.currentTimeMillis()
							+ Long.parseLong(expires_in) * 1000);
					Intent intent = new Intent();
					intent.putExtra("access_token", accessToken);
					intent.putExtra("expires_in", time);
					setResult(RESULT_OK,intent);
					finish();
				} else if(accessToken != null) {
					call_id = System.currentTimeMillis();
					String v = "1.0";
					final TreeMap<String,String> map = new TreeMap<String,String>();
					map.put("call_id", String.valueOf(call_id));
					map.put("v",v);
					map.put("title", getResources().getString(R.string.manzuo_newthings));
					// An empty promotionUrl falls back to a fixed default link, and thumb_url is
					// added only for a non-empty photoPath.
					if(!"".equals(promotionUrl)){
						map.put("url", promotionUrl);
					}else{
						map.put("url", "http://www.shop.example/");
					}
					if(photoPath != null && !photoPath.equals("")) {
						map.put("thumb_url", photoPath);
					}
					map.put("desc",shareString);
					map.put("access_token",accessToken);
					signature(map,ManzuoApp.app.RENREN_SECRET);
					final String renrenWeiBo = "https://api.m.renren.com/api/share/publishLink";
					// The post runs off the UI thread; its outcome is shown back on it.
					new Thread() {
						public void run() {
							String dataString = HttpAgent.postData(renrenWeiBo,map);
							final Map<String,String> resultMap = JsonUtil.toMap(dataString);
							runOnUiThread(new Runnable() {
								public void run() {
									if(resultMap != null) {
										if("1".equals(resultMap.get("result"))) {
											Toast.makeText(RenrenWeibo.this, getResources().getString(R.string.sina_share_success), Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(RenrenWeibo.this, getResources().getString(R.string.sina_share_failed), Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(RenrenWeibo.this, getResources().getString(R.string.sina_share_failed), Toast.LENGTH_SHORT).show();
									}
									// After sharing, the session is ended and all cookies are removed, so the next
									// share starts from a fresh login.
									logout();
									CookieManager manager = CookieManager.getInstance();  
									manager.removeAllCookie(); 
									setResult(RESULT_OK);
									finish();
								}
							});
						}
					}.start();
				}
			}
			super.onPageStarted(view, url, favicon);
		}
		
		/**
	     * 获取Sig值。
	     */
	    public String signature(TreeMap<String, String> map, String secretKey) {
	        // The TreeMap keeps keys sorted, so the string is each key=value in key order with
	        // nothing between pairs, values cut to 50 characters, and then the secret key. For
	        // example, {"a":"1","v":"1.0"} gives "a=1v=1.0" followed by the secret. The MD5 of
	        // that text is stored in the map as "sig" after the loop, so sig itself is never part
	        // of the signed text.
	        StringBuffer sb = new StringBuffer();
	        Set<Entry<String, String>> set = map.entrySet();
	        Iterator<Entry<String, String>> iter = set.iterator();
	        while (iter.hasNext()) {
	            Entry<String, String> e = iter.next();
	            String key = e.getKey();
	            String value = e.getValue();
	            sb.append(key);
	            sb.append("=");
	            // 假如签名参数值大于50，请截断至50个字符
	            if (value.length() > 50) {
	                value = value.substring(0, 50);
	            }
	            sb.append(value);
	        }
	        sb.append(secretKey);
	        String sig = ManzuoApp.md5(sb.toString().getBytes());
	        map.put("sig",sig);
	        return sig;
	    }
	}
	
	// 按返回键时同时关闭同步页面
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (repeat count 0) closes SynchronizeActivity; the default
		// handling still runs afterwards and closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Activity mainActivity = ManzuoApp.app
					.getActivity(SynchronizeActivity.class);
			if (mainActivity != null) {
				mainActivity.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.stopLoading();
			webView.clearCache(true);
			webView.clearFormData();
			webView.clearHistory();
			webView.clearMatches();
			webView.clearSslPreferences();
		}
		super.onDestroy();
	}
}
