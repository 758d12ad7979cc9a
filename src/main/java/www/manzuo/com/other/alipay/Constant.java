/*
 * Holds the Alipay server address as one shared static constant.
 */
package www.manzuo.com.other.alipay;

public class Constant {
	public static final String server_url = "https://msp.alipay.com/x.htm";
}
