/*
 * Runs an XML-over-HTTP session protocol. Every request method builds an XML command and signs it
 * with an MD5 digest of the body plus a shared key. It then DES-encrypts the body with a key cut
 * from that same digest, Base64-encodes it, posts it through HttpPostAgent and pulls result fields
 * from the XML reply. Login state has two levels: a server session (sessionId, sessionOnline) from
 * doLogin, and an account login (accountOnline, plus a token on the shared user account) from
 * doAccountLogin. tryLogin brings up both levels in that order, and a daemon thread keeps them
 * alive with timed retries and keepalives.
 */
package www.manzuo.com.mine.utils.http;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.mine.domain.Address;
import www.manzuo.com.mine.domain.BindInfo;
import www.manzuo.com.mine.domain.CancelDealResult;
import www.manzuo.com.mine.domain.DealInfo;
import www.manzuo.com.mine.domain.DealResult;
import www.manzuo.com.mine.domain.PayStatus;
import www.manzuo.com.mine.domain.ProductInfo;
import www.manzuo.com.mine.domain.UserAccount;
import www.manzuo.com.mine.domain.UserInfo;
import www.manzuo.com.mine.model.CheckDiscountCodeInfo;
import www.manzuo.com.mine.parser.XML2CheckDiscountCodeResult;
import www.manzuo.com.mine.parser.XML2DiscountCodeList;
import www.manzuo.com.mine.parser.XML2Ticket;
import www.manzuo.com.mine.parser.XMLGetbind;
import www.manzuo.com.mine.utils.DESCipher;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.other.alipay.Base64;

/**
 * Login state here is shared by caller threads and the daemon thread. The volatile fields are
 * written on one thread and read on another.
 */
public class NetAgent {
	
	/**
	 * Loop condition for DeamonThreadProc. Setting it to false lets the thread leave the loop
	 * after its current 300 ms sleep.
	 */
	private volatile boolean flag = true;// 守护线程是否继续运行
	/**
	 * Sent as the sid element in nearly every request. It is set only by a login reply with result
	 * 0 or by setSessionId, and reset clears it to empty.
	 */
	private volatile String sessionId = "";// sessionId，全局保存
	/**
	 * Set by a login reply with result 0. It is cleared by doLogoff, by reset, and by any login,
	 * register or keepalive reply whose result is -10205; once it is cleared, the daemon starts
	 * logging in again.
	 */
	private volatile boolean sessionOnline = false;// session是否在线
	/**
	 * Set after an account login or register reply with result 0. It is cleared by either logoff,
	 * by reset, and by a -10205 reply.
	 */
	private volatile boolean accountOnline = false;// account是否在线
	/**
	 * Boot-relative time of the last session login attempt. The daemon retries only when more than
	 * 30 s have passed, so setting this to 0 makes the next daemon pass retry at once.
	 */
	private volatile long lastLoginTick = 0;
	/**
	 * Stamped on every tryAccountLogin call, whether or not a login request was actually sent.
	 */
	private volatile long lastAccountLoginTick = 0;// 记录最近一次尝试账号登录时间
	/**
	 * Stamped when a keepalive is sent and when a session login succeeds.
	 */
	private volatile long lastKeepaliveTick = 0;// 记录最近一次KEEPALIVE时间
	/**
	 * Sequence number put in each make-deal request. It starts at 0, grows by one per order
	 * attempt and is not touched by reset.
	 */
	private int packSeq = 0;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Polls every 300 ms. While the session is offline, it calls doLogin at most once per 30 s;
	 * for example, a failed attempt at t=100 s is next retried on the first pass after t=130 s.
	 * While the session is online, it sends a keepalive once 600 000 ms (10 minutes) have passed
	 * since the last one and tries the account login.
	 */
	private void DeamonThreadProc() {
		while (flag) {
			
			if (!sessionOnline) {
				if (SystemClock.elapsedRealtime() - lastLoginTick > 30 * 1000) {
					doLogin();
				}
			} else {
				// 定时发送keepalive维持session
				if (SystemClock.elapsedRealtime() - lastKeepaliveTick > 10 * 60 * 1000) {
					doKeepalive();
				}

				// tryAccountLogin stamps lastAccountLoginTick even when it sends nothing. That
				// stamp spaces this branch 30 s apart whether or not the account is already
				// online.
				if (SystemClock.elapsedRealtime() - lastAccountLoginTick > 30 * 1000) {
					tryAccountLogin();
				}
			}

			// An interrupted sleep is ignored and the loop simply continues.
			try {
				Thread.sleep(300);
			} catch (Exception err) {
			}
			
			
		}
	}
	public  boolean isSessionOnline(){
		return this.sessionOnline;
	}
	public  boolean isAccountOnline(){
		return this.accountOnline;
	}
	public void setFlag(boolean b) {
		this.flag = b;
	}

	/**
	 * Each call starts a new thread. Calling it twice gives two loops that share the same state
	 * and the same flag.
	 */
	public void startDeamonThread() {
		this.setFlag(true);
		new DeamonThread().start();
	}

	/**
	 * Returns "?sign=" followed by the MD5 of the body with the session key appended, ready to be
	 * added to an endpoint URL. getMd5 computes the same digest without the prefix, so the URL
	 * sign and the DES key always derive from one value.
	 */
	private String getMd5Param(String data) {

		String key = ManzuoApp.SESSION_KEY;
		// 将key字符串拼在报文后面，然后做MD5得到MD5报文摘要
		String keyMD5 = ManzuoApp.md5((data + key).getBytes());
		// 将MD5报文摘要添加到url参数中，参数名为sign
		String keyParam = String.format("?sign=%s", keyMD5);

		return keyParam;
	}
	
	/**
	 * Same as getMd5Param but with the picture key. Only the photo-list and issue requests use it.
	 */
	private String getPicMd5Param(String data) {

		String key = ManzuoApp.PIC_KEY;
		// 将key字符串拼在报文后面，然后做MD5得到MD5报文摘要
		String keyMD5 = ManzuoApp.md5((data + key).getBytes());
		// 将MD5报文摘要添加到url参数中，参数名为sign
		String keyParam = String.format("?sign=%s", keyMD5);

		return keyParam;
	}
	
	
	/**
	 * This digest goes to getDESBase64 as the source of the DES key. It must be computed over
	 * exactly the same body text as the URL sign.
	 */
	private String getMd5(String data) {

		String key = ManzuoApp.SESSION_KEY;
		// 将key字符串拼在报文后面，然后做MD5得到MD5报文摘要
		String keyMD5 = ManzuoApp.md5((data + key).getBytes());

		return keyMD5;
	}
	
	/**
	 * Picture-key digest, paired with getPicMd5Param in the same way getMd5 is paired with
	 * getMd5Param.
	 */
	private String getPicMd5(String data) {

		String key = ManzuoApp.PIC_KEY;
		// 将key字符串拼在报文后面，然后做MD5得到MD5报文摘要
		String keyMD5 = ManzuoApp.md5((data + key).getBytes());
		
		return keyMD5;
	}
	

	/**
	 * 执行登录协议
	 * 
	 * @return boolean 是否登录成功
	 */
	public synchronized boolean doLogin() {
		// 等待期间其他线程已登录成功时不再重复登录
		if (sessionOnline) {
			return true;
		}
		boolean success;

		// Stamped before the request so that a failed or slow login still counts as an attempt for
		// the daemon's 30 s spacing.
		lastLoginTick = SystemClock.elapsedRealtime();

		UserInfo userInfo = ManzuoApp.app.userInfo;

		// The GPS city name and the selected city code default to empty strings. The location
		// object is read directly, so it must be non-null.
		String cityName = "";
		String cityCode = "";
		if (userInfo.getGSPCityName() != null) {
			cityName = userInfo.getGSPCityName();
		}
		if (userInfo.getCity() != null) {
			cityCode = userInfo.getCity().getCode();
		}

		// Device description in the form "type;os;sdk", sent inside CDATA as celltype.
		String mobileInfo = String.format("%s;%s;%s",
				userInfo.getMobileType(), userInfo.getMobileOs(),
				userInfo.getMobileSdk());

		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><cmd>alogin</cmd><mapptype>%d</mapptype><mappver>%d</mappver>"
						+ "<imei>%s</imei><city><![CDATA[%s]]></city><distributor>%s</distributor>"
						+ "<cityselected>%s</cityselected><celltype><![CDATA[%s]]></celltype><cellnum>%s</cellnum><wantype><![CDATA[%s]]></wantype><operator>%s</operator><extra></extra><latitude>%f</latitude><longitude>%f</longitude></request>",
						ManzuoApp.app.appVerType, ManzuoApp.app.appVerCode,
						userInfo.getIMEI(), cityName,
						ManzuoApp.app.publishName, cityCode, mobileInfo,
						userInfo.getMobileNumber(), userInfo.getConnType(),
						userInfo.getOperator(), userInfo.getLocation()
								.getLatitude(), userInfo.getLocation()
								.getLongitude());
		Logger.s("-----alogin请求参数======" + xmlPost);
		// The body is encrypted with a key taken from the same digest that the URL sign carries.
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		// 将URL和md5报文摘要生成URL字串
		String n = "http://mapph.example/httpsession/alogin";
		String url = n + getMd5Param(xmlPost);

