package www.manzuo.com.mine.domain;

import java.io.Serializable;

/**
 * One extra option of a deal (e.g. a size), with its limit and count so far.
 */
public class ProductExtraOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String value = "";
	private String limit = "";
	private String current = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLimit() {
		return limit;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

	public String getCurrent() {
		return current;
	}

	public void setCurrent(String current) {
		this.current = current;
	}
}
