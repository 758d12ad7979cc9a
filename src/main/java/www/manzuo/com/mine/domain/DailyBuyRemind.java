/*
 * Holds the daily message's alert text, id, type, value and result, all as strings starting empty.
 * The result can be set but has no getter, so only alert, idString, type and val are read back.
 */
package www.manzuo.com.mine.domain;

/**
 * The daily message: type "1" names a topic by val, "2" a deal.
 */
public class DailyBuyRemind {

	private String alert = "";
	private String idString = "";
	private String type = "";
	private String val = "";
	private String result = "";

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getIdString() {
		return idString;
	}

	public void setIdString(String idString) {
		this.idString = idString;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
