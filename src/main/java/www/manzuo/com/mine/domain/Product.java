/*
 * Models one group-buying deal as mostly string fields set from outside, and derives values from
 * them on demand. Numeric strings such as price, priceOff, type, extraCharge, extraFreeCount,
 * dealsuccessnum and currentDealCount are parsed inside try blocks, and a failed parse yields a
 * fixed fallback (0, "0", 0.0 or true) instead of an exception. A deal can hold nested
 * sub-products, stock entries looked up by id, and selectable properties whose current option
 * indexes build getPropertyString. Some helpers call static or instance methods on ManzuoApp.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import www.manzuo.com.ManzuoApp;

public class Product implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id = ""; // 团购ID
	private String name = ""; // 团购短标题
	private String intro = ""; // 团购长标题
	private String multipagetitle = "";// 详情页面title

	private String price = ""; // 原价
	private String priceOff = ""; // 团价

	private String currentDealCount = ""; // 当前已销售数目
	private String allowSplit = ""; // 是否允许自动拆单
	private String perDealLimit = ""; // 单次购买限制
	private String lowerLimit = ""; // 团购底限
	private String endTime = ""; // 团购结束时间		
	private String finePrint = ""; // 团购安心购小字(注意事项)
	private String highlights = ""; // 团的核心优势
	private String sideImg = "";// 侧面图片
	private String smallImg = "";// 小图片
	private String wsdImg = "";// wsd宽高的图片
	private String wsmimg = "";// wsm宽高的图片
	private String wmnimg = "";// wmn宽高的图片
	private String wcmimg = "";// wcm宽高的图片

	/**
	 * getPostPrice adds a delivery charge only when this is exactly "1".
	 */
	private String needDelivery = ""; // 是否需要配送
	private String extraCharge = ""; // 额外配送费用
	private String dealEndTime = ""; // 团购结束时间
	private String extraLabel = "";
	private String flag = ""; // 是否抢完了
	private String descUrl = ""; // 安心购详细说明
	private String promotionUrl = "";// 团购推广页url
	private String type = ""; // 团购类型
	private String extraFreeCount = "";//配送费免费额度
	private String extraChargeLabel = ""; // 额外配送费用显示标签
    /**
     * isActive compares this with currentDealCount; values of 1 or less impose no minimum.
     */
    private String dealsuccessnum="";//计量型多人团购需要的人数
    private String sevenrefundallowed="";//是否支持7天退货
    private String expirerefundallowed="";//是否支持过期退
    private String isVirtualidCode = "";//是否虚拟商品，1是，0非
    /**
     * checkSubProductProperty runs only when this is exactly "0".
     */
    private String hassub="";//是否多件团
    private String closetime="";//关闭时间
    private String displayshortname = "";// 短标题
    
	private String skTime = "";// 秒杀时间(时，分)
	private String skPrefix = "";// 提示
	private String mFlag = "";// 是否手机商品
	private String startTime = "";// 开始时间
	/**
	 * setSkTime keeps this in step with skTime, but a later setIsSk call can overwrite it.
	 */
	private boolean isSk = false; // 是否秒杀
	
	private String district = "";
	private String restrictlevel = "";// 多少级会员可购买
	
	private ProductExtra productExtra = null;
	private ProductRetailer productRetailer = null; // 店铺信息

	/**
	 * checkSubProductProperty fills missing text and images in these nested products from this
	 * parent.
	 */
	private List<Product> subProductList = null; // 子产品列表
	
	/**
	 * Each property's current option index picks the option that getPropertyString reports;
	 * resetPropertyIndex sets every index back to 0.
	 */
	private List<ProductProperty> listProperty = null;	// 属性列表
	private List<ProductStock> listStocks = null;	// 库存信息
	/**
	 * getBranchAddressList builds this cache once; null means it has not been built yet.
	 */
	private ArrayList<ProductRetailerBranch> listRetailer = null; // 有坐标的分店列表
	
	private String surl = "";
	

	public String getDisplayshortname() {
		return displayshortname;
	}

	public String getExpirerefundallowed() {
		return expirerefundallowed;
	}

	public void setExpirerefundallowed(String expirerefundallowed) {
		this.expirerefundallowed = expirerefundallowed;
	}

	public String getSurl() {
		return surl;
	}

	public void setSurl(String surl) {
		this.surl = surl;
	}

	public void setDisplayshortname(String displayshortname) {
		this.displayshortname = displayshortname;
	}

	public List<Product> getSubProductList() {
		return subProductList;
	}

	public String getWcmimg() {
		return wcmimg;
	}

	public void setWcmimg(String wcmimg) {
		this.wcmimg = wcmimg;
	}

	public String getWsdImg() {
		return wsdImg;
	}

	public void setWsdImg(String wsdImg) {
		this.wsdImg = wsdImg;
	}

	public String getWsmimg() {
		return wsmimg;
	}

	public void setWsmimg(String wsmimg) {
		this.wsmimg = wsmimg;
	}

	public String getWmnimg() {
		return wmnimg;
	}

	public void setWmnimg(String wmnimg) {
		this.wmnimg = wmnimg;
	}

	public void setSubProductList(List<Product> subProductList) {
		this.subProductList = subProductList;
	}

	public String getHassub() {
		return hassub;
	}

	public void setHassub(String hassub) {
		this.hassub = hassub;
	}

	public String getCloseTime() {
		return closetime;
	}

	public void setCloseTime(String closeTime) {
		this.closetime = closeTime;
	}
	
	
	public String getIsVirtualidCode() {
		return isVirtualidCode;
	}

	public void setIsVirtualidCode(String isVirtualidCode) {
		this.isVirtualidCode = isVirtualidCode;
	}

	public String getExtraChargeLabel() {
		return extraChargeLabel;
	}

	public void setExtraChargeLabel(String extraChargeLabel) {
		this.extraChargeLabel = extraChargeLabel;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIntro() {
		return intro;
	}

	public String getMultipagetitle() {
		return multipagetitle;
	}

	public void setMultipagetitle(String multipagetitle) {
		this.multipagetitle = multipagetitle;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getCurrentDealCount() {
		return currentDealCount;
	}

	public void setCurrentDealCount(String currentDealCount) {
		this.currentDealCount = currentDealCount;
	}

	public String getAllowSplit() {
		return allowSplit;
	}

	public void setAllowSplit(String allowSplit) {
		this.allowSplit = allowSplit;
	}

	public String getPerDealLimit() {
		return perDealLimit;
	}

	public void setPerDealLimit(String perDealLimit) {
		this.perDealLimit = perDealLimit;
	}

	public String getLowerLimit() {
		return lowerLimit;
	}

	public void setLowerLimit(String lowerLimit) {
		this.lowerLimit = lowerLimit;
	}

	public String getPriceOff() {
		return priceOff;
	}

	public void setPriceOff(String priceOff) {
		this.priceOff = priceOff;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getFinePrint() {
		return finePrint;
	}

	public void setFinePrint(String finePrint) {
		this.finePrint = finePrint;
	}

	public String getHighlights() {
		return highlights;
	}

	public void setHighlights(String highlights) {
		this.highlights = highlights;
	}

	public String getSideImg() {
		return sideImg;
	}

	public void setSideImg(String sideImg) {
		this.sideImg = sideImg;
	}

	public String getSmallImg() {
		return smallImg;
	}

	public void setSmallImg(String smallImg) {
		this.smallImg = smallImg;
	}

	public String getNeedDelivery() {
		return needDelivery;
	}

	public void setNeedDelivery(String needDelivery) {
		this.needDelivery = needDelivery;
	}

	public String getExtraCharge() {
		return extraCharge;
	}

	public void setExtraCharge(String extraCharge) {
		this.extraCharge = extraCharge;
	}

	public String getDealEndTime() {
		return dealEndTime;
	}
	

	public String getSevenrefundallowed() {
		return sevenrefundallowed;
	}

	public void setSevenrefundallowed(String sevenrefundallowed) {
		this.sevenrefundallowed = sevenrefundallowed;
	}

	public void setDealEndTime(String dealEndTime) {
		this.dealEndTime = dealEndTime;
	}

	public String getExtraLabel() {
		return extraLabel;
	}

	public void setExtraLabel(String extraLabel) {
		this.extraLabel = extraLabel;
	}

	public ProductExtra getProductExtra() {
		return productExtra;
	}

	public void setProductExtra(ProductExtra productExtra) {
		this.productExtra = productExtra;
	}

	public ProductRetailer getProductRetailer() {
		return productRetailer;
	}

	public void setProductRetailer(ProductRetailer productRetailer) {
		this.productRetailer = productRetailer;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getDescUrl() {
		return descUrl;
	}

	public void setDescUrl(String descUrl) {
		this.descUrl = descUrl;
	}

	public String getPromotionUrl() {
		return promotionUrl;
	}

	public void setPromotionUrl(String promotionUrl) {
		this.promotionUrl = promotionUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * A null or empty type returns 0 directly. Anything Integer.valueOf rejects, such as "abc" or
	 * "2.5", also gives 0, while "3" gives 3.
	 */
	public int getTypeCode(){
		int typeCode = 0;
		try {
			if (type == null || type.length() == 0) {
				return 0;
			} else {
				typeCode = Integer.valueOf(type);
			}
		} catch (Exception e) {
			typeCode = 0;
		}
		return typeCode;
	}

	public String getExtraFreeCount() {
		return extraFreeCount;
	}


	public String getDealsuccessnum() {
		return dealsuccessnum;
	}

	public void setDealsuccessnum(String dealsuccessnum) {
		this.dealsuccessnum = dealsuccessnum;
	}

	public void setExtraFreeCount(String extraFreeCount) {
		this.extraFreeCount = extraFreeCount;
	}

	public String getSkTime() {
		return skTime;
	}

	/**
	 * Also derives isSk: "10:00" sets it true, while null or "" sets it false. Call setIsSk
	 * afterwards only to override that result.
	 */
	public void setSkTime(String skTime) {
		if (skTime != null && skTime.length() > 0) {
			this.isSk = true;
		} else {
			this.isSk = false;
		}
		this.skTime = skTime;
	}

	public String getSkPrefix() {
		return skPrefix;
	}

	public void setSkPrefix(String skPrefix) {
		this.skPrefix = skPrefix;
	}

	public String getMFlag() {
		return mFlag;
	}

	public void setMFlag(String mFlag) {
		this.mFlag = mFlag;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public boolean getIsSk() {
		return isSk;
	}

	public void setIsSk(boolean isSk) {
		this.isSk = isSk;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getRestrictlevel() {
		return restrictlevel;
	}

	public void setRestrictlevel(String restrictlevel) {
		this.restrictlevel = restrictlevel;
	}

	public List<ProductProperty> getListProperty() {
		return listProperty;
	}

	public void setListProperty(List<ProductProperty> listProperty) {
		this.listProperty = listProperty;
	}

	public List<ProductStock> getListStocks() {
		return listStocks;
	}

	public void setListStocks(List<ProductStock> listStocks) {
		this.listStocks = listStocks;
	}
	
	/**
	 * Returns false only when a minimum above 1 is set and not yet reached. For example,
	 * dealsuccessnum "5" with currentDealCount "3" gives false; "5" with "5", or a minimum of "1",
	 * gives true. If either string fails to parse, including the default "", the deal counts as
	 * active.
	 */
	public boolean isActive()
	{
		boolean ret = true;
		try
		{
			int dealNum = Integer.valueOf(dealsuccessnum);
			int dealCount = Integer.valueOf(currentDealCount);
			if( dealNum > 1 && dealCount < dealNum )
			{
				ret = false;
			}
			else
			{
				ret = true;
			}
		}
		catch( Exception e)
		{
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Null, empty or non-integer text yields 0, so callers cannot tell "0" apart from a missing
	 * value.
	 */
	public int getExtraFreeCountValue()
	{
		int ret = 0;
		if( extraFreeCount == null || extraFreeCount.length() == 0 )
		{
			return 0;
		}
		try
		{
			ret = Integer.valueOf(extraFreeCount);
		}
		catch( Exception e)
		{
			ret = 0;
		}
		return ret;
	}
	
	/**
	 * Gives the group price as a share of the original on a scale of 10, to one decimal: price
	 * "100" and priceOff "75" give 10*75/100 = "7.5". A zero price skips the division and keeps
	 * "0", as does any parse failure.
	 */
	public String getDiscount()
	{
		String discount = "0";
		try
		{
			double price = Double.valueOf(getPrice());
			double priceOff = Double.valueOf(getPriceOff());
			if( price != 0.0 )
			{
				double fDiscount = 10 * priceOff / price;
				discount = String.format("%.1f", fDiscount);
			}
		}
		catch(Exception e)
		{
			discount = "0";
		}
		return discount;
	}
	
	/**
	 * Subtracts priceOff from price, formats the result to two decimals, then passes the text
	 * through ManzuoApp.app.removeTailZero. For "100" and "75", the formatted text is "25.00"
	 * before that call. Any exception, including one from that call, returns "0".
	 */
	public String getCut()
	{
		String cut = "0";
		try
		{
			double price = Double.valueOf(getPrice());
			double priceOff = Double.valueOf(getPriceOff());
			double fCut = price - priceOff;
			cut = String.format("%.2f", fCut);
			cut = ManzuoApp.app.removeTailZero(cut);
		}
		catch(Exception e)
		{
			cut = "0";
		}
		return cut;
	}
	
	/**
	 * Multiplies the parsed group price by the count; for example, "19.9" times 3 gives about 59.7
	 * as a double. An unparsable priceOff gives 0.0. No delivery charge is added here.
	 */
	public double getDealPrice(int dealCount)
	{
		double ret = 0.0;
		try
		{
			double priceOff = Double.valueOf(getPriceOff());
			ret = priceOff * dealCount;
		}
		catch( Exception e )
		{
			ret = 0.0;
		}
		return ret;
	}
	
	/**
	 * Returns the flat extraCharge once, not per item, and only when needDelivery is "1". With
	 * extraCharge "10" and extraFreeCount "2", a count of 2 still pays 10.0 while 3 pays 0.0,
	 * because the count must exceed the free count. A zero or missing free count never waives the
	 * charge.
	 */
	public double getPostPrice(int dealCount)
	{
		double ret = 0.0;
		if( needDelivery != null && needDelivery.equals("1") ) 
		{
			try
			{
				if( extraCharge != null && extraCharge.length() > 0 )
				{
					ret = Double.valueOf(extraCharge);
				}
				else
				{
					ret = 0.0;
				}
				
				if( ret > 0 && extraFreeCount != null && extraFreeCount.length() > 0 )
				{
					// If this parse fails, the silent catch below returns the charge already
					// parsed. If extraCharge itself fails to parse, ret is still 0.0.
					int freeCount = Integer.valueOf(extraFreeCount);
					if( freeCount > 0 && dealCount > freeCount )
					{
						ret = 0.0;
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		return ret;
	}
	
	/**
	 * Scans stocks in list order and uses only the first entry whose stock ids equal the given id.
	 * No list, no match or a non-integer count all give 0.
	 */
	public int getStockCount(String id)
	{
		if( getListStocks() == null || getListStocks().size() == 0 )
		{
			return 0;
		}
		
		int ret = 0;
		for( int i = 0; i < getListStocks().size(); i++ )
		{
			ProductStock stock = getListStocks().get(i);
			if( stock.getStockids().equals(id) )
			{
				try
				{
					ret = Integer.valueOf(stock.getStockcount());
				}
				catch(Exception e )
				{
					ret = 0;
				}
				break;
			}
		}
		
		return ret;
	}

    /**
     * Uses the same first-match lookup as getStockCount, but the answer comes from that entry's
     * canBuy. No list or no match gives false.
     */
    public boolean stockCanBuy(String id) {
        if (getListStocks() == null || getListStocks().size() == 0) {
            return false;
        }
        
        boolean ret = false;
        for( int i = 0; i < getListStocks().size(); i++ )
        {
            ProductStock stock = getListStocks().get(i);
            if( stock.getStockids().equals(id) )
            {
                ret = stock.canBuy();
                break;
            }
        }
        
        return ret;
        
        
    }
	
	
	
	/**
	 * Puts every property back on its first option, so a following getPropertyString lists the
	 * option at index 0 for each property.
	 */
	public void resetPropertyIndex()
	{
		if( getListProperty() == null || getListProperty().size() == 0 )
		{
			return ;
		}
		
		for( int i = 0; i < getListProperty().size(); i++ )
		{
			ProductProperty property = getListProperty().get(i);
			property.setOptionIndex(0);
		}
	}
	
	/**
	 * True only when flag is exactly "1"; any other value, including "", means not sold out.
	 */
	public boolean isSellOut()
	{
		boolean ret = false;
		if( flag.length() > 0 && flag.equals("1") )
		{
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Applies the same "1" rule to mFlag, with null treated as false.
	 */
	public boolean isMobileProduct()
	{
		boolean ret = false;
		if( mFlag != null && mFlag.equals("1") )
		{
			ret = true;
		}
		return ret;
	}
	
	
	/**
	 * Parses startTime with ManzuoApp.stringToTime, adds 86,400,000 (24*60*60*1000), and reports
	 * the product as new while getCurTime is still below that sum. A null or empty startTime is
	 * never new.
	 */
	public boolean isNewProduct()
	{
		boolean ret = false;
		if( startTime != null && startTime.length() > 0 )
		{
			long stTime = ManzuoApp.stringToTime(startTime);
			long curTime = ManzuoApp.app.getCurTime();
			
			if( stTime + 24*60*60*1000 > curTime )
			{
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Joins, in list order and with commas but no spaces, the option id of each property's
	 * currently selected option. Two properties on options with ids 12 and 7 give "12,7", and no
	 * properties give "". Each option index must be valid for its property's option list.
	 */
	public String getPropertyString()
	{
		if( getListProperty() == null || getListProperty().size() == 0 )
		{
			return "";
		}
		
		StringBuffer buffer = new StringBuffer();
		for( int i = 0; i < getListProperty().size(); i++ )
		{
			ProductProperty property = getListProperty().get(i);
			Option option1 = property.getListOptions().get( property.getOptionIndex() );
			
			if( buffer.length() > 0 )
			{
				buffer.append(",");
			}
			buffer.append( option1.getOptionid() );
		}
		
		return buffer.toString();
	}


	/**
	 * Runs only when hassub is exactly "0" and there is at least one sub-product. For each
	 * sub-product, it copies the parent's multipagetitle, intro, finePrint, highlights, sideImg,
	 * smallImg and descUrl into any of those fields that are null or empty, writing the private
	 * fields directly. Non-empty values are never overwritten, and names, prices and the other
	 * image fields are left as they are.
	 */
	public void checkSubProductProperty() {
		if( this.hassub == null || !this.hassub.equals("0") || this.subProductList == null || this.subProductList.size() == 0 )
		{
			return ;
		}
		
		for( int i = 0; i < this.subProductList.size(); i++ )
		{
			Product subPro = this.subProductList.get(i);
			if( subPro.multipagetitle == null || subPro.multipagetitle.length() == 0 )
			{
				subPro.multipagetitle = this.multipagetitle;
			}
			if( subPro.intro == null || subPro.intro.length() == 0 )
			{
				subPro.intro = this.intro;
			}
			if( subPro.finePrint == null || subPro.finePrint.length() == 0 )
			{
				subPro.finePrint = this.finePrint;
			}
			if( subPro.highlights == null || subPro.highlights.length() == 0 )
			{
				subPro.highlights = this.highlights;
			}
			if( subPro.sideImg == null || subPro.sideImg.length() == 0 )
			{
				subPro.sideImg = this.sideImg;
			}
			if( subPro.smallImg == null || subPro.smallImg.length() == 0 )
			{
				subPro.smallImg = this.smallImg;
			}
			if( subPro.descUrl == null || subPro.descUrl.length() == 0 )
			{
				subPro.descUrl = this.descUrl;
			}
		}
		
	}
	
	/**
	 * Builds the list once, keeping only retailer branches whose lat and lon are both non-empty.
	 * Every later call returns the same cached list, even if it came out empty or the retailer was
	 * since replaced with setProductRetailer. Call it only after the retailer is set; modifying
	 * the returned list changes the cache.
	 */
	public ArrayList<ProductRetailerBranch> getBranchAddressList()
	{
		if( this.listRetailer != null )
		{
			return this.listRetailer;
		}
		
		this.listRetailer = new ArrayList<ProductRetailerBranch>();
		if( getProductRetailer() != null && getProductRetailer().getBranchListSize() > 0 )
		{
			for( int i  = 0; i < getProductRetailer().getBranchListSize(); i++ )
			{
				ProductRetailerBranch retailerBranch = getProductRetailer().getBranchList().get(i);
				
				if( retailerBranch.getLat() != null && retailerBranch.getLat().length() != 0 
					&& retailerBranch.getLon() != null && retailerBranch.getLon().length() != 0 )
				{
					this.listRetailer.add(retailerBranch);
				}
				
			}
		}
		return this.listRetailer;
	}
	
	

	/**
	 * Lists only name, intro, price, priceOff and type, not the id or any other field.
	 */
	@Override
	public String toString() {
		return "Product [name=" + name + ", intro=" + intro + ", price="
				+ price + ", priceOff=" + priceOff + ", type=" + type + "]";
	}

	
	
	
}
