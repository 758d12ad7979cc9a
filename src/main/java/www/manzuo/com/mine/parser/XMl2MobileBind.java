/*
 * Reads the result and rdesc elements of a mobile code or mobile binding reply as a SAX handler.
 * Their trimmed texts are kept in public fields, which callers read directly after the parse. The
 * buffer is reset at every tag, so each field gets only its own element's text.
 */
package www.manzuo.com.mine.parser;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 用于解析手机验证码及绑定手机结果的xml: result ("0" success) and its text rdesc.
 */
public class XMl2MobileBind extends XML2Obj {

	private StringBuffer buffer = null;
	/**
	 * Both fields are assigned whenever their element closes; with repeated elements the last one
	 * wins.
	 */
	public String result = "";
	public String resultContent = "";

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("result")) {
			result = buffer.toString().trim();
		} else if (localName.equals("rdesc")) {
			resultContent = buffer.toString().trim();
		}
		buffer.setLength(0);
	}

	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
	}

	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
	}

	@Override
	public List getList() {
		return null;
	}
}
