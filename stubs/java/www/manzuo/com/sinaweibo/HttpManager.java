/*
 * Stand-in for the Sina Weibo SDK's HTTP client (sign-in service, not rebuilt): no one is signed
 * in to Weibo here, so every request answers nothing (null), which callers take as failure.
 */
package www.manzuo.com.sinaweibo;

public class HttpManager {

	public static String openUrl(String url, String method, WeiboParameters params, String file) {
		return null;
	}
}
