/*
 * Holds one movie's id, name, poster image, director, stars, show date, region, type and duration,
 * all as strings that start empty. Region can be set but has no getter here. MovieDesc extends
 * this class and inherits these fields, and as a Serializable type an instance can be written out
 * as one object.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;

/**
 * A movie of the movie list.
 */
public class MovieInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mid = "";
	private String name = "";
	private String img = "";
	private String director = "";
	private String star = "";
	/**
	 * The show date is kept as received text and is not parsed or checked here.
	 */
	private String showdate = "";
	private String region = "";
	private String type = "";
	private String duration = "";

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getDirector() {
		return director;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public String getStar() {
		return star;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public String getShowdate() {
		return showdate;
	}

	public void setShowdate(String showdate) {
		this.showdate = showdate;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
