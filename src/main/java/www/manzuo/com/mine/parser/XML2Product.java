/*
 * Builds a list of Product objects from a promotion XML feed as a SAX content handler, and also
 * picks up page-level values such as version, cuttotal and the share and buy prefixes.
 * startElement creates a fresh object for each recognised opening tag inside an open promotion,
 * and creates nested lists and items only under their expected parent. characters collects text
 * into a shared buffer, and endElement copies that text into the innermost open object; on a
 * closing tag it attaches the finished object to its parent. The open objects live in fields that
 * act as a single context stack, so endElement tests them in a fixed order from the deepest, a
 * retailer branch, out to the promotion, and the same tag name, such as name or flag, lands on a
 * different object depending on which one is open. A parse must begin with startDocument, which
 * creates the buffer and empties the product list; finished promotions are appended to that list,
 * skipping ids already present unless duplicates are enabled.
 */
package www.manzuo.com.mine.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.mine.domain.Option;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.ProductExtra;
import www.manzuo.com.mine.domain.ProductExtraOption;
import www.manzuo.com.mine.domain.ProductProperty;
import www.manzuo.com.mine.domain.ProductRetailer;
import www.manzuo.com.mine.domain.ProductRetailerBranch;
import www.manzuo.com.mine.domain.ProductStock;

