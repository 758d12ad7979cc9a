/*
 * Parses account bindings into one BindInfo per bind element, taking puid and usersrc from element
 * text and the token fields from the JSON in the content element. startDocument empties bindList,
 * so getData returns only the latest document's bindings, as the same live list.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.BindInfo;

public class XMLGetbind extends XML2Obj{

	private List<BindInfo> bindList = new ArrayList<BindInfo>();
	private BindInfo bindInfo = null;
	private StringBuffer buffer = null;
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}
	
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		bindList.clear();
		bindInfo = null;
	}
	
	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
	}
	
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.equals("bind")){
			// bindInfo stays current after its end tag, so child elements after a closed bind
			// update the last added entry until another bind starts.
			bindList.add(bindInfo);
		}else if(localName.equals("puid")){
			bindInfo.setPuid(buffer.toString().trim());
		}else if(localName.equals("usersrc")){
			bindInfo.setUsersrc(buffer.toString().trim());
		}else if(localName.equals("content")){
			try {
				// content 为包含 oauth_token、oauth_token_secret、oauth_expires_in 的 JSON
				JSONObject reponse = new JSONObject(buffer.toString().trim());
				// getString throws JSONException on a missing key, so fields read before it are
				// kept and the rest stay unset.
				bindInfo.setAuthToken(reponse.getString("oauth_token"));
				bindInfo.setAuthTokenSecret(reponse.getString("oauth_token_secret"));
				bindInfo.setExpires_in(reponse.getString("oauth_expires_in"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		buffer.setLength(0);
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("bind")) {
			bindInfo = new BindInfo();
		}
	}

	public List<BindInfo> getData(){
		return bindList;
	}
	
	@Override
	public List getList() {
		return null;
	}

}
