/*
 * Drives the movie-ticket screens from the home banner: the movie and cinema lists, the map, movie
 * details with showtimes by date, cinema details with their deals and the recent-cinema list, and
 * the in-app message. openMovies gives every test the same starting point: home loaded, banner
 * topic 2 tapped, and a simulated GPS fix so cinemas get distances. row and list look up rows and
 * lists by the text they show; row returns a view the adapter builds fresh.
 */
package www.manzuo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.amap.mapapi.map.MapView;

/** Movie tickets, cinemas, showtimes and in-app messages, from Main. */
@RunWith(RobolectricTestRunner.class)
public class MovieJobsTest {

	private final Screens screens = new Screens();

	@After
	public void closeScreens() {
		screens.close();
	}

	/**
	 * Polls until the activity's joined texts contain the string.
	 */
	private void waitForTexts(final Activity a, final String shown) throws Exception {
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.texts(a).contains(shown);
			}
		});
	}

	/** The row of the list that shows the text, as its adapter builds it. */
	static View row(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView gets no view to reuse, so the row is built new and not taken from the
			// screen. Taps on it reach that built copy.
			View row = adapter.getView(i, null, (ViewGroup) list);
			if (Screens.texts(row).contains(text)) {
				return row;
			}
		}
		// Fails with the list's texts when no row matches.
		throw new AssertionError(text + " not in " + Screens.texts(list));
	}

	/** The list on the screen that shows the text. */
	static ListView list(View v, String text) {
		// Searches depth first and returns the first list, the outermost one, whose texts contain
		// the string, or null.
		if (v instanceof ListView && Screens.texts(v).contains(text)) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((ViewGroup) v).getChildAt(i), text);
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	/** From the first start, Beijing picked, the home banner's movie topic opens movie tickets, with a fix near 银河影城. */
	private MovieTicketActivity openMovies() throws Exception {
		final IndexActivity home = screens.home();
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AdapterView<?> banner = (AdapterView<?>) home.findViewById(R.id.adv_asg);
				// The banner has to exist and hold items before position 2 can be tapped.
				return banner != null && banner.getAdapter() != null && banner.getAdapter().getCount() > 0;
			}
		});
		AdapterView<?> banner = (AdapterView<?>) home.findViewById(R.id.adv_asg);
		Screens.tapItem(banner, null, 2);
		MovieTicketActivity movies = screens.waitForScreen(MovieTicketActivity.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.98);
		fix.setLongitude(116.31);
		fix.setTime(System.currentTimeMillis());
		// The simulated fix goes to the screen's location manager, and the distances below are
		// measured from it.
		shadowOf((LocationManager) movies.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The movie list has loaded once its first title shows.
		waitForTexts(movies, "星际远航");
		return movies;
	}

	private ListView cinemaList(MovieTicketActivity movies) throws Exception {
		Screens.tap(movies.findViewById(R.id.cinema));
		waitForTexts(movies, "星光国际影城");
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Distances and the cinema order are only right once the app has stored the fix,
				// when its latitude is no longer 0.
				return ManzuoApp.app.userLocation.getLatitude() != 0;
			}
		});
		return list(movies.getWindow().getDecorView(), "星光国际影城");
	}

	@Test
	public void movieTopicOpensTheMoviesAndTheCinemasByDistanceAndOnTheMap() throws Exception {
		MovieTicketActivity movies = openMovies();
		String texts = Screens.texts(movies);
		assertTrue(texts, texts.contains("星际远航\n李导") && texts.contains("江湖往事"));
		cinemaList(movies);
		texts = Screens.texts(movies);
		// The cinema nearer the fix is listed first.
		assertTrue(texts, texts.indexOf("银河影城") < texts.indexOf("星光国际影城"));

		Screens.tap(movies.findViewById(R.id.tomap));
		screens.idle();
		assertEquals("银河影城", ((TextView) movies.findViewById(R.id.productTitle)).getText().toString());
		// The map opens on the first of the cinemas, numbered from 1.
		assertEquals("1/2", ((TextView) movies.findViewById(R.id.productContentIndex)).getText().toString());
		// my location, and a pin a cinema
		assertEquals(3, ((MapView) movies.findViewById(R.id.product_list_map_view)).getOverlays().size());

		// back from the list the map button left closes the screen at once
		Screens.tap(movies.findViewById(R.id.tolist));
		// A full back press is both key events. Down alone would not finish the screen.
		movies.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		movies.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(movies.isFinishing());
	}

	@Test
	public void movieDetailShowsItsSynopsisCommentsAndShowtimesByDate() throws Exception {
		MovieTicketActivity movies = openMovies();
		// Picks the movie list by a title it shows, then taps the other movie in it.
		screens.clickItem(list(movies.getWindow().getDecorView(), "江湖往事"), "星际远航");
		MovieDescActivity desc = screens.waitForScreen(MovieDescActivity.class);
		waitForTexts(desc, "画面震撼");
		assertTrue(Screens.texts(desc).contains("星际远航讲述了一段动人的故事。\n展开\n影评\n画面震撼，值得一看。"));
		// The show-time button of the movie's row opens its showtimes.
		Screens.tap(row(list(desc.getWindow().getDecorView(), "画面震撼"), "星际远航").findViewById(R.id.movie_show_time));
		MovieShowActivity show = screens.waitForScreen(MovieShowActivity.class);
		waitForTexts(show, "银河影城");
		String texts = Screens.texts(show);
		// The first date reads "今天" with today's month and day beneath it.
		assertTrue(texts, texts.contains("今天\n" + ManzuoApp.timeToMonthAndDayString(System.currentTimeMillis())));
		// The nearer cinema, at 111 m, comes before the one 15.8 km away.
		assertTrue(texts, texts.indexOf("银河影城\n距离：111米") < texts.indexOf("星光国际影城\n距离：15.8公里"));
		assertTrue(texts, texts.contains("iMax\n18:30") && texts.contains("3d\n15:20"));

		// Choosing the third date reloads the showtimes for that day.
		Screens.tap(row(list(show.getWindow().getDecorView(), "银河影城"), "今天").findViewById(R.id.afterTomorrowLinearLayout));
		screens.idle();
		texts = Screens.texts(show);
		// The 18:30 show is not on that date.
		assertTrue(texts, !texts.contains("18:30"));
	}

	@Test
	public void cinemaDetailShowsItsScheduleAndDealsAndIsRemembered() throws Exception {
		MovieTicketActivity movies = openMovies();
		Screens.tap(row(cinemaList(movies), "银河影城"));
		CinemaDescActivity cinema = screens.waitForScreen(CinemaDescActivity.class);
		waitForTexts(cinema, "江湖往事");
		String texts = Screens.texts(cinema);
		// The cinema just viewed heads the recent list.
		assertEquals("c2", ManzuoApp.app.getRecentCinema().getFirst());

		// The row's buy text opens the deal for that cinema's ticket.
		Screens.tap(row(list(cinema.getWindow().getDecorView(), "江湖往事"), "银河影城3D").findViewById(R.id.buyTextView));
		ProductActivity deal = screens.waitForScreen(ProductActivity.class);
		waitForTexts(deal, "银河影城 3D电影票1张");

		deal.finish();
		cinema.finish();
		screens.idle();
		// the recent cinemas come first, the last seen on top, each once
		Screens.tap(row(cinemaList(movies), "星光国际影城"));
		screens.waitForScreen(CinemaDescActivity.class).finish();
		Screens.tap(row(cinemaList(movies), "银河影城"));
		screens.waitForScreen(CinemaDescActivity.class).finish();
		screens.idle();
		texts = Screens.texts(cinemaList(movies));
		assertTrue(texts, texts.startsWith("最近影院\n银河影城\n") && texts.indexOf("星光国际影城") < texts.indexOf("附近影院"));
		// The recent list holds each cinema once, the last viewed first.
		assertEquals(texts, "[c2, c1]", ManzuoApp.app.getRecentCinema().toString());
	}

	@Test
	public void theBannerOpensTheInAppMessage() throws Exception {
		MovieTicketActivity movies = openMovies();
		final View msg = movies.findViewById(R.id.product_list_layout_msg);
		// The message bar shows only after the message loads.
		screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return msg.getVisibility() == View.VISIBLE;
			}
		});
		Screens.tap(movies.findViewById(R.id.product_list_msg));
		InnerMsgActivity inner = screens.waitForScreen(InnerMsgActivity.class);
		assertEquals("新用户专享", ((TextView) inner.findViewById(R.id.inner_msg_title)).getText().toString());
		// The message screen loads the message's page in its WebView.
		assertEquals("http://mp.dealhub.example/china/guide.html",
				shadowOf((android.webkit.WebView) inner.findViewById(R.id.inner_msg_webview)).getLastLoadedUrl());
	}
}
