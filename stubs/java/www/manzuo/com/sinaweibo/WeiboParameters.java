/*
 * Stand-in for the Sina Weibo SDK's request parameters (sign-in service, not rebuilt): keeps the
 * key/value pairs in the order they are added.
 */
package www.manzuo.com.sinaweibo;

import java.util.ArrayList;
import java.util.List;

public class WeiboParameters {
	private final List<String[]> pairs = new ArrayList<String[]>();

	public void add(String key, String value) {
		pairs.add(new String[] { key, value });
	}
}
