/*
 * Holds the device's density and screen size, read once when the object is built, and shows short
 * toasts from any thread on the main looper.
 */
package www.manzuo.com.mine.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import www.manzuo.com.ManzuoApp;

/**
 * Screen metrics of the device (ManzuoApp.app.ui), and short toasts shown from any thread.
 */
public class UIUtil {
	private float density;
	private int mScreenWidth;
	private int mScreenHeight;

	public UIUtil(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}

	public int DipToPixels(float dip) {
		// Rounds to the nearest pixel for positive values: 3 dip at density 1.5 is 4.5, plus 0.5
		// gives 5.
		return (int) (dip * density + 0.5f);
	}

	public float getDensity() {
		return density;
	}

	public int getmScreenWidth() {
		return mScreenWidth;
	}

	public int getmScreenHeight() {
		return mScreenHeight;
	}

	public static void showToast(int resId) {
		showToast(ManzuoApp.app.getString(resId));
	}

	/** An empty or null text shows nothing. */
	public static void showToast(final String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		Runnable show = new Runnable() {
			public void run() {
				Toast.makeText(ManzuoApp.app, text, Toast.LENGTH_SHORT).show();
			}
		};
		// The toast is always made on the main thread: on that thread it runs at once, and from
		// any other thread it is posted to the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}
}
