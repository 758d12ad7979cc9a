/*
 * Holds a branch's name, site address, phone, street address and coordinates, all as strings that
 * start empty. NearBranch extends it with an id and a deal list. Latitude and longitude stay text
 * here, so map code must parse them before use.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;

/**
 * One branch of a deal's retailer.
 */
public class ProductRetailerBranch implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String siteUrl = "";
	private String tel = "";
	private String address = "";
	private String lat = "";
	private String lon = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}
}
