/*
 * Holds the pay status fields for one deal: result, deal id, pay time, pay method, amount and
 * discount. Only result has a getter; the other fields can be set but are not read back through
 * this class.
 */
package www.manzuo.com.mine.domain;

/**
 * The server's answer on the pay status of a deal.
 */
public class PayStatus {

	private String result = "";
	private String dealId = "";
	private String payTime = "";
	private String payMethod = "";
	private String amount = "";
	private String discount = "";

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setDealId(String dealId) {
		this.dealId = dealId;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}
}
