package www.manzuo.com.mine.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import www.manzuo.com.R;

/**
 * Shows a Toast whose view is the custom toast layout, inflated from the held Activity, with the
 * message placed in its text view. The three methods differ only in duration; autoBlackToast keeps
 * whatever duration the passed Toast already has. The caller supplies the Toast, and each call
 * replaces its view with a freshly inflated one before showing it.
 */
public class GlobalConstant {
	private Activity mContext;
	public GlobalConstant(Activity context){
		this.mContext = context;
	}

	/***短提示
	 * @param info
	 * @param toast
	 */
	public void autoToastShort(String info, Toast toast){
		LayoutInflater mInflater = mContext.getLayoutInflater();
		// Inflated with a null parent, so the layout's root attributes are not resolved against a
		// container.
		View layout = mInflater.inflate(R.layout.toast, null);
		toast.setView(layout);
		TextView tv = (TextView) layout.findViewById(R.id.toast_textview);
		tv.setText(info);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 长提示
	 * @param info
	 * @param toast
	 */
	public void autoToastLength(String info, Toast toast){
		LayoutInflater mInflater = mContext.getLayoutInflater();
		View layout = mInflater.inflate(R.layout.toast, null);
		toast.setView(layout);
		TextView tv = (TextView) layout.findViewById(R.id.toast_textview);
		tv.setText(info);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * 沿用toast原有显示时长的提示
	 * @param info
	 * @param toast
	 */
	public void autoBlackToast(String info, Toast toast){
		LayoutInflater mInflater = mContext.getLayoutInflater();
		View layout = mInflater.inflate(R.layout.toast, null);
		toast.setView(layout);
		TextView tv = (TextView) layout.findViewById(R.id.toast_textview);
		tv.setText(info);
		toast.show();
	}
}
