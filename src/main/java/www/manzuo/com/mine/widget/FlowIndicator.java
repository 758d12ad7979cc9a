/*
 * Draws a row of filled circles, one per item, and paints the selected index in the selected
 * colour. The size is measured from the count, radius, spacing and padding, and setCount and
 * setSeletion trigger relayout and redraw.
 */
package www.manzuo.com.mine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import www.manzuo.com.R;

/**
 * The banner's row of dots, one per picture, with the current picture's dot in the selected
 * colour. Count, colours, radius and spacing come from the FlowIndicator attributes.
 */
public class FlowIndicator extends View {
	private int mCount;
	private int mSelected = 0;
	private int mNormalColor;
	private int mSelectedColor;
	private float mRadius;
	private float mSpacing;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowIndicator);
		// With no count attribute it starts at 0 and draws nothing until setCount is called.
		mCount = a.getInteger(R.styleable.FlowIndicator_count, 0);
		mNormalColor = a.getColor(R.styleable.FlowIndicator_point_normal_color, 0xFFCCCCCC);
		mSelectedColor = a.getColor(R.styleable.FlowIndicator_point_seleted_color, 0xFFFF6600);
		// When the attributes are absent, the radius defaults to 3 dp and the spacing to 6 dp.
		mRadius = a.getDimension(R.styleable.FlowIndicator_point_radius, 3 * density);
		mSpacing = a.getDimension(R.styleable.FlowIndicator_spacing, 6 * density);
		a.recycle();
	}

	public void setCount(int count) {
		mCount = count;
		// The width depends on the count, so a new layout is needed as well as a redraw.
		requestLayout();
		invalidate();
	}

	/**
	 * The index is not checked; one outside 0 to count-1 simply leaves every dot in the normal
	 * colour.
	 */
	public void setSeletion(int index) {
		mSelected = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With 5 dots, radius 3, spacing 6 and no padding, the width is 30 + 24 = 54, plus 1 for
		// truncation, which gives 55. resolveSize then fits this to the parent's spec.
		int width = (int) (getPaddingLeft() + getPaddingRight() + mCount * 2 * mRadius
				+ Math.max(0, mCount - 1) * mSpacing) + 1;
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius) + 1;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getPaddingTop() + mRadius;
		for (int i = 0; i < mCount; i++) {
			// Centres are one diameter plus one spacing apart: with radius 3 and spacing 6, dot 2
			// is centred at x = 3 + 2 × 12 = 27.
			float x = getPaddingLeft() + mRadius + i * (2 * mRadius + mSpacing);
			mPaint.setColor(i == mSelected ? mSelectedColor : mNormalColor);
			canvas.drawCircle(x, y, mRadius, mPaint);
		}
	}
}
