package www.manzuo.com.mine.domain;

import java.io.Serializable;

/**
 * An order (deal) of the account with its codes; product is the deal's promotion, xml the
 * deal's raw inner XML kept for the cache.
 */
public class Ticket implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id = "";
	private String dealNum = "";
	private String totalBuyNum = "";
	private String extraValue = "";
	private String orderTime = "";
	private String payTime = "";
	private String payMethod = "";
	private String discount = "";
	private String idCode = ""; // 兑换码, 逗号分隔
	private String isFreeze = ""; // ""/0 正常, 1/3 退款中, 2 其他
	private String deliverAddress = "";
	private String deliverTime = "";
	private String extraCharge = "";
	private String userName = "";
	private String userPhone = "";
	private String expName = "";
	private String expId = "";
	private String trace = "";
	/**
	 * Null until setProduct is called; getTotalPrice then treats the unit price as 0.
	 */
	private Product product = null;
	private String xml = ""; // 订单的原始 xml, 缓存用

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDealNum() {
		return dealNum;
	}

	public void setDealNum(String dealNum) {
		this.dealNum = dealNum;
	}

	public String getTotalBuyNum() {
		return totalBuyNum;
	}

	public void setTotalBuyNum(String totalBuyNum) {
		this.totalBuyNum = totalBuyNum;
	}

	public void setExtraValue(String extraValue) {
		this.extraValue = extraValue;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public String getPayTime() {
		return payTime;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public String getIsFreeze() {
		return isFreeze;
	}

	public void setIsFreeze(String isFreeze) {
		this.isFreeze = isFreeze;
	}

	public String getDeliverAddress() {
		return deliverAddress;
	}

	public void setDeliverAddress(String deliverAddress) {
		this.deliverAddress = deliverAddress;
	}

	public String getDeliverTime() {
		return deliverTime;
	}

	public void setDeliverTime(String deliverTime) {
		this.deliverTime = deliverTime;
	}

	public void setExtraCharge(String extraCharge) {
		this.extraCharge = extraCharge;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getExpName() {
		return expName;
	}

	public void setExpName(String expName) {
		this.expName = expName;
	}

	public String getExpId() {
		return expId;
	}

	public void setExpId(String expId) {
		this.expId = expId;
	}

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	/**
	 * The id codes, or null when there is none.
	 */
	public String[] getCodes() {
		// Example: "A1,B2" gives {"A1","B2"}; "A1," gives {"A1"} because String.split drops
		// trailing empty strings, while ",A1" keeps a leading empty code. Null and empty both give
		// null, so callers must test for null rather than for an empty array.
		return idCode == null || idCode.length() == 0 ? null : idCode.split(",");
	}

	/**
	 * Unit price times count plus the delivery charge, as DealActivity sums it; a part that is
	 * missing or no number counts 0.
	 */
	public double getTotalPrice() {
		// Example: priceOff "25.5", dealNum "2", extraCharge "5" gives 25.5 * 2 + 5 = 56.0. With
		// no product the total is just the extra charge, and an unparsable dealNum zeroes the
		// product term.
		return (product == null ? 0 : toDouble(product.getPriceOff())) * toDouble(dealNum) + toDouble(extraCharge);
	}

	private static double toDouble(String s) {
		try {
			// Trimming lets " 12 " parse as 12; catching Exception also covers a null string,
			// whose trim throws NullPointerException, so null, empty and text such as "abc" all
			// become 0.
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
