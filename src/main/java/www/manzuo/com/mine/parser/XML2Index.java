/*
 * Parses a page of SimpleProduct promotions from SAX events, together with page-wide values: a
 * total count and two URL prefixes, which are also copied into ManzuoApp.app. Inside a promotion,
 * a retailer or branch tag opens a Retailer that is attached to the product when its longitude
 * closes. startDocument resets all state and creates the buffer, and endDocument clears the open
 * holders. copyFromXML2Product merges another parser's results into this one and removes duplicate
 * pids, keeping the first product seen for each pid.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.mine.domain.SimpleProduct;
import www.manzuo.com.mine.utils.Logger;

public class XML2Index extends XML2Obj<SimpleProduct>{

	private StringBuffer buffer = null;
	
	/**
	 * Filled from the cuttotal element. It stays 0 when the element is absent or not a number.
	 */
	private int cuttotal = 0;

	
	//当前页数
	private int curPage = 0;
	private String sharePrefix = "";
	private String buyPrefix = "";
	
	private SimpleProduct.Retailer retailer = null;
	/**
	 * Set once a retailer or branch opens within the current promotion. It stops later id tags
	 * from overwriting the product pid.
	 */
	private boolean isRetailerNote = false;
	
	private List<SimpleProduct> products = new ArrayList<SimpleProduct>();

	private SimpleProduct product = null;
	
	public XML2Index() {

	}
	
	public int getCuttotal() {
		return cuttotal;
	}

	public void setCuttotal(int cuttotal) {
		this.cuttotal = cuttotal;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}

	public String getSharePrefix() {
		return sharePrefix;
	}

	public String getBuyPrefix() {
		return buyPrefix;
	}

	public List<SimpleProduct> getProducts() {
		return products;
	}

	//唯一主键
	public SimpleProduct getProduct(String id) {
		// Linear scan that returns the first product with a matching pid, or null when there is
		// none.
		for (int i = 0; i < products.size(); i++) {
			if (products.get(i).getPid().equals(id)) {
				return products.get(i);
			}
		}
		return null;
	}
	
	//唯一主键
	public int getProductIndex(String id) {
		for (int i = 0; i < products.size(); i++) {
			if (products.get(i).getPid().equals(id)) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("cuttotal")) {
			try {
				// Non-numeric text is swallowed by the catch below, so cuttotal keeps its previous
				// value.
				cuttotal = Integer.valueOf(buffer.toString().trim());
				Logger.d("cuttotal", String.valueOf(cuttotal) + "+++++++++++++");
			} catch (Exception e) {
				
			}
		} else if (localName.equals("shareprefix")) {
			sharePrefix = buffer.toString().trim();
			// The prefix is also published into the app-wide field, where other code reads it.
			ManzuoApp.app.sharePrefix = sharePrefix;
		} else if (localName.equals("buyprefix")) {
			buyPrefix = buffer.toString().trim();
			ManzuoApp.app.buyPrefix = buyPrefix;
		} else if (product != null) {
			if (localName.equals("promotion")) {
				products.add(product);
				product = null;
			} else {
				// Only id tags that close before the first retailer or branch set the pid. For
				// example, in <promotion><id>7</id><retailer><id>3</id>…, the pid stays 7.
				if (!isRetailerNote && localName.equals("id")) {
					product.setPid(buffer.toString().trim());
				} else if (localName.equals("multipagetitle")) {
					product.setTitle(buffer.toString().trim());
				} else if (localName.equals("price")) {
					product.setPrice(buffer.toString().trim());
				} else if (localName.equals("priceoff")) {
					product.setPriceOff(buffer.toString().trim());
				} else if (localName.equals("currentdealcount")) {
					product.setCurrentDealCount(buffer.toString().trim());
				} else if (localName.equals("wsdimg")) {
					product.setWsdImg(buffer.toString().trim());
				} else if (localName.equals("type2")) {
					product.setType(buffer.toString().trim());
				} else if (localName.equals("starttime")) {
					product.setStarttime(buffer.toString().trim());
				} else if (localName.equals("district")) {
					product.setDistrict(buffer.toString().trim());
				} else if (localName.equals("flag")) {
					product.setFlag(buffer.toString().trim());
				} else if (localName.equals("surl")) {
					product.setSurl(buffer.toString().trim());
				} else if (localName.equals("durl")) {
					product.setDurl(buffer.toString().trim());
				}
				
				//商家
				else if (localName.equals("latitude")) {
					// latitude must close before longitude within the same retailer, because
					// closing longitude is what attaches the retailer to the product.
					retailer.latitude = buffer.toString().trim();
				} else if (localName.equals("longitude")) {
					retailer.longitude = buffer.toString().trim();
					// If a retailer has no longitude tag, it is never added to the product.
					product.getRetailers().add(retailer);
				} else if (localName.equals("endtime")) {
					product.setEndTime(buffer.toString().trim());
				}
				//商家结束
				else if(localName.equals("sevenrefundallowed")){
					product.setSevenrefundallowed(buffer.toString().trim());
				}else if(localName.equals("expirerefundallowed")){
					product.setExpirerefundallowed(buffer.toString().trim());
				}
			}
		}
		buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		cuttotal = 0;
		curPage = 0;
		sharePrefix = "";
		buyPrefix = "";
		products.clear();
		// Clears any product or retailer left over from an earlier parse.
		reset();
	}
	@Override
	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
		// A promotion still open at the end of the document is discarded, because it is only added
		// when its closing tag is seen.
		reset();
		if (this.getSize() == 0) {
			
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("promotion")) {
			// Each promotion starts with the retailer flag cleared, so its first id tag is read as
			// the pid again.
			reset();
			product = new SimpleProduct();
		}
		
		//商家开启标志
		if (localName.equals("retailer")) {
			isRetailerNote = true;
			// retailer and branch are handled the same way; either one opens a fresh Retailer.
			retailer = new SimpleProduct.Retailer();
		}
		
		if (localName.equals("branch")) {
			isRetailerNote = true;
			retailer = new SimpleProduct.Retailer();
		}
	}

	public int getTypeCount(String type) {
		int count = 0;
		for (int i = 0; i < products.size(); i++) {
			// A null type counts every product. For example, with types [a, b, a],
			// getTypeCount("a") returns 2 and getTypeCount(null) returns 3.
			if (type == null || type.equals(products.get(i).getType())) {
				count++;
			}
		}
		return count;
	}
	
	public int getSize() {
		return products == null ? 0 : products.size();
	}
	
	private boolean enableReduplicate = false;
	
	private void reset() {
		product = null;
		retailer = null;
		isRetailerNote = false;
	}
	
	public void copyFromXML2Product(XML2Index xml2Index) {
		if (xml2Index == null) {
			return;
		}
		buffer = xml2Index.buffer;
		
		cuttotal = xml2Index.cuttotal;

		
		//当前页数
		curPage = xml2Index.curPage;
		
		// The app-wide prefixes are overwritten only when they are null or empty, so a value
		// already set is kept.
		if (ManzuoApp.app.sharePrefix == null || "".equals(ManzuoApp.app.sharePrefix)) {
			ManzuoApp.app.sharePrefix = xml2Index.sharePrefix;

		}
		if (ManzuoApp.app.buyPrefix == null || "".equals(ManzuoApp.app.buyPrefix)) {
			ManzuoApp.app.buyPrefix = xml2Index.buyPrefix;

		}
		
		// Incoming products are appended after the existing ones, so an existing product wins over
		// an incoming product with the same pid.
		products.addAll(xml2Index.products);
		
		//以下考虑pid重复的情况
		LinkedHashMap<String,SimpleProduct> prosMap = new LinkedHashMap<String,SimpleProduct>();
		// The LinkedHashMap keeps insertion order and ignores later keys that are already present.
		// For example, [A,B] plus [B',C] gives [A,B,C].
		for (SimpleProduct simpleProduct : products) {
			if (!prosMap.containsKey(simpleProduct.getPid())) {
				prosMap.put(simpleProduct.getPid(), simpleProduct);
			}
		}
		// The same list object is refilled rather than replaced, so references obtained through
		// getProducts see the merged result.
		products.clear();
		
		Iterator<Map.Entry<String,SimpleProduct>> it = prosMap.entrySet().iterator();
		while (it.hasNext()) {
			products.add(it.next().getValue());
		}

	}

	public boolean getEnableReduplicate() {
		return enableReduplicate;
	}

	public void setEnableReduplicate(boolean enableReduplicate) {
		this.enableReduplicate = enableReduplicate;
	}

	public void setProducts(List<SimpleProduct> products) {
		// The list passed in becomes the parser's own, and the next startDocument clears it.
		this.products = products;
	}
	
	@Override
	public List<SimpleProduct> getList() {
		return getProducts();
	}
}
