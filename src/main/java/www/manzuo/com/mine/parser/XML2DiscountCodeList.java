/*
 * Reads a coupon list and a numeric result code from SAX events. A list start tag creates
 * discountCodeList, and each couponinfo start tag creates a DiscountCodeInfo and adds it to that
 * list at once. The fields of a coupon are then written into that object as their tags close.
 * getList returns null when no list element was seen.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.model.DiscountCodeInfo;

public class XML2DiscountCodeList extends XML2Obj<DiscountCodeInfo>{
	
	public List<DiscountCodeInfo> discountCodeList = null;
	
	private DiscountCodeInfo discountCode = null;
	private StringBuffer buffer = null;
	/**
	 * Starts at -1 and changes only when a result element closes.
	 */
	public int result = -1;
	
	public XML2DiscountCodeList() {
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}
	
	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
	}

	@Override
	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("result")) {
			// The text is parsed without trimming, so the element must contain only digits.
			// Otherwise NumberFormatException propagates out of the callback and ends the parse.
			result = Integer.parseInt(buffer.toString());
		} else if (localName.equals("list")) {
			
		} else if (localName.equals("couponinfo")) {
			
		} else if (localName.equals("couponcode")) {
			// These tags write to the coupon most recently opened, so they must appear inside a
			// couponinfo.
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

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("result")) {
			
		} else if (localName.equals("list")) {
			// A new list object is created each time list opens, so coupons read before a second
			// list tag are dropped from the result.
			discountCodeList = new ArrayList<DiscountCodeInfo>();
		} else if (localName.equals("couponinfo")) {
			discountCode = new DiscountCodeInfo();
			// The coupon is added before its fields arrive, so an incomplete couponinfo still
			// appears in the list.
			discountCodeList.add(discountCode);
		}
	}

	@Override
	public List<DiscountCodeInfo> getList() {
		return discountCodeList;
	}
}
