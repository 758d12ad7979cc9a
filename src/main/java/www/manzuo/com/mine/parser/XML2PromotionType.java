/*
 * Collects promotion types from an XML list as a SAX handler: each promotiontype element becomes a
 * PromotionType whose code and name come from its child elements' trimmed text, and it is added to
 * the list when the element closes. startDocument empties the list and makes the buffer, and
 * endDocument drops the buffer.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.PromotionType;

/**
 * 促销类型列表的xml解析: promotiontype elements holding code and name.
 */
public class XML2PromotionType extends XML2Obj<PromotionType> {

	/**
	 * Set only between startDocument and endDocument; callbacks outside a parse find it null.
	 */
	private StringBuffer buffer = null;
	private PromotionType promotionType = null;
	private List<PromotionType> promotionTypes = new ArrayList<PromotionType>();

	public List<PromotionType> getPromotionTypes() {
		return promotionTypes;
	}

	public int getSize() {
		return promotionTypes == null ? 0 : promotionTypes.size();
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Code and name elements outside an open promotiontype are ignored.
		if (promotionType != null) {
			if (localName.equals("promotiontype")) {
				promotionTypes.add(promotionType);
				promotionType = null;
			} else if (localName.equals("code")) {
				promotionType.setCode(buffer.toString().trim());
			} else if (localName.equals("name")) {
				promotionType.setName(buffer.toString().trim());
			}
		}
		buffer.setLength(0);
	}

	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		promotionTypes.clear();
		promotionType = null;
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
		// A new promotiontype start replaces one still open, which is then never added.
		if (localName.equals("promotiontype")) {
			promotionType = new PromotionType();
		}
	}

	@Override
	public List<PromotionType> getList() {
		return promotionTypes;
	}
}
