/*
 * Shared int message codes for search, routing, geocoding and dialog events, plus a global URL
 * list and third-party access tokens.
 */
package www.manzuo.com.mine.model;

import java.util.ArrayList;
import java.util.List;

public class Constants {
	public static final int POISEARCH = 1000;
	public static final int ERROR = 1001;
	public static final int FIRST_LOCATION = 1002;

	public static final int ROUTE_START_SEARCH = 2000;
	public static final int ROUTE_END_SEARCH = 2001;
	public static final int ROUTE_SEARCH_RESULT = 2002;
	public static final int ROUTE_SEARCH_ERROR = 2004;

	public static final int GEOCODER_RESULT = 3000;

	public static final int DIALOG_LAYER = 4000;
	public static final String CategorieXML = "Categoriexml";

	/**
	 * The reference is final but the list contents are mutable, unsynchronized and shared across
	 * the whole process.
	 */
	public static final List<String> urlList = new ArrayList<String>();

	// 第三方平台的访问令牌
	public static String sina_access_token = "";
	/**
	 * Not final, so any code may overwrite it; it starts empty.
	 */
	public static String renren_access_token = "";
}
