/*
 * Holds a deal id, which can only be set, and its current sales count as a string that starts
 * empty.
 */
package www.manzuo.com.mine.domain;

/**
 * Current sales count of a deal.
 */
public class ProductInfo {

	private String id = "";
	private String currentDealCount = "";

	public void setId(String id) {
		this.id = id;
	}

	public String getCurrentDealCount() {
		return currentDealCount;
	}

	public void setCurrentDealCount(String currentDealCount) {
		this.currentDealCount = currentDealCount;
	}
}
