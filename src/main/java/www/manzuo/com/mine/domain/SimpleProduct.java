/*
 * Holds one deal's id, title, prices, sales count, image, type, times, district, flag, surl, durl,
 * refund switches and coordinates as strings, plus a list of retailer coordinates. Every string
 * starts empty. The retailer list is created with the object and has no setter, so code fills it
 * through getRetailers().add. Because the class and its nested Retailer are both Serializable, a
 * product is written out together with its retailers.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A deal as the list, search and nearby pages show it; the retailer list is never null.
 */
public class SimpleProduct extends LocationModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pid = ""; // 促销 ID
	private String title = "";
	private String price = "";
	private String priceOff = "";
	private String currentDealCount = "";
	private String wsdImg = "";
	private String type = "";
	private String starttime = "";
	private String district = "";
	private String flag = "";
	private String surl = "";
	private String durl = "";
	private String endTime = "";
	private String sevenrefundallowed = "";
	/**
	 * The two refund fields are kept as the text received; nothing here turns them into booleans.
	 */
	private String expirerefundallowed = "";
	/**
	 * These hold one coordinate pair for the deal itself, separate from the per-retailer pairs in
	 * retailers.
	 */
	private String lat = "";
	private String lon = "";
	private List<Retailer> retailers = new ArrayList<Retailer>(); // 商家坐标

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceOff() {
		return priceOff;
	}

	public void setPriceOff(String priceOff) {
		this.priceOff = priceOff;
	}

	public String getCurrentDealCount() {
		return currentDealCount;
	}

	public void setCurrentDealCount(String currentDealCount) {
		this.currentDealCount = currentDealCount;
	}

	public String getWsdImg() {
		return wsdImg;
	}

	public void setWsdImg(String wsdImg) {
		this.wsdImg = wsdImg;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getSurl() {
		return surl;
	}

	public void setSurl(String surl) {
		this.surl = surl;
	}

	public String getDurl() {
		return durl;
	}

	public void setDurl(String durl) {
		this.durl = durl;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getSevenrefundallowed() {
		return sevenrefundallowed;
	}

	public void setSevenrefundallowed(String sevenrefundallowed) {
		this.sevenrefundallowed = sevenrefundallowed;
	}

	public String getExpirerefundallowed() {
		return expirerefundallowed;
	}

	public void setExpirerefundallowed(String expirerefundallowed) {
		this.expirerefundallowed = expirerefundallowed;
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

	/**
	 * Returns the live list, not a copy, so adding to it changes this product; it is empty rather
	 * than null when no retailer was added.
	 */
	public List<Retailer> getRetailers() {
		return retailers;
	}

	/**
	 * Coordinates of one retailer or branch of the deal.
	 */
	public static class Retailer implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Public fields with no accessors; coordinates stay strings and default to empty, so an
		 * unset retailer has no usable position.
		 */
		public String latitude = "";
		public String longitude = "";
	}
}
