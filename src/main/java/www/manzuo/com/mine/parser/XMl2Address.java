/*
 * Parses a user's delivery address list into Address objects together with a result code. A list
 * start creates listAddress; an address start inside it creates the current Address, its child
 * elements fill it, and its end appends it. The buffer is cleared only at start tags, so each end
 * tag reads the text since the most recent start.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.Address;

/**
 * 用于解析地址信息的xml
 */
public class XMl2Address extends XML2Obj<Address>{

	private StringBuffer buffer = null;
	private List<Address> listAddress =null;
	private Address address = null;
	public String result ="";
	public String xml="";
	
	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		listAddress=null;
		address = null;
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
		if (localName.equals("list")) {
			listAddress = new ArrayList<Address>();
		}else if(listAddress!=null){
			if(localName.equals("address")){
				address=null;
				address = new Address();
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// result is read even outside the list; the other names here, such as province and city,
		// are Address fields and count only while an address is open.
		if (localName.equals("result")) {
			result = buffer.toString().trim();
		}else if(listAddress!=null && address!=null){
			if(localName.equals("id")){
				address.setId(buffer.toString().trim());
			}else if(localName.equals("name")){
				address.setName(buffer.toString().trim());
			}else if(localName.equals("phone")){
				address.setPhone(buffer.toString().trim());
			}else if(localName.equals("province")){
				address.setProvince(buffer.toString().trim());
			}else if(localName.equals("city")){
				address.setCity(buffer.toString().trim());
			}else if(localName.equals("district")){
				address.setDistrict(buffer.toString().trim());
			}else if(localName.equals("detail")){
				address.setDetail(buffer.toString().trim());
			}else if(localName.equals("postcode")){
				address.setPostcode(buffer.toString().trim());
			}else if(localName.equals("default")){
				address.setDefaultAdd(buffer.toString().trim());
			}else if(localName.equals("address")){
				listAddress.add(address);
				address=null;
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}
	
	@Override
	public List<Address> getList() {
		// Returns a new empty list when no list element was parsed, so callers never get null;
		// otherwise it returns the live list.
		return listAddress==null?new ArrayList<Address>():listAddress;
	}

}
