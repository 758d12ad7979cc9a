/*
 * Reads the single result element of a bind or unbind reply as a SAX handler. The buffer collects
 * text between tags, and the trimmed text of the last result element to close is kept for getData.
 */
package www.manzuo.com.mine.parser;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 用于解析绑定/取消绑定结果的xml; getData gives the result code, "0" is success.
 */
public class XMLBind extends XML2Obj {

	private StringBuffer buffer = null;
	private String result = "";

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("result")) {
			result = buffer.toString().trim();
		}
		buffer.setLength(0);
	}

	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		// Reset here so a reply without a result element gives an empty string rather than an
		// earlier parse's value.
		result = "";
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

	public String getData() {
		return result;
	}

	@Override
	public List getList() {
		// This reply has no list, so this returns null and callers use getData.
		return null;
	}
}
