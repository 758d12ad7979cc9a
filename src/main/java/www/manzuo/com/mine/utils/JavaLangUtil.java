/*
 * Parses a byte array as XML text into a caller's ContentHandler and reports success as a boolean.
 */
package www.manzuo.com.mine.utils;

import android.util.Xml;

import org.xml.sax.ContentHandler;

/**
 * Title: 基本功能工具类(非UI类)
 */
public class JavaLangUtil
{
	/**
	 * 
	 * 把字节数组作为xml解析并交给contentHandler处理<br>
	 * 
	 * 
	 * @param authByte
	 * @param contentHandler
	 * @return
	 */
	public static boolean byteToContentHandler(byte[] authByte,
			ContentHandler contentHandler) {
		if (contentHandler == null) {
			throw new NullPointerException();
		}
		if (authByte == null)
			return false;
		// Decoded with the platform default charset. A null handler throws, while null or empty
		// input and any parse exception give false.
		String xml = new String(authByte);
		if (xml == null || xml.length() == 0) {
			return false;
		}
		Logger.s("==返回==>>>>>>>>>>>" + xml);
		try {
			Xml.parse(xml, contentHandler);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
