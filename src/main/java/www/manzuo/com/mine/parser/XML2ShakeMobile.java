/*
 * Reads a shake result XML into one ShakeResuteInfo, which startDocument creates fresh, and also
 * copies the result code and the rdesc text into public string fields. The buffer is cleared both
 * when an element starts and after it ends, so each element reads only its own text.
 */
package www.manzuo.com.mine.parser;

import java.io.Serializable;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.ShakeResuteInfo;

/**
 * 用于解析摇一摇结果的xml
 */
public class XML2ShakeMobile extends XML2Obj implements Serializable
{

	private StringBuffer buffer = null;
	public String result = "";
	public String resultContent = "";
	private ShakeResuteInfo shakeResuteInfo ;

	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		if (localName.equals("result"))
		{
			result = buffer.toString().trim();
		}else if(localName.equals("ssult")){
			shakeResuteInfo.setSsult(buffer.toString().trim());
		}else if(localName.equals("img")){
			shakeResuteInfo.setImg(buffer.toString().trim());
		}else if(localName.equals("hurl")){
			shakeResuteInfo.setHurl(buffer.toString().trim());
		}else if(localName.equals("trickurl")){
			shakeResuteInfo.setTrickurl(buffer.toString().trim());
		}else if(localName.equals("couponcode")){
			shakeResuteInfo.setCouponcode(buffer.toString().trim());
		}else if(localName.equals("note")){
			shakeResuteInfo.setNote(buffer.toString().trim());
		}else if(localName.equals("rdesc")){
			// rdesc is stored both in the info object and in resultContent, so either can be read
			// after parsing.
			shakeResuteInfo.setRdsc(buffer.toString().trim());
			resultContent = buffer.toString().trim();
		}

		buffer.setLength(0);
	}

	public void startDocument() throws SAXException
	{
		buffer = new StringBuffer();
		shakeResuteInfo = new ShakeResuteInfo();
	}

	public void endDocument() throws SAXException
	{
		if (buffer != null)
		{
			buffer.setLength(0);
			buffer = null;
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		buffer.setLength(0);
	}

	/**
	 * Null until a parse has started; each new parse replaces the object instead of updating it.
	 */
	public ShakeResuteInfo getShakeResuteInfo(){
		return shakeResuteInfo;
	}
	/**
	 * Returns null; the parsed data is reachable only through getShakeResuteInfo and the public
	 * fields.
	 */
	@Override
	public List getList()
	{
		return null;
	}

}
