/*
 * Loads app data as XML, either downloaded through ManzuoApp or read from a local cache, and
 * parses it with SAX into XML2Obj handlers. Cached data sits in SharedPreferences entries, in
 * string stores kept by ManzuoApp, and in files under ManzuoxmlRoot named by the MD5 of a request
 * URL. Those files count as stale once the day they were written has passed. saveIndexXmlToFile
 * and loadCachString must reduce a URL the same way so that the MD5 names match. Address changes
 * delegate to netAgent with a numeric code.
 */
package www.manzuo.com.mine.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.mine.domain.Address;
import www.manzuo.com.mine.domain.Categorie;
import www.manzuo.com.mine.domain.NearBranch;
import www.manzuo.com.mine.domain.SimpleProduct;
import www.manzuo.com.mine.model.Constants;
import www.manzuo.com.mine.parser.XML2Categorie;
import www.manzuo.com.mine.parser.XML2NearBranch;
import www.manzuo.com.mine.parser.XML2Obj;
import www.manzuo.com.mine.parser.XML2Topics;
import www.manzuo.com.mine.parser.XMl2Address;
import www.manzuo.com.mine.utils.http.HttpAgent;

public class InfoLoader {

	/**
	 * Returns null when the address response is null or empty or fails to parse; otherwise it
	 * returns the parsed list, with the raw text kept in obj.xml.
	 */
	public static List<Address> downAddress() {
		String address = ManzuoApp.app.netAgent.getAddress();
		List<Address> lstAddress = null;
		if (address != null && address.length() != 0) {
			XMl2Address obj = new XMl2Address();
			try {
				android.util.Xml.parse(address, obj);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			obj.xml = address;
			lstAddress = obj.getList();
		}
		return lstAddress;
	}

	public static List<String> modAddress(Address Address) {

		return ManzuoApp.app.netAgent.addAddress(Address,
				300);
	}

	public static List<String> addAddress(Address address) {
		return ManzuoApp.app.netAgent.addAddress(address,
				200);
	}

	public static List<String> delAddress(Address Address) {
		return ManzuoApp.app.netAgent.delAddress(Address,
				100);
	}
	
	public static List<String> setDefault(Address address){
		return ManzuoApp.app.netAgent.delAddress(address,
				400);
	}
	
	/**
	 * @param ctn
	 *            城市号
	 * @param index
	 *            分类
	 * @param offset
	 *            从哪开始取纪录
	 * @param count
	 *            一次性取的个数
	 * @param geox
	 *            当前位置的纬度
	 * @param geoy
	 *            当前位置的经度
	 * @param isDownLoad
	 *            是否从缓存中读取数据（主要用于上下拉时）
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static XML2NearBranch downNearBranchSortList(String ctn,String index, int offset,
			int count, String geox, String geoy, boolean isDownLoad) {
		// Left empty when no account is logged in, so the request goes out with an empty id.
		String id = "";

		if (ManzuoApp.app.isAccountLogon()) {
			id = String.valueOf(ManzuoApp.app.userInfo.getAccount().getUserId());
		}

		XML2NearBranch branches = null;
		String mUrl = String
				.format(
						"http://mps.deals.example/mps/nearby?id=%s&cc=%s&pt=%s&ffst=%d&mnt=%d&lati=%s&longi=%s&cv=1",
						id, ctn, index, offset, count, geox, geoy);

		Logger.s("-----获取周边分类url----" + mUrl);
		String xml = null;
		// The cache key is ctn+index+offset for later pages and index+offset for the first page,
		// so the city is not part of the first-page key. For ctn "010" and index "3", offset 20
		// gives "010320" and offset 0 gives "30". The save below uses the same keys.
		if (isDownLoad) {
			if (offset != 0) {
					xml = ManzuoApp.app
							.loadNearBranchSortList(ctn + index + offset);
			} else {
				xml = ManzuoApp.app.loadNearBranchSortList(index + offset);
			}
			Logger.s("-----从缓存中去的周边分类数据----" + xml);
		} else {
			xml = ManzuoApp.downUrl(mUrl, 1, true);
			Logger.s("-----从网络中去的周边分类数据----" + xml);
		}
		
		// A null or empty result returns null, and so does a parse failure; a parsed result with
		// no branches is still returned.
		if (xml != null && xml.length() != 0) {
			XML2NearBranch obj = new XML2NearBranch();
			branches = obj;
			try {
				android.util.Xml.parse(xml, obj);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// Copies each branch's latitude and longitude into its products, with geo as
			// "lat,lon". Branches whose latitude or longitude is empty are skipped.
			if(obj.getSize()>0){
				//把分店的经纬度赋给其下的每个商品
				List<NearBranch> nearbranchlist=obj.getNearBranchs();
				if(nearbranchlist!=null){
					for(int i=0;i<nearbranchlist.size();i++){
						NearBranch nearBranch=nearbranchlist.get(i);
						String temp="";
						if(!nearBranch.getLat().equals(temp)){
							if(!nearBranch.getLon().equals(temp)){
								if(nearBranch.getList()!=null){
									List<SimpleProduct> products=nearBranch.getList();
									for(SimpleProduct sp:products){
										sp.setLat(nearBranch.getLat());
										sp.setLon(nearBranch.getLon());
										sp.setGeo(nearBranch.getLat()+","+nearBranch.getLon());
									}
								}
							}
						}
					}
				}
				obj.xml = xml;
			}

			// Only network results are written back, so a cached read never rewrites its own
			// entry.
			if (!isDownLoad) {
				if (offset != 0) {
					ManzuoApp.app.saveNearBranchList(ctn + index + offset, xml);
				}else{
					ManzuoApp.app.saveNearBranchList(index + offset, xml);
				}
					
			}

			// Keys of downloaded later pages are recorded in Constants.urlList; the first page's
			// key is not.
			if (offset != 0 && !isDownLoad) {
				Constants.urlList.add(ctn+index+offset);
			}

		}
		return branches;
	}

	/**
	 * 从缓存中读取数据
	 * 
	 * @param <T>
	 * @param key
	 * @param lv
	 * @return
	 */
	public static <T extends XML2Obj> T getListFromCache(String key,
			String xmlnote, T lv) {
		// lv is both the handler and the result. It is returned as given when the entry is
		// missing, and possibly partly filled when parsing throws.
		if (lv == null)
			throw new NullPointerException();
		Logger.s("------从缓存中去------" + key);
		// key names the SharedPreferences file and xmlnote the entry inside it, matching
		// saveXMLToCach.
		SharedPreferences mySharedPreferences = ManzuoApp.app
				.getSharedPreferences(key, Activity.MODE_PRIVATE);
		String result = mySharedPreferences.getString(xmlnote, null);
		if (result != null) {
			try {
				Xml.parse(result, lv);
			} catch (Exception e) {
				Log.d(key + "--------getListFromCache--", e.getMessage() + "");
			}
		}
		return lv;
	}

	/**
	 * 将数据存入缓存中
	 * 
	 * @param key
	 * @param xml
	 */
	public static void saveXMLToCach(String key, String xmlnote, String xml) {
		Logger.s("------存入缓存中的文件名------" + key);
		Logger.s("------存入缓存中的内容------" + xml);
		SharedPreferences mySharedPreferences = ManzuoApp.app
				.getSharedPreferences(key, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(xmlnote, xml);
		editor.commit();
	}

	/**
	 * 从缓存中读取主页列表数据
	 * 
	 * @return
	 */
	public static XML2Topics loadTopicsList(String ctn) {
		// A missing entry reads as an empty string and parse errors are swallowed, so this never
		// returns null, only a possibly empty XML2Topics.
		SharedPreferences sp = ManzuoApp.app.getSharedPreferences(
				"manzuo", Activity.MODE_PRIVATE);
		String xml = sp.getString(ctn + "_topics_list_xml", "");
		XML2Topics Topics = new XML2Topics();

		try {
			Xml.parse(xml, Topics);
		} catch (Exception e) {

		}
		return Topics;

	}

	/**
	 * 从网络中下载主页数据
	 * 
	 * @param ctn
	 * @return
	 */
	public static XML2Topics downTopicsList(String ctn) {

		XML2Topics Topics = null;
		String url1 = String.format(
				"http://mp.deals.example/china/%s/home_1.xml", ctn);
		
		String response1 = null;
		response1 = ManzuoApp.downUrl(url1, 1, true);
		// Returns null for an empty download or a parse failure.
		if (response1 != null && response1.length() != 0) {
			Topics = new XML2Topics();
			try {
				Xml.parse(response1, Topics);// 将获取的数据解析到Topics中
			} catch (Exception e) {
				return null;
			}
		}
		
		return Topics;// 返回数据
	}

	/**
	 * 获取分类列表
	 * 
	 * @param hasdata
	 *            是否从缓存中获取
	 * @return
	 */
	public List<Categorie> downCategorieList(boolean hasdata) {
		List<Categorie> categories = null;
		String ctn = ManzuoApp.app.getCityCode();
		String mUrl = String.format(
				"http://mp.deals.example/china/%s/categories.xml", ctn);
		Logger.s("-----请求分类url----" + mUrl);
		String result = "";
		// With hasdata, the text comes from the string ManzuoApp stored under the URL. Otherwise
		// it is downloaded and, below, saved under that URL for later reads.
		if (hasdata)
			result = ManzuoApp.app.loadSharedString(mUrl);
		else
			result = ManzuoApp.downUrl(mUrl, 1, true);
		if (result != null && result.length() != 0) {
			XML2Categorie obj = new XML2Categorie();
			// A parse exception is only printed, so the save and the return of obj.getCategories()
			// below still run.
			try {
				Xml.parse(result, obj);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!hasdata){
				ManzuoApp.app.saveSharedString(mUrl, result);
			}
			Logger.s("=分类列表xml2Categorie=="
					+ obj.getCategories());
			categories = obj.getCategories();
		}
		return categories;
	}
	
	/**
	 * 读取缓存中的文件，文件不是当天写入的则视为过时并返回null。
	 * 
	 * @param filename
	 * @param no_net
	 *            为true时不判断文件是否过时
	 * @return
	 */
	public static byte[] getBytesFromFile(String filename, boolean no_net) {
		File file = null;
		byte[] ret = null;
		// Paths already under ManzuoRoot are used as given; anything else is taken as relative to
		// ManzuoCacheRoot.
		if (filename.startsWith(ManzuoApp.app.ManzuoRoot))
			file = new File(filename);
		else
			file = new File(ManzuoApp.app.ManzuoCacheRoot + "/" + filename);
		try {
			if (!file.exists()) {
				return ret;
			}

			long time = file.lastModified();
			// With no_net false, a file not modified today counts as stale and null is returned.
			if (!no_net) {
				if (JudgmentExpired(time)) {
					return ret;
				}
			}

			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
			byte[] buffer = new byte[4096];
			int count = 0;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			out.close();
			// ret is set only after the whole file has been read, so an IOException or
			// OutOfMemoryError leaves the return value null.
			ret = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		return (ret);
	}

	/**
	 * 判断缓存文件是否过时
	 * 
	 * @param time
	 * @return
	 */
	private static boolean JudgmentExpired(long time) {
		// Compares calendar dates in the default time zone, not elapsed time. A file written at
		// 23:59 is expired at 00:01 the next day, while one written at 00:01 stays fresh until
		// midnight.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date1 = new Date(time);
		String lastTime = sDateFormat.format(date1);
		Date date2 = new Date();
		String nowTime = sDateFormat.format(date2);
		if (lastTime.equals(nowTime)) {
			Logger.s("---没有过时------");
			Logger.s("---lastTime------" + lastTime);
			Logger.s("---nowTime------" + nowTime);
			return false;// 同一天内未过时
		} else {
			Logger.s("---过时了------");
			Logger.s("---lastTime------" + lastTime);
			Logger.s("---nowTime------" + nowTime);
			return true;
		}
	}

	/**
	 * 把后台返回的字节流数据写入缓存文件。
	 * 
	 * @param url
	 *            请求的URL
	 * @param xml
	 *            数据
	 * @param msg_arg2
	 * @return
	 */
	public static boolean saveIndexXmlToFile(String url, byte[] xml, int msg_arg2) {
		switch (msg_arg2) {
		// For 58, URLs other than the categories one are cut to start at the first "cc" anywhere
		// in the URL. A URL whose query is "id=5&cc=010&pt=3" is keyed as "cc=010&pt=3", so the id
		// does not change the file name. A URL with no "cc" is not saved, and false is returned.
		case 58:
			if (!url.contains("categories.xml")) {// 分类界面以外的url只保留从cc开始的部分
				if (url.contains("cc")) {
					url = url.substring(url.indexOf("cc"), url.length());
				}else {
					return false;
				}
			}
			break;
		default:
			break;
		}
		Logger.s("-------往sdk上缓存数据的文件名----------" + url);
		// The file name is the MD5 of the reduced URL, which loadCachString recomputes the same
		// way to find the file.
		String filename = ManzuoApp.md5(url.getBytes());
		String path = ManzuoApp.app.ManzuoxmlRoot + "/" + filename;
		return ManzuoApp.app.saveToFile(path, xml);
	}

	/**
	 * 读取sdk卡中，根据网络请求的url所命名的文件，时间不超当天，则直接返回，时间超过当天或文件不存在，则返回空。
	 * 
	 * @param url
	 *            请求的网络连接
	 * @param retObj
	 * @param no_net
	 *            为true时不判断文件是否过时
	 * @param msg_arg2
	 * @return 返回本次转换后的xml2obj对象
	 */
	public static <T extends XML2Obj> T loadCachString(String url, T retObj,
			boolean no_net, int msg_arg2) {
		
		switch (msg_arg2) {
		// Must reduce the URL exactly as saveIndexXmlToFile does, or the MD5 file name will not
		// match.
		case 58:
			if (!url.contains("categories.xml")) {// 分类界面以外的url只保留从cc开始的部分
				if (url.contains("cc")) {
					url = url.substring(url.indexOf("cc"), url.length());
				}else {
					return null;
				}
			}
			break;
		default:
			break;
		}
		Logger.s("-----去缓存的url名字---------" + url);
		String filename = ManzuoApp.md5(url.getBytes());
		Logger.s("-----去缓存MD5码---------" + filename);
		byte[] buff = InfoLoader.getBytesFromFile(ManzuoApp.app.ManzuoxmlRoot
				+ "/" + filename, no_net);

		// Null is returned for a missing or stale file, for a SAXException, and for a 58 URL
		// without "cc"; otherwise the result is retObj, filled by HttpAgent.parse.
		if (buff != null) {
			String str = new String(buff);
			try {
				HttpAgent.parse(str, retObj);
			} catch (SAXException e) {
				Logger.d("---" + "SAXException-异常了返回空---");
				return null;
			}
			Logger.s("----------从sdk上取得缓存数据成功------" + retObj);
		} else {
			Logger.d("---" + "过时或者文件不存在返回空----");
			return null;
		}
		return retObj;
	}

	/**
	 * 清除sdk上的缓存xml数据
	 */
	public static void deleteXmlCach() {
		File file_new = new File(ManzuoApp.app.ManzuoxmlRoot);
		File files[] = null;
		if (file_new != null) {
			files = file_new.listFiles();
		}
		if (files != null) {
			// Only the directory's direct entries are deleted. File.delete fails on a non-empty
			// subdirectory, and failures are not reported.
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}
}
