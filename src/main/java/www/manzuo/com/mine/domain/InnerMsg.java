/*
 * Holds an in-app message's title, body text, page address and image address as strings, each
 * starting empty so the getters return non-null text until a setter is given null.
 */
package www.manzuo.com.mine.domain;

/**
 * An in-app message with its banner image and page.
 */
public class InnerMsg {

	private String title = "";
	private String content = "";
	private String msgurl = "";
	private String imgurl = "";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMsgurl() {
		return msgurl;
	}

	public void setMsgurl(String msgurl) {
		this.msgurl = msgurl;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
}
