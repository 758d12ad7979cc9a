package www.manzuo.com.mine.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * Progress dialog that also holds a Handler, set and read by its callers.
 */
public class BuyProgressDialog extends ProgressDialog {
    private Handler handler = null;
	public BuyProgressDialog(Context context) {
		super(context);
	}
	public BuyProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public Handler getHandler() {
		return handler;
	}
}
