/*
 * Collects cities from a city-list XML document as a SAX handler, in the same way as the channel
 * parser: each city element becomes a City with its trimmed code and name and is added when it
 * closes. Lookups by exact name and the fuzzy search then run over that list in document order.
 * The list is emptied at the start of each parse.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.City;

/**
 * 城市列表的xml解析: city elements holding code and name.
 */
public class XML2City extends XML2Obj<City> {

	private StringBuffer buffer = null;
	private City city = null;
	private List<City> cities = new ArrayList<City>();

	public List<City> getCities() {
		return cities;
	}

	public int getSize() {
		return cities == null ? 0 : cities.size();
	}

	/**
	 * The city with exactly this name, or null.
	 */
	public City getCityFromName(String name) {
		// When names repeat, the first city in document order is returned.
		for (City c : cities) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Cities whose name holds the text or whose code starts with it (any case); never null.
	 */
	public List<City> fuzzySearch(String str) {
		List<City> found = new ArrayList<City>();
		// Only the code test ignores case; the name test is case-sensitive. An empty str matches
		// every city, since every name contains it. For str "Ab", a code "ABX" matches, but a name
		// needs "Ab" exactly.
		String lower = str.toLowerCase();
		for (City c : cities) {
			if (c.getName().contains(str) || c.getCode().toLowerCase().startsWith(lower)) {
				found.add(c);
			}
		}
		return found;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (city != null) {
			if (localName.equals("city")) {
				cities.add(city);
				city = null;
			} else if (localName.equals("code")) {
				city.setCode(buffer.toString().trim());
			} else if (localName.equals("name")) {
				city.setName(buffer.toString().trim());
			}
		}
		// The buffer is reset after each closing tag, so a city's own text between its children
		// never reaches code or name.
		buffer.setLength(0);
	}

	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		cities.clear();
		city = null;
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
		if (localName.equals("city")) {
			city = new City();
		}
	}

	@Override
	public List<City> getList() {
		return cities;
	}
}
