/*
 * Lays the letter index out at 20 by 270 pixels, slides a finger down it and checks that the
 * listener hears a letter only when the row under the finger changes.
 */
package www.manzuo.com.mine.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyLetterListViewTest {

	@Test
	public void touchReportsEachNewLetterUnderTheFinger() {
		MyLetterListView view = new MyLetterListView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 20, 270); // 27 letters, 10 px each
		final List<String> got = new ArrayList<String>();
		view.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String s) {
				got.add(s);
			}
		});
		// y 5 is row 0 (#) and y 15 is row 1 (A). y 18 is still row 1, so nothing new is reported.
		// y 265 is row 26 (Z). y 300 lies past the last row and the lift reports nothing, which
		// gives [#, A, Z].
		touch(view, MotionEvent.ACTION_DOWN, 5);
		touch(view, MotionEvent.ACTION_MOVE, 15);
		touch(view, MotionEvent.ACTION_MOVE, 18);
		touch(view, MotionEvent.ACTION_MOVE, 265);
		touch(view, MotionEvent.ACTION_MOVE, 300);
		touch(view, MotionEvent.ACTION_UP, 300);
		assertEquals("[#, A, Z]", got.toString());
	}

	private static void touch(MyLetterListView view, int action, float y) {
		// Down time and event time are the same, and x 10 falls inside the 20-pixel width.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
	}
}
