/*
 * Holds an image URL and an int ref, defaulting to empty and zero.
 */
package www.manzuo.com.mine.model;

public class BuyImageInfo {
	public String url = "";
	public int ref = 0;
}
