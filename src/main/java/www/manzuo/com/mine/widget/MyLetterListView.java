/*
 * Draws the 27 index letters in equal slices of its height and turns touches into letter changes.
 * dispatchTouchEvent maps the finger's y to a slice, highlights it and tells the listener only
 * when the slice changes. Lifting or cancelling the touch clears the highlight and the backdrop.
 */
package www.manzuo.com.mine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z index beside the city list: "#" then A to Z, evenly spaced from top to bottom. Touching
 * or sliding over it reports each new letter under the finger.
 */
public class MyLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener mListener;
	/**
	 * The highlighted slice, or -1 when nothing is touched.
	 */
	private int mChoose = -1;
	private boolean mShowBackground = false;
	private Paint mPaint = new Paint();

	public MyLetterListView(Context context) {
		super(context);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLetterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mShowBackground) {
			// A translucent backdrop is shown only while a touch is in progress.
			canvas.drawColor(0x40000000);
		}
		int width = getWidth();
		float singleHeight = (float) getHeight() / LETTERS.length;
		mPaint.setAntiAlias(true);
		// The text fills 80% of a slice, but never exceeds 14 dp on a tall view.
		mPaint.setTextSize(Math.min(singleHeight * 0.8f, 14 * getResources().getDisplayMetrics().density));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.parseColor("#3399ff") : Color.parseColor("#515151"));
			float x = width / 2 - mPaint.measureText(LETTERS[i]) / 2;
			// Subtracting half of ascent plus descent moves the baseline so that the glyph is
			// centred vertically in its slice.
			float y = singleHeight * i + singleHeight / 2 - (mPaint.ascent() + mPaint.descent()) / 2;
			canvas.drawText(LETTERS[i], x, y, mPaint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// With a height of 540 and y = 100, the index is 100 / 540 × 27 = 5.0, which is 5, the
		// letter "E".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mShowBackground = true;
			// fall through: the touched letter is reported at once
		case MotionEvent.ACTION_MOVE:
			// Reporting only on a change keeps a slide within one slice from firing again;
			// positions above or below the view are ignored.
			if (index != mChoose && index >= 0 && index < LETTERS.length) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[index]);
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mShowBackground = false;
			// After -1 is restored, touching the same letter again reports it again.
			mChoose = -1;
			invalidate();
			break;
		}
		// Every event is consumed, so this view receives the whole gesture.
		return true;
	}
}