public class XML2Product  extends XML2Obj<Product> implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Text collected since the last start or end tag; it is created by startDocument and dropped
	 * by endDocument, so characters and the tag handlers need a parse in progress.
	 */
	private StringBuffer buffer = null;
	private int version = 0;
	private int cuttotal = 0;
	private int curPage = 0;
	private String sharePrefix = "";
	private String buyPrefix = "";
    /**
     * Finished promotions in the order their closing tags were seen; startDocument empties this
     * same list object rather than replacing it.
     */
    private List<Product> products = new ArrayList<Product>();
    /**
     * The promotion being built; it is non-null only between a promotion start tag and its end
     * tag, and all nested tags are ignored while it is null.
     */
    private Product product = null;
    /**
     * The subpromotion being built; while it is set, plain field tags and finished stock,
     * property, retailer and extra objects go to it instead of to product.
     */
    private Product subProduct = null;
    private List<Product> subProductList = null;
    /**
     * Nested-section state: at most one extra, retailer, property or stock section is open at
     * once, because opening any of them first calls resetOptions; the list and item fields under
     * each are created only while their parent is set.
     */
    private ProductExtra productExtra = null;
    private List<ProductExtraOption> listProductExtraOption = null;
    private ProductExtraOption productExtraOption = null;
    private ProductRetailer productRetailer = null;
    private List<ProductRetailerBranch> listProductRetailerBranch = null;
    private ProductRetailerBranch productRetailerBranch = null;
    private Option option = null;
    private List<Option> listOptions = null;
    private ProductProperty property = null;
    private ProductStock stock = null;
    
    /**
     * 获取 version.
     */
    public int getVersion() {
    	return version;
    }
    
    /**
     * 设置 version.
     * @param version
     */
    public void setVersion(int version) {
    	this.version = version;
    }
    
    /**
     * 获取 cuttotal.
     */
    public int getCuttotal() {
    	return cuttotal;
    }
    
    /**
     * 设置 cuttotal.
     * @param cuttotal
     */
    public void setCuttotal(int cuttotal) {
    	this.cuttotal = cuttotal;
    }

    /**
     * 获取 curPage.
     */
    public int getCurPage() {
    	return curPage;
    }
    
    /**
     * 设置 curPage.
     * @param curPage
     */
    public void setCurPage(int curPage) {
    	this.curPage = curPage;
    }
    
    /**
     * 获取 sharePrefix.
     */
    public String getSharePrefix() {
    	return sharePrefix;
    }

    /**
     * 获取 buyPrefix.
     */
    public String getBuyPrefix() {
    	return buyPrefix;
    }
    
    /**
     * 获取 promotion 数组.
     */
    public List<Product> getProducts() {
    	return this.products;
    }
    
    /**
     * 根据 id 从 promotion 数组找出 promotion 对象.
     * @param id
     */
    public Product getProduct(String id) {
    	// Linear search by id over the parsed promotions, returning the first match; endElement
    	// uses it to skip a promotion whose id is already stored.
    	for (int i = 0; i < products.size(); i ++) {
    		if (products.get(i).getId().equals(id))
    			return products.get(i);
    	}
    	return null;
    }
    
    /**
     * 根据 id 从 promotion 数组找出 promotion 对象的 index.
     * @param id
     */
    public int getProductIndex(String id) {
    	// Same search as getProduct, but yields the position, or -1 when no stored promotion has
    	// that id.
    	for (int i = 0; i < products.size(); i ++) {
    		if (products.get(i).getId().equals(id))
    			return i;
    	}
    	return -1;
    }

	@Override
	public List getList() {
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one text node across several calls, so the pieces are appended and only
		// read when the element ends.
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Page-level tags are tested before the product checks, so they are read wherever they
		// appear, even inside a promotion.
		if (localName.equals("version")) {
			try {
				// Text that is not an integer, such as an empty element, is ignored and the
				// previous value is kept; for example, cuttotal stays 0 after startDocument.
				version = Integer.valueOf(buffer.toString().trim());
			} catch (Exception e) {
			}
		} else if (localName.equals("cuttotal")) {
			try {
				cuttotal = Integer.valueOf(buffer.toString().trim());
			} catch (Exception e) {
			}
    	} else if (localName.equals("shareprefix")) {
    		sharePrefix = buffer.toString().trim();
    	} else if (localName.equals("buyprefix")) {
    		buyPrefix = buffer.toString().trim();
		} else if (product != null) {
			// The open objects are tested from the most deeply nested outward, and the first one
			// that is set claims the tag; so name sets a branch, an extra option, a subpromotion
			// or the promotion depending on which is innermost.
			if (productRetailerBranch != null) {
				if (localName.equals("name")) {
					productRetailerBranch.setName(buffer.toString().trim());
				} else if (localName.equals("siteurl")) {
					productRetailerBranch.setSiteUrl(buffer.toString().trim());
				} else if (localName.equals("tel")) {
					productRetailerBranch.setTel(buffer.toString().trim());
				} else if (localName.equals("address")) {
					productRetailerBranch.setAddress(buffer.toString().trim());
				} else if (localName.equals("latitude")) {
					productRetailerBranch.setLat(buffer.toString().trim());
				} else if (localName.equals("longitude")) {
					productRetailerBranch.setLon(buffer.toString().trim());
				} else if (localName.equals("branch")) {
					// A closed branch joins the branch list; clearing the field lets the next
					// branch tag start a new one and sends later tags to the enclosing checks.
					if (listProductRetailerBranch != null)
						listProductRetailerBranch.add(productRetailerBranch);
					productRetailerBranch = null;
				}
			} else if (listProductRetailerBranch != null) {
				// Between branches inside a branch list, only the list's own end tag has an
				// effect; other tags closing here are ignored.
				if (localName.equals("branchlist")) {
					if (productRetailer != null)
						productRetailer.setBranchList(listProductRetailerBranch);
					listProductRetailerBranch = null;
					productRetailerBranch = null;
				}
			} else if (productRetailer != null) {
				if (localName.equals("retailer")) {
					// The finished retailer belongs to the open subpromotion if there is one,
					// otherwise to the promotion; resetOptions then closes the retailer section.
					if (subProduct != null)
						subProduct.setProductRetailer(productRetailer);
					else
						product.setProductRetailer(productRetailer);
					resetOptions();
				}
			} else if (productExtraOption != null) {
				if (localName.equals("name")) {
					productExtraOption.setName(buffer.toString().trim());
				} else if (localName.equals("value")) {
					productExtraOption.setValue(buffer.toString().trim());
				} else if (localName.equals("limit")) {
					productExtraOption.setLimit(buffer.toString().trim());
				} else if (localName.equals("current")) {
					productExtraOption.setCurrent(buffer.toString().trim());
				} else if (localName.equals("option")) {
					if (listProductExtraOption != null)
						listProductExtraOption.add(productExtraOption);
					productExtraOption = null;
				}
			} else if (listProductExtraOption != null) {
				// The extra option list is handed to the extra object when list ends; the extra
				// itself is attached only when extradefault closes.
				if (localName.equals("list")) {
					if (productExtra != null) {
						productExtra.setOptionList(listProductExtraOption);
					}
					listProductExtraOption = null;
					productExtraOption = null;
				}
			} else if (productExtra != null) {
				if (localName.equals("extradefault")) {
					// The buffer is cleared at every tag boundary, so only text after
					// extradefault's last child is kept; for example, an extradefault holding a
					// list element followed by Note stores Note.
					productExtra.setText(buffer.toString().trim());
					if (subProduct != null)
						subProduct.setProductExtra(productExtra);
					else
						product.setProductExtra(productExtra);
					resetOptions();
				}
			} else if (option != null) {
				if (localName.equals("optionid")) {
					option.setOptionid(buffer.toString().trim());
				} else if (localName.equals("optionvalue")) {
					option.setOptionvalue(buffer.toString().trim());
				} else if (localName.equals("option")) {
					if (listOptions != null)
						listOptions.add(option);
					option = null;
				}
			} else if (listOptions != null) {
				if (localName.equals("options")) {
					if (property != null)
						property.setListOptions(listOptions);
					listOptions = null;
					option = null;
				}
			} else if (property != null) {
				if (localName.equals("attrid")) {
					property.setAttrid(buffer.toString().trim());
				} else if (localName.equals("showlabel")) {
					property.setShowlabel(buffer.toString().trim());
				} else if (localName.equals("property")) {
					// A property is attached only if it gathered at least one option; a property
					// without options is dropped, and resetOptions discards the field either way.
					if (property.getListOptions() != null && property.getListOptions().size() > 0) {
						Product pro = (subProduct != null) ? subProduct : product;
						if (pro != null) {
							// The property list on the target product is created on first use, and
							// each later property appends to it.
							if (pro.getListProperty() == null) {
								List<ProductProperty> listProperty = new ArrayList<ProductProperty>();
								pro.setListProperty(listProperty);
							}
							pro.getListProperty().add(property);
						}
					}
					resetOptions();
				}
			} else if (stock != null) {
				// stock is checked before subProduct and product, so a flag tag inside a stock
				// sets the stock's flag and not the promotion's.
				if (localName.equals("stockids")) {
					stock.setStockids(buffer.toString().trim());
				} else if (localName.equals("stockcount")) {
					stock.setStockcount(buffer.toString().trim());
				} else if (localName.equals("flag")) {
					stock.setFlag(buffer.toString().trim());
				} else if (localName.equals("expiretime")) {
					stock.setExpiretime(buffer.toString().trim());
				} else if (localName.equals("stock")) {
					// Each closed stock is attached, whatever fields it received, to the
					// subpromotion if one is open, else to the promotion.
					Product pro = (subProduct != null) ? subProduct : product;
					if (pro != null) {
						if (pro.getListStocks() == null) {
							List<ProductStock> listStock = new ArrayList<ProductStock>();
							pro.setListStocks(listStock);
						}
						pro.getListStocks().add(stock);
					}
					resetOptions();
				}
			} else if (subProduct != null) {
				// Field tags seen while a subpromotion is open go to it; this chain mirrors the
				// promotion's below, except that hassub and surl are not read here.
				if (localName.equals("id")) {
					subProduct.setId(buffer.toString().trim());
				} else if (localName.equals("name")) {
					subProduct.setName(buffer.toString().trim());
				} else if (localName.equals("multipagetitle")) {
					subProduct.setMultipagetitle(buffer.toString().trim());
				} else if (localName.equals("intro")) {
					subProduct.setIntro(buffer.toString().trim());
				} else if (localName.equals("price")) {
					// Prices pass through the app's removeTailZero before being stored, as they do
					// for the promotion.
					subProduct.setPrice(ManzuoApp.app.removeTailZero(buffer.toString().trim()));
				} else if (localName.equals("priceoff")) {
					subProduct.setPriceOff(ManzuoApp.app.removeTailZero(buffer.toString().trim()));
				} else if (localName.equals("currentdealcount")) {
					subProduct.setCurrentDealCount(buffer.toString().trim());
				} else if (localName.equals("dealsuccessnum")) {
					subProduct.setDealsuccessnum(buffer.toString().trim());
				} else if (localName.equals("allowsplit")) {
					subProduct.setAllowSplit(buffer.toString().trim());
				} else if (localName.equals("sevenrefundallowed")) {
					subProduct.setSevenrefundallowed(buffer.toString().trim());
				} else if (localName.equals("expirerefundallowed")) {
					subProduct.setExpirerefundallowed(buffer.toString().trim());
				} else if (localName.equals("perdeallimit")) {
					subProduct.setPerDealLimit(buffer.toString().trim());
				} else if (localName.equals("lowerlimit")) {
					subProduct.setLowerLimit(buffer.toString().trim());
				} else if (localName.equals("endtime")) {
					subProduct.setEndTime(buffer.toString().trim());
				} else if (localName.equals("fineprint")) {
					subProduct.setFinePrint(buffer.toString().trim());
				} else if (localName.equals("highlights")) {
					subProduct.setHighlights(buffer.toString().trim());
				} else if (localName.equals("sideimg")) {
					subProduct.setSideImg(buffer.toString().trim());
				} else if (localName.equals("smallimg")) {
					subProduct.setSmallImg(buffer.toString().trim());
				} else if (localName.equals("wsdimg")) {
					subProduct.setWsdImg(buffer.toString().trim());
				} else if (localName.equals("wsmimg")) {
					subProduct.setWsmimg(buffer.toString().trim());
				} else if (localName.equals("wmnimg")) {
					subProduct.setWmnimg(buffer.toString().trim());
				} else if (localName.equals("wcmimg")) {
					subProduct.setWcmimg(buffer.toString().trim());
				} else if (localName.equals("needdelivery")) {
					subProduct.setNeedDelivery(buffer.toString().trim());
				} else if (localName.equals("extracharge")) {
					subProduct.setExtraCharge(buffer.toString().trim());
				} else if (localName.equals("extrachargelabel")) {
					subProduct.setExtraChargeLabel(buffer.toString().trim());
				} else if (localName.equals("dealendtime")) {
					subProduct.setDealEndTime(buffer.toString().trim());
				} else if (localName.equals("extralabel")) {
					subProduct.setExtraLabel(buffer.toString().trim());
				} else if (localName.equals("flag")) {
					subProduct.setFlag(buffer.toString().trim());
				} else if (localName.equals("descurl")) {
					subProduct.setDescUrl(buffer.toString().trim());
				} else if (localName.equals("promotionurl")) {
					subProduct.setPromotionUrl(buffer.toString().trim());
				} else if (localName.equals("type2")) {
					subProduct.setType(buffer.toString().trim());
				} else if (localName.equals("extrafreecount")) {
					subProduct.setExtraFreeCount(buffer.toString().trim());
				} else if (localName.equals("isvirtualidcode")) {
					subProduct.setIsVirtualidCode(buffer.toString().trim());
				} else if (localName.equals("displayshortname")) {
					subProduct.setDisplayshortname(buffer.toString().trim());
				} else if (localName.equals("closetime")) {
					subProduct.setCloseTime(buffer.toString().trim());
				} else if (localName.equals("sktime")) {
					subProduct.setSkTime(buffer.toString().trim());
				} else if (localName.equals("skprefix")) {
					subProduct.setSkPrefix(buffer.toString().trim());
				} else if (localName.equals("mflag")) {
					subProduct.setMFlag(buffer.toString().trim());
				} else if (localName.equals("starttime")) {
					subProduct.setStartTime(buffer.toString().trim());
				} else if (localName.equals("district")) {
					subProduct.setDistrict(buffer.toString().trim());
				} else if (localName.equals("restrictlevel")) {
					subProduct.setRestrictlevel(buffer.toString().trim());
				}
				// This check is separate from the field chain above; a closed subpromotion is
				// added to the sublist if one is open, and the field is cleared so tags return to
				// the promotion.
				if (localName.equals("subpromotion")) {
					if (subProductList != null)
						subProductList.add(subProduct);
					subProduct = null;
				}
			} else if (subProductList != null) {
				// Closing sublist stores the collected subpromotions on the promotion; a
				// subpromotion outside any sublist is dropped because subProductList is null when
				// it closes.
				if (localName.equals("sublist")) {
					product.setSubProductList(subProductList);
					subProductList = null;
					subProduct = null;
				}
			} else if (localName.equals("promotion")) {
				// The promotion is finished: checkSubProductProperty runs first, then the
				// promotion is stored; for example, two promotions with id 7 give one entry by
				// default and two when enableReduplicate is true.
				product.checkSubProductProperty();
				if (enableReduplicate)
					products.add(product);
				else if (getProduct(product.getId()) == null)
					products.add(product);
				// All context is cleared, so tags between promotions are ignored until the next
				// promotion starts.
				product = null;
				subProduct = null;
				subProductList = null;
				resetOptions();
			} else if (localName.equals("id")) {
				// The remaining tags are plain promotion fields, reached only when no nested
				// object or subpromotion is open.
				product.setId(buffer.toString().trim());
			} else if (localName.equals("name")) {
				product.setName(buffer.toString().trim());
			} else if (localName.equals("multipagetitle")) {
				product.setMultipagetitle(buffer.toString().trim());
			} else if (localName.equals("intro")) {
				product.setIntro(buffer.toString().trim());
			} else if (localName.equals("price")) {
				product.setPrice(ManzuoApp.app.removeTailZero(buffer.toString().trim()));
			} else if (localName.equals("priceoff")) {
				product.setPriceOff(ManzuoApp.app.removeTailZero(buffer.toString().trim()));
			} else if (localName.equals("currentdealcount")) {
				product.setCurrentDealCount(buffer.toString().trim());
			} else if (localName.equals("dealsuccessnum")) {
				product.setDealsuccessnum(buffer.toString().trim());
			} else if (localName.equals("allowsplit")) {
				product.setAllowSplit(buffer.toString().trim());
			} else if (localName.equals("sevenrefundallowed")) {
				product.setSevenrefundallowed(buffer.toString().trim());
			} else if (localName.equals("expirerefundallowed")) {
				product.setExpirerefundallowed(buffer.toString().trim());
			} else if (localName.equals("perdeallimit")) {
				product.setPerDealLimit(buffer.toString().trim());
			} else if (localName.equals("lowerlimit")) {
				product.setLowerLimit(buffer.toString().trim());
			} else if (localName.equals("endtime")) {
				product.setEndTime(buffer.toString().trim());
			} else if (localName.equals("fineprint")) {
				product.setFinePrint(buffer.toString().trim());
			} else if (localName.equals("highlights")) {
				product.setHighlights(buffer.toString().trim());
			} else if (localName.equals("sideimg")) {
				product.setSideImg(buffer.toString().trim());
			} else if (localName.equals("smallimg")) {
				product.setSmallImg(buffer.toString().trim());
			} else if (localName.equals("wsdimg")) {
				product.setWsdImg(buffer.toString().trim());
			} else if (localName.equals("wsmimg")) {
				product.setWsmimg(buffer.toString().trim());
			} else if (localName.equals("wmnimg")) {
				product.setWmnimg(buffer.toString().trim());
			} else if (localName.equals("wcmimg")) {
				product.setWcmimg(buffer.toString().trim());
			} else if (localName.equals("needdelivery")) {
				product.setNeedDelivery(buffer.toString().trim());
			} else if (localName.equals("extracharge")) {
				product.setExtraCharge(buffer.toString().trim());
			} else if (localName.equals("extrachargelabel")) {
				product.setExtraChargeLabel(buffer.toString().trim());
			} else if (localName.equals("dealendtime")) {
				product.setDealEndTime(buffer.toString().trim());
			} else if (localName.equals("extralabel")) {
				product.setExtraLabel(buffer.toString().trim());
			} else if (localName.equals("flag")) {
				product.setFlag(buffer.toString().trim());
			} else if (localName.equals("descurl")) {
				product.setDescUrl(buffer.toString().trim());
			} else if (localName.equals("promotionurl")) {
				product.setPromotionUrl(buffer.toString().trim());
			} else if (localName.equals("type2")) {
				product.setType(buffer.toString().trim());
			} else if (localName.equals("extrafreecount")) {
				product.setExtraFreeCount(buffer.toString().trim());
			} else if (localName.equals("isvirtualidcode")) {
				product.setIsVirtualidCode(buffer.toString().trim());
			} else if (localName.equals("displayshortname")) {
				product.setDisplayshortname(buffer.toString().trim());
			} else if (localName.equals("closetime")) {
				product.setCloseTime(buffer.toString().trim());
			} else if (localName.equals("sktime")) {
				product.setSkTime(buffer.toString().trim());
			} else if (localName.equals("skprefix")) {
				product.setSkPrefix(buffer.toString().trim());
			} else if (localName.equals("mflag")) {
				product.setMFlag(buffer.toString().trim());
			} else if (localName.equals("starttime")) {
				product.setStartTime(buffer.toString().trim());
			} else if (localName.equals("hassub")) {
				product.setHassub(buffer.toString().trim());
			} else if (localName.equals("district")) {
				product.setDistrict(buffer.toString().trim());
			} else if (localName.equals("restrictlevel")) {
				product.setRestrictlevel(buffer.toString().trim());
			} else if (localName.equals("surl")) {
				product.setSurl(buffer.toString().trim());
			}
		}
        // clear buffer
        buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		// Must run before any other callback because it creates the buffer; it also zeroes the
		// page-level values and empties the product list, including a list passed to setProducts.
		buffer = new StringBuffer();
		version = 0;
		cuttotal = 0;
		curPage = 0;
		sharePrefix = "";
		buyPrefix = "";
		products.clear();
        reset();
	}

	@Override
	public void endDocument() throws SAXException {
		// Drops the buffer and any half-built objects, while the parsed products stay available.
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
		reset();
		if (getSize() == 0)
			;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Because the buffer is cleared here, a parent's text is lost once a child starts, and
		// only the text after a element's last child reaches endElement.
		buffer.setLength(0);
		if (localName.equals("promotion")) {
        	// A new promotion discards any unfinished one and all nested state, so an unclosed
        	// promotion is never stored.
        	reset();
        	product = new Product();
		} else if (product != null) {
			if (localName.equals("sublist")) {
				subProductList = new ArrayList<Product>();
			} else if (localName.equals("stock")) {
				// Opening a stock, property, retailer or extra section first closes any other open
				// section, dropping it unattached.
				resetOptions();
				stock = new ProductStock();
			} else if (localName.equals("property")) {
				resetOptions();
				property = new ProductProperty();
			} else if (localName.equals("retailer")) {
				resetOptions();
				productRetailer = new ProductRetailer();
			} else if (localName.equals("branchlist")) {
				// Lists and items are created only under their expected parent; for example, a
				// branch tag outside a branchlist creates nothing, and its tags fall through to
				// the outer checks in endElement.
				if (productRetailer != null)
					listProductRetailerBranch = new ArrayList<ProductRetailerBranch>();
			} else if (localName.equals("branch")) {
				if (listProductRetailerBranch != null)
					productRetailerBranch = new ProductRetailerBranch();
			} else if (localName.equals("extradefault")) {
				resetOptions();
				productExtra = new ProductExtra();
			} else if (localName.equals("list")) {
				if (productExtra != null)
					listProductExtraOption = new ArrayList<ProductExtraOption>();
			} else if (localName.equals("options")) {
				if (property != null)
					listOptions = new ArrayList<Option>();
			} else if (localName.equals("option")) {
				// option has two meanings: it becomes an extra option while an extra option list
				// is open, otherwise a property option if an options list is open, and nothing
				// otherwise.
				if (listProductExtraOption != null) {
					productExtraOption = new ProductExtraOption();
				} else {
					if (listOptions != null)
						option = new Option();
				}
			} else if (localName.equals("subpromotion")) {
				// A new subpromotion replaces any unfinished one, which is then dropped.
				subProduct = new Product();
			}
		}
	}
	
	/**
	 * Counts stored promotions whose type equals the argument, and null counts every promotion;
	 * for example, types "1", "2", "1" give 2 for "1" and 3 for null.
	 */
	public int getTypeCount(String type) {
		int count = 0;
		for (int i = 0; i < products.size(); i ++) {
    		if (type == null || type.equals(products.get(i).getType()))
    			count ++;
    	}
		return count;
	}
	
	public int getSize() {
		// Guards against a null list set through setProducts.
		return (products == null) ? 0 : products.size();
	}
	
	/**
	 * Clears the promotion and subpromotion context as well as every nested section.
	 */
	private void reset() {
        product = null;
        subProduct = null;
        subProductList = null;
        resetOptions();
	}
	
	/**
	 * Closes every nested section while keeping the current promotion and subpromotion.
	 */
	private void resetOptions() {
		productExtra = null;
        listProductExtraOption = null;
        productExtraOption = null;
        productRetailer = null;
        listProductRetailerBranch = null;
        productRetailerBranch = null;
        option = null;
        listOptions = null;
        property = null;
        stock = null;
	}
	
	/**
	 * Copies the page-level values and appends the other parser's products rather than replacing
	 * this list, without the duplicate-id check; the buffer reference and the Product objects are
	 * shared, not copied.
	 */
	public void copyFromXML2Product(XML2Product xml2Product) {
		if (xml2Product != null) {
			buffer = xml2Product.buffer;
			version = xml2Product.version;
			cuttotal = xml2Product.cuttotal;
			curPage = xml2Product.curPage;
			sharePrefix = xml2Product.sharePrefix;
			buyPrefix = xml2Product.buyPrefix;
			products.addAll(xml2Product.products);
		}
	}
	
	/**
	 * When true, promotions whose id is already stored are still added; it is read only at each
	 * promotion's end, so it must be set before parsing.
	 */
	private boolean enableReduplicate = false;
	public boolean getEnableReduplicate() { return enableReduplicate; }
	public void setEnableReduplicate(boolean enableReduplicate) { this.enableReduplicate = enableReduplicate; }
	/**
	 * Replaces the list reference; the next startDocument clears this list, and parsing then fills
	 * it.
	 */
	public void setProducts(List<Product> products) { this.products = products; }
}
