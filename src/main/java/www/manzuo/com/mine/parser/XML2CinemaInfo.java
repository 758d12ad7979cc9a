/*
 * Builds a list of CinemaInfo objects from SAX events. startElement opens a cinema or promotion
 * holder, characters gathers element text into a shared buffer, and endElement copies the trimmed
 * text into whichever holder is open, checking the innermost one first. A closed promotion is
 * attached to the current cinema, and a closed cinema is appended to the list. startDocument must
 * run before the other callbacks because it creates the buffer, and it empties the list so one
 * instance can parse again.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.CinemaInfo;
import www.manzuo.com.mine.domain.CinemaProduct;

public class XML2CinemaInfo extends XML2Obj<CinemaInfo> {

	private List<CinemaInfo> cinemas = new ArrayList<CinemaInfo>();

	/**
	 * While cinemaProduct is non-null the parser is inside a promotion, so a shared tag such as
	 * name fills the product rather than the cinema.
	 */
	private CinemaInfo cinemaInfo = null;
	private CinemaProduct cinemaProduct = null;
	private StringBuffer buffer = null;
	
	public List<CinemaInfo> getCinemas() {
		return cinemas;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// A parser may deliver one element's text in several chunks, so the chunks are appended
		// rather than assigned.
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// A promotion must be nested in a cinema, because closing it adds the product to
		// cinemaInfo.
		if (cinemaProduct != null) {
			if (localName.equals("promotion")) {
				cinemaInfo.addProduct(cinemaProduct);
				cinemaProduct = null;
			} else {
				if (localName.equals("id")) {
					cinemaProduct.setId(buffer.toString().trim());
				} else if (localName.equals("name")) {
					cinemaProduct.setName(buffer.toString().trim());
				} else if (localName.equals("price")) {
					cinemaProduct.setPrice(buffer.toString().trim());
				} else if (localName.equals("priceoff")) {
					cinemaProduct.setPriceOff(buffer.toString().trim());
				}
			}
		} else {
			if (localName.equals("cinema")) {
				cinemas.add(cinemaInfo);
				cinemaInfo = null;
				cinemaProduct = null;
			} else if (localName.equals("cid")) {
				cinemaInfo.setCid(buffer.toString().trim());
			} else if (localName.equals("name")) {
				cinemaInfo.setName(buffer.toString().trim());
			} else if (localName.equals("addr")) {
				cinemaInfo.setAddress(buffer.toString().trim());
			} else if (localName.equals("geo")) {
				cinemaInfo.setGeo(buffer.toString().trim());
			}
		}
		// Clearing after every closing tag keeps whitespace between sibling tags out of the next
		// value.
		buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		cinemas.clear();
		cinemaInfo = null;
		cinemaProduct = null;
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
		if (localName.equals("cinema")) {
			cinemaInfo = new CinemaInfo();
		} else if (localName.equals("promotion")) {
			cinemaProduct = new CinemaProduct();
		}
	}

	public int getSize() {
		return cinemas == null ? 0 : cinemas.size();
	}

	@Override
	public List<CinemaInfo> getList() {
		return getCinemas();
	}
}
