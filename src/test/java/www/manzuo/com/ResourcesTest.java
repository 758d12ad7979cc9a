/*
 * Inflates the main layout under a plain Application and checks that its background and the app
 * name resolve to what R names, so the layout's resource numbers agree with the R class.
 */
package www.manzuo.com;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void layoutNumbersMatchR() {
        View main = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.main, null);
        // getCreatedFromResId gives the drawable id the background was loaded from.
        assertEquals(R.drawable.main, org.robolectric.Shadows.shadowOf(main.getBackground()).getCreatedFromResId());
        assertEquals("团购", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
