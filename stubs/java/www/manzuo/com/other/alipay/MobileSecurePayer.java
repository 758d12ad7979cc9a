/*
 * Stand-in for the payment service's payer (billing, not rebuilt): there is no payment service
 * to bind, so no payment starts (false) and nothing is ever paid.
 */
package www.manzuo.com.other.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		return false;
	}
}
