package www.manzuo.com.mine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that asks its adapter, as the list scrolls, whether the header bar should be pinned
 * at the top. The header given is a view of the page itself, so the adapter shows or hides it;
 * this list neither draws nor re-parents it.
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position);
	}

	private PinnedHeaderAdapter mAdapter;
	private View mHeaderView;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	/** Called with the first visible position as the list scrolls. */
	public void configureHeaderView(int position) {
		if (mAdapter == null || mHeaderView == null) {
			return;
		}
		int state = mAdapter.getPinnedHeaderState(position);
		if (state == PinnedHeaderAdapter.PINNED_HEADER_VISIBLE
				|| state == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP) {
			mAdapter.configurePinnedHeader(mHeaderView, position);
		}
	}
}
