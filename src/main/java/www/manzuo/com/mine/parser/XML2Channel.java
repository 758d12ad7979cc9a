/*
 * Collects channels from a channel-list XML document as a SAX handler. startDocument empties the
 * list and makes a text buffer, startElement opens a Channel at each channel element, and
 * endElement fills in its trimmed code and name and adds it when the channel element closes. The
 * list object stays the same across parses, so a list returned earlier is emptied by the next
 * parse.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.Channel;

/**
 * 频道列表的xml解析: channel elements holding code and name.
 */
public class XML2Channel extends XML2Obj<Channel> {

	/**
	 * Exists only between startDocument and endDocument, so the other callbacks must come inside a
	 * parse.
	 */
	private StringBuffer buffer = null;
	private Channel channel = null;
	private List<Channel> channels = new ArrayList<Channel>();

	public List<Channel> getChannels() {
		return channels;
	}

	public int getSize() {
		return channels == null ? 0 : channels.size();
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (channel != null) {
			if (localName.equals("channel")) {
				channels.add(channel);
				channel = null;
			} else if (localName.equals("code")) {
				channel.setCode(buffer.toString().trim());
			} else if (localName.equals("name")) {
				channel.setName(buffer.toString().trim());
			}
		}
		// Clearing after every closing tag, as well as at each opening one, keeps only the text of
		// the element just closed; code or name outside a channel is dropped because channel is
		// null.
		buffer.setLength(0);
	}

	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		channels.clear();
		channel = null;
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
		if (localName.equals("channel")) {
			channel = new Channel();
		}
	}

	@Override
	public List<Channel> getList() {
		return channels;
	}
}
