package www.manzuo.com.mine.domain;

/**
 * A promotion type (tab) of the special channel.
 */
public class PromotionType {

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
