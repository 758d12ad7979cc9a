/*
 * Callback that receives a caller-chosen id and the selected option index.
 */
package www.manzuo.com.mine.listener;

public interface ButtonOnClickListener
{
	public void onClickButton(int id, int index);
}
