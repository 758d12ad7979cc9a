package www.manzuo.com;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: starts the replacement server, launches the app's launcher Main under
 * Robolectric and prints what the first screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Screens screens = new Screens();
		android.app.Activity screen = screens.launch();
		System.out.println("== " + screen.getClass().getSimpleName());
		System.out.print(Screens.texts(screen));
		screens.close();
	}
}
