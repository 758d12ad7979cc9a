/*
 * SAX handler turning XML app elements into AppRecommend objects. startDocument resets state;
 * startElement clears the text buffer and opens a new object on each app tag; characters
 * accumulates text; endElement copies trimmed text into the open object by tag name and appends
 * the object when app closes. Text outside an app element is dropped, and unknown tags inside one
 * are ignored.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.AppRecommend;

public class XML2AppRecommend extends XML2Obj<AppRecommend> {
	private List<AppRecommend> appRecommends = new ArrayList<AppRecommend>();
	private AppRecommend appRecommend = null;
	private StringBuffer buffer = null;

	public XML2AppRecommend() {
	}

	public List<AppRecommend> getAppRecommends() {
		return appRecommends;
	}

	/**
	 * Appends because one text node may arrive in several calls; buffer is null outside a parse
	 * run.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (appRecommend != null) {
			if (localName.equals("app")) {
				appRecommends.add(appRecommend);
				appRecommend = null;
			} else if (localName.equals("name")) {
				appRecommend.setName(buffer.toString().trim());
			} else if (localName.equals("ver")) {
				appRecommend.setVer(buffer.toString().trim());
			} else if (localName.equals("size")) {
				appRecommend.setSize(buffer.toString().trim());
			} else if (localName.equals("img")) {
				appRecommend.setImg(buffer.toString().trim());
			} else if (localName.equals("durl")) {
				appRecommend.setUrl(buffer.toString().trim());
			} else if (localName.equals("brief")) {
				appRecommend.setBrief(buffer.toString().trim());
			} else if (localName.equals("intro")) {
				appRecommend.setIntro(buffer.toString().trim());
			}
		}
		// Cleared after every end tag so text of a closed child never leaks into the next field.
		buffer.setLength(0);
	}

	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		appRecommends.clear();
		appRecommend = null;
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
		if (localName.equals("app")) {
			appRecommend = new AppRecommend();
		}
	}

	public int getSize() {
		return appRecommends == null ? 0 : appRecommends.size();
	}

	@Override
	public List<AppRecommend> getList() {
		return getAppRecommends();
	}

}
