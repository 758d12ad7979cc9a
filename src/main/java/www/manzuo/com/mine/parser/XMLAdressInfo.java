/*
 * Builds two lookup tables from an address-region XML: province to city to district list, and
 * province to its city names in document order. Province and city names come from the name
 * attributes on their start tags, where fresh containers are created. Districts are added from
 * element text, and each city end and province end stores the current containers under those
 * names.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 用于解析地址信息的xml
 */
public class XMLAdressInfo extends XML2Obj{

	private StringBuffer buffer = null;
	
	private HashMap<String, HashMap<String, List<String>>> hashMap = new HashMap<String, HashMap<String,List<String>>>();
	
	private HashMap<String, List<String>> hashMapCity = new HashMap<String, List<String>>();
	
	private List<String> list = null;
	
	private String city = null;
	
	private String province = null;
	
	/**
	 * Keeps city names in document order, which the keys of hashMapCity do not guarantee.
	 */
	private HashMap<String, List<String>> provinceCity = new HashMap<String, List<String>>();
	
	private List<String> cityList = null;
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		hashMap.clear();
		provinceCity.clear();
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
		if (localName.equals("province")) {
			province=attributes.getValue("name");
			hashMapCity = new HashMap<String, List<String>>();
			cityList=new ArrayList<String>();
		}else if(localName.equals("city")){
		
			list = new ArrayList<String>();
			 city=attributes.getValue("name");
			 
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("province")) {
			// A repeated province name replaces the earlier entries in both maps.
			hashMap.put(province, hashMapCity);
			provinceCity.put(province, cityList);
		}else if(localName.equals("city")){
			
			// A repeated city name in one province replaces that city's districts here but appears
			// twice in cityList.
			hashMapCity.put(city, list);
			cityList.add(city);
			
		}else if(localName.equals("district")){
			list.add(buffer.toString().trim());
		}
		buffer.setLength(0);
	}
	
	public HashMap<String, HashMap<String, List<String>>> getData(){
		return hashMap;
	}

	public HashMap<String, List<String>> getCityData(){
		return provinceCity;
	}
	
	@Override
	public List getList() {
		return null;
	}

}
