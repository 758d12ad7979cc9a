/*
 * Drives ViewPagerIndicator's scroll callbacks by hand over three titled pages. It checks when the
 * shown title changes, that a selection reaches the listener, and that init resets the position.
 */
package www.manzuo.com.mine.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewPagerIndicatorTest {

	@Test
	public void titlesMoveOnPastHalfAPageAndSelectionIsReported() {
		ViewPagerIndicator v = new ViewPagerIndicator(RuntimeEnvironment.getApplication());
		v.layout(0, 0, 300, 40);
		final int[] selected = { -1 };
		v.setOnPageSelectedListener(new ViewPagerIndicator.OnPageSelectedListener() {
			public void onPageSelected(int position) {
				selected[0] = position;
			}
		});
		v.init(0, 3, new ViewPagerIndicator.PageInfoProvider() {
			public String getTitle(int pos) {
				return "t" + pos;
			}
		});
		assertEquals("t0", v.mCurrent.getText().toString());
		// Pixel offsets are computed from one screen width so that they match the fraction passed
		// beside them.
		int page = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		v.onPageScrolled(0, 0.4f, (int) (page * 0.4f));
		assertEquals("t0", v.mCurrent.getText().toString());
		// Page 0 at 0.4 is under half a page, so t0 stays. Page 1 at 0.6 is past half, so the
		// title moves on to t2.
		v.onPageScrolled(1, 0.6f, (int) (page * 0.6f));
		assertEquals("t2", v.mCurrent.getText().toString());
		v.onPageSelected(2);
		assertEquals(2, v.getCurrentPosition());
		assertEquals(2, selected[0]);
		// Calling init again with the same provider and page 0 resets both the position and the
		// shown title.
		v.init(0, 3, v.getPageInfoProvider());
		assertEquals(0, v.getCurrentPosition());
		assertEquals("t0", v.mCurrent.getText().toString());
	}
}
