/*
 * Holds one home page topic's type, id, name, image, url, index, target and surl, all as strings
 * starting empty. Index can be set but has no getter, so it cannot be read back through this
 * class. Instances are Serializable and can be written out as a whole.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;

/**
 * A home page topic (banner).
 */
public class Topics implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type = "";
	private String id = "";
	private String name = "";
	private String img = "";
	private String url = "";
	private String index = "";
	private String target = "";
	private String surl = "";

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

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

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getSurl() {
		return surl;
	}

	public void setSurl(String surl) {
		this.surl = surl;
	}
}
