/*
 * Carries a cinema's id, name, address, phone, image and its parsed deals, on top of the
 * LocationModel fields it inherits. Id and image can be set but have no getter here. Instances are
 * Serializable, so writing one out also writes the products object it refers to.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;
import www.manzuo.com.mine.parser.XML2Product;

/**
 * A cinema's detail page; products is null until the deals are parsed.
 */
public class CinemaDesc extends LocationModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cid = "";
	private String name = "";
	private String address = "";
	private String tel = "";
	private String img = "";
	private XML2Product products = null;

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public XML2Product getProducts() {
		return products;
	}

	public void setProducts(XML2Product products) {
		this.products = products;
	}
}
