/*
 * Serializable holder for one discount code, filled field by field from coupon XML, with toString
 * listing all seven fields.
 */
package www.manzuo.com.mine.model;

import java.io.Serializable;

public class DiscountCodeInfo implements Serializable {
	/**
	 * Fixed version id; changing the fields without changing it risks failures when reading older
	 * serialized copies.
	 */
	private static final long serialVersionUID = 1L;
	
	public String discountCode;		// 优惠码
	public float  discountValue;	// 优惠码可抵价值
	public int    discountStatus;	// 优惠码状态
	public String startTime;		// 开始有效时间
	public String endTime;			// 有效截止时间
	public String discountNote;		// 优惠码说明
	public float  discountLowLimit;	// 优惠码使用最低金额限制

	@Override
	public String toString() {
		return "DiscountCodeInfo [discountCode=" + discountCode
				+ ", discountValue=" + discountValue + ", discountStatus="
				+ discountStatus + ", startTime=" + startTime + ", endTime="
				+ endTime + ", discountNote=" + discountNote
				+ ", discountLowLimit=" + discountLowLimit + "]";
	}

}
