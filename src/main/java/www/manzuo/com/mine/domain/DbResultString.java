package www.manzuo.com.mine.domain;

/**
 * One row of a cinema cache table: its id and its data.
 */
public class DbResultString {

	private String id = "";
	private String value = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
