/*
 * Pairs an option id with its value text; both start empty, and the class is Serializable so it
 * can be written out with objects that refer to it.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;

/**
 * One option of a deal property.
 */
public class Option implements Serializable {

	private static final long serialVersionUID = 1L;

	private String optionid = "";
	private String optionvalue = "";

	public String getOptionid() {
		return optionid;
	}

	public void setOptionid(String optionid) {
		this.optionid = optionid;
	}

	public String getOptionvalue() {
		return optionvalue;
	}

	public void setOptionvalue(String optionvalue) {
		this.optionvalue = optionvalue;
	}
}
