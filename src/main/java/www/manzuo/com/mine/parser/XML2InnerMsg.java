/*
 * Collects InnerMsg objects from a SAX stream. A message start tag opens a holder, the title,
 * content, msgurl and imgurl tags fill it with trimmed text, and the closing message tag appends
 * it to innerMsgs. startDocument creates the shared text buffer and must come first.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.InnerMsg;

public class XML2InnerMsg extends XML2Obj {

	private List<InnerMsg> innerMsgs = new  ArrayList<InnerMsg>();
	
	private InnerMsg innerMsg = null;
	private StringBuffer buffer = null;
	
	public List<InnerMsg> getInnerMsgs() {
		// Results are read through this getter. The list is cleared when the next parse starts.
		return innerMsgs;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Tags that close outside a message are ignored, and so is any stray text between
		// messages.
		if (innerMsg != null) {
			if (localName.equals("message")) {
				innerMsgs.add(innerMsg);
				innerMsg = null;
			} else {
				if (localName.equals("title")) {
					innerMsg.setTitle(buffer.toString().trim());
				} else if (localName.equals("content")) {
					innerMsg.setContent(buffer.toString().trim());
				} else if (localName.equals("msgurl")) {
					innerMsg.setMsgurl(buffer.toString().trim());
				} else if (localName.equals("imgurl")) {
					innerMsg.setImgurl(buffer.toString().trim());
				}
			}
		}
		// Clearing after every closing tag keeps one element's text from being prefixed to the
		// next element's value.
		buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		// The list is emptied so that a reused instance returns only the latest document's
		// messages.
		innerMsgs.clear();
	}

	@Override
	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("message")) {
			innerMsg = new InnerMsg();
		}
	}
	
	public int getSize() {
		return innerMsgs == null ? 0 : innerMsgs.size();
	}
	
	@Override
	public List getList() {
		return null;
	}
}
