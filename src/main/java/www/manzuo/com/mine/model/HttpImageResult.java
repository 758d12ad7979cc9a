/*
 * Pairs a URL string with a Bitmap, both set by the constructor and public afterwards.
 */
package www.manzuo.com.mine.model;

import android.graphics.Bitmap;

public class HttpImageResult {
	public String url = "";
	public Bitmap bitmap = null;

	public HttpImageResult(String url, Bitmap bitmap) {
		this.url = url;
		this.bitmap = bitmap;
	}
}
