/*
 * Holds one recommended app's name, version, size, image, download address, short and long
 * descriptions as plain strings. Every field starts as an empty string, so a getter returns null
 * only after a setter was given null.
 */
package www.manzuo.com.mine.domain;

/**
 * A recommended app.
 */
public class AppRecommend {

	/**
	 * Size is kept as the text received and is never parsed into a number here.
	 */
	private String name = "";
	private String ver = "";
	private String size = "";
	private String img = "";
	private String url = ""; // 下载地址
	private String brief = "";
	private String intro = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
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

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}
}
