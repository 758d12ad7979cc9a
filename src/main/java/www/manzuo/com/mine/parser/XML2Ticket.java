/*
 * Parses an order XML into Ticket objects, one per deal element, and converts them to and from a
 * stored XML string. While a deal is open, a nested promotion sets isProductInfo, so the
 * promotion's own id and other children do not overwrite the order's fields; closing the promotion
 * clears the flag. getXml writes the first 20 tickets' XML inside deal tags, setXMLToList hands
 * those fragments back to the tickets in list order, and setProductToList pairs parsed products
 * with tickets by index. All three rely on the tickets list keeping the same order.
 */
package www.manzuo.com.mine.parser;

import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.Ticket;

/**
 * 用于解析订单的xml
 */
public class XML2Ticket extends XML2Obj {
	private List<Ticket> tickets = new ArrayList<Ticket>();
	private StringBuffer buffer = null;
	private Ticket ticket = null;
	private boolean isProductInfo = false;
	public String result = "";
	

	public List<Ticket> getTickets() {
		return tickets;
	}

	/**
	 * Linear search that returns the first ticket whose id equals the argument, or null.
	 */
	public Ticket getTicket(String id) {
		for (int i = 0; i < tickets.size(); i++) {
			if (tickets.get(i).getId().equals(id)) {
				return tickets.get(i);
			}
		}
		return null;
	}

