/*
 * Turns a search-results XML page into SimpleProduct objects plus page-level strings, acting as a
 * SAX handler that the parser drives through startDocument, startElement, characters, endElement
 * and endDocument. Each startElement empties the shared buffer, characters appends text to it, and
 * endElement reads the trimmed text into a page field or, while a promotion is open, into the
 * current product. A promotion end appends that product to pros. startDocument clears pros, so
 * reusing the handler for another page drops the previous results unless they were merged
 * elsewhere through add.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.SimpleProduct;

/**
 * 用于解析搜索分页的xml
 */
public class XML2Search extends XML2Obj<SimpleProduct>
{

	/**
	 * Filled lazily by getWlist; each call refills the list with the split words.
	 */
	private List<String> arrList;
	/**
	 * Holds the comma-split hot keywords; getHotlist refills it on each call, in the same way
	 * getWlist refills arrList.
	 */
	private List<String> hotList;

	private SimpleProduct pro = null;
	private List<SimpleProduct> pros = new ArrayList<SimpleProduct>();
	public String result = "";
	public String total = "";
	public String keyword = "";
	public String citycode = "";
	public String wlist = "";
	public String hotKeys = "";
	public StringBuffer buffer = null;
	/**
	 * Parsed from the cuttotal element; it keeps its previous value when that text is not an
	 * integer.
	 */
	private int cuttotal = 0 ;

	public int getCuttotal() {
		return cuttotal;
	}

	public void setCuttotal(int cuttotal) {
		this.cuttotal = cuttotal;
	}

	/**
	 * One element's text may arrive in several chunks, so it is appended rather than assigned;
	 * buffer exists only between startDocument and endDocument.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		buffer.append(ch, start, length);
	}

	public void endDocument() throws SAXException
	{
		if (buffer != null)
		{
			buffer.setLength(0);
			buffer = null;
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		// Page-level names are matched first, so an element with one of these names sets the page
		// field even inside a promotion.
		if(localName.equals("cuttotal")){
			try {
				cuttotal = Integer.valueOf(buffer.toString().trim());
			} catch (Exception e) {
			}
			
		
		}else if(localName.equals("result")){
			result = buffer.toString().trim();
		}else if(localName.equals("hotkeys")){
			hotKeys = buffer.toString().trim();
		}else if(localName.equals("wlist")){
			wlist = buffer.toString().trim();
		}else if(localName.equals("total")){
			total = buffer.toString().trim();
		}else if(localName.equals("keyword")){
			keyword = buffer.toString().trim();
		} else if (localName.equals("citycode")){
			citycode = buffer.toString().trim();
		} else if (pro != null)
		{
			if (localName.equals("promotion"))
			{
				pros.add(pro);
				pro = null;
			} else if (localName.equals("id"))
			{
				pro.setPid(buffer.toString().trim());
			} else if (localName.equals("multipagetitle"))
			{
				pro.setTitle(buffer.toString().trim());
			} else if (localName.equals("price"))
			{
				pro.setPrice(buffer.toString().trim());
			} else if (localName.equals("priceoff"))
			{
				pro.setPriceOff(buffer.toString().trim());
			} else if (localName.equals("currentdealcount"))
			{
				pro.setCurrentDealCount(buffer.toString().trim());
			} else if (localName.equals("wsdimg"))
			{
				pro.setWsdImg(buffer.toString().trim());
			} else if (localName.equals("type2"))
			{
				pro.setType(buffer.toString().trim());
			} else if (localName.equals("starttime"))
			{
				pro.setStarttime(buffer.toString().trim());
			} else if (localName.equals("district"))
			{
				pro.setDistrict(buffer.toString().trim());
			} else if (localName.equals("flag"))
			{
				pro.setFlag(buffer.toString().trim());
			} else if (localName.equals("surl"))
			{
				pro.setSurl(buffer.toString().trim());
			} else if (localName.equals("durl"))
			{
				pro.setDurl(buffer.toString().trim());
			} else if (localName.equals("endtime"))
			{
				pro.setEndTime(buffer.toString().trim());
			} else if (localName.equals("sevenrefundallowed"))
			{
				pro.setSevenrefundallowed(buffer.toString().trim());
			} else if (localName.equals("expirerefundallowed"))
			{
				pro.setExpirerefundallowed(buffer.toString().trim());
			} 

		}
	}

	public void startDocument() throws SAXException
	{
		buffer = new StringBuffer();
		pros.clear();
		pro = null;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		// endElement leaves the buffer as it is, so clearing it here keeps one element's text from
		// carrying into the next.
		buffer.setLength(0);
		if (localName.equals("promotion"))
		{
			pro = null;
			pro = new SimpleProduct();
		}
	}

	@Override
	public List<SimpleProduct> getList()
	{
		return pros;
	}

	public int size()
	{
		return pros == null ? 0 : pros.size();
	}

	/**
	 * Appends another page's products after this page's, so 10 plus 10 gives 20; a null or empty
	 * page changes nothing, and duplicates are not filtered.
	 */
	public void add(XML2Search xml)
	{
		if (xml == null || xml.getList().size() == 0)
		{
			return;
		} else
		{
			this.pros.addAll(xml.getList());
		}
	}

	/**
	 * Returns null for an empty wlist; otherwise "a,b,c" yields [a, b, c] in the same list object
	 * on every call, so a caller holding an earlier result sees it overwritten.
	 */
	public List<String> getWlist()
	{
		if (!wlist.equals(""))
		{
			if (arrList == null)
			{
				arrList = new ArrayList<String>();
			}
			arrList.clear();
			// String.split drops trailing empty strings, so "a,b," gives two words, while ",a"
			// gives an empty first word.
			String[] strs = wlist.split(",");
			for (int i = 0; i < strs.length; i++)
			{
				arrList.add(strs[i]);
			}
			return arrList;
		}
		return null;
	}

	public List<String> getHotlist()
	{
		if (!hotKeys.equals(""))
		{
			if (hotList == null)
			{
				hotList = new ArrayList<String>();
			}
			hotList.clear();
			String[] strs = hotKeys.split(",");
			for (int i = 0; i < strs.length; i++)
			{
				hotList.add(strs[i]);
			}
			return hotList;
		}
		return null;
	}

}
