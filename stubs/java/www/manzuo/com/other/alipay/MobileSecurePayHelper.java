/*
 * Stand-in for the payment service's client check (billing, not rebuilt): the secure-pay
 * service is never installed here, so the check says so and answers false.
 */
package www.manzuo.com.other.alipay;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class MobileSecurePayHelper {
	private final Context context;

	public MobileSecurePayHelper(Context context) {
		this.context = context;
	}

	public boolean detectMobile_sp() {
		if (context instanceof Activity) {
			Toast.makeText(context, "未安装支付宝安全支付服务", Toast.LENGTH_SHORT).show();
		}
		return false;
	}
}
