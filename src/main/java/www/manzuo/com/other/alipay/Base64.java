package www.manzuo.com.other.alipay;

/**
 * Base64 of the request bodies: the standard alphabet with '=' padding and no line breaks.
 */
public final class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
