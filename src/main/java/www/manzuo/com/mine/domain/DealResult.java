/*
 * Holds the fields returned for a deal: an int result code plus string deal id, remain, balance,
 * pay URL, deal sequence and Alipay notify URL. All are plain getters and setters, with the
 * strings defaulting to empty.
 */
package www.manzuo.com.mine.domain;

public class DealResult {
	/**
	 * Starts at 268435455, not 0, so a result that setResult never set stays distinct from a zero
	 * code.
	 */
	private int result = 268435455;

	private String dealId = "";
	private String remain = "";
	private String balance = "";
	private String payUrl = "";
	private String dealSeq = "";
    private String alipayNotifyUrl = "";

	public int getResult() {
		return result;
	}



	public void setResult(int result) {
		this.result = result;
	}



	public String getDealId() {
		return dealId;
	}



	public void setDealId(String dealId) {
		this.dealId = dealId;
	}



	public String getRemain() {
		return remain;
	}



	public void setRemain(String remain) {
		this.remain = remain;
	}



	public String getBalance() {
		return balance;
	}



	public void setBalance(String balance) {
		this.balance = balance;
	}



	public String getPayUrl() {
		return payUrl;
	}



	public void setPayUrl(String payUrl) {
		this.payUrl = payUrl;
	}



	public String getDealSeq() {
		return dealSeq;
	}



	public void setDealSeq(String dealSeq) {
		this.dealSeq = dealSeq;
	}



	public String getAlipayNotifyUrl() {
		return alipayNotifyUrl;
	}



	public void setAlipayNotifyUrl(String alipayNotifyUrl) {
		this.alipayNotifyUrl = alipayNotifyUrl;
	}



	
	
	
}
