/*
 * Gathers the fields of one make-deal request in a single mutable object: the deal id, count,
 * contact and delivery details, discount and auth codes, pay type and buying city. Most values are
 * strings, so the caller formats numbers such as the count itself; only deliverytime and typePay
 * are ints. Unset strings stay empty and unset ints stay 0.
 */
package www.manzuo.com.mine.domain;

/**
 * What DealActivity sends with a make-deal request.
 */
public class DealInfo {

	private String id = "";
	/**
	 * Kept as text, not an int, so nothing here checks that it is a positive number.
	 */
	private String count = "";
	private String mobile = "";
	private String userName = "";
	private String address = "";
	private String split = "";
	private String extra = "";
	private String orderExtraIds = "";
	/**
	 * Stays 0 unless a setter changes it, so a request built without setting it carries 0.
	 */
	private int deliverytime = 0;
	private String discount = "";
	private String authcode = "";
	private String discountCode = "";
	/**
	 * Same default of 0 as deliverytime; the int is passed through as set, with no range check.
	 */
	private int typePay = 0;
	private String buyCity = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSplit() {
		return split;
	}

	public void setSplit(String split) {
		this.split = split;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getOrderExtraIds() {
		return orderExtraIds;
	}

	public void setOrderExtraIds(String orderExtraIds) {
		this.orderExtraIds = orderExtraIds;
	}

	public int getDeliverytime() {
		return deliverytime;
	}

	public void setDeliverytime(int deliverytime) {
		this.deliverytime = deliverytime;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getAuthcode() {
		return authcode;
	}

	public void setAuthcode(String authcode) {
		this.authcode = authcode;
	}

	public String getDiscountCode() {
		return discountCode;
	}

	public void setDiscountCode(String discountCode) {
		this.discountCode = discountCode;
	}

	public int getTypePay() {
		return typePay;
	}

	public void setTypePay(int typePay) {
		this.typePay = typePay;
	}

	public String getBuyCity() {
		return buyCity;
	}

	public void setBuyCity(String buyCity) {
		this.buyCity = buyCity;
	}
}
