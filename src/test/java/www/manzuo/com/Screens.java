package www.manzuo.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;

/**
 * Runs the app as its host would: the replacement server as the HTTP proxy, the main looper idled
 * while the app's threads work, each started screen built as the manifest names it, finished
 * screens destroyed and results handed back to the screen that asked for them.
 */
public class Screens {

	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Object[]> results = new ArrayList<Object[]>();
	private boolean serverStarted = false;
	/** The intents the app handed to other apps. */
	public final List<Intent> outside = new ArrayList<Intent>();

	/** A fresh replacement server on the catalogue in dataDir, as the app's HTTP proxy. */
	public void startServer(String dataDir) throws Exception {
		serverStarted = true;
		System.setProperty("stubserver.data", dataDir);
		int port = StubServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** The replacement server on the catalogue in stubs/server/data, unless one is started already. */
	public void serve() throws Exception {
		if (!serverStarted) {
			startServer("stubs/server/data");
		}
	}

	/** Starts the launcher and follows the app until a screen other than Main shows. */
	public Activity launch() throws Exception {
		serve();
		start(Main.class, null);
		return waitForScreen();
	}

	/** First start: the city list shows, Beijing is picked, and the home screen opens. */
	public IndexActivity home() throws Exception {
		Activity cities = launch();
		clickItem((ListView) cities.findViewById(R.id.city_listview), "北京");
		return waitForScreen(IndexActivity.class);
	}

	public Activity start(Class<? extends Activity> c, Intent intent) {
		// As on a device, the screen below pauses while another shows over it, and stops once covered.
		ActivityController<? extends Activity> below = controllers.isEmpty() || top().isFinishing() ? null
				: controllers.get(controllers.size() - 1);
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
		controllers.add(controller);
		if (below != null) {
			below.stop();
		}
		return controller.get();
	}

	/**
	 * Idles the main looper until the condition holds, for at most 2 minutes: a test ends as soon
	 * as its condition holds, and only a job that never gets there runs into the limit, also on a
	 * machine many times slower than usual.
	 */
	public void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen: " + texts(top()));
			}
			Thread.sleep(20);
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
		}
	}

	/**
	 * Runs the posted messages, starts the screens asked for, destroys the finished ones. The clock
	 * moves 1 ms a message, so that animations that repost themselves come to an end.
	 */
	public void idle() {
		step();
		// The screen on top is the one that asked: the started screens are recorded app-wide.
		Activity a = top();
		if (a != null) {
			ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
			while (next != null) {
				if (next.intent.getComponent() == null) {
					// another app's screen (dialer, SMS, browser): kept for the tests to read
					outside.add(next.intent);
					next = shadowOf(a).getNextStartedActivityForResult();
					continue;
				}
				Activity child = start(classOf(next.intent), next.intent);
				if (next.requestCode >= 0) {
					results.add(new Object[] { child, a, next });
				}
				next = shadowOf(a).getNextStartedActivityForResult();
			}
		}
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(controllers)) {
			if (c.get().isFinishing()) {
				boolean wasTop = c.get() == top();
				controllers.remove(c);
				for (Object[] r : new ArrayList<Object[]>(results)) {
					if (r[0] == c.get()) {
						results.remove(r);
						ShadowActivity child = shadowOf(c.get());
						shadowOf((Activity) r[1]).receiveResult(((ShadowActivity.IntentForResult) r[2]).intent,
								child.getResultCode(), child.getResultIntent());
					}
				}
				c.pause();
				if (wasTop && !controllers.isEmpty() && !top().isFinishing()) {
					controllers.get(controllers.size() - 1).restart().resume();
				}
				c.stop().destroy();
			}
		}
		step();
	}

	private static void step() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int n = 0; n < 5000 && !looper.isIdle(); n++) {
			looper.runOneTask();
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the row of the list that shows the text. */
	public void clickItem(final AdapterView<?> list, String text) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = ((ListAdapter) list.getAdapter()).getView(i, null, (ViewGroup) list);
			if (texts(row).startsWith(text + "\n")) {
				tapItem(list, row, i);
				idle();
				return;
			}
		}
		throw new AssertionError(text + " not in " + texts(list));
	}

	/** Taps the view as a user can: only when it and every view around it are shown, and it is enabled. */
	public static void tap(View v) {
		assertShown(v);
		if (!v.isEnabled()) {
			throw new AssertionError("not enabled: " + v);
		}
		v.performClick();
	}

	/** Taps the row at the position of a list that is shown. */
	public static void tapItem(AdapterView<?> list, View row, int position) {
		assertShown(list);
		list.performItemClick(row, position, position);
	}

	/** Types into a field that is shown. */
	public static void type(View field, String text) {
		assertShown(field);
		((TextView) field).setText(text);
	}

	static void assertShown(View v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p.getVisibility() != View.VISIBLE) {
				throw new AssertionError("not shown: " + v + (v instanceof TextView ? " " + ((TextView) v).getText() : ""));
			}
		}
	}

	/** Closes every screen, as exit does, so that no screen's threads outlive the test. */
	public void close() {
		if (ManzuoApp.app != null) {
			ManzuoApp.app.closeAllActivity();
			idle();
		}
	}

	public Activity top() {
		return controllers.isEmpty() ? null : controllers.get(controllers.size() - 1).get();
	}

	public Activity waitForScreen() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return top() != null && !(top() instanceof Main);
			}
		});
		return top();
	}

	public <T extends Activity> T waitForScreen(final Class<T> c) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return c.isInstance(top());
			}
		});
		return c.cast(top());
	}

	/** The texts a user sees on the screen, lists included, one a line. */
	public static String texts(Activity a) {
		return a == null ? "" : texts(a.getWindow().getDecorView());
	}

	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				sb.append(t.toString().trim()).append('\n');
			}
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() instanceof ListAdapter) {
			AdapterView<?> list = (AdapterView<?>) v;
			ListAdapter adapter = (ListAdapter) list.getAdapter();
			for (int i = 0; i < adapter.getCount() && i < 40; i++) {
				collect(adapter.getView(i, null, list), sb);
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
