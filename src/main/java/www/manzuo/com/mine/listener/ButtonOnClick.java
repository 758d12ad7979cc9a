package www.manzuo.com.mine.listener;

import android.content.DialogInterface;

public class ButtonOnClick implements DialogInterface.OnClickListener
{
	private ButtonOnClickListener onClickListener = null;
	private int id = 0;
	private int index = 0;
	
	public ButtonOnClick(int id, int index, ButtonOnClickListener onClickListener)
	{
		this.id = id;
		this.index = index;
		this.onClickListener = onClickListener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		/*
		 * BUTTON1：constant for identifying the first button.(To specify action when dialog button is clicked, 
		 * then this constant will be passed as the whichButton)
		 * BUTTON2：constant for identifying the second button. 
		 * BUTTON3：constant for identifying the third button.
		 */
		
		if(whichButton >= 0)
		{
			index = whichButton;
		}
		else if(whichButton == DialogInterface.BUTTON1)
		{
			if(onClickListener != null)
			{
				onClickListener.onClickButton(id, index);
			}
		}
	}
}
