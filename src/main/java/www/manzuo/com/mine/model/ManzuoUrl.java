/*
 * Endpoint strings for session actions, dynamic services and static XML files, spread over three
 * hosts. Entries with %s or %d are String.format templates whose arguments must match in count,
 * order and type; an integer slot given a String throws IllegalFormatConversionException.
 * Formatting inserts arguments verbatim, without URL encoding.
 */
package www.manzuo.com.mine.model;

public class ManzuoUrl {

	/**
	 * This and every other httpsession entry share one host and path prefix and differ only in the
	 * last segment.
	 */
	public static final String servUrlChangeCity = "http://mapph.dealhub.example/httpsession/changecity";
	public static final String servUrlLogin = "http://mapph.dealhub.example/httpsession/alogin";
	public static final String servUrlAccountLogin = "http://mapph.dealhub.example/httpsession/login";
	public static final String servUrlAccountRegister = "http://mapph.dealhub.example/httpsession/register";
	public static final String servUrlAccountLoginBind = "http://mapph.dealhub.example/httpsession/loginbind";
	public static final String servUrlStt = "http://mapph.dealhub.example/httpsession/stt";
	public static final String servUrlAct = "http://mapph.dealhub.example/httpsession/act";
	public static final String servUrlCancelDeal = "http://mapph.dealhub.example/httpsession/canceldeal";
	public static final String servUrlBind = "http://mapph.dealhub.example/httpsession/bind";
	public static final String servUrlGetbind = "http://mapph.dealhub.example/httpsession/getbind";
	public static final String servUrlDeal = "http://mapph.dealhub.example/httpsession/makedeal";
	public static final String servUrlTicket = "http://mapph.dealhub.example/httpsession/getdeallist";
	/**
	 * Different host from the session entries, shared with the bug report, upload, nearby, suggest
	 * and search services.
	 */
	public static final String servUrlPicList = "http://mps.dealhub.example/mps/mpServlet";
	public static final String servUrlGetProductInfo = "http://mapph.dealhub.example/httpsession/getpinfo";
	public static final String servUrlLogout = "http://mapph.dealhub.example/httpsession/alogout";
	public static final String servUrlAccountLogout = "http://mapph.dealhub.example/httpsession/logout";
	public static final String servUrlUpdate = "http://mapph.dealhub.example/httpsession/vercheck";
	public static final String servUrlFeedback = "http://mapph.dealhub.example/httpsession/feedback";
	public static final String servUrlBug = "http://mps.dealhub.example/mps/bugrpt";
	public static final String servUrlGetAuthcode = "http://mapph.dealhub.example/httpsession/sdcode";
	public static final String servUrlCheckAuthcode = "http://mapph.dealhub.example/httpsession/chcode";
	public static final String servUrlBindMobile = "http://mapph.dealhub.example/httpsession/bcphone";
	public static final String servUrlshakeMobile = "http://mapph.dealhub.example/httpsession/shake";
	public static final String servUrlSynTime = "http://mapph.dealhub.example/httpsession/synchtime";
	public static final String servRulUpaystatus = "http://mapph.dealhub.example/httpsession/upaystatus";

