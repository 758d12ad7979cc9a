/*
 * Stand-in for the payment service's result signature check (billing, not rebuilt): it holds no
 * service key, so no result's signature checks out (1, failed) and no result counts as paid.
 */
package www.manzuo.com.other.alipay;

public class ResultChecker {
	public static final int RESULT_CHECK_SIGN_FAILED = 1;

	public ResultChecker(String result) {
	}

	public int checkSign() {
		return RESULT_CHECK_SIGN_FAILED;
	}
}
