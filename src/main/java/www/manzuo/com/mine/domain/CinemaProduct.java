/*
 * Holds a cinema deal's id, name, price and priceOff as strings that start empty. Name has a
 * setter only, and prices stay text, so any arithmetic needs the caller to parse them.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;

/**
 * A group-buy deal of a cinema.
 */
public class CinemaProduct implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id = "";
	private String name = "";
	private String price = "";
	private String priceOff = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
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
}
