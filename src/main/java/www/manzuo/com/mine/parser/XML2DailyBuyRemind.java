/*
 * Collects DailyBuyRemind entries from a SAX stream. A response start tag creates a fresh entry,
 * and the alert, id, type, val and result tags fill it with trimmed text. The entry is appended
 * when a msg tag closes. Text is gathered in a buffer that startDocument creates, so startDocument
 * must be called first.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.DailyBuyRemind;

public class XML2DailyBuyRemind extends XML2Obj<DailyBuyRemind> {

	private List<DailyBuyRemind> dailyBuyReminds = new ArrayList<DailyBuyRemind>();

	private DailyBuyRemind dailyBuyRemind = null;
	private StringBuffer buffer = null;

	public List<DailyBuyRemind> getDailyBuyReminds() {
		return dailyBuyReminds;
	}

	public int getSize() {
		return dailyBuyReminds == null ? 0 : dailyBuyReminds.size();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Tags that close while no entry is open are ignored. After msg closes, the holder is
		// null, so later field tags are skipped until the next response opens.
		if (dailyBuyRemind != null) {
			if (localName.equals("msg")) { // msg
				dailyBuyReminds.add(dailyBuyRemind);
				dailyBuyRemind = null;
			} else {
				if (localName.equals("alert")) {// alert
					dailyBuyRemind.setAlert(buffer.toString().trim());
				} else if (localName.equals("id")) {// id
					dailyBuyRemind.setIdString(buffer.toString().trim());
				} else if (localName.equals("type")) {// type
					dailyBuyRemind.setType(buffer.toString().trim());
				} else if (localName.equals("val")) {
					dailyBuyRemind.setVal(buffer.toString().trim());
				} else if (localName.equals("result")) {
					dailyBuyRemind.setResult(buffer.toString().trim());
				}
			}
		}
		buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		// The list is emptied here, so results from an earlier parse do not survive a second one
		// on the same instance.
		buffer = new StringBuffer();
		dailyBuyReminds.clear();
	}

	@Override
	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("response")) {
			// Each response starts a new entry. A second response before msg replaces the first
			// entry, and the first is lost.
			dailyBuyRemind = new DailyBuyRemind();
		}
	}

	@Override
	public List<DailyBuyRemind> getList() {
		return getDailyBuyReminds();
	}
}
