/*
 * Turns a flat JSON object string into a map of trimmed keys to trimmed string values; null input
 * or invalid JSON gives null.
 */
package www.manzuo.com.mine.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	public static Map<String, String> toMap(String json) {
		Map<String, String> map = null;
		if (json != null) {
			map = new HashMap<String, String>();
			try {
				JSONObject jobject = new JSONObject(json);
				
				for (Iterator<?> iter = jobject.keys(); iter.hasNext();) {
					String key = (String) iter.next();
					// Keys that are equal after trimming collapse into one entry.
					map.put(key.trim(), jobject.getString(key).trim());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				map = null;
			}
		}
		return map;
	}
}
