/*
 * Describes one cinema (id, name and address) with the geo string inherited from LocationModel,
 * plus an optional list of CinemaProduct deals. The list starts null and is created by the first
 * addProduct call. getPrice and getPriceOff read only its first entry, so the order in which deals
 * are added decides which prices the cinema shows.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CinemaInfo extends LocationModel implements Serializable{

	private static final long serialVersionUID = 1L;
	
	
	private String cid="";						 //	影院 ID		
	private String name="";					 //	影院名
	private String address="";				 //	影院地址		
	private List<CinemaProduct> cinemaProductList = null;	 //  团购列表	
	
	public String getCid() {
		return cid;
	}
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
	
	/**
	 * A null or empty deal list gives ""; otherwise only the first deal's price is returned,
	 * whatever the later deals hold.
	 */
	public String getPrice()
	{
		String price = "";
		if( cinemaProductList != null && cinemaProductList.size() > 0 )
		{
			price = cinemaProductList.get(0).getPrice();
		}
		return price;
	}
	
	public String getPriceOff()
	{
		String priceOff = "";
		if( cinemaProductList != null && cinemaProductList.size() > 0 )
		{
			priceOff = cinemaProductList.get(0).getPriceOff();
		}
		return priceOff;
	}
	
	public List<CinemaProduct> getProduct() {
		return cinemaProductList;
	}
	public void setProduct(List<CinemaProduct> cinemaProductList) {
		this.cinemaProductList = cinemaProductList;
	}
	/**
	 * Creates the list on first use, so getProduct stays null until a deal is added or setProduct
	 * is called.
	 */
	public void addProduct(CinemaProduct cinemaProduct)
	{
		if( cinemaProductList == null )
		{
			cinemaProductList = new ArrayList<CinemaProduct>();
		}
		cinemaProductList.add(cinemaProduct);
	}
	
	
}
