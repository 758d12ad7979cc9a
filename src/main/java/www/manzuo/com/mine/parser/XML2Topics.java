/*
 * Parses a channel topics XML into a list of Topics, plus a version number and a chnenable string.
 * An alist start creates a new topicsList, each activity start creates a Topics, its child
 * elements fill it, and the matching end appends it. startDocument only creates the buffer, so
 * version, chnenable and the list keep their earlier values until the new document supplies them.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.Topics;

/**
 * 频道专题，里面的影院，品牌等的xml解析
 */
public class XML2Topics extends XML2Obj {

	private StringBuffer buffer = null;
	private Topics topics = null;
	private int version = 0;
	private String chnenable="";

	public int getSize(){
		return topicsList==null?0:topicsList.size();
	}

	public List<Topics> getTopicsList() {
		return topicsList;
	}

	/**
	 * Stays null until an alist element starts; getSize reports that case as 0.
	 */
	private List<Topics> topicsList = null;

	/**
	 * Returns the first topic whose id matches, or null.
	 */
	public Topics getTopicsById(String id) {
		Iterator<Topics> iterator = topicsList.iterator();
		while (iterator.hasNext()) {
			Topics topics = iterator.next();
			if (topics.getId().equals(id)) {
				return topics;
			}
		}
		return null;
	}

	public String getChnenable() {
		return chnenable;
	}

	public void setChnenable(String chnenable) {
		this.chnenable = chnenable;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("version")) {
			try {
				// A version that is not an integer is ignored, and the previous value is kept.
				version = Integer.valueOf(buffer.toString().trim());
			} catch (Exception e) {
			}
		} else if(localName.equals("chnenable")){
			try {
				// Stored without trimming, unlike the other fields, so surrounding whitespace is
				// kept.
				setChnenable(buffer.toString());
			} catch (Exception e) {
			}
		} else if (topics != null) {
			if (localName.equals("activity")) {
				topicsList.add(topics);
				topics = null;
			} else if (localName.equals("type")) {
				topics.setType(buffer.toString().trim());
			} else if (localName.equals("id")) {
				topics.setId(buffer.toString().trim());
			} else if (localName.equals("name")) {
				topics.setName(buffer.toString().trim());
			} else if (localName.equals("img")) {
				topics.setImg(buffer.toString().trim());
			} else if (localName.equals("url")) {
				topics.setUrl(buffer.toString().trim());
			} else if (localName.equals("index")) {
				topics.setIndex(buffer.toString().trim());
			} else if (localName.equals("itarget")) {
				topics.setTarget(buffer.toString().trim());
			} else if (localName.equals("surl")) {
				topics.setSurl(buffer.toString().trim());
			}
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
		if (localName.equals("alist")) {
			topicsList = new ArrayList<Topics>();
		}
		if (localName.equals("activity")) {
			topics = new Topics();
		}
	}

	@Override
	public List getList() {
		return null;
	}

}
