/*
 * Stand-in for the app's deals backend, which can't be had: a small working replacement written
 * from the app's own callers (ManzuoUrl, NetAgent, HttpAgent, InfoLoader, the XML2* parsers).
 * It serves the catalogue under stubs/server/data (/china, /cn, /pic), computes the query
 * endpoints (/mps/cate, nearby, search, suggest) from it, and keeps the state of the session API
 * (/httpsession/*: DES + Base64 bodies with ?sign= as NetAgent builds them). It routes on the path
 * alone; the app reaches it through http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
 * The outside payment service is not rebuilt: an order left to pay outside stays unpaid.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StubServer {

	/** Key the client appends before the MD5 sign of a session request (ManzuoApp.SESSION_KEY). */
	public static final String SESSION_KEY = "mzStubSessionKey";
	/** The same for /mps/mpServlet (ManzuoApp.PIC_KEY). */
	public static final String PIC_KEY = "mzStubPicKey";
	static final String MP = "http://mp.dealhub.example";
	static final long DAY = 86400000L;
	static final int SESSION_IDLE = 30 * 60 * 1000, CODE_LIFE = 10 * 60 * 1000;
	static final byte[] IV = { 0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF };
	static final Random RND = new SecureRandom();
	static final Map<String, String> LAST_CODE = new ConcurrentHashMap<String, String>();
	/** The feedback messages received, oldest first. */
	public static final List<String> FEEDBACK = new java.util.concurrent.CopyOnWriteArrayList<String>();

	static Path data;
	static final Object LOCK = new Object();
	static Map<String, Deal> deals;
	static Map<String, String> cityCodes; // name -> code
	static Map<Integer, User> users;
	static Map<String, Session> sessions;
	static Map<String, Integer> tokens;
	static Map<String, Order> orders;
	static Map<String, String[]> sms; // sid|scope -> phone, code, time, checked
	static Map<String, List<String[]>> sessionBinds;
	static Set<String> topicIds;
	static String version;
	static int nextUid, nextSeq, nextAddr;

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		log("listening on 127.0.0.1:" + port + " (use it as the HTTP proxy)");
	}

	/** Starts a server on the port (0 = a free one), with its state fresh from the data; returns the port. */
	public static int start(int port) throws IOException {
		synchronized (LOCK) {
			load();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StubServer::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server.getAddress().getPort();
	}

	/** The last SMS code sent to the phone, or null. */
	public static String lastSmsCode(String phone) {
		return LAST_CODE.get(phone);
	}

	static void log(String s) {
		System.out.println("[stubserver] " + s);
	}

	// ---- model ----

	static class Deal {
		String id, xml;
		Map<String, String> f = new HashMap<String, String>();
		List<Map<String, String>> branches = new ArrayList<Map<String, String>>();
		int sold, stock;

		String get(String k) {
			String v = f.get(k);
			return v == null ? "" : v;
		}

		double num(String k) {
			try {
				return Double.parseDouble(get(k));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		String promotion() {
			return xml.replaceFirst("<currentdealcount>[^<]*<", "<currentdealcount>" + sold + "<")
					.replaceFirst("<flag>[^<]*<", "<flag>" + (sold >= stock ? 1 : 0) + "<");
		}

		boolean inCat(String pt) {
			if (pt == null || pt.isEmpty() || pt.equals("all"))
				return true;
			String c = get("cate");
			for (String p : pt.split(","))
				if (p.trim().equals(c) || p.trim().equals(c.substring(0, c.length() - 1)))
					return true;
			return false;
		}

		boolean live() {
			return time(get("endtime")) > now();
		}
	}

	static class User {
		int uid;
		String uname, mail, pwd, realname = "", nick = "", phone = "", bindmobile = "0";
		long balance; // cents
		List<Map<String, String>> addrs = new ArrayList<Map<String, String>>();
		List<String[]> binds = new ArrayList<String[]>(); // usersrc, puid, content
		List<Map<String, String>> coupons = new ArrayList<Map<String, String>>();
		String shakeDay = "";
		int shakes;
	}

	static class Session {
		String sid, city = "";
		int uid;
		long seen = now();
		String shakeDay = "";
		int shakes;
	}

	static class Order {
		String id, status = "unpaid", customer, phone, address, extra, delivery, ordertime, paytime = "", codes = "",
				coupon = "";
		int seq, uid, num, used;
		Deal deal;
		long discount, couponValue, remain, postage;
	}

	// ---- loading ----

	static void load() throws IOException {
		data = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
		deals = new LinkedHashMap<String, Deal>();
		topicIds = new HashSet<String>();
		List<Path> files = new ArrayList<Path>();
		try (java.util.stream.Stream<Path> s = Files.walk(data.resolve("china/prm"))) {
			s.filter(p -> p.toString().endsWith(".xml")).sorted().forEach(files::add);
		}
		for (Path p : files) {
			Deal d = new Deal();
			String x = fill(read(p));
			d.xml = x.substring(x.indexOf("<promotion>"), x.lastIndexOf("</promotion>") + 12);
			String top = d.xml.replaceAll("(?s)<(retailer|sublist|property|stock|extradefault)>.*?</\\1>", "");
			Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(top);
			while (m.find())
				d.f.putIfAbsent(m.group(1), m.group(2));
			for (String b : blocks(d.xml, "branch")) {
				Map<String, String> bm = new HashMap<String, String>();
				for (String k : new String[] { "name", "tel", "address", "latitude", "longitude" })
					bm.put(k, t(b, k));
				d.branches.add(bm);
			}
			d.id = d.get("id");
			d.sold = (int) d.num("currentdealcount");
			d.stock = (int) d.num("stocknum");
			for (String tid : d.get("topics").split(","))
				if (!tid.isEmpty())
					topicIds.add(tid);
			deals.put(d.id, d);
		}
		cityCodes = new HashMap<String, String>();
		for (String c : blocks(read(data.resolve("china/citylist2.xml")), "city"))
			cityCodes.put(t(c, "name"), t(c, "code"));
		version = read(data.resolve("version.xml"));
		users = new LinkedHashMap<Integer, User>();
		sessions = new HashMap<String, Session>();
		tokens = new HashMap<String, Integer>();
		orders = new LinkedHashMap<String, Order>();
		sms = new HashMap<String, String[]>();
		sessionBinds = new HashMap<String, List<String[]>>();
		nextUid = 1001;
		nextSeq = 88001;
		nextAddr = 1;
		for (String ux : blocks(fill(read(data.resolve("users.xml"))), "user")) {
			User u = new User();
			u.uid = Integer.parseInt(t(ux, "uid"));
			u.uname = t(ux, "uname");
			u.mail = t(ux, "mail");
			u.pwd = t(ux, "pwd");
			u.realname = t(ux, "realname");
			u.nick = t(ux, "nick");
			u.phone = t(ux, "phone");
			u.bindmobile = t(ux, "bindmobile");
			u.balance = cents(t(ux, "balance"));
			for (String a : blocks(ux, "address"))
				u.addrs.add(address(a, "A" + nextAddr++));
			for (String c : blocks(ux, "coupon")) {
				Map<String, String> cm = fields(c);
				cm.put("status", "0");
				u.coupons.add(cm);
			}
			users.put(u.uid, u);
			nextUid = Math.max(nextUid, u.uid + 1);
		}
	}

	// ---- HTTP ----

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] out;
		try {
			synchronized (LOCK) {
				out = route(path, q, body);
			}
		} catch (Exception e) {
			log("error on " + path + ": " + e);
			out = resp(-11003).getBytes(StandardCharsets.UTF_8);
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			String type = path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html; charset=utf-8"
					: path.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/xml; charset=utf-8";
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	static byte[] route(String path, Map<String, String> q, byte[] body) throws Exception {
		String s;
		if (path.startsWith("/httpsession/") || path.equals("/mps/bugrpt") || path.equals("/mps/mpServlet")
				|| path.equals("/mps/FileUpload"))
			s = session(path.substring(path.lastIndexOf('/') + 1), q.get("sign"), body);
		else if (path.startsWith("/mps/"))
			s = queryApi(path.substring(5), q);
		else
			return file(path);
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] file(String path) throws IOException {
		if (!path.matches("/(china|cn|pic)/[^\\\\]*") || path.contains(".."))
			return null;
		Matcher m = Pattern.compile("/china/prm/\\d+/(\\w+)\\.xml").matcher(path);
		if (m.matches()) { // a deal as it stands now (count, sold out)
			Deal d = deals.get(m.group(1));
			return d == null ? null : (head() + d.promotion() + "</response>").getBytes(StandardCharsets.UTF_8);
		}
		Path p = data.resolve(path.substring(1));
		if (Files.isRegularFile(p)) {
			if (!path.endsWith(".xml") && !path.endsWith(".html"))
				return Files.readAllBytes(p);
			String x = fill(read(p));
			if (path.endsWith("/categories.xml"))
				x = countCategories(x, path.split("/")[2]);
			return x.getBytes(StandardCharsets.UTF_8);
		}
		String x = null;
		if ((m = Pattern.compile("/china/(\\w+)/(\\w+)/(\\w+)_(\\d+)\\.xml").matcher(path)).matches()) {
			List<Deal> ds = new ArrayList<Deal>();
			for (Deal d : cityDeals(m.group(1)))
				if (d.get("chan").equals(m.group(2)) && d.inCat(m.group(3)))
					ds.add(d);
			x = productList(ds, Integer.parseInt(m.group(4)));
		} else if ((m = Pattern.compile("/china/(\\w+)/(mobile_0|recommend_new)\\.xml").matcher(path)).matches()) {
			List<Deal> ds = new ArrayList<Deal>();
			for (Deal d : cityDeals(m.group(1)))
				if (m.group(2).startsWith("recommend") || d.get("mflag").equals("1"))
					ds.add(d);
			x = productList(ds, 1);
		} else if ((m = Pattern.compile("/china/(\\w+)/(\\w+)_(\\d+)\\.xml").matcher(path)).matches()) {
			String code = m.group(2);
			List<Deal> ds = new ArrayList<Deal>();
			for (Deal d : cityDeals(m.group(1)))
				if (d.get("chan").equals(code) || Arrays.asList(d.get("topics").split(",")).contains(code))
					ds.add(d);
			if (!ds.isEmpty() || topicIds.contains(code) || codes("china/channel.xml").contains(code))
				x = productList(ds, Integer.parseInt(m.group(3)));
		}
		return x == null ? null : x.getBytes(StandardCharsets.UTF_8);
	}

	static List<String> codes(String file) throws IOException {
		return blocks(read(data.resolve(file)), "code");
	}

	static String countCategories(String x, String city) {
		Matcher m = Pattern.compile("<id>(\\w+)</id><number>\\d*</number>").matcher(x);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int n = 0;
			for (Deal d : cityDeals(city))
				if (d.inCat(m.group(1)))
					n++;
			m.appendReplacement(sb, "<id>" + m.group(1) + "</id><number>" + n + "</number>");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	static List<Deal> cityDeals(String city) {
		List<Deal> l = new ArrayList<Deal>();
		for (Deal d : deals.values())
			if (d.get("citycode").equals(city) && d.live())
				l.add(d);
		return l;
	}

	/** A deal list as XML2Product reads it, 10 a page (system property stubserver.pagesize); page 0 is served as page 1. */
	static String productList(List<Deal> ds, int page) {
		int size = Integer.getInteger("stubserver.pagesize", 10), pages = Math.max(1, (ds.size() + size - 1) / size);
		StringBuilder sb = new StringBuilder(head()).append("<result>0</result><version>1</version><cuttotal>")
				.append(pages).append("</cuttotal>").append(prefixes());
		for (Deal d : ds.subList(Math.min(ds.size(), (Math.max(page, 1) - 1) * size), Math.min(ds.size(), Math.max(page, 1) * size)))
			sb.append(d.promotion());
		return sb.append("</response>").toString();
	}

	static String head() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>";
	}

	static String prefixes() {
		return "<shareprefix>我发现了一个不错的团购：</shareprefix><buyprefix>我刚买了这个团购：</buyprefix>";
	}

	// ---- query API (/mps/*) ----

	static String queryApi(String op, Map<String, String> q) {
		int off = integer(q.get("ffst"), 0), size = Math.max(1, integer(q.get("mnt"), 15));
		if (op.equals("cate") || op.equals("search")) {
			boolean search = op.equals("search");
			String city = search ? cityCodes.getOrDefault(q.getOrDefault("cc", ""), q.getOrDefault("cc", "")) : q.get("cc");
			String kw = q.getOrDefault("kw", "").trim().toLowerCase();
			List<Deal> ds = new ArrayList<Deal>();
			for (Deal d : cityDeals(city))
				if (search ? !kw.isEmpty() && matches(d, kw) : d.inCat(q.get("pt")))
					ds.add(d);
			ds.sort(order(integer(q.get("st"), -1)));
			StringBuilder sb = new StringBuilder(head());
			sb.append("<result>").append(search && ds.isEmpty() ? 1 : 0).append("</result><cuttotal>")
					.append((ds.size() + size - 1) / size).append("</cuttotal>");
			if (search)
				sb.append("<total>").append(ds.size()).append("</total><keyword>").append(esc(q.getOrDefault("kw", "")))
						.append("</keyword><citycode>").append(city).append("</citycode>");
			else
				sb.append(prefixes());
			for (Deal d : ds.subList(Math.min(off, ds.size()), Math.min(off + size, ds.size()))) {
				sb.append(summary(d));
				if (!search)
					for (Map<String, String> b : d.branches)
						sb.append("<retailer><latitude>").append(b.get("latitude")).append("</latitude><longitude>")
								.append(b.get("longitude")).append("</longitude></retailer>");
				sb.append("</promotion>");
			}
			return sb.append("</response>").toString();
		} else if (op.equals("nearby")) {
			double lat = dbl(q.get("lati")), lon = dbl(q.get("longi"));
			List<Object[]> pairs = new ArrayList<Object[]>(); // distance, branch, deal
			for (Deal d : cityDeals(q.get("cc")))
				if (d.inCat(q.get("pt")))
					for (Map<String, String> b : d.branches)
						pairs.add(new Object[] { distance(lat, lon, dbl(b.get("latitude")), dbl(b.get("longitude"))), b, d });
			pairs.sort(Comparator.comparing(p -> (Double) p[0]));
			StringBuilder sb = new StringBuilder(head()).append("<result>0</result><cuttotal>")
					.append((pairs.size() + size - 1) / size).append("</cuttotal>");
			Object last = null;
			for (Object[] p : pairs.subList(Math.min(off, pairs.size()), Math.min(off + size, pairs.size()))) {
				@SuppressWarnings("unchecked")
				Map<String, String> b = (Map<String, String>) p[1];
				if (b != last) {
					if (last != null)
						sb.append("</branch>");
					sb.append("<branch><id>b").append(Integer.toHexString(b.get("name").hashCode() & 0xfffffff)).append("</id>");
					for (String k : new String[] { "name", "tel", "address", "latitude", "longitude" })
						sb.append('<').append(k).append('>').append(esc(b.get(k))).append("</").append(k).append('>');
					last = b;
				}
				sb.append(summary((Deal) p[2])).append("</promotion>");
			}
			return sb.append(last != null ? "</branch>" : "").append("</response>").toString();
		} else if (op.equals("suggest")) {
			String pre = q.getOrDefault("pre", "").trim();
			Set<String> words = new LinkedHashSet<String>();
			try (java.util.stream.Stream<Path> s = Files.walk(data.resolve("china"))) {
				for (Path p : (Iterable<Path>) s.filter(p -> p.endsWith("hotkey.xml"))::iterator)
					words.addAll(Arrays.asList(t(read(p), "hotkeys").split(",")));
			} catch (IOException e) {
			}
			for (Deal d : deals.values())
				words.add(d.get("name"));
			List<String> l = new ArrayList<String>();
			for (String w : words)
				if (!pre.isEmpty() && w.toLowerCase().startsWith(pre.toLowerCase()) && l.size() < 10)
					l.add(w);
			return head() + "<result>0</result><wlist>" + esc(String.join(",", l)) + "</wlist></response>";
		}
		return resp(0); // stat and other tracking hits
	}

	static boolean matches(Deal d, String kw) {
		StringBuilder s = new StringBuilder(d.get("name")).append(d.get("multipagetitle")).append(d.get("district"));
		for (Map<String, String> b : d.branches)
			s.append(b.get("name")).append(b.get("address"));
		return s.toString().toLowerCase().contains(kw);
	}

	/** Sort codes: |st| 2 price, 3 start time, 4 discount, otherwise sales; negative = descending. */
	static Comparator<Deal> order(int st) {
		Comparator<Deal> c;
		switch (Math.abs(st)) {
		case 2:
			c = Comparator.comparingDouble(d -> d.num("priceoff"));
			break;
		case 3:
			c = Comparator.comparingLong(d -> time(d.get("starttime")));
			break;
		case 4:
			c = Comparator.comparingDouble(d -> d.num("priceoff") / Math.max(0.01, d.num("price")));
			break;
		default:
			c = Comparator.comparingInt(d -> d.sold);
			return c.reversed();
		}
		return st < 0 ? c.reversed() : c;
	}

	/** An open <promotion> with the fields XML2Index, XML2NearBranch and XML2Search read. */
	static String summary(Deal d) {
		StringBuilder sb = new StringBuilder("<promotion>");
		for (String k : new String[] { "id", "multipagetitle", "price", "priceoff", "currentdealcount", "wsdimg", "type2",
				"starttime", "endtime", "district", "flag", "surl", "sevenrefundallowed", "expirerefundallowed" }) {
			String v = k.equals("currentdealcount") ? String.valueOf(d.sold) : k.equals("flag") ? (d.sold >= d.stock ? "1" : "0") : d.get(k);
			sb.append('<').append(k).append('>').append(esc(v)).append("</").append(k).append('>');
		}
		return sb.append("<durl>").append(MP).append("/china/prm/").append(Integer.parseInt(d.id) / 10000).append('/')
				.append(d.id).append(".xml</durl>").toString();
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 12742000 * Math.asin(Math.sqrt(a));
	}

	// ---- session API (/httpsession/*) ----

	static String session(String op, String sign, byte[] body) throws Exception {
		byte[] plain = op.equals("bugrpt") ? body : decrypt(body, sign);
		if (plain == null)
			return resp(-11002);
		String expected = md5(plain, op.equals("mpServlet") ? PIC_KEY : SESSION_KEY);
		if (!expected.equalsIgnoreCase(sign))
			return resp(-11001);
		String x = new String(plain, StandardCharsets.UTF_8);
		long now = now();
		switch (op) {
		case "alogin": {
			Session s = new Session();
			s.sid = "S" + Long.toHexString(RND.nextLong() & Long.MAX_VALUE);
			s.city = t(x, "cityselected");
			sessions.put(s.sid, s);
			return resp(0, "sid", s.sid, "svrtime", String.valueOf(now / 1000));
		}
		case "vercheck":
			return resp(0, "vercode", t(version, "vercode"), "vername", t(version, "vername"), "dlurl", t(version, "dlurl"),
					"changelog", t(version, "changelog").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		case "bugrpt":
			log("bug report from uid " + t(x, "uid") + ": " + t(x, "bug"));
			return resp(0);
		case "mpServlet":
		case "FileUpload":
		case "stt":
			return resp(0);
		}
		Session s = sessions.get(t(x, "sid"));
		if (s == null || now - s.seen > SESSION_IDLE) {
			sessions.remove(t(x, "sid"));
			return resp(-10205);
		}
		s.seen = now;
		User su = users.get(s.uid); // the session's logged-in user, or null
		switch (op) {
		case "alogout":
			sessions.remove(s.sid);
			return resp(0);
		case "act":
			return resp(0);
		case "synchtime":
			return resp(0, "svrtime", String.valueOf(now / 1000));
		case "changecity":
			s.city = t(x, "city");
			return resp(0);
		case "login": {
			String name = t(x, "uname");
			for (User u : users.values())
				if ((u.uname.equals(name) || u.mail.equalsIgnoreCase(name)) && u.pwd.equals(t(x, "pwd")))
					return account(s, u);
			return resp(-11004);
		}
		case "loginbind": {
			String src = t(x, "src"), puid = t(x, "puid");
			if (src.isEmpty() || puid.isEmpty())
				return resp(-11002);
			String content = "{\"oauth_token\":\"" + t(x, "oauth_token") + "\",\"oauth_token_secret\":\""
					+ t(x, "oauth_token_secret") + "\",\"oauth_expires_in\":\"" + (now + 30 * DAY) + "\"}";
			for (User u : users.values())
				for (String[] b : u.binds)
					if (b[0].equals(src) && b[1].equals(puid))
						return account(s, u);
			User u = newUser(src + "_" + puid, "", Long.toHexString(RND.nextLong()));
			u.nick = t(x, "disname");
			u.binds.add(new String[] { src, puid, content });
			return account(s, u);
		}
		case "register": {
			String mail = t(x, "mail"), pwd = t(x, "pwd");
			if (mail.isEmpty())
				return resp(-10503);
			if (pwd.isEmpty())
				return resp(-10505);
			if (mail.length() > 64)
				return resp(-10513);
			if (!mail.matches("[^@\\s<>&]+@[^@\\s<>&]+\\.[^@\\s<>&]+"))
				return resp(-10509);
			if (pwd.length() < 4 || pwd.length() > 32)
				return resp(-11002);
			for (User u : users.values())
				if (u.uname.equalsIgnoreCase(mail))
					return resp(-10510);
			for (User u : users.values())
				if (u.mail.equalsIgnoreCase(mail))
					return resp(-10507);
			User u = newUser(mail, mail, pwd);
			u.nick = mail.substring(0, mail.indexOf('@'));
			return account(s, u);
		}
		case "logout":
			tokens.remove(t(x, "token"));
			s.uid = 0;
			return resp(0);
		case "bind": {
			List<String[]> binds = su != null ? su.binds : sessionBinds.computeIfAbsent(s.sid, k -> new ArrayList<String[]>());
			String src = t(x, "usersrc"), puid = t(x, "puid");
			if (src.isEmpty() || puid.isEmpty())
				return resp(-11002);
			binds.removeIf(b -> b[0].equals(src));
			if (t(x, "opt").equals("0"))
				binds.add(new String[] { src, puid, t(x, "content") });
			return resp(0);
		}
		case "getbind": {
			StringBuilder sb = new StringBuilder(head()).append("<result>0</result>");
			for (String[] b : su != null ? su.binds : sessionBinds.getOrDefault(s.sid, new ArrayList<String[]>()))
				sb.append("<bind><puid>").append(esc(b[1])).append("</puid><usersrc>").append(esc(b[0]))
						.append("</usersrc><content>").append(esc(b[2])).append("</content></bind>");
			return sb.append("</response>").toString();
		}
		case "sdcode": {
			String phone = t(x, "cellphone"), scope = t(x, "scope");
			if (!phone.matches("1\\d{10}"))
				return msg(-11002, "手机号码格式不正确");
			if (scope.equals("mobile-pay") && (su == null || !su.phone.equals(phone)))
				return msg(-11008, "请使用账户绑定的手机号");
			if (scope.equals("mobile-bind"))
				for (User u : users.values())
					if (u != su && u.phone.equals(phone) && u.bindmobile.equals("1"))
						return msg(-11002, "该手机号已绑定其他账户");
			String code = String.format("%06d", RND.nextInt(1000000));
			sms.put(s.sid + "|" + scope, new String[] { phone, code, String.valueOf(now), "0" });
			// No text message goes out here: the code is only logged and kept in LAST_CODE for
			// lastSmsCode, whereas the real service sends it to the phone, as the reply's "code
			// sent" message claims.
			LAST_CODE.put(phone, code);
			log("SMS to " + phone + " (" + scope + "): code " + code);
			return msg(0, "验证码已发送");
		}
		case "chcode": {
			String[] c = sms.get(s.sid + "|" + t(x, "scope"));
			if (c == null || !c[1].equals(t(x, "code")) || now - Long.parseLong(c[2]) > CODE_LIFE)
				return msg(-10214, "验证码错误");
			c[3] = "1";
			return msg(0, "验证成功");
		}
		case "bcphone": {
			if (su == null)
				return msg(-11008, "请先登录");
			String[] c = sms.get(s.sid + "|mobile-bind");
			String phone = t(x, "cellphone");
			// opt 1 changes a bound mobile: the code went to the account's current number
			if (c == null || !c[0].equals(t(x, "opt").equals("1") ? su.phone : phone) || !c[1].equals(t(x, "code")) || now - Long.parseLong(c[2]) > CODE_LIFE)
				return msg(-10214, "验证码错误");
			sms.remove(s.sid + "|mobile-bind");
			su.phone = phone;
			su.bindmobile = "1";
			return msg(0, "绑定成功");
		}
		case "shake": {
			String day = new SimpleDateFormat("yyyyMMdd").format(new Date(now));
			if (su != null && !su.shakeDay.equals(day)) {
				su.shakeDay = day;
				su.shakes = 0;
			} else if (su == null && !s.shakeDay.equals(day)) {
				s.shakeDay = day;
				s.shakes = 0;
			}
			int n = su != null ? ++su.shakes : ++s.shakes;
			String ssult = n > 3 ? "3" : n == 1 && su != null ? "1" : "0", code = "", note;
			if (ssult.equals("1")) {
				code = "SK" + String.format("%06d", RND.nextInt(1000000));
				Map<String, String> c = new HashMap<String, String>();
				c.put("couponcode", code);
				c.put("value", "5");
				c.put("lowerlimit", "0");
				c.put("starttime", fmt(now));
				c.put("endtime", fmt(now + 7 * DAY));
				c.put("note", "摇一摇5元优惠券");
				c.put("status", "0");
				su.coupons.add(c);
				note = "恭喜获得5元优惠券";
			} else
				note = ssult.equals("3") ? "今天的机会已用完，明天再来" : su == null ? "登录后摇一摇可获得优惠券" : "没有摇中，再试一次";
			return resp(0, "ssult", ssult, "img", ssult.equals("1") ? MP + "/pic/prize.png" : "", "hurl", "", "trickurl", "",
					"couponcode", code, "note", note, "rdesc", note);
		}
		case "feedback":
			if (t(x, "content").isEmpty())
				return resp(-11002);
			log("feedback from uid " + t(x, "uid") + " (" + t(x, "contact") + "): " + t(x, "content"));
			FEEDBACK.add(t(x, "content"));
			return resp(0);
		case "getpinfo": {
			Deal d = deals.get(t(x, "pid"));
			return d == null ? resp(-10701, "pid", "") : resp(0, "pid", d.id, "currentdealcount", String.valueOf(d.sold));
		}
		}
		// account calls
		Integer uid = tokens.get(t(x, "token"));
		User u = uid == null ? null : users.get(uid);
		if (u == null)
			return resp(-11008);
		switch (op) {
		case "makedeal":
			return makeDeal(x, s, u, now);
		case "upaystatus": {
			Order o = orders.get(t(x, "dealid"));
			if (o == null || o.uid != u.uid)
				return resp(o == null ? -10708 : -10709);
			return resp(o.status.equals("paid") ? 0 : 1, "dealid", o.id, "paytime", o.paytime, "paymethod",
					o.status.equals("paid") ? "1" : "", "amount", money(o.remain + o.discount + o.couponValue), "discount", money(o.discount));
		}
		case "canceldeal": {
			Order o = orders.get(t(x, "dealid"));
			if (o == null || o.uid != u.uid)
				return resp(o == null ? -10708 : -10709);
			if (!o.status.equals("unpaid"))
				return resp(-1101);
			o.status = "cancelled";
			o.deal.sold -= o.num;
			u.balance += o.discount;
			for (Map<String, String> c : u.coupons)
				if (c.get("couponcode").equals(o.coupon))
					c.put("status", "0");
			return resp(0, "balance", money(u.balance));
		}
		case "getdeallist": {
			int type = integer(t(x, "type"), 0);
			String[] lim = t(x, "startlimit").split(",");
			List<Order> l = new ArrayList<Order>();
			for (Order o : orders.values()) {
				boolean expired = time(o.deal.get("dealendtime")) <= now, usedUp = o.used >= o.num, paid = o.status.equals("paid");
				if (o.uid == u.uid && (type == 5 ? o.status.equals("unpaid") : type == 8 ? paid
						: type == 1 ? paid && !usedUp && !expired : type == 3 ? paid && usedUp : type == 4 && paid && !usedUp && expired))
					l.add(0, o);
			}
			int from = Math.min(l.size(), integer(lim[0], 0)), to = Math.min(l.size(), from + integer(lim.length > 1 ? lim[1] : "", 20));
			StringBuilder sb = new StringBuilder(head()).append("<result>").append(l.isEmpty() ? -11007 : 0).append("</result><list>");
			for (Order o : l.subList(from, to))
				sb.append("<deal>").append(tags("id", o.id, "dealnum", "" + o.num, "totalbuynum", "" + o.used, "extravalue", o.extra,
						"ordertime", o.ordertime, "paytime", o.paytime, "paymethod", o.paytime.isEmpty() ? "" : "1", "discount",
						money(o.discount), "idcode", o.codes, "isfreeze", "0", "deliveraddress", o.address, "deliverytime",
						o.delivery, "extracharge", money(o.postage), "customername", o.customer, "phone", o.phone, "expname", "",
						"expid", "", "trace", "")).append(o.deal.promotion()).append("</deal>");
			return sb.append("</list></response>").toString();
		}
		case "getcoupon": {
			String[] lim = t(x, "startlimit").split(",");
			List<Map<String, String>> l = new ArrayList<Map<String, String>>();
			for (Map<String, String> c : u.coupons)
				if (c.get("status").equals("0") && time(c.get("endtime")) > now)
					l.add(c);
			int from = Math.min(l.size(), integer(lim[0], 0)), to = Math.min(l.size(), from + integer(lim.length > 1 ? lim[1] : "", 10));
			StringBuilder sb = new StringBuilder(head()).append("<result>0</result><list>");
			for (Map<String, String> c : l.subList(from, to))
				sb.append(coupon(c));
			return sb.append("</list></response>").toString();
		}
		case "checkcoupon": {
			Deal d = deals.get(t(x, "promotionid"));
			if (d == null)
				return resp(-10701);
			int num = integer(t(x, "dealnum"), 1);
			Object c = checkCoupon(u, t(x, "couponcode"), d, Math.round(d.num("priceoff") * 100) * num, now);
			return c instanceof Integer ? resp((Integer) c) : head() + "<result>0</result><list>" + coupon((Map<?, ?>) c) + "</list></response>";
		}
		case "getaddr": {
			StringBuilder sb = new StringBuilder(head()).append("<result>0</result><list>");
			for (Map<String, String> a : u.addrs)
				sb.append("<address>").append(tags("id", a.get("id"), "name", a.get("name"), "phone", a.get("phone"), "province",
						a.get("province"), "city", a.get("city"), "district", a.get("district"), "detail", a.get("detail"), "postcode",
						a.get("postcode"), "default", a.get("default"))).append("</address>");
			return sb.append("</list></response>").toString();
		}
		case "addaddr": {
			if (u.addrs.size() >= 5)
				return resp(-1);
			Map<String, String> a = address(t(x, "address"), "A" + nextAddr++);
			u.addrs.add(a);
			if (a.get("default").equals("1") || u.addrs.size() == 1)
				setDefault(u, a.get("id"));
			return resp(0, "id", a.get("id"));
		}
		case "modaddr": {
			String body2 = t(x, "address"), id = t(body2, "id");
			int i = addrIndex(u, id);
			if (i < 0)
				return resp(-1, "addrid", id);
			u.addrs.set(i, address(body2, id));
			if (u.addrs.get(i).get("default").equals("1"))
				setDefault(u, id);
			return resp(0, "addrid", id);
		}
		case "deladdr":
		case "setaddrdf": {
			String id = t(x, "addrid");
			int i = addrIndex(u, id);
			if (i < 0)
				return resp(-1, "addrid", id);
			if (op.equals("setaddrdf"))
				setDefault(u, id);
			else if (u.addrs.remove(i).get("default").equals("1") && !u.addrs.isEmpty())
				setDefault(u, u.addrs.get(0).get("id"));
			return resp(0, "addrid", id);
		}
		}
		return resp(-11002);
	}

	@SuppressWarnings("unchecked")
	static String makeDeal(String x, Session s, User u, long now) {
		Deal d = deals.get(t(x, "promotionid"));
		if (d == null)
			return resp(-10701);
		int num = integer(t(x, "dealnum"), 0);
		long start = time(d.get("starttime")), end = time(d.get("endtime"));
		if (start > now)
			return resp(-10713);
		if (end <= now || d.sold >= d.stock)
			return resp(-10702);
		if (num < Math.max(1, (int) d.num("lowerlimit")))
			return resp(-10704);
		int bought = 0; // the per-deal limit counts the user's earlier orders too
		for (Order o : orders.values())
			if (o.uid == u.uid && o.deal == d && !o.status.equals("cancelled"))
				bought += o.num;
		if ((d.num("perdeallimit") > 0 && bought + num > d.num("perdeallimit")) || d.sold + num > d.stock)
			return resp(-10703);
		String addr = t(x, "address");
		if (addr.startsWith("<"))
			addr = t(addr, "name") + "，电话：" + t(addr, "phone") + "，" + t(addr, "province") + "，" + t(addr, "city") + "，"
					+ t(addr, "district") + "，" + t(addr, "detail") + "，邮编：" + t(addr, "postcode");
		boolean delivery = d.get("needdelivery").equals("1");
		if (delivery && addr.isEmpty())
			return resp(-10704);
		long postage = delivery && !(d.num("extrafreecount") > 0 && num > d.num("extrafreecount")) ? cents(d.get("extracharge")) : 0;
		long total = Math.round(d.num("priceoff") * 100) * num + postage;
		long discount = cents(t(x, "discount"));
		String couponCode = t(x, "couponcode");
		boolean restricted = d.get("restrictlevel").equals("7") || d.get("restrictlevel").equals("8");
		if (restricted && (discount > 0 || !couponCode.isEmpty()))
			return resp(-10712);
		Map<String, String> coupon = null;
		if (!couponCode.isEmpty()) {
			Object c = checkCoupon(u, couponCode, d, total, now);
			if (c instanceof Integer)
				return resp((Integer) c);
			coupon = (Map<String, String>) c;
		}
		long couponValue = coupon == null ? 0 : Math.min(total, cents(coupon.get("value")));
		if (discount > 0) {
			String[] c = sms.get(s.sid + "|mobile-pay");
			if (c == null || !c[3].equals("1") || !c[1].equals(t(x, "code")) || now - Long.parseLong(c[2]) > CODE_LIFE)
				return resp(-10214);
			if (discount > u.balance)
				return resp(-10706);
			discount = Math.min(discount, total - couponValue);
			sms.remove(s.sid + "|mobile-pay");
		}
		Order o = new Order();
		o.seq = nextSeq++;
		o.id = "D" + o.seq;
		o.uid = u.uid;
		o.deal = d;
		o.num = num;
		o.customer = t(x, "customername");
		o.phone = t(x, "phone");
		o.address = delivery ? addr : "";
		o.extra = t(x, "extravalue");
		o.delivery = t(x, "deliverytime");
		o.ordertime = fmt(now);
		o.postage = postage;
		o.discount = discount;
		o.couponValue = couponValue;
		o.remain = total - couponValue - discount;
		if (coupon != null) {
			o.coupon = couponCode;
			coupon.put("status", "1");
		}
		u.balance -= discount;
		d.sold += num;
		if (o.remain == 0) {
			o.status = "paid";
			o.paytime = o.ordertime;
			StringBuilder codes = new StringBuilder();
			for (int i = 0; i < num; i++)
				codes.append(i > 0 ? "," : "").append(String.format("%06d%06d", RND.nextInt(1000000), RND.nextInt(1000000)));
			o.codes = codes.toString();
		}
		orders.put(o.id, o);
		log("order " + o.id + " uid " + u.uid + " deal " + d.id + " x" + num + " remain " + money(o.remain) + " " + o.status);
		// alipaytype 1: the rest is paid through the payment client, which is handed the notify URL
		boolean client = o.remain > 0 && t(x, "alipaytype").equals("1");
		return resp(0, "dealid", o.id, "dealseq", String.valueOf(o.seq), "remain", money(o.remain), "balance", money(u.balance),
				"alipaywapurl", o.remain > 0 && !client ? MP + "/china/pay.html?dealid=" + o.id : "",
				"alipaynotifyurl", client ? MP + "/china/notify?dealid=" + o.id : "");
	}

	/** The user's usable coupon for the deal and amount, or the refusing result code. */
	static Object checkCoupon(User u, String code, Deal d, long total, long now) {
		for (Map<String, String> c : u.coupons)
			if (c.get("couponcode").equalsIgnoreCase(code)) {
				if (!c.get("status").equals("0") || time(c.get("starttime")) > now || time(c.get("endtime")) <= now)
					return -10800;
				String pids = c.getOrDefault("pids", "");
				if (!pids.isEmpty() && !Arrays.asList(pids.split(",")).contains(d.id))
					return -10802;
				if (total < cents(c.get("lowerlimit")))
					return -10801;
				return c;
			}
		return -10800;
	}

	static String coupon(Map<?, ?> c) {
		return "<couponinfo>" + tags("couponcode", (String) c.get("couponcode"), "value", (String) c.get("value"), "status",
				(String) c.get("status"), "starttime", (String) c.get("starttime"), "endtime", (String) c.get("endtime"), "note",
				(String) c.get("note"), "lowerlimit", (String) c.get("lowerlimit")) + "</couponinfo>";
	}

	static User newUser(String uname, String mail, String pwd) {
		User u = new User();
		u.uid = nextUid++;
		u.uname = uname;
		u.mail = mail;
		u.pwd = pwd;
		users.put(u.uid, u);
		return u;
	}

	static String account(Session s, User u) {
		String token = "T" + Long.toHexString(RND.nextLong() & Long.MAX_VALUE);
		tokens.put(token, u.uid);
		s.uid = u.uid;
		StringBuilder sb = new StringBuilder(head()).append("<result>0</result>").append(tags("token", token, "balance",
				money(u.balance), "realname", u.realname, "username", u.nick, "phone", u.phone, "email", u.mail, "mail", u.mail,
				"bindmobile", u.bindmobile, "uid", String.valueOf(u.uid)));
		for (Map<String, String> a : u.addrs)
			sb.append(tags("addr", a.get("name") + "，电话：" + a.get("phone") + "，" + a.get("province") + "，" + a.get("city") + "，"
					+ a.get("district") + "，" + a.get("detail") + "，邮编：" + a.get("postcode"), "default", a.get("default")));
		return sb.append("</response>").toString();
	}

	static Map<String, String> address(String x, String id) {
		Map<String, String> a = new HashMap<String, String>();
		for (String k : new String[] { "name", "phone", "province", "city", "district", "detail", "postcode", "default" })
			a.put(k, t(x, k));
		a.put("default", a.get("default").equals("1") ? "1" : "0");
		a.put("id", id);
		return a;
	}

	static int addrIndex(User u, String id) {
		for (int i = 0; i < u.addrs.size(); i++)
			if (u.addrs.get(i).get("id").equals(id))
				return i;
		return -1;
	}

	static void setDefault(User u, String id) {
		for (Map<String, String> a : u.addrs)
			a.put("default", a.get("id").equals(id) ? "1" : "0");
	}

	// ---- helpers ----

	static byte[] decrypt(byte[] body, String sign) {
		try {
			byte[] raw = Base64.getMimeDecoder().decode(new String(body, StandardCharsets.ISO_8859_1).trim());
			String key = sign.substring(7, 13) + "mz";
			Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.ISO_8859_1))),
					new IvParameterSpec(IV));
			return c.doFinal(raw);
		} catch (Exception e) {
			return null;
		}
	}

	static String md5(byte[] data, String key) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(data);
		md.update(key.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest())
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	static String resp(int result, String... kv) {
		return head() + "<result>" + result + "</result>" + tags(kv) + "</response>";
	}

	/** A reply for the mobile-bind and code calls: the message goes in both rdesc and msg. */
	static String msg(int result, String text) {
		return resp(result, "rdesc", text, "msg", text);
	}

	static String tags(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2)
			sb.append('<').append(kv[i]).append('>').append(esc(kv[i + 1] == null ? "" : kv[i + 1])).append("</").append(kv[i]).append('>');
		return sb.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Text of the first <tag> in x, CDATA unwrapped, else entities decoded; "" when absent. Lenient: x need not be well formed. */
	static String t(String x, String tag) {
		int i = x.indexOf("<" + tag + ">");
		if (i < 0)
			return "";
		i += tag.length() + 2;
		int j = x.indexOf("</" + tag + ">", i);
		if (j < 0)
			return "";
		String v = x.substring(i, j).trim();
		if (v.startsWith("<![CDATA[") && v.endsWith("]]>"))
			v = v.substring(9, v.length() - 3);
		else
			v = v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
		return v.trim();
	}

	static List<String> blocks(String x, String tag) {
		List<String> l = new ArrayList<String>();
		Matcher m = Pattern.compile("(?s)<" + tag + ">(.*?)</" + tag + ">").matcher(x);
		while (m.find())
			l.add(m.group(1));
		return l;
	}

	static Map<String, String> fields(String x) {
		Map<String, String> f = new HashMap<String, String>();
		Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(x);
		while (m.find())
			f.put(m.group(1), m.group(2));
		return f;
	}

	static final Pattern TIME = Pattern.compile("\\{(now|date)([+-]\\d+)([dh]?)\\}|\\{prm:(\\w+)\\}");

	/** Fills in the {now±N[dh]}, {date±N} and {prm:ID} placeholders of a data file. */
	static String fill(String s) {
		Matcher m = TIME.matcher(s);
		StringBuffer sb = new StringBuffer();
		long now = now();
		while (m.find()) {
			String v;
			if (m.group(4) != null) {
				Deal d = deals.get(m.group(4));
				v = d == null ? "" : d.promotion();
			} else {
				long t = now + Long.parseLong(m.group(2)) * ("h".equals(m.group(3)) ? 3600000L : DAY);
				v = m.group(1).equals("date") ? new SimpleDateFormat("yyyyMMdd").format(new Date(t)) : fmt(t);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(v));
		}
		return m.appendTail(sb).toString();
	}

	/** Wall-clock time; through Date so that a Robolectric sandbox serves real time, as the app's own new Date() reads it. */
	static long now() {
		return new Date().getTime();
	}

	static String fmt(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	static long time(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	static long cents(String s) {
		try {
			return Math.round(Double.parseDouble(s.trim()) * 100);
		} catch (Exception e) {
			return 0;
		}
	}

	static String money(long c) {
		return String.format(Locale.US, "%d.%02d", c / 100, Math.abs(c % 100));
	}

	static int integer(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s.replace(',', '.'));
		} catch (Exception e) {
			return 0;
		}
	}

	static String read(Path p) throws IOException {
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				try {
					if (i > 0)
						q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				} catch (Exception e) {
					q.put(kv.substring(0, i), kv.substring(i + 1));
				}
			}
		return q;
	}
}
