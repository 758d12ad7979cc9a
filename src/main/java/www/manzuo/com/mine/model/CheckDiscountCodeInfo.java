/*
 * Public mutable discount-code fields; strings default to empty and ints to zero.
 */
package www.manzuo.com.mine.model;

public class CheckDiscountCodeInfo {
	public String cityName = "";
	public String discountCode = "";
	public int dealNum = 0;
	public int promotionId = 0;
}
