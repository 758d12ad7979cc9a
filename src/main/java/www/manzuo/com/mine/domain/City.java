package www.manzuo.com.mine.domain;

import java.io.Serializable;

/**
 * A city the deals are listed for; code "all" is the whole country.
 */
public class City implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code = "";
	private String name = "";

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
