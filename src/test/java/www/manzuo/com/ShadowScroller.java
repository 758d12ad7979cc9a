package www.manzuo.com;

import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test host stand-in: Robolectric's clock stands still while it runs messages, so a scroll
 * animation (the home banner's gallery, which slides on a timer) would repost itself forever.
 * Here each scroll jumps to its end at once.
 */
@Implements(Scroller.class)
public class ShadowScroller {
	@RealObject
	private Scroller real;

	@Implementation
	protected boolean computeScrollOffset() {
		if (real.isFinished()) {
			return false;
		}
		real.abortAnimation();
		return true;
	}
}
