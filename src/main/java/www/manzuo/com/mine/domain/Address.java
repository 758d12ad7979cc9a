/*
 * Keeps one account delivery address as plain string fields behind getters and setters, and
 * reports whether it is the default address.
 */
package www.manzuo.com.mine.domain;

/**
 * A delivery address of the account; defaultAdd "1" marks the default one.
 */
public class Address {

	/**
	 * Each field starts as an empty string, not null, so getters return "" until a setter stores
	 * another value, which may itself be null.
	 */
	private String id = "";
	private String name = "";
	private String phone = "";
	private String province = "";
	private String city = "";
	private String district = "";
	private String detail = "";
	private String postcode = "";
	private String defaultAdd = "";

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

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getDefaultAdd() {
		return defaultAdd;
	}

	public void setDefaultAdd(String defaultAdd) {
		this.defaultAdd = defaultAdd;
	}

	/**
	 * Calling equals on the constant means a null defaultAdd gives false instead of throwing; only
	 * the exact string "1" counts, so "0", "" or " 1" all give false.
	 */
	public boolean isDefault() {
		return "1".equals(defaultAdd);
	}
}