		// 执行POST
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());
		// A null buffer means no reply arrived; the method returns false and changes no state.
		if (buffer == null) {
			success = false;
		} else {
			// 内存不足时按空串处理
			String xml = "";
			try {
				xml = new String(buffer);
			} catch (OutOfMemoryError err) {
			}
            Logger.s("-----" + xml);
			// Only result, sid and svrtime are read, with tag names matched case-insensitively. A
			// parse error ends the scan but keeps whatever was read before it.
			XmlPullParser parser = Xml.newPullParser();
			String result = "";
			String sid = "";
			String svrTime = "";
			try {
				parser.setInput(new StringReader(xml));
				int eventCode = parser.getEventType();
				String tag;
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.equalsIgnoreCase("result")) {
							result = parser.nextText();
						} else if (tag.equalsIgnoreCase("sid")) {
							sid = parser.nextText();
						} else if (tag.equalsIgnoreCase("svrtime")) {
							svrTime = parser.nextText();
						}
						break;
					}
					eventCode = parser.next();
				}
			} catch (Exception e) {
			}

			// Only the literal "0" counts as success. An empty or missing result, or any other
			// code, returns false and leaves sessionId and the flags as they were.
			if (result != null && result.equals("0")) {
				// svrtime must be numeric whenever result is 0. It arrives in seconds and is
				// stored in milliseconds together with the boot-relative time of receipt; for
				// example, "1000" is stored as 1 000 000.
				ManzuoApp.app.svrTime = Long.valueOf(svrTime) * 1000;
				ManzuoApp.app.localTime = SystemClock.elapsedRealtime();
				sessionId = sid;
				Logger.s("=======取sesionid=========="+sessionId);
				sessionOnline = true;
				// Restarts the keepalive timer, so the first keepalive comes 10 minutes after
				// login rather than on the next daemon pass.
				lastKeepaliveTick = SystemClock.elapsedRealtime();

				success = true;
			} else {
				success = false;
			}
		}
		return success;
	}

	/**
	 * Runs DeamonThreadProc; only startDeamonThread creates it.
	 */
	class DeamonThread extends Thread {

		public DeamonThread() {
		}

		public void run() {

			DeamonThreadProc();
		}
	}

	/**
	 * Lets doLogoff send its request without blocking the caller.
	 */
	public class LogoffThread extends Thread {
		public void run() {
			doLogoffProc();
		}
	}

	/**
	 * Lets doSynTime run its request and clock update off the caller's thread.
	 */
	public class SynTimeThread extends Thread {
		public void run() {
			synTimeProc();
		}
	}
	
	/**
	 * Lets doAccountLogoff send its request without blocking the caller.
	 */
	public class AccountLogoffThread extends Thread{
		public void run(){
			doAccountLogoffProc();
		}
	}
	
	/**
	 * Both flags are cleared before the request is sent, so other threads see offline at once even
	 * when the request runs on a new thread. If the daemon is running, it starts a new session
	 * login on its next pass once 30 s have passed since the last attempt.
	 */
	public void doLogoff(boolean doInThread) {
		sessionOnline = false;
		accountOnline = false;

		if (doInThread) {
			new LogoffThread().start();
		} else {
			doLogoffProc();
		}
	}

	/**
	 * Sends alogout with the current sessionId and ignores the reply. sessionId itself is not
	 * cleared here.
	 */
	public void doLogoffProc() {
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<request><cmd>alogout</cmd><sid>%s</sid></request>",
						sessionId);

		// DES算法加密生成base64字串
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));

		// URL和md5报文摘要生成url字串
		String n = "http://mapph.example/httpsession/alogout";
		String url = n + getMd5Param(xmlPost);

		// POST
		HttpPostAgent.get(url, base64.getBytes());
	}


	/**
	 * 执行User登录协议
	 * 
	 * @return int 0为成功登录，其它为错误码
	 */
	public int doAccountLogin(UserAccount account) {
		int res = 268435455;// 默认错误码

		String xmlPost;
		String n ;
		// Accounts of this type log in with name and password. Any other type logs in through the
		// bind record stored on the shared user account, not on the account passed in.
		if(account.getAccountType()==UserAccount.ACCOUNT_TYPE_MANZUO){
			xmlPost = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<request><cmd>login</cmd><sid>%s</sid><uname>%s</uname><pwd><![CDATA[%s]]></pwd></request>",
							sessionId, account.getName(), account.getPassword());
			n="http://mapph.example/httpsession/login";
		}else{
			// An empty city name is sent when no city has been selected.
			String cityName = "";
			if (ManzuoApp.app.userInfo.getCity() != null) {
				cityName = ManzuoApp.app.userInfo.getCity().getName();
			}
			BindInfo bindInfo = ManzuoApp.app.userInfo.getAccount().getBindAccount();
			xmlPost = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<request><cmd>login-bind</cmd><sid>%s</sid><city><![CDATA[%s]]></city><src>%s</src>"
							+ "<disname>%s</disname><puid>%s</puid>"
							+ "<oauth_token>%s</oauth_token>"
							+ "<oauth_token_secret>%s</oauth_token_secret></request>",
							sessionId,cityName,bindInfo.getUsersrc(),
							bindInfo.getDisplayName(),bindInfo.getPuid(),bindInfo.getAuthToken(),
							bindInfo.getAuthTokenSecret());

			Logger.s("-----联合登录请求参数-------"+bindInfo.getUsersrc());
			n="http://mapph.example/httpsession/loginbind";
		}
            

		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		
		// 拼接URL和md5报文摘要生成完整URL
		String url = n + getMd5Param(xmlPost);
		
		// 执行POST
		byte[] buffer =HttpPostAgent.get(url, base64.getBytes());
		// With no reply, the default error code is returned and no state changes.
		if (buffer == null) {
		} else {
			// 内存不足时按空串处理
			String xml = "";
			try {
				xml = new String(buffer);
				Logger.s("===="+"登录返回======="+xml.length());
			} catch (OutOfMemoryError err) {
			}

			// 解析XML
			XmlPullParser parser = Xml.newPullParser();
			// These fields default to "", so tags missing from the reply are stored as empty
			// strings. The addr and default tags may repeat, and each occurrence is appended in
			// reply order.
			String result = "", token = "", balance = "", realname = "", username = "", phone = "", mail = "", uid = "", bindmobile = "";
			List<String> addresList = new ArrayList<String>();
			List<String> defaultIndexList = new ArrayList<String>();
			try {
				parser.setInput(new StringReader(xml));
				int eventCode = parser.getEventType();
				String tag;
					while (eventCode != XmlPullParser.END_DOCUMENT) {
						tag = parser.getName();
						switch (eventCode) {
						case XmlPullParser.START_TAG:
							if (tag.equalsIgnoreCase("result")) {
								result = parser.nextText();
							} else if (tag.equalsIgnoreCase("token")) {
								token = parser.nextText();
							} else if (tag.equalsIgnoreCase("balance")) {
								balance = parser.nextText();
							} else if (tag.equalsIgnoreCase("realname")) {
								realname = parser.nextText();
							} else if (tag.equalsIgnoreCase("username")) {
								username = parser.nextText();
							} else if (tag.equalsIgnoreCase("phone")) {
								phone = parser.nextText();
							} else if (tag.equalsIgnoreCase("email")) {
								mail = parser.nextText();
							} else if (tag.equalsIgnoreCase("uid")) {
								uid = parser.nextText();
							} else if (tag.equalsIgnoreCase("addr")) {
								addresList.add(parser.nextText());
							} else if (tag.equalsIgnoreCase("default")) {
								defaultIndexList.add(parser.nextText());
							} else if(tag.equalsIgnoreCase("bindmobile")){
								bindmobile=parser.nextText();
							}
							break;
						}
						eventCode = parser.next();
					}
			} catch (Exception e) {
			}

			// An empty result keeps the default error code. Otherwise result must be numeric for
			// Integer.valueOf.
			if (result != null && result.length() != 0) {
				res = Integer.valueOf(result);
               Logger.s("--------登录返回result---------"+res+"--------"+(-10205));
				if (res == 0) {
					// On success, balance and uid must be numeric. The reply is written to the
					// shared user account rather than to the parameter, and the logoff flag is
					// cleared so automatic re-login is allowed again. accountOnline is set only
					// after all fields are stored.
					UserAccount userAccount = ManzuoApp.app.userInfo.getAccount();
					userAccount.setToken(token);
					userAccount.setBalance(Float.valueOf(balance));
					userAccount.setRealName(realname);
					userAccount.setNick(username);
					userAccount.setMobile(phone);
					userAccount.setMail(mail);
					userAccount.setBindMobile(bindmobile);
					userAccount.setUserId(Integer.valueOf(uid));
					userAccount.setAddressList(addresList);
					userAccount.setDefaulIndextList(defaultIndexList);
					userAccount.setLogoffFlag(false);
					
					accountOnline = true;
				} else if (res == -10205) {
					// Drops both login levels and zeroes lastLoginTick, so the daemon's next pass
					// logs the session in again without waiting 30 s.
					sessionOnline = false;
					accountOnline = false;
					lastLoginTick = 0;
				}
			}
		}
		return res;
	}

	/**
	 * 执行注销协议
	 * 
	 * @param doInThread
	 *            boolean 是否新线程进行
	 */
	public void doAccountLogoff(boolean doInThread) {
		// Only accountOnline is cleared. The session stays up, and the token and logoff flag on
		// the user account are left as they are, so tryAccountLogin may log the account in again.
		accountOnline = false;
		if (doInThread) {
			new AccountLogoffThread().start();
		} else {
			doAccountLogoffProc();
		}
	}

	/**
	 * Returns the raw reply, or null when there is no user, no account, an empty token or no
	 * reply. The token is read from the shared user account, and no local state is changed.
	 */
	public byte[] doAccountLogoffProc() {
		Logger.s("---------logout1----------");
		byte[] buffer;
		// 登陆及注销使用accout信息
		if (ManzuoApp.app.userInfo == null
				|| ManzuoApp.app.userInfo.getAccount() == null) {
			buffer=null;
			Logger.s("---------logout2----------");
		} else {
			String token = ManzuoApp.app.userInfo.getAccount().getToken();
			if (token == null || token.length() == 0) {
				buffer=null;
				Logger.s("---------logout3----------");
			} else {

				String xmlPost = String
						.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
								+ "<request><cmd>logout</cmd><sid>%s</sid><token>%s</token></request>",
								sessionId, token);
				String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
				String n = "http://mapph.example/httpsession/logout";
				String url = n + getMd5Param(xmlPost);
				buffer=HttpPostAgent.get(url, base64.getBytes());
				Logger.s("---------logout----------"+(buffer != null ? new String(buffer) : null));
			}
		}
		return buffer;
	}

	/**
	 * 执行用户注册协议
	 * 
	 * @param account
	 *            用户信息及注册信息
	 * @return int 协议调用结果0是成功，0xFFFFFFF是错误
	 */
	public int doAccountRegister(UserAccount account) {
		// The default error code is returned when no reply arrives or the reply has no result tag.
		int res = 268435455;// 默认错误码

		// An empty city name is sent when no city has been selected.
		String cityName = "";
		if (ManzuoApp.app.userInfo.getCity() != null) {
			cityName = ManzuoApp.app.userInfo.getCity().getName();
		}

		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><cmd>register</cmd><sid>%s</sid>"
						+ "<mail>%s</mail><pwd><![CDATA[%s]]></pwd><city><![CDATA[%s]]></city></request>",
						sessionId, account.getMail(), account.getPassword(),
						cityName);

		// The body is encrypted with the same digest-derived key scheme as every session request.
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/register";
		String url = n + getMd5Param(xmlPost);

		// Http Post
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());
		if (buffer == null) {
		} else {
			String xml = "";
			try {
				xml = new String(buffer);
			} catch (OutOfMemoryError err) {
			}

			XmlPullParser parser = Xml.newPullParser();
			// Same field set as the login reply, except that the e-mail tag is named mail here.
			String result = "", token = "", balance = "", realname = "", username = "", phone = "", mail = "", bindmobile = "", uid = "";
			List<String> addresList = new ArrayList<String>();
			List<String> defaultIndexList = new ArrayList<String>();
			try {
				parser.setInput(new StringReader(xml));
				int eventCode = parser.getEventType();
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.equalsIgnoreCase("result")) {
							result = parser.nextText();
						} else if (tag.equalsIgnoreCase("token")) {
							token = parser.nextText();
						} else if (tag.equalsIgnoreCase("balance")) {
							balance = parser.nextText();
						} else if (tag.equalsIgnoreCase("realname")) {
							realname = parser.nextText();
						} else if (tag.equalsIgnoreCase("username")) {
							username = parser.nextText();
						} else if (tag.equalsIgnoreCase("phone")) {
							phone = parser.nextText();
						} else if (tag.equalsIgnoreCase("mail")) {
							mail = parser.nextText();
						} else if (tag.equalsIgnoreCase("uid")) {
							uid = parser.nextText();
						} else if (tag.equalsIgnoreCase("addr")) {
							addresList.add(parser.nextText());
						} else if (tag.equalsIgnoreCase("default")) {
							defaultIndexList.add(parser.nextText());
						} else if(tag.equalsIgnoreCase("bindmobile")){
							bindmobile=parser.nextText();
						}
						break;
					}
					eventCode = parser.next();
				}
			} catch (Exception e) {

			}
			if (result != null && result.length() != 0) {
				res = Integer.valueOf(result);
				if (res == 0) {
					UserAccount userAccount = ManzuoApp.app.userInfo
							.getAccount();
					userAccount.setToken(token);
					// An empty balance is stored as 0 instead of being parsed. uid must still be
					// numeric.
					if(!"".equals(balance)){
						userAccount.setBalance(Float.valueOf(balance));
					}else{
						userAccount.setBalance(Float.valueOf(0));
					}
					userAccount.setRealName(realname);
					userAccount.setNick(username);
					userAccount.setMobile(phone);
					userAccount.setMail(mail);
					userAccount.setBindMobile(bindmobile);
					userAccount.setUserId(Integer.valueOf(uid));
					userAccount.setAddressList(addresList);
					userAccount.setDefaulIndextList(defaultIndexList);
					userAccount.setLogoffFlag(false);
					accountOnline = true;
				}else if (res == -10205) {
					// Same recovery as in doAccountLogin: both levels drop and the daemon retries
					// the session login immediately.
					sessionOnline = false;
					accountOnline = false;
					lastLoginTick = 0;
				}
			}
		}
		return res;
	}

	/**
	 * 执行团购下单协议
	 * 
	 * @param deal
	 *            订单信息
	 * @return DealResult 返回结果
	 */
	public DealResult doDeal(DealInfo deal) {
		// Returns null when there is no user or account, when tryLogin fails, or when the token is
		// empty. Otherwise it returns a DealResult that holds the default error code until a reply
		// with a result tag replaces it.
		DealResult res=null;
		if (ManzuoApp.app.userInfo == null
				|| ManzuoApp.app.userInfo.getAccount() == null) {
		} else {
			if (!tryLogin()) {
			} else {
				String token = ManzuoApp.app.userInfo.getAccount().getToken();
				if (token == null || token.length() == 0) {
				} else {
					// Post-increment, so the first order sends seq 0, the next sends 1, and so on.
					int seq = packSeq++;
					res = new DealResult();
					res.setResult(268435455);// 默认错误码
					// 生成下单报文
					String xmlPost;
					// Only an address containing ")" followed by a full-width comma is tried as a
					// structured delivery address. If splitting does not give exactly seven parts,
					// the address is sent as one CDATA string instead.
					int index = deal.getAddress().indexOf(")，");
					String[] deliverInfo = index == -1 ? null : splitDeliverInfo(deal.getAddress());
					if(deliverInfo == null){
						xmlPost = String
								.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
										+ "<request><cmd>make-deal</cmd><seq>%d</seq><sid>%s</sid><token>%s</token><promotionid>%s</promotionid>"
										+ "<dealnum>%s</dealnum><phone>%s</phone><customername>%s</customername>"
										+ "<address><![CDATA[%s]]></address><allowsplit>%s</allowsplit>"
										+ "<extravalue>%s</extravalue><orderextraids>%s</orderextraids>"
										+ "<deliverytime>%d</deliverytime><discount>%s</discount>"
										+ "<code>%s</code>"
										+ "<alipaytype>%s</alipaytype><couponcode>%s</couponcode>"
										+ "<buycity>%s</buycity>"
										+ "</request>",
										seq, sessionId, token, deal.getId(),
										deal.getCount(), deal.getMobile(),
										deal.getUserName(), deal.getAddress(),
										deal.getSplit(),deal.getExtra(),
										deal.getOrderExtraIds(),deal.getDeliverytime(),
										deal.getDiscount(),deal.getAuthcode(),
										deal.getTypePay(),deal.getDiscountCode(),
										deal.getBuyCity()
									);
					}else{
						// The order is fixed by splitDeliverInfo: name, phone, province, city,
						// district, detail, postcode.
						String name = deliverInfo[0];
						String phone = deliverInfo[1];
						String province = deliverInfo[2];
						String city = deliverInfo[3];
						String district = deliverInfo[4];
						String detail = deliverInfo[5];
						String postcode = deliverInfo[6];
						Log.d("manzuo", "name"+"="+name);
						Log.d("manzuo", "phone"+"="+phone);
						Log.d("manzuo", "province"+"="+province);
						Log.d("manzuo", "city"+"="+city);
						Log.d("manzuo", "district"+"="+district);
						Log.d("manzuo", "detail"+"="+detail);
						Log.d("manzuo", "postcode"+"="+postcode);
						xmlPost = String
								.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
										+ "<request><cmd>make-deal</cmd><seq>%d</seq><sid>%s</sid><token>%s</token><promotionid>%s</promotionid>"
										+ "<dealnum>%s</dealnum><phone>%s</phone><customername>%s</customername>"
										+ "<address><name><![CDATA[%s]]></name><phone><![CDATA[%s]]></phone>"
										+ "<province><![CDATA[%s]]></province>"
										+ "<city><![CDATA[%s]]></city>"
										+ "<district><![CDATA[%s]]></district>"
										+ "<detail><![CDATA[%s]]></detail>"
										+ "<postcode><![CDATA[%s]]></postcode>"
										+ "</address><allowsplit>%s</allowsplit>"
										+ "<extravalue>%s</extravalue><orderextraids>%s</orderextraids>"
										+ "<deliverytime>%d</deliverytime><discount>%s</discount>"
										+ "<code>%s</code>"
										+ "<alipaytype>%s</alipaytype><couponcode>%s</couponcode>"
										+ "<buycity>%s</buycity>"
										+ "</request>",
										seq, sessionId, token, deal.getId(),
										deal.getCount(), deal.getMobile(),
										deal.getUserName(), name,
										phone,province,city,district,detail,postcode,deal.getSplit(),
										deal.getExtra(),deal.getOrderExtraIds(),deal.getDeliverytime(),
										deal.getDiscount(),deal.getAuthcode(),
										deal.getTypePay(),deal.getDiscountCode(),
										deal.getBuyCity()
									);
					}
					
					Logger.s("-----buy-----"+deal.getId());
					// DES算法加密生成base64
					String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
					// md5报文摘要
					String n ="http://mapph.example/httpsession/makedeal";
					String url = n + getMd5Param(xmlPost);

					// Http Post
					byte[] buffer = HttpPostAgent
							.get(url, base64.getBytes());
					// No reply leaves the default error code in the result.
					if (buffer == null) {
					} else {
						String xml = "";
						try {
							xml = new String(buffer);
						} catch (OutOfMemoryError err) {
						}

						XmlPullParser parser = Xml.newPullParser();
						String result = "", dealid = "", remain = "", balance = "",alipayWapUrl="",dealseq="",alipayNotifyUrl="";
						try {
							parser.setInput(new StringReader(xml));
							int eventCode = parser.getEventType();
							while (eventCode != XmlPullParser.END_DOCUMENT) {
								switch (eventCode) {
								case XmlPullParser.START_DOCUMENT:
									break;
								case XmlPullParser.START_TAG:
									String tag = parser.getName();
									if (tag.equalsIgnoreCase("result")) {
										result = parser.nextText();
									} else if (tag.equalsIgnoreCase("dealid")) {
										dealid = parser.nextText();
									} else if (tag.equalsIgnoreCase("remain")) {
										remain = parser.nextText();
									} else if (tag.equalsIgnoreCase("balance")) {
										balance = parser.nextText();
									} else if (tag.equalsIgnoreCase("alipaywapurl")) {
										alipayWapUrl = parser.nextText();
									} else if (tag.equalsIgnoreCase("dealseq")) {
										dealseq = parser.nextText();
									} else if (tag.equalsIgnoreCase("alipaynotifyurl")) {
										alipayNotifyUrl = parser.nextText();
									} 
									break;
								}
								eventCode = parser.next();
							}
						} catch (Exception e) {

						}

						// On success, the order id, remaining count, balance, pay URL, sequence
						// and notify URL are filled. Codes -10205 and -11008 trigger an account
						// re-login, but the returned result still carries the error code, so the
						// caller decides whether to retry.
						if (result != null && result.length() != 0) {
							res.setResult(Integer.valueOf(result));
							if (res.getResult() == 0) {
								res.setDealId(dealid);
								res.setRemain(remain);
								res.setBalance(balance);
								res.setPayUrl(alipayWapUrl);
								res.setDealSeq(dealseq);
								res.setAlipayNotifyUrl(alipayNotifyUrl);
							} else if (res.getResult() == -10205 || res.getResult() == -11008) {
								doAccountLogin(ManzuoApp.app.userInfo
										.getAccount());
							}
						}
					}
				}
			}
		}

		return res;
	}

	/**
	 * 执行取消订单协议
	 * 
	 * @param id
	 *            订单ID
	 * @return CancelDealResult 返回结果
	 */
	public CancelDealResult cancelDeal(String id) {
		// Gated the same way as doDeal: null comes back before any request when the user, account,
		// login or token is missing.
		CancelDealResult res = null;
		
		if (ManzuoApp.app.userInfo == null
				|| ManzuoApp.app.userInfo.getAccount() == null) {
		} else {
			if (!tryLogin()) {
			} else {
				String token = ManzuoApp.app.userInfo.getAccount().getToken();
				if (token == null || token.length() == 0) {
				} else {
					res = new CancelDealResult();
					res.setResult(268435455);// 默认错误码
					
					String xmlPost = String
							.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
									+ "<request><cmd>cancel-deal</cmd><sid>%s</sid><token>%s</token><dealid>%s</dealid></request>",
									sessionId, token, id);
					
					String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
					String n ="http://mapph.example/httpsession/canceldeal";
					String url = n + getMd5Param(xmlPost);
					
					// Http Post
					byte[] buffer = HttpPostAgent.get(url, base64.getBytes());
					if (buffer == null) {
					} else {
						String xml = "";
						try {
							xml = new String(buffer);
						} catch (OutOfMemoryError err) {
						}

						XmlPullParser parser = Xml.newPullParser();
						String result = "", balance = "";
						try {
							parser.setInput(new StringReader(xml));
							int eventCode = parser.getEventType();
							while (eventCode != XmlPullParser.END_DOCUMENT) {
								switch (eventCode) {
								case XmlPullParser.START_DOCUMENT:
									break;
								case XmlPullParser.START_TAG:
									String tag = parser.getName();
									if (tag.equalsIgnoreCase("result")) {
										result = parser.nextText();
									} else if (tag.equalsIgnoreCase("balance")) {
										balance = parser.nextText();
									}
									break;
								}
								eventCode = parser.next();
							}
						} catch (Exception e) {

						}
						// Success stores only the returned balance. Codes -10205 and -11008
						// trigger an account re-login while the error code is still returned.
						if (result != null && result.length() != 0) {
							res.setResult(Integer.valueOf(result));
							if (res.getResult() == 0) {
								res.setBalance(balance);
							} else if (res.getResult() == -10205 || res.getResult() == -11008) {
								doAccountLogin(ManzuoApp.app.userInfo
										.getAccount());
							}
						}
					}

				}
			}
		}

		return res;
	}

	/**
	 * 执行Keepalive协议
	 */
	public void doKeepalive() {

		// Stamped before sending, so a failed keepalive waits another 10 minutes instead of
		// repeating on every 300 ms pass.
		lastKeepaliveTick = SystemClock.elapsedRealtime();
		UserInfo userInfo = ManzuoApp.app.userInfo;

		// 拼接报文
		String cityName = "";
		// The GPS city name defaults to empty, and the location must be non-null.
		if (userInfo.getGSPCityName() != null) {
			cityName = userInfo.getGSPCityName();
		}
		String xmlPost = String.format(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<request><cmd>act</cmd><sid>%s</sid>" + "<city>"
						+ "<![CDATA[%s]]></city><latitude>%f</latitude><longitude>%f</longitude></request>",
				sessionId, cityName, userInfo.getLocation().getLatitude(),
				userInfo.getLocation().getLongitude());
		// DES加密后生成base64
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n ="http://mapph.example/httpsession/act";
		String url = n + getMd5Param(xmlPost);

		// Http POST
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());
		if (buffer == null) {
		} else {
			String xml = "";
			try {
				xml = new String(buffer);
			} catch (OutOfMemoryError err) {
			}

			XmlPullParser parser = Xml.newPullParser();
			String result = "";
			try {
				parser.setInput(new StringReader(xml));
				int eventCode = parser.getEventType();
				String tag;
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.equalsIgnoreCase("result")) {
							result = parser.nextText();
						}
						break;
					}
					eventCode = parser.next();
				}
			} catch (Exception e) {
			}

			// Only -10205 is acted on. Any other result, or no reply at all, leaves the session
			// marked online.
			if (result != null && result.length() != 0) {
				int res = Integer.valueOf(result);
				if (res == -10205) {
					sessionOnline = false;
					accountOnline = false;
					lastLoginTick = 0;
				}
			}
		}
	}

	/**
	 * 获取对应状态的团购票券列表
	 * 
	 * @param refresh
	 *            boolean 是否从头请求（否则从已缓存的条数之后继续请求）
	 * @param dealListType
	 *            int 团购券状态
	 * @return XML2Ticket
	 */
	public XML2Ticket getTicketList(boolean refresh, int dealListType, int prodType) {
		XML2Ticket xml2Ticket = null;
		if (ManzuoApp.app.userInfo == null
				|| ManzuoApp.app.userInfo.getAccount() == null) {
		} else {
			if (!tryLogin()) {
			} else {
				String token = ManzuoApp.app.userInfo.getAccount().getToken();
				if (token == null || token.length() == 0) {
				} else {
					// A refresh starts at offset 0; otherwise the offset is the size of the list
					// already cached for prodType, and each page asks for 20 items. For example,
					// with 40 items cached the request carries startlimit 40,20.
					int startLimit = 0;
					int prodAmount = 20;
					if (!refresh) {
						if (ManzuoApp.app.xml2Ticket != null
								&& ManzuoApp.app.xml2Ticket[prodType] != null) {
							startLimit = ManzuoApp.app.xml2Ticket[prodType].getSize();
						}
					}

					String xmlPost = String
							.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
									+ "<request><cmd>get-deallist</cmd><sid>%s</sid><token>%s</token>"
									+ "<type>%s</type><startlimit>%d,%d</startlimit></request>",
									sessionId, token, dealListType, startLimit,
									prodAmount);

					String base64 = getDESBase64(xmlPost, getMd5(xmlPost));

					String n = "http://mapph.example/httpsession/getdeallist";
					String url = n + getMd5Param(xmlPost);

					// Http Post
					byte[] buffer = HttpPostAgent
							.get(url, base64.getBytes());
					if (buffer == null) {
					} else {
						String xml = "";
						try {
							xml = new String(buffer);
						} catch (OutOfMemoryError err) {
						}

						// The reply is read three ways: as SAX events into the handler, then by
						// setXMLToList and by setProductToList on the raw text. A SAX failure is
						// only logged, so the two list methods still run on the same text.
						xml2Ticket = new XML2Ticket();

						try {
							Xml.parse(xml, xml2Ticket);
						} catch (Exception e) {
							Log.d("manzuo", e.getMessage());
						}

						xml2Ticket.setXMLToList(xml);
						xml2Ticket.setProductToList(xml);
						// handle response result
						String res = xml2Ticket.result;
						// The result string comes from the handler. Codes -10205 and -11008
						// trigger an account re-login, and the parsed object is returned whatever
						// the code.
						if (res == null || res.length() == 0) {
						} else {
							int r = Integer.valueOf(res);
							if (r == 0) {
							} else if (r == -10205 || r == -11008) {
								doAccountLogin(ManzuoApp.app.userInfo
										.getAccount());
							}
						}
					}
				}
			}
		}

		return xml2Ticket;
	}
	
	/**
	 * 获取对应订单状态的团购票券列表
	 * 
	 * @param refresh
	 *            boolean 是否从头请求（否则从已缓存的条数之后继续请求）
	 * @param dealListType
	 *            int 订单状态
	 * @return XML2Ticket
	 */
	public XML2Ticket getDealList(boolean refresh, int dealListType, int prodType) {
		// Sends the same get-deallist command as getTicketList. The only difference is that the
		// paging offset comes from the cached deal list instead of the ticket list.
		XML2Ticket xml2Ticket = null;
		if (ManzuoApp.app.userInfo == null
				|| ManzuoApp.app.userInfo.getAccount() == null) {
		} else {
			if (!tryLogin()) {
			} else {
				String token = ManzuoApp.app.userInfo.getAccount().getToken();
				if (token == null || token.length() == 0) {
				} else {
					int startLimit = 0;
					int prodAmount = 20;
					if (!refresh) {
						if (ManzuoApp.app.xml2Deal != null
								&& ManzuoApp.app.xml2Deal[prodType] != null) {
							startLimit = ManzuoApp.app.xml2Deal[prodType].getSize();
						}
					}

					String xmlPost = String
							.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
									+ "<request><cmd>get-deallist</cmd><sid>%s</sid><token>%s</token>"
									+ "<type>%s</type><startlimit>%d,%d</startlimit></request>",
									sessionId, token, dealListType, startLimit,
									prodAmount);

					String base64 = getDESBase64(xmlPost, getMd5(xmlPost));

					String n = "http://mapph.example/httpsession/getdeallist";
					String url = n + getMd5Param(xmlPost);

					// Http Post
					byte[] buffer = HttpPostAgent
							.get(url, base64.getBytes());
					if (buffer == null) {
					} else {
						String xml = "";
						try {
							xml = new String(buffer);
						} catch (OutOfMemoryError err) {
						}

						xml2Ticket = new XML2Ticket();

						try {
							Xml.parse(xml, xml2Ticket);
						} catch (Exception e) {
							Log.d("manzuo", e.getMessage());
						}

						xml2Ticket.setXMLToList(xml);
						xml2Ticket.setProductToList(xml);
						// handle response result
						String res = xml2Ticket.result;
						if (res == null || res.length() == 0) {
						} else {
							int r = Integer.valueOf(res);
							if (r == 0) {
							} else if (r == -10205 || r == -11008) {
								doAccountLogin(ManzuoApp.app.userInfo
										.getAccount());
							}
						}
					}
				}
			}
		}

		return xml2Ticket;
	}

	/**
	 * 执行版本检查协议。 不需要保存返回数据，但需要更新几个和app相关的字段
	 */
	public boolean checkUpdateVersion() {

		// Needs no session, so no login is attempted; only the app type and version code are sent.
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<request><cmd>vercheck</cmd><mapptype>%d</mapptype>"
						+ "<mappver>%d</mappver></request>",
						ManzuoApp.app.appVerType, ManzuoApp.app.appVerCode);

		// DES算法加密生成base64
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n ="http://mapph.example/httpsession/vercheck";
		String url = n + getMd5Param(xmlPost);

		// Http Post
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());
		if (buffer == null) {
		} else {
			String xml = "";
			try {
				xml = new String(buffer);
			} catch (OutOfMemoryError err) {
			}

			XmlPullParser parser = Xml.newPullParser();
			String result = "", vercode = "", vername = "", dlurl = "", changelog = "";
			try {
				parser.setInput(new StringReader(xml));
				int eventCode = parser.getEventType();
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.equalsIgnoreCase("result")) {
							result = parser.nextText();
						} else if (tag.equalsIgnoreCase("vercode")) {
							vercode = parser.nextText();
						} else if (tag.equalsIgnoreCase("vername")) {
							vername = parser.nextText();
						} else if (tag.equalsIgnoreCase("dlurl")) {
							dlurl = parser.nextText();
						} else if (tag.equalsIgnoreCase("changelog")) {
							changelog = parser.nextText();
						}
						break;
					}
					eventCode = parser.next();
				}
			} catch (Exception e) {
			}

			// Returns true only when result is 0 and vercode is present and numeric. In that case,
			// the version code, name, download URL and change log go to the shared app object, and
			// the code is also saved as a shared string. Any other outcome returns false and
			// leaves those fields unchanged.
			if (result != null && result.length() != 0) {
				if (Integer.valueOf(result) == 0) {
					if (vercode != null && vercode.length() != 0) {
						ManzuoApp.app.newAppVerCode = Integer
								.valueOf(vercode);
						ManzuoApp.app.newAppVerName = vername;
						ManzuoApp.app.newAppUrl = dlurl;
						ManzuoApp.app.changeLog = changelog;

						// 存储最新版本code
						ManzuoApp.app.saveSharedString("newAppCode",
								String.valueOf(ManzuoApp.app.newAppVerCode));
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 用户意见反馈
	 * 
	 * @param comment
	 *            意见内容
	 * @param contact
	 *            联系方式
	 * @return int 返回码
	 */
	public int getFeedBack(String comment, String contact) {
		

		// The login outcome is not checked. The feedback is sent with whatever sessionId and user
		// id are current, and the user's account must exist because its id is read directly.
		this.tryLogin();

		int res = 268435455;// 默认错误码

		// 拼接意见反馈报文
		UserInfo userInfo = ManzuoApp.app.userInfo;
		// Same "type;os;sdk" device string that the session login sends.
		String mobileInfo = String.format("%s;%s;%s",
				userInfo.getMobileType(), userInfo.getMobileOs(),
				userInfo.getMobileSdk());
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<request><cmd>feedback</cmd><sid>%s</sid>"
						+ "<imei>%s</imei><uid>%d</uid>"
						+ "<content><![CDATA[%s]]></content><contact><![CDATA[%s]]></contact>"
						+ "<celltype><![CDATA[%s]]></celltype></request>",
						sessionId, userInfo.getIMEI(), userInfo.getAccount()
								.getUserId(), comment, contact, mobileInfo);

		// DES加密生成base64
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));

		String n = "http://mapph.example/httpsession/feedback";
		String url = n + getMd5Param(xmlPost);

		// Http Post
		byte[] buffer =HttpPostAgent.get(url, base64.getBytes());
		if (buffer == null) {
		} else {
			String xml = "";
			try {
				xml = new String(buffer);
			} catch (OutOfMemoryError err) {
			}

			XmlPullParser parser = Xml.newPullParser();
			String result = "";
			try {
				parser.setInput(new StringReader(xml));
				int eventCode = parser.getEventType();
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.equalsIgnoreCase("result")) {
							result = parser.nextText();
						}
						break;
					}
					eventCode = parser.next();
				}
			} catch (Exception e) {
			}

			// Only the numeric result is returned; without it, the default error code stands.
			if (result != null && result.length() != 0) {
				res = Integer.valueOf(result);
			}
		}

		return res;
	}
	
	/**
	 * Signed and encrypted with the picture key instead of the session key, and it sends no
	 * session id. The raw reply is returned, or null when there is none.
	 */
	public byte[] getPhotoList(int action, double latitude,double longitude,
			String imei, int uid, int offset, int num) {
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<request><cmd>1</cmd><type>%d</type><latitude>%f</latitude>"
						+ "<longitude>%f</longitude>"
						+ "<imei>%s</imei><uid>%d</uid>"
						+ "<offset>%d</offset><num>%d</num>"
						+ "</request>",
						action, latitude, longitude, imei, uid, offset, num);
		String base64 = getDESBase64(xmlPost, getPicMd5(xmlPost));

		String n = "http://mps.example/mps/mpServlet";
		String url = n + getPicMd5Param(xmlPost);

		// Http Post
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());

		return buffer;

	}

	/**
	 * Uses the same picture-key signing as getPhotoList and returns the raw reply or null. The
	 * content goes inside CDATA.
	 */
	public byte[] setIssue(String pid,
			String writer, String content, String imei, int uid) {
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<request><cmd>4</cmd><pid>%s</pid>"
						+ "<writer>%s</writer>"
						+ "<content><![CDATA[%s]]></content>"
						+ "<imei>%s</imei><uid>%d</uid>"
						+ "</request>",
						pid,writer,content,imei, uid);

		String base64 = getDESBase64(xmlPost, getPicMd5(xmlPost));

		String n = "http://mps.example/mps/mpServlet";
		String url = n + getPicMd5Param(xmlPost);

		// Http Post
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());

		return buffer;

	}
	
	/**
	 * 新浪微博授权绑定
	 * 
	 * 
	 * */
	public byte[] bindSina(String usersrc,
			String puid, String oauth_token, String oauth_token_secret,String expires_in
			){
		
		// The login outcome is ignored; the request uses the current sessionId.
		this.tryLogin();
		
		// The three token values are packed into a one-element JSON array. A JSON error is only
		// printed, and the object is added as filled so far.
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("oauth_token", oauth_token);
			jsonObject.put("oauth_token_secret", oauth_token_secret);
			jsonObject.put("oauth_expires_in", expires_in);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonArray.put(jsonObject);
		
		String content = "<![CDATA" + jsonArray.toString() + "]>";
		
		// This bind command carries opt 0. cancelBind sends the same command with opt 1 and no
		// content.
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<request><cmd>bind</cmd><sid>%s</sid><opt>0</opt><bind><puid>%s</puid>"
						+ "<usersrc>%s</usersrc>"
						+ "<content>%s</content></bind></request>",
						sessionId, puid,usersrc,content);
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/bind";
		
		String url = n + getMd5Param(xmlPost);

		// Http Post
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());

		return buffer;
	}
	
	/**
	 * 获取验证码
	 * 
	 * 
	 * */
	public byte[] GetAuthcode(String mobileNumber,String scope){
		
		Logger.s("----获取验证---->>>>>>>>"+mobileNumber);
		
		// The login outcome is ignored. The raw reply is returned, or null when no reply arrives.
		this.tryLogin();
		
		
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<requst><cmd>send-code</cmd><sid>%s</sid><cellphone>%s</cellphone><scope>%s</scope></requst>",
						sessionId, mobileNumber,scope);
		
		Logger.s("----获取验证请求参数----"+xmlPost);
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/sdcode";
		
		String url = n + getMd5Param(xmlPost);

		// Http Post
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());

		return buffer;
	}
	
	/**
	 * 验证验证码
	 * 
	 * 
	 * */
	public byte[] checkAuthcode(String autocode,String scope){
		
		Logger.s("----验证---->>>>>>>>"+autocode);
		
		// The login outcome is ignored. The code and scope are sent as given, and the raw reply is
		// returned.
		this.tryLogin();
		
		
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<requst><cmd>check-code</cmd><sid>%s</sid><code>%s</code><scope>%s</scope></requst>",
						sessionId, autocode,scope);
		
		Logger.s("----验证请求参数----"+xmlPost);
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/chcode";
		
		String url = n + getMd5Param(xmlPost);

		// Http Post
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());

		return buffer;
	}
	
	public byte[] BindMobile(String mobileNumber,String authcode){
		
		Logger.s("----绑定手机---->>>>>>>>"+mobileNumber+"==========="+authcode);
		
		// Sends opt 0. BindUpdateMobile sends the same command with opt 1 and the same fields.
		this.tryLogin();
		
		
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<requst><cmd>bind-cellphone</cmd><opt>0</opt><sid>%s</sid><cellphone>%s</cellphone><code>%s</code></requst>",
						sessionId, mobileNumber,authcode);
		
		Logger.s("----绑定手机请求参数----"+xmlPost);
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/bcphone";
		
		String url = n + getMd5Param(xmlPost);
		// Http Post
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());

		return buffer;
	}
	
	
	public byte[] BindUpdateMobile(String mobileNumber,String authcode){
		
		Logger.s("----修改绑定---->>>>>>>>"+mobileNumber+"==========="+authcode);
		
		// Sends opt 1, which is the only difference from BindMobile.
		this.tryLogin();
		
		
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<requst><cmd>bind-cellphone</cmd><opt>1</opt><sid>%s</sid><cellphone>%s</cellphone><code>%s</code></requst>",
						sessionId, mobileNumber,authcode);
		
		Logger.s("----修改绑定手机请求参数----"+xmlPost);
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/bcphone";
		
		String url = n + getMd5Param(xmlPost);
		// Http Post
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());

		return buffer;
	}
	
	public byte[] shakeMobile(String scale){
		
		Logger.s("----netAgent摇动程度---->>>>>>>>"+scale);
		
		// The login outcome is ignored. The scale string is sent as given, and the raw reply is
		// returned.
		this.tryLogin();
		
		
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<requst><cmd>shake</cmd><sid>%s</sid><scale>%s</scale></requst>",
						sessionId,scale);
		
		Logger.s("----摇一摇请求参数----"+xmlPost);
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/shake";
		
		String url = n + getMd5Param(xmlPost);
		// Http Post
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());

		return buffer;
	}
	public void changeCity(){
		
		Logger.s("----城市改变---->>>>>>>>");
		
		// The login outcome is ignored. The city code is read from the shared app object, and the
		// reply is only logged.
		this.tryLogin();
		
		
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<requst><cmd>changecity</cmd><sid>%s</sid><city>%s</city></requst>",
						sessionId,ManzuoApp.app.getCityCode());
		
		Logger.s("----城市改变----"+xmlPost);
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/changecity";
		
		String url = n + getMd5Param(xmlPost);
		// Http Post
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());
		// Logs the array reference; the text itself is logged only when a reply exists.
		Logger.s("----城市改变返回----"+buffer);
		if(buffer!=null){
			Logger.s("----城市改变返回----"+new String(buffer));
		}
	}
	
	public byte[] cancelBind(String usersrc,
			String puid){
		
		// The login outcome is ignored, and the raw reply or null is returned.
		this.tryLogin();
		
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<request><cmd>bind</cmd><sid>%s</sid><opt>1</opt><bind><puid>%s</puid>"
						+ "<usersrc>%s</usersrc></bind></request>",
						sessionId, puid,usersrc);
		
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/bind";
		String url = n + getMd5Param(xmlPost);

		// Http Post
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());

		return buffer;
	}
	public List<BindInfo> getBindList(){
		this.tryLogin();
		byte[] buffer =null;
		int retryCount=0;
		
		XMLGetbind xMLGetbind;
		String xml="";
		// This body has no XML declaration, unlike most requests here. The sign and key still
		// cover exactly this text.
		String xmlPost = String
				.format("<request><cmd>getbind</cmd><sid>%s</sid></request>", sessionId);
		
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/getbind";
		String url = n + getMd5Param(xmlPost);
		
		// Up to three attempts are made: retryCount goes 0, 1, 2, and a third failure makes it 3
		// and ends the loop. Each failure is followed by a 500 ms pause, so no connection costs
		// about 1.5 s. Every attempt reuses the same encrypted body and URL.
		while (retryCount <= 2) {
		 
		buffer = HttpPostAgent.get(url, base64.getBytes());
		if (buffer == null) {
			try {
	        	Thread.sleep(500);
	        } catch(Exception e) {}
			retryCount++;
					
		} else {
		    break;
		}
		}
		// A reply is parsed into the bind list and its raw XML is also handed to saveBindList.
		// Null is returned only when all three attempts got no reply.
		if(buffer!=null){
		try{
			xml=new String(buffer);
		}catch(OutOfMemoryError err){
		
		}
		xMLGetbind=new XMLGetbind();
		Logger.s("----获取微博绑定结果-------"+xml);
		try {
			Xml.parse(xml, xMLGetbind);
		} catch (Exception e) {
			Log.d("manzuo", e.getMessage());
		}
		ManzuoApp.app.saveBindList(xml);
		return xMLGetbind.getData();
		}
		
		return null;
	}
	
	
	/** 
	 * 查询订单支付结果
	 * @param dealId 订单ID
	 * @return 支付状态
	 */
	
	public PayStatus alipayResult(String dealId) {
		
		// Null is returned when the user, account, login, token or reply is missing.
		PayStatus payStatus;
		if (ManzuoApp.app.userInfo == null
				|| ManzuoApp.app.userInfo.getAccount() == null) {
			payStatus = null;
		} else {
			if (!tryLogin()) {
				payStatus = null;
			}else {
				String token = ManzuoApp.app.userInfo.getAccount().getToken();
				if (token == null || token.length() == 0) {
					payStatus = null;
				} else {
				
				String xmlPost = String
						.format("<request><cmd>user-paystatus</cmd><sid>%s</sid>"
								+ "<token>%s</token><dealid>%s</dealid></request>",
								sessionId,token,dealId);
				String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
				
				String n ="http://mapph.example/httpsession/upaystatus";
				String url = n + getMd5Param(xmlPost);
				
				byte[] buffer = HttpPostAgent.get(url, base64.getBytes());
				
				if (buffer == null) {
					payStatus = null;
				}else {
					String xml="";
					try {
						xml = new String(buffer);
					} catch(OutOfMemoryError e) {}
					// Stays null until the parser reports the document start, where a fresh
					// PayStatus is created. Tags here match case-sensitively, unlike the other
					// parsers in this class, and fields whose tags are absent are never set.
					payStatus = null;
					
					XmlPullParser parser = Xml.newPullParser();
					try {
						parser.setInput(new StringReader(xml));
						int eventCode = parser.getEventType();
						String tag;
						while (eventCode != XmlPullParser.END_DOCUMENT) {
							switch (eventCode) {
							case XmlPullParser.START_DOCUMENT:
								payStatus = new PayStatus();
								break;
							case XmlPullParser.START_TAG:
								tag = parser.getName();
								if (tag.equals("result")) 
									payStatus.setResult(parser.nextText());
								else if (tag.equals("dealid")) 
									payStatus.setDealId(parser.nextText());
								else if (tag.equals("paytime")) 
									payStatus.setPayTime(parser.nextText());
								else if (tag.equals("paymethod")) 
									payStatus.setPayMethod(parser.nextText());
								else if (tag.equals("amount")) 
									payStatus.setAmount(parser.nextText());
								else if (tag.equals("discount")) 
									payStatus.setDiscount(parser.nextText());
								break;
								
							}
							eventCode = parser.next();
						}
					} catch (Exception e) {
						// A parse error is printed, and the partly filled status is still
						// returned.
						e.printStackTrace();
					}
				}
				}
			}
		}
		return payStatus;
	}
	
	/** 
	 * 调用协议获取折扣券列表
	 * @param startIndex 起始位置
	 * @param codeSize 请求条数
	 * @return
	 */
	public XML2DiscountCodeList getDiscountCodeList(int startIndex, int codeSize) {
		XML2DiscountCodeList xml2DiscountCodeList = null;
		
		// Unlike doDeal, there is no null check on the user or account before the token is read.
		// Both must exist, as tryLogin already requires.
		if(!tryLogin()) {
		} else {
			String token = ManzuoApp.app.userInfo.getAccount().getToken();
			if (token == null || token.length() == 0) {
			} else {
				
				// type is fixed at 2, and startlimit is "start,count"; for example, startIndex 0
				// and codeSize 10 send "0,10".
				String xmlPost = String
						.format("<request><cmd>get-coupon</cmd><sid>%s</sid>"
								+ "<token>%s</token><type>2</type><startlimit>%d,%d</startlimit></request>",
								sessionId, token,startIndex,codeSize);
				Logger.s("-----获得的折扣券请求参数----"+startIndex+","+codeSize);
				String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
				
				String n ="http://mapph.example/httpsession/getcoupon";
				String url = n + getMd5Param(xmlPost);
				byte[] buffer = HttpPostAgent.get(url, base64.getBytes());
				if (buffer == null) {
					xml2DiscountCodeList = null;
				} else {
					String xml = "";
					try {
						// An out-of-memory failure while decoding returns null at once instead of
						// parsing empty text.
						xml = new String(buffer);
					} catch (OutOfMemoryError err) {
				        return xml2DiscountCodeList;
					}
					
					xml2DiscountCodeList = new XML2DiscountCodeList();
					try {
						Xml.parse(xml, xml2DiscountCodeList);
					} catch (Exception e) {
						Log.d("manzuo", e.toString());
					}
					
					// result is an int on the handler. Codes -10205 and -11008 trigger an account
					// re-login, and the handler is still returned.
					if (xml2DiscountCodeList.result == -10205 
							|| xml2DiscountCodeList.result == -11008) {
						doAccountLogin(ManzuoApp
								.app.userInfo.getAccount());
					}
				}
				
			}
		}
		return xml2DiscountCodeList;
	}
	//判断是否满足折扣码使用的条件
	public XML2CheckDiscountCodeResult checkDiscountCode(CheckDiscountCodeInfo checkDiscountCodeInfo) {
		XML2CheckDiscountCodeResult checkDiscountCodeResult = null;
		if(tryLogin() == false) {
		} else {
			String token = ManzuoApp.app.userInfo.getAccount().getToken();
			if (token == null || token.length() == 0) {
			} else {
				// promotionId and dealNum are formatted with %d, so they must hold integer values.
				String xmlPost = String
						.format("<request><cmd>check-coupon</cmd><sid>%s</sid><token>%s</token><promotionid>%d</promotionid>"
								+ "<dealnum>%d</dealnum><couponcode>%s</couponcode><buycity>%s</buycity></request>",
								sessionId, token, checkDiscountCodeInfo.promotionId, checkDiscountCodeInfo.dealNum,
								checkDiscountCodeInfo.discountCode, checkDiscountCodeInfo.cityName);
				
				String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
				
				String n = "http://mapph.example/httpsession/checkcoupon";
				String url = n + getMd5Param(xmlPost);
				byte[] buffer = HttpPostAgent.get(url, base64.getBytes());
				if (buffer == null) {
					checkDiscountCodeResult = null;
				} else {
					String xml = "";
					try {
						xml = new String(buffer);
					} catch (OutOfMemoryError err) {
						return checkDiscountCodeResult;
					}
					
					// The parsed handler is returned for any result code; no re-login is attempted
					// here.
					checkDiscountCodeResult = new XML2CheckDiscountCodeResult();
					try {
						Xml.parse(xml, checkDiscountCodeResult);
					} catch (Exception e) {
						Log.d("manzuo", e.getMessage());
					}
				}
			}
		}
		return checkDiscountCodeResult;
	}
	
	
	/**
	 * 执行同步时间协议
	 * 
	 * @param doInThread
	 *            boolean 是否新线程进行
	 */
	public void doSynTime(boolean doInThread) {
		// With doInThread true, the call returns immediately and the clock is updated later on the
		// new thread.
		if (doInThread) {
			new SynTimeThread().start();
		} else {
			synTimeProc();
		}
	}
	
	public void synTimeProc() {
		// The login outcome is ignored; the request uses the current sessionId.
		this.tryLogin();
		
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<request><cmd>synchtime</cmd><sid>%s</sid></request>",
						sessionId);
		
		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/synchtime";
		String url = n + getMd5Param(xmlPost);
		
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());
		if (buffer == null) {
		} else {
			String xml = "";
			try {
				xml = new String(buffer);
			} catch(OutOfMemoryError err) {}
			
			XmlPullParser parser = Xml.newPullParser();
			String svrTime="";
			try {
				parser.setInput(new StringReader(xml));
				int eventCode = parser.getEventType();
				String tag;
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.equalsIgnoreCase("svrtime")) {
							svrTime = parser.nextText();
						}
						break;
					}
					eventCode = parser.next();
				}
			} catch (Exception e) {}
			
			// Only svrtime is read, and the result code is not checked. A non-empty value is
			// stored as in doLogin: seconds times 1000, paired with the boot-relative time of
			// receipt.
			if (svrTime != null && svrTime.length() != 0) {
				ManzuoApp.app.svrTime = Long.valueOf(svrTime) * 1000;
				ManzuoApp.app.localTime = SystemClock.elapsedRealtime();
			}
		}
	}
	
	public ProductInfo getProductInfo(String pid) {
		ProductInfo pi;
		
		// The login outcome is ignored; the request uses the current sessionId.
		this.tryLogin();
		
		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<request><cmd>get-pinfo</cmd><sid>%s</sid><pid>%s</pid></request>",
						sessionId, pid);
		String base64 = this.getDESBase64(xmlPost, this.getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/getpinfo";
		String url = n + getMd5Param(xmlPost);
		
		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());
		if (buffer == null) {
			pi = null;
		} else {
			String xml = "";
			try {
				xml = new String(buffer);
			} catch(OutOfMemoryError err) {}
			Log.d("manzuo", xml);
			XmlPullParser parser = Xml.newPullParser();
			String pidResult = "";
			String currentDealCount="";
			try {
				parser.setInput(new StringReader(xml));
				int eventCode = parser.getEventType();
				String tag;
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.equalsIgnoreCase("pid")) {
							pidResult = parser.nextText();
						} else if (tag.equalsIgnoreCase("currentdealcount")) {
							currentDealCount = parser.nextText();
						}
						break;
					}
					eventCode = parser.next();
				}
			} catch (Exception e) {}
			
			// A ProductInfo is built only when both pid and currentdealcount are non-empty.
			// Otherwise, or with no reply, null is returned.
			if (pidResult != null && pidResult.length() != 0 &&
					currentDealCount != null && currentDealCount.length() != 0) {
				pi = new ProductInfo();
				pi.setId(pidResult);
				pi.setCurrentDealCount(currentDealCount);
			} else {
				pi = null;
			}
		}
		
		return pi;
	}
	
	// 生成des加密后的base64串（内部调用）
	private String getDESBase64(String xmlPost, String sign) {
		// DES takes an 8-byte key, so six characters at indices 7 to 12 of the digest are joined
		// to the fixed two-character suffix. For example, a digest starting "0123456789abcdef"
		// gives "789abc" before the suffix. The sign must be at least 13 characters long, or
		// substring throws.
		String desKey = sign.substring(7, 7 + 6) + "mz";
		byte[] desCiphertext = DESCipher.Instance().encryptToDES(desKey,
				xmlPost);
		String base64 = Base64.encode(desCiphertext);

		return base64;
	}

	// 拆分收货信息：姓名、电话、省、市、区、详细地址、邮编，不是正好七段时返回null
	private static String[] splitDeliverInfo(String address) {
		// For example, "N(P)，A,B,C,D,E" becomes "N,P,A,B,C,D,E" and splits into seven parts. A
		// comma inside any part, such as the detail, gives more than seven parts, and null is
		// returned.
		String[] info = address.replace("(", ",").replace(")", "").replace("，", ",").split(",");
		return info.length == 7 ? info : null;
	}

	// 转义XML特殊字符
	private static String escapeXml(Object value) {
		if (value == null) {
			return null;
		}
		// "&" is replaced first so that entities made by the later replacements are not escaped
		// again; "a<b&c" becomes "a&lt;b&amp;c". Null stays null, which String.format prints as
		// "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Restores the initial login state without starting or stopping the daemon. flag is set true,
	 * and packSeq keeps its count.
	 */
	public void reset() {
		flag = true;
		sessionId = "";
		sessionOnline = false;
		accountOnline = false;
		lastLoginTick = 0;
		lastAccountLoginTick = 0;
		lastKeepaliveTick = 0;
	}

	/**
	 * 检查是否可以自动登录
	 */
	public boolean trySessionLogin() {
		// 若session断线自动重连
		if (sessionOnline) {
			return true;
		} else {
			// Synchronized doLogin returns at once if another thread finished logging in
			// meanwhile.
			return doLogin();
		}
	}

	/**
	 * 检查是否可以开始Account登录
	 */
	public boolean tryAccountLogin() {
		// 若account断线自动重连
		if (!accountOnline && !ManzuoApp.app.userInfo.getAccount().getLogoffFlag()) {
			// Skipped when the account is already online or its logoff flag is set. On result 0,
			// the bind list is fetched and posted to the main handler as message 3, and the list
			// may be null. Result -11004 resets the stored account info.
			int res = doAccountLogin(ManzuoApp.app.userInfo.getAccount());
			if(res==0){
				List<BindInfo> data =getBindList();
				Message msg=new Message();
				msg.what=3;
				msg.obj=data;
				ManzuoApp.app.mainHandler.sendMessage(msg);
				//获取微博绑定信息
			}else if(res==-11004){
				ManzuoApp.app.resetAccountInfo();
			}
		}

		// Stamped on every call, even when the login was skipped, so the daemon spaces its calls
		// 30 s apart.
		lastAccountLoginTick = SystemClock.elapsedRealtime();

		// Returns the current flag, which can be true from an earlier login even when nothing was
		// sent now.
		return accountOnline;
	}

	public boolean tryLogin() {

		// The account login is tried only after the session is online, because account requests
		// carry the sessionId.
		if (trySessionLogin() == false) {
			return false;
		} else {
			return tryAccountLogin();
		}
	}

	public void submitBug(String bug) {
		// Sent without any login and without a session id. The user id is taken from the account,
		// which must exist.
		UserInfo userInfo = ManzuoApp.app.userInfo;
		String mobileInfo = String.format("%s;%s;%s",
				userInfo.getMobileType(), userInfo.getMobileOs(),
				userInfo.getMobileSdk());

		String xmlPost = String.format(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<request><cmd>bugrpt</cmd><uid>%s</uid><mapptype>%d</mapptype><mappver>%d</mappver>"
						+ "<imei>%s</imei><celltype><![CDATA[%s]]></celltype>"
						+ "<wantype><![CDATA[%s]]></wantype><operator>%s</operator>"
						+ "<bug><![CDATA[%s]]></bug></request>",
				userInfo.getAccount().getUserId(), ManzuoApp.app.appVerType,
				ManzuoApp.app.appVerCode, userInfo.getIMEI(), mobileInfo,
				userInfo.getConnType(), userInfo.getOperator(), bug);

		String n = "http://mps.example/mps/bugrpt";
		// The sign uses the session key, but the body is posted as plain XML bytes rather than the
		// DES and Base64 form that the other requests use.
		String url = n + getMd5Param(xmlPost);

		// Http Post
		HttpPostAgent.get(url, xmlPost.getBytes());
	}

	/**
	 * 执行获取我的地址列表协议
	 * 
	 * @return String 收货地址列表XML
	 */
	public String getAddress() {
		// Returns the raw reply text: null when no reply arrives, or an empty string if decoding
		// runs out of memory. The token is read without a null check, whatever tryLogin returned.
		String addressResponse = null;
		this.tryLogin();

		UserInfo userInfo = ManzuoApp.app.userInfo;

		String xmlPost = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<request><cmd>get-addr</cmd><sid>%s</sid><token>%s</token></request>",
						sessionId, userInfo.getAccount().getToken());

		String base64 = getDESBase64(xmlPost, getMd5(xmlPost));
		String n = "http://mapph.example/httpsession/getaddr";
		String url = n + getMd5Param(xmlPost);

		byte[] buffer = HttpPostAgent.get(url, base64.getBytes());

		if (buffer == null) {
		} else {
			Logger.s(url);
			String xml = "";
			try {
				xml = new String(buffer);
			} catch (OutOfMemoryError err) {
			}
			addressResponse = xml;
			Logger.s(xml);
		}
		return addressResponse;
	}

	/**
	 * 执行添加或修改我的地址协议
	 * 
	 * @param address
	 *            Address 地址信息
	 * @param doAction
	 *            int 执行动作
	 * @return List<String> 结果码及地址ID
	 */
	public List<String> addAddress(Address address, int doAction) {
		List<String> addressResponse = null;
		this.tryLogin();

		UserInfo userInfo = ManzuoApp.app.userInfo;
		String n = "";
		String base64 = "";
		// Action 200 adds an address and 300 modifies one by id. The user-entered fields are
		// escaped; the id and the default flag are sent as they are.
		if (doAction == 200) {
			String xmlPost = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<request><cmd>add-addr</cmd><sid>%s</sid><token>%s</token>"
							+ "<address><name>%s</name><phone>%s</phone>"
							+ "<province>%s</province><city>%s</city><district>%s</district><detail>%s</detail>"
							+ "<postcode>%s</postcode><default>%s</default>"
							+ "</address></request>", sessionId, userInfo
							.getAccount().getToken(), escapeXml(address.getName()),
							escapeXml(address.getPhone()), escapeXml(address.getProvince()),
							escapeXml(address.getCity()), escapeXml(address.getDistrict()),
							escapeXml(address.getDetail()), escapeXml(address.getPostcode()),
							address.getDefaultAdd());

			base64 = getDESBase64(xmlPost, getMd5(xmlPost));
			n = "http://mapph.example/httpsession/addaddr";
			n = n + getMd5Param(xmlPost);
		} else if (doAction == 300) {
			String xmlPost = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<request><cmd>mod-addr</cmd><sid>%s</sid><token>%s</token>"
							+ "<address><id>%s</id><name>%s</name><phone>%s</phone>"
							+ "<province>%s</province><city>%s</city><district>%s</district><detail>%s</detail>"
							+ "<postcode>%s</postcode><default>%s</default>"
							+ "</address></request>", sessionId, userInfo
							.getAccount().getToken(), address.getId(),
							escapeXml(address.getName()), escapeXml(address.getPhone()),
							escapeXml(address.getProvince()), escapeXml(address.getCity()),
							escapeXml(address.getDistrict()), escapeXml(address.getDetail()),
							escapeXml(address.getPostcode()), address.getDefaultAdd());

			base64 = getDESBase64(xmlPost, getMd5(xmlPost));
			n = "http://mapph.example/httpsession/modaddr";
			n = n + getMd5Param(xmlPost);
		}

		Logger.s(n);
		byte[] buffer = HttpPostAgent.get(n, base64.getBytes());

		if (buffer == null) {
		} else {
			String xml = "";
			try {
				xml = new String(buffer);
			} catch (OutOfMemoryError err) {
				return addressResponse;
			}

			Logger.s(xml);
			XmlPullParser parser = Xml.newPullParser();
			String addId = "";
			String result = "";
			try {
				parser.setInput(new StringReader(xml));
				int eventCode = parser.getEventType();
				String tag;
				// An add reply carries the new id in an id tag, while a modify reply uses addrid.
				if (doAction == 200) {
					while (eventCode != XmlPullParser.END_DOCUMENT) {
						switch (eventCode) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							tag = parser.getName();
							if (tag.equalsIgnoreCase("id")) {
								addId = parser.nextText();
							} else if (tag.equalsIgnoreCase("result")) {
								result = parser.nextText();
							}
							break;
						}
						eventCode = parser.next();
					}
				} else {
					while (eventCode != XmlPullParser.END_DOCUMENT) {
						switch (eventCode) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							tag = parser.getName();
							if (tag.equalsIgnoreCase("addrid")) {
								addId = parser.nextText();
							} else if (tag.equalsIgnoreCase("result")) {
								result = parser.nextText();
							}
							break;
						}
						eventCode = parser.next();
					}
				}
			} catch (Exception e) {

			}

			// Returns [result, id], with an empty id when the tag is absent. Null is returned when
			// there is no reply, when decoding runs out of memory, or when there is no result.
			if (result != null && result.length() != 0) {
				Logger.s(result+"........");
				addressResponse = new ArrayList<String>();
				addressResponse.add(result);
				addressResponse.add(addId);
			}
		}
		return addressResponse;
	}

	/**
	 * 执行删除我的地址和设置默认地址协议
	 * 
	 * @param address
	 *            Address 地址信息
	 * @param doAction
	 *            int 执行动作
	 * @return List<String> 结果码及地址ID
	 */
	public List<String> delAddress(Address address, int doAction) {
		List<String> addressResponse = null;
		this.tryLogin();

		UserInfo userInfo = ManzuoApp.app.userInfo;
		String n = "";
		String base64 = "";
		// Action 100 deletes an address and 400 makes it the default. Both actions send only the
		// address id.
		if (doAction == 100) {
			String xmlPost = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<request><cmd>del-addr</cmd><sid>%s</sid><token>%s</token><addrid>%s</addrid></request>",
							sessionId, userInfo.getAccount().getToken(),
							address.getId());

			base64 = getDESBase64(xmlPost, getMd5(xmlPost));
			n = "http://mapph.example/httpsession/deladdr";
			n = n + getMd5Param(xmlPost);
		} else if (doAction == 400) {
			String xmlPost = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<request><cmd>set-addrdf</cmd><sid>%s</sid><token>%s</token><addrid>%s</addrid></request>",
							sessionId, userInfo.getAccount().getToken(),
							address.getId());

			base64 = getDESBase64(xmlPost, getMd5(xmlPost));
			n = "http://mapph.example/httpsession/setaddrdf";
			n = n + getMd5Param(xmlPost);
		}

		byte[] buffer = HttpPostAgent.get(n, base64.getBytes());

		if (buffer == null) {
		} else {
			Logger.s(n);
			String xml = "";
			try {
				xml = new String(buffer);
			} catch (OutOfMemoryError err) {
				return addressResponse;
			}

			XmlPullParser parser = Xml.newPullParser();
			String result = "";
			String deladdId = "";
			try {
				parser.setInput(new StringReader(xml));
				int eventCode = parser.getEventType();
				String tag;
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.equalsIgnoreCase("addrid")) {
							deladdId = parser.nextText();
						} else if (tag.equalsIgnoreCase("result")) {
							result = parser.nextText();
						}
						break;
					}
					eventCode = parser.next();
				}
			} catch (Exception e) {

			}
			Logger.s(xml);
			Logger.s(result);
			// Returns [result, addrid] when a result exists, else null, in the same shape as
			// addAddress.
			if (result != null && result.length() != 0) {
				addressResponse = new ArrayList<String>();
				addressResponse.add(result);
				addressResponse.add(deladdId);
			}
		}
		return addressResponse;
	}
}
