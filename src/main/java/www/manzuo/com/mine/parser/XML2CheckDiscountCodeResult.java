/*
 * SAX handler that reads a coupon check response: an integer result code and, for each couponinfo
 * element, the coupon fields into a DiscountCodeInfo. A new DiscountCodeInfo is created at each
 * couponinfo start, so with several coupons only the last remains in discountCode. Text is not
 * trimmed here, and result, status, value and lowerlimit are parsed as numbers. getList returns
 * null; the data is exposed only through the public fields.
 */
package www.manzuo.com.mine.parser;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.model.DiscountCodeInfo;

/**
 * 优惠码查询返回结果 服务器返回的查询结果，进行过滤
 */

public class XML2CheckDiscountCodeResult extends XML2Obj<DiscountCodeInfo> {
	public DiscountCodeInfo discountCode = null;
	private StringBuffer buffer = null;
	/**
	 * Stays -1 if no result element is parsed; startDocument does not reset it, so a reused
	 * handler keeps the previous value.
	 */
	public int result = -1;

	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		discountCode = null;
	}

	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("result")) {
			result = Integer.parseInt(buffer.toString());
		} else if (localName.equals("list")) {

		} else if (localName.equals("couponinfo")) {

		} else if (localName.equals("couponcode")) {
			discountCode.discountCode = buffer.toString();
		} else if (localName.equals("value")) {
			discountCode.discountValue = Float.parseFloat(buffer.toString());
		} else if (localName.equals("status")) {
			discountCode.discountStatus = Integer.parseInt(buffer.toString());
		} else if (localName.equals("starttime")) {
			discountCode.startTime = buffer.toString();
		} else if (localName.equals("endtime")) {
			discountCode.endTime = buffer.toString();
		} else if (localName.equals("note")) {
			discountCode.discountNote = buffer.toString();
		} else if (localName.equals("lowerlimit")) {
			discountCode.discountLowLimit = Float.parseFloat(buffer.toString());
		}

		buffer.setLength(0);
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("result")) {

		} else if (localName.equals("couponinfo")) {
			discountCode = new DiscountCodeInfo();
		}
	}

	@Override
	public List<DiscountCodeInfo> getList() {
		return null;
	}

}
