/*
 * Describes a cinema together with its CinemaProduct deals and the MovieSchedule entries it shows,
 * inheriting the geo string from LocationModel. Both lists start null and are created lazily by
 * addProduct and addSchedule. The set methods replace them with the caller's list, so later adds
 * append into that same list object. Unlike CinemaInfo, it has no price helpers.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MovieCinema extends LocationModel implements Serializable{

	private static final long serialVersionUID = 1L;
	
	
	private String cid="";						 //	影院 ID		
	private String name="";					 //	影院名
	private String address="";				 //	影院地址
	private List<CinemaProduct> cinemaProductList = null;	 //  团购列表
	private List<MovieSchedule> movieScheduleList = null;    //  放映的影片列表
	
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
	
	public List<CinemaProduct> getProduct() {
		return cinemaProductList;
	}
	
	public void setProduct(List<CinemaProduct> cinemaProductList) {
		this.cinemaProductList = cinemaProductList;
	}
	
	/**
	 * The first call creates the list; until then getProduct returns null.
	 */
	public void addProduct(CinemaProduct cinemaProduct)
	{
		if( cinemaProductList == null )
		{
			cinemaProductList = new ArrayList<CinemaProduct>();
		}
		cinemaProductList.add(cinemaProduct);
	}
	
	public List<MovieSchedule> getSchedules() {
		return movieScheduleList;
	}
	
	public void setSchedules(List<MovieSchedule> movieScheduleList) {
		this.movieScheduleList = movieScheduleList;
	}
	
	/**
	 * Uses the same lazy creation as addProduct and keeps entries in call order.
	 */
	public void addSchedule(MovieSchedule movieSchedule)
	{
		if( movieScheduleList == null )
		{
			movieScheduleList = new ArrayList<MovieSchedule>();
		}
		movieScheduleList.add(movieSchedule);
	}	
	
}
