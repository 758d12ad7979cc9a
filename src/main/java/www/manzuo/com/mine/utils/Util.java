package www.manzuo.com.mine.utils;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads the parameters of a sign-in redirect address.
 */
public class Util {

	/**
	 * The name=value pairs of both the query and the #fragment of url, decoded, as Strings. A null
	 * or malformed url gives what could be read, never null.
	 */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		if (url == null) {
			return values;
		}
		int q = url.indexOf('?');
		int h = url.indexOf('#');
		if (q >= 0) {
			decodeInto(url.substring(q + 1, h > q ? h : url.length()), values);
		}
		if (h >= 0) {
			decodeInto(url.substring(h + 1), values);
		}
		return values;
	}

	private static void decodeInto(String s, Bundle values) {
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			try {
				values.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
