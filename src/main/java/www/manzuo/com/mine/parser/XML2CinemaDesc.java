/*
 * SAX handler that fills one CinemaDesc from a cinema element and lets a separate promotion XML
 * string be attached afterwards. startElement creates the CinemaDesc on cinema and sets
 * isProductInfo on promotion; while that flag is set, endElement ignores every tag until promotion
 * closes, so promotion children never overwrite cinema fields. setProductToList parses its own XML
 * string with XML2Product and stores the result on the current CinemaDesc.
 */
package www.manzuo.com.mine.parser;

import android.util.Xml;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.CinemaDesc;

public class XML2CinemaDesc extends XML2Obj<CinemaDesc> {

	private CinemaDesc cinemaDesc = null;
	private boolean isProductInfo = false;
	private StringBuffer buffer = null;

	public XML2CinemaDesc() {
	}

	public CinemaDesc getCinemaDesc() {
		return cinemaDesc;
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (isProductInfo) {
			if (localName.equals("promotion")) {
				isProductInfo = false;
			}
		} else if (cinemaDesc != null) {
			if (localName.equals("cid")) {
				cinemaDesc.setCid(buffer.toString().trim());
			} else if (localName.equals("name")) {
				cinemaDesc.setName(buffer.toString().trim());
			} else if (localName.equals("addr")) {
				cinemaDesc.setAddress(buffer.toString().trim());
			} else if (localName.equals("geo")) {
				cinemaDesc.setGeo(buffer.toString().trim());
			} else if (localName.equals("tel")) {
				cinemaDesc.setTel(buffer.toString().trim());
			} else if (localName.equals("img")) {
				cinemaDesc.setImg(buffer.toString().trim());
			}
		}
		buffer.setLength(0);
	}

	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		// Reset per parse, so getCinemaDesc returns null until a cinema element starts, and a
		// document with several cinema elements keeps only the last.
		cinemaDesc = null;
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
		if (localName.equals("cinema")) {
			cinemaDesc = new CinemaDesc();
		} else if (localName.equals("promotion")) {
			isProductInfo = true;
		}
	}

	/**
	 * Does nothing until a cinema element has been parsed. If the promotion XML fails to parse,
	 * no products are attached.
	 */
	public void setProductToList(String xml) {
		if (cinemaDesc != null) {
			XML2Product xml2Product = new XML2Product();
			try {
				// Xml.parse from android.util runs the whole parse synchronously on the calling
				// thread with xml2Product as the handler.
				Xml.parse(xml, xml2Product);
			} catch (Exception ex) {
				return;
			}
			cinemaDesc.setProducts(xml2Product);
		}
	}

	@Override
	public List<CinemaDesc> getList() {
		return null;
	}
}
