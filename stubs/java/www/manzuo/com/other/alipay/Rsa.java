/*
 * Stand-in for the payment service's order signer (billing, not rebuilt): it holds no merchant
 * key, so it signs nothing (null, as a bad key gives).
 */
package www.manzuo.com.other.alipay;

public class Rsa {

	public static String sign(String content, String privateKey) {
		return null;
	}
}
