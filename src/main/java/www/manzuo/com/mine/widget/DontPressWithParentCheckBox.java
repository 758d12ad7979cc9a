package www.manzuo.com.mine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

/**
 * CheckBox that does not light up when its parent (the row it sits in) is pressed; it still
 * shows its own press.
 */
public class DontPressWithParentCheckBox extends CheckBox {

	public DontPressWithParentCheckBox(Context context) {
		super(context);
	}

	public DontPressWithParentCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DontPressWithParentCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setPressed(boolean pressed) {
		if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
