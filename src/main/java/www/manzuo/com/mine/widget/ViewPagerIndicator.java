package www.manzuo.com.mine.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Title strip over a ViewPager: "previous | current | next" page titles between two arrows. While
 * the pager scrolls, the titles slide and the current one fades from the focused to the unfocused
 * colour; past half a page the titles move on by one. Taps on a title or arrow go to the
 * OnClickListener, a settled page to the OnPageSelectedListener.
 */
public class ViewPagerIndicator extends RelativeLayout implements ViewPager.OnPageChangeListener {

	public interface PageInfoProvider {
		String getTitle(int pos);
	}

	public interface OnPageSelectedListener {
		void onPageSelected(int position);
	}

	public interface OnClickListener {
		void onPreviousClicked(View v);

		void onNextClicked(View v);

		void onCurrentClicked(View v);
	}

	/** Ids of the arrows, for the titles' layout rules inside this strip. */
	private static final int PREV_ARROW_ID = 1;
	private static final int NEXT_ARROW_ID = 2;

	public TextView mCurrent;
	public int mCurItem;
	public OnPageSelectedListener mOnPageSelectedHandler;

	private TextView mPrevious;
	private TextView mNext;
	private ImageView mPrevArrow;
	private ImageView mNextArrow;
	private int mSize;
	private PageInfoProvider mPageInfoProvider;
	private OnClickListener mOnClickHandler;
	private int[] mFocusedTextColor = { 255, 255, 255 };
	private int[] mUnfocusedTextColor = { 128, 128, 128 };

	public ViewPagerIndicator(Context context) {
		super(context);
		build();
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		build();
	}

	private void build() {
		mPrevArrow = new ImageView(getContext());
		mPrevArrow.setId(PREV_ARROW_ID);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		addView(mPrevArrow, lp);

		mNextArrow = new ImageView(getContext());
		mNextArrow.setId(NEXT_ARROW_ID);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(CENTER_VERTICAL);
		addView(mNextArrow, lp);

		mPrevious = newTitle();
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RIGHT_OF, mPrevArrow.getId());
		lp.addRule(CENTER_VERTICAL);
		addView(mPrevious, lp);

		mNext = newTitle();
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(LEFT_OF, mNextArrow.getId());
		lp.addRule(CENTER_VERTICAL);
		addView(mNext, lp);

		mCurrent = newTitle();
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(mCurrent, lp);

		View.OnClickListener prev = new View.OnClickListener() {
			public void onClick(View v) {
				if (mOnClickHandler != null) {
					mOnClickHandler.onPreviousClicked(v);
				}
			}
		};
		View.OnClickListener next = new View.OnClickListener() {
			public void onClick(View v) {
				if (mOnClickHandler != null) {
					mOnClickHandler.onNextClicked(v);
				}
			}
		};
		mPrevArrow.setOnClickListener(prev);
		mPrevious.setOnClickListener(prev);
		mNextArrow.setOnClickListener(next);
		mNext.setOnClickListener(next);
		mCurrent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mOnClickHandler != null) {
					mOnClickHandler.onCurrentClicked(v);
				}
			}
		});
	}

	private TextView newTitle() {
		TextView t = new TextView(getContext());
		t.setSingleLine(true);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		return t;
	}

	/** Shows page startPos of size pages; may be called again to jump to another page. */
	public void init(int startPos, int size, PageInfoProvider provider) {
		mCurItem = startPos;
		mSize = size;
		mPageInfoProvider = provider;
		mCurrent.setPadding(0, 0, 0, 0);
		setText(startPos - 1);
		updateColor(0);
		updateArrows(startPos);
		updatePositions(0);
	}

	public PageInfoProvider getPageInfoProvider() {
		return mPageInfoProvider;
	}

	public int getCurrentPosition() {
		return mCurItem;
	}

	public void setFocusedTextColor(int[] rgb) {
		mFocusedTextColor = rgb;
		updateColor(0);
	}

	public void setUnfocusedTextColor(int[] rgb) {
		mUnfocusedTextColor = rgb;
		mPrevious.setTextColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
		mNext.setTextColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
		updateColor(0);
	}

	public void setArrows(Drawable prev, Drawable next) {
		mPrevArrow.setImageDrawable(prev);
		mNextArrow.setImageDrawable(next);
		updateArrows(mCurItem);
	}

	public void setOnPageSelectedListener(OnPageSelectedListener listener) {
		mOnPageSelectedHandler = listener;
	}

	public void setOnClickListener(OnClickListener listener) {
		mOnClickHandler = listener;
	}

	/** The room one title takes: a third of this strip. */
	private int slot() {
		return Math.max(1, getWidth() / 3);
	}

	/** Scales the pager's scroll offset (of a page as wide as the screen) to one title slot. */
	public int adjustOffset(int positionOffsetPixels) {
		int pageWidth = getResources().getDisplayMetrics().widthPixels;
		return pageWidth <= 0 ? 0 : positionOffsetPixels * slot() / pageWidth;
	}

	/** The page shown as current: the next one once the scroll is past half a page. */
	public int updatePosition(int position, int adjustedOffset) {
		return adjustedOffset > slot() / 2 ? position + 1 : position;
	}

	/** Titles of pages firstIndex, +1 and +2 into previous, current and next; blank out of range. */
	public void setText(int firstIndex) {
		mPrevious.setText(title(firstIndex));
		mCurrent.setText(title(firstIndex + 1));
		mNext.setText(title(firstIndex + 2));
	}

	private String title(int pos) {
		if (mPageInfoProvider == null || pos < 0 || pos >= mSize) {
			return "";
		}
		return mPageInfoProvider.getTitle(pos);
	}

	/** The current title is in the focused colour when settled and fades out towards half a page. */
	public void updateColor(int adjustedOffset) {
		int half = Math.max(1, slot() / 2);
		int distance = adjustedOffset > half ? slot() - adjustedOffset : adjustedOffset;
		float f = Math.max(0f, Math.min(1f, (float) distance / half));
		int[] a = mFocusedTextColor;
		int[] b = mUnfocusedTextColor;
		mCurrent.setTextColor(Color.rgb((int) (a[0] + (b[0] - a[0]) * f), (int) (a[1] + (b[1] - a[1]) * f),
				(int) (a[2] + (b[2] - a[2]) * f)));
	}

	public void updateArrows(int position) {
		mPrevArrow.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
		mNextArrow.setVisibility(position < mSize - 1 ? View.VISIBLE : View.INVISIBLE);
	}

	/** Slides the current title against the scroll: left until half a page, then in from the right. */
	public void updatePositions(int adjustedOffset) {
		int shift = adjustedOffset > slot() / 2 ? slot() - adjustedOffset : -adjustedOffset;
		if (shift >= 0) {
			mCurrent.setPadding(2 * shift, 0, 0, 0);
		} else {
			mCurrent.setPadding(0, 0, -2 * shift, 0);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		int adjustedOffset = adjustOffset(positionOffsetPixels);
		int current = updatePosition(position, adjustedOffset);
		setText(current - 1);
		updateColor(adjustedOffset);
		updateArrows(current);
		updatePositions(adjustedOffset);
	}

	@Override
	public void onPageSelected(int position) {
		mCurrent.setPadding(0, 0, 0, 0);
		mCurItem = position;
		if (mOnPageSelectedHandler != null) {
			mOnPageSelectedHandler.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
