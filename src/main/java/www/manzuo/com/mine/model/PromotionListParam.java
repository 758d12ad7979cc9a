/*
 * Mutable per-list state: index, selected option, key, option and page strings, and parsed
 * products.
 */
package www.manzuo.com.mine.model;

import www.manzuo.com.mine.parser.XML2Product;

public class PromotionListParam {
	public int index = 0;
	public int curSelectedOption = 0;
	public String key = "";
	public String option = "";
	public String curPage = "";
	public XML2Product products = null;
}