	/**
	 * Removes only the first match; later tickets with the same id stay.
	 */
	public void removeTicket(String id) {
		for (int i = 0; i < tickets.size(); i++) {
			if (tickets.get(i).getId().equals(id)) {
				tickets.remove(i);
				return;
			}
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("result")) {
			result = buffer.toString().trim();
		} else {if (ticket != null) {

			// Checked before isProductInfo, so the promotion's own end tag still clears the flag.
			if (localName.equals("promotion")) {
				isProductInfo = false;
			} else if (isProductInfo) {
				// 商品信息内的元素不写入订单
			} else if (localName.equals("deal")) {
				// deal is recognised only outside product info; once the ticket is appended, later
				// child elements are ignored until the next deal starts.
				tickets.add(ticket);
				ticket = null;
				isProductInfo = false;
			} else if (localName.equals("id")) {
				ticket.setId(buffer.toString().trim());
			} else if (localName.equals("dealnum")) {
				ticket.setDealNum(buffer.toString().trim());
			} else if (localName.equals("totalbuynum")) {
				ticket.setTotalBuyNum(buffer.toString().trim());
			} else if (localName.equals("extravalue")) {
				ticket.setExtraValue(buffer.toString().trim());
			} else if (localName.equals("ordertime")) {
				ticket.setOrderTime(buffer.toString().trim());
			} else if (localName.equals("paytime")) {
				ticket.setPayTime(buffer.toString().trim());
			} else if (localName.equals("paymethod")) {
				ticket.setPayMethod(buffer.toString().trim());
			} else if (localName.equals("discount")) {
				ticket.setDiscount(buffer.toString().trim());
			} else if (localName.equals("idcode")) {
				ticket.setIdCode(buffer.toString().trim());
			} else if (localName.equals("isfreeze")) {
				ticket.setIsFreeze(buffer.toString().trim());
			} else if (localName.equals("deliveraddress")) {
				ticket.setDeliverAddress(buffer.toString().trim());
			} else if (localName.equals("deliverytime")) {
				ticket.setDeliverTime(buffer.toString().trim());
			} else if (localName.equals("extracharge")) {
				ticket.setExtraCharge(buffer.toString().trim());
			} else if (localName.equals("customername")) {
				ticket.setUserName(buffer.toString().trim());
			} else if (localName.equals("phone")) {
				ticket.setUserPhone(buffer.toString().trim());
			}else if (localName.equals("expname")) {
				ticket.setExpName(buffer.toString().trim());
			}else if (localName.equals("expid")) {
				ticket.setExpId(buffer.toString().trim());
			}else if (localName.equals("trace")) {
				ticket.setTrace(buffer.toString().trim());
			}

		}}
		// Because the buffer is cleared after every end tag, a parent's end tag sees only the text
		// that follows its last child.
		buffer.setLength(0);
	}

	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		tickets.clear();
		isProductInfo = false;
		ticket = null;
		result ="";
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
		// A new deal replaces any unfinished ticket without adding it to the list.
		if (localName.equals("deal")) {
			ticket = new Ticket();
		} else {if (ticket != null) {

			if (localName.equals("promotion")) {
				isProductInfo = true;
			}
		}}
	}

	public int getSize() {
		return tickets == null ? 0 : tickets.size();
	}

	/**
	 * Skips a ticket whose id is already present, so adding the same order twice keeps one copy.
	 */
	public void addTicket(Ticket value) {
		for (int i = 0; i < tickets.size(); i++) {
			if (value.getId().equals(tickets.get(i).getId())) {
				return;
			}
		}
		tickets.add(value);
	}

	@Override
	public List getList() {
		return null;
	}

	/*
	 * 将其中商品的xml单独存储
	 */
	@Override
	public String getXml() {
		if (tickets.size() == 0) {
			return "";
		}
		String result = "";
		StringBuffer buffer = new StringBuffer();
		try {
			buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><list>");
		} catch (OutOfMemoryError e) {
		}
		// Capped at 20 tickets, the same cap setXMLToList uses; an OutOfMemoryError in any append
		// drops only that piece, so the returned text may be partial or empty.
		for (int i = 0; i < tickets.size() && i < 20; i++) {
			try {
				buffer.append("<deal>");
			} catch (OutOfMemoryError e) {
			}
			try {
				buffer.append(tickets.get(i).getXml());
			} catch (OutOfMemoryError e) {
			}
			try {
				buffer.append("</deal>");
			} catch (OutOfMemoryError e) {
			}
		}
		try {
			buffer.append("</list>");
		} catch (OutOfMemoryError e) {
		}
		try {
			result = buffer.toString();
		} catch (OutOfMemoryError e) {
		}
		buffer.setLength(0);
		return result;
	}

	public void setXMLToList(String xml) {
		// 基于tickets的顺序来取相关的xml
		int start = 0;
		int positionStart = 0;
		int positionEnd = 0;
		String str;
		// Walks the text in order: for "<deal>ab</deal><deal>cd</deal>" the first pass finds start
		// 0 and end 8, takes "ab" and resumes at 15, and the second pass takes "cd".
		for (int i = 0; i < tickets.size() && i < 20; i++) {
			// 找到起点
			positionStart = xml.indexOf("<deal>", start);
			if (positionStart < 0) {
				return;
			}
			// 找到终点
			positionEnd = xml.indexOf("</deal>", start);
			// 6 is the length of "<deal>"; if the end tag is not after the open tag, the loop
			// stops and the remaining tickets get no XML.
			if (positionStart + 6 >= positionEnd) {
				return;
			}
			str = xml.substring(positionStart + 6, positionEnd);
			tickets.get(i).setXml(str);
			// 7 is the length of "</deal>", so the next search begins right after this fragment.
			start = positionEnd + 7;
		}
	}

	public void setProductToList(String xml) {
		if (tickets.size() == 0) {
			return;
		}
		// Allowing duplicates keeps one product entry per order even when two orders hold the same
		// product; a parse exception is ignored, and any products read before it are still paired.
		XML2Product productXml = new XML2Product();
		productXml.setEnableReduplicate(true);
		try {
			Xml.parse(xml, productXml);
		} catch (Exception e) {
		} 
		if (productXml.getSize() == 0) {
			return;
		}
		// Pairs by position, so ticket i takes product i; extra items on either side stay
		// unmatched.
		for (int i = 0; i < tickets.size() && i < productXml.getSize(); i++) {
			tickets.get(i).setProduct(productXml.getProducts().get(i));
		}
	}
}