	public static final String servUrllPicUpload = "http://mps.dealhub.example/mps/FileUpload";
	/**
	 * Root with no trailing slash, so any path joined to it needs its own leading slash.
	 */
	public static final String urlPicRoot = "http://mp.dealhub.example/pic";// 详情图原始地址
	public static final String urlCity = "http://mp.dealhub.example/china/citylist2.xml";
	public static final String urlChannel = "http://mp.dealhub.example/china/channel.xml";
	public static final String urlAbout = "http://mp.dealhub.example/china/about.html";
	/**
	 * Seven placeholders in order id %s, cc %s, pt %s, ffst %d, mnt %d, lati %s, longi %s; cv is
	 * fixed at 1.
	 */
	public static final String urlNearBranch = "http://mps.dealhub.example/mps/nearby?id=%s&cc=%s&pt=%s&ffst=%d&mnt=%d&lati=%s&longi=%s&cv=1";
	public static final String urlPromotionType = "http://mp.dealhub.example/china/promotiontype.xml";
	public static final String servUrlCheckDiscountCode = "http://mapph.dealhub.example/httpsession/checkcoupon";
	public static final String servUrlDiscountCodeList = "http://mapph.dealhub.example/httpsession/getcoupon";
	/**
	 * The single %s is a directory segment: formatting with "x" gives a path ending in
	 * /china/x/mobile_0.xml.
	 */
	public static final String urlMobileList = "http://mp.dealhub.example/china/%s/mobile_0.xml";
	/**
	 * Six placeholders: %s for sid, id, cc and pt, then %d for ffst and st; mnt and hp are fixed
	 * in the string, whereas urlNearBranch formats mnt.
	 */
	public static final String servUrlGetSimpleProduct = "http://mps.dealhub.example/mps/cate?sid=%s&id=%s&cc=%s&pt=%s&ffst=%d&mnt=15&st=%d&hp=1";
	public static final String servUrlGetCategorie = "http://mp.dealhub.example/china/%s/categories.xml";
	public static final String urlDailyMsg = "http://mp.dealhub.example/china/%s/dailymsg_1.xml";
	/**
	 * Takes an int, not a directory: the %d sits in the file name, so 3 gives innermsg_1_3.xml.
	 */
	public static final String urlInnerMsg = "http://mp.dealhub.example/china/innermsg_1_%d.xml";
	public static final String urlTopicsList = "http://mp.dealhub.example/china/%s/home_1.xml";
	public static final String urlRecommondList = "http://mp.dealhub.example/china/%s/recommend_new.xml";
	/**
	 * Four %s: two directory segments, then two values joined by an underscore into the file name.
	 */
	public static final String urlDailyPromotion = "http://mp.dealhub.example/china/%s/%s/%s_%s.xml";
	/**
	 * Movie and cinema templates use the cn directory instead of china.
	 */
	public static final String urlMovieList = "http://mp.dealhub.example/cn/%s/movie/all_0.xml";
	/**
	 * First %s precedes the movie segment and the second follows it; cinemas_0.xml is fixed.
	 */
	public static final String urlMovieCinema = "http://mp.dealhub.example/cn/%s/movie/%s/cinemas_0.xml";
	public static final String urlMovieDesc = "http://mp.dealhub.example/cn/%s/movie/%s.xml";
	public static final String urlCinemaList = "http://mp.dealhub.example/cn/%s/cinema/all_0.xml";
	public static final String urlCinemaMovie = "http://mp.dealhub.example/cn/%s/cinema/%s/movies_0.xml";
	public static final String urlCinemaDesc = "http://mp.dealhub.example/cn/%s/cinema/%s.xml";
	public static final String urlSinglePromotion = "http://mp.dealhub.example/china/prm/%s/%s.xml";
	/**
	 * Three %s: one directory, then an underscore-joined file name; urlDailyPromotion has one more
	 * directory level.
	 */
	public static final String urlPromotion = "http://mp.dealhub.example/china/%s/%s_%s.xml";
	/**
	 * The %s lands raw in the query, so a prefix containing & or spaces must be encoded before
	 * formatting.
	 */
	public static final String urlSearchmind = "http://mps.dealhub.example/mps/suggest?pre=%s";
	public static final String urlSearchHot = "http://mp.dealhub.example/china/%s/hotkey.xml";
	/**
	 * Eight placeholders in order id %s, cc %s, ffst %d, mnt %d, kw %s, st %d, lati %s, longi %s.
	 */
	public static final String urlSearch = "http://mps.dealhub.example/mps/search?id=%s&cc=%s&ffst=%d&mnt=%d&kw=%s&st=%d&lati=%s&longi=%s";
	
	public static final String urlAddAddress = "http://mapph.dealhub.example/httpsession/addaddr";
	public static final String urlDelAddress = "http://mapph.dealhub.example/httpsession/deladdr";
	public static final String urlGetAddress = "http://mapph.dealhub.example/httpsession/getaddr";
	public static final String urlModAddress = "http://mapph.dealhub.example/httpsession/modaddr";
	public static final String urlSetAddress = "http://mapph.dealhub.example/httpsession/setaddrdf";
	
	
	public static final String urlAppRecommend = "http://mp.dealhub.example/china/coopapps.xml";
	
}
