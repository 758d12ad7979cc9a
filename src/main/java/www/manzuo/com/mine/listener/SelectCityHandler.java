/*
 * No-argument callback fired once a city has been selected.
 */
package www.manzuo.com.mine.listener;

public interface SelectCityHandler
{
	public void onCitySelected();
}
