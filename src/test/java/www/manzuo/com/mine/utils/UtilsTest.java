/*
 * Exercises phone-number checking and masking in PhotoUtils, redirect-URL parsing in Util, and the
 * DBUtils cache table on a database that CinemaDbHelper opens.
 */
package www.manzuo.com.mine.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import www.manzuo.com.mine.db.CinemaDbHelper;
import www.manzuo.com.mine.domain.DbResultString;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

	@Test
	public void mobileNumbersAreCheckedAndMasked() {
		assertTrue(PhotoUtils.isMobileNO("13812345678"));
		// Ten digits is rejected, and null yields false rather than an exception. Masking keeps
		// the first three and last four digits, and null masks to the empty string.
		assertFalse(PhotoUtils.isMobileNO("1381234567"));
		assertFalse(PhotoUtils.isMobileNO(null));
		assertEquals("138****5678", PhotoUtils.replaceNumber("13812345678"));
		assertEquals("", PhotoUtils.replaceNumber(null));
	}

	@Test
	public void signInRedirectParametersAreRead() {
		// Both the query part (x) and the part after # are read, and values are percent-decoded,
		// so a%2Fb becomes a/b.
		Bundle b = Util.parseUrl("https://graph.example/oauth/login_success.html?x=1#access_token=a%2Fb&expires_in=3600");
		assertEquals("a/b", b.getString("access_token"));
		assertEquals("3600", b.getString("expires_in"));
		assertEquals("1", b.getString("x"));
	}

	@Test
	public void cacheRowsAreReplacedFoundAndPurgedByAge() {
		SQLiteDatabase db = new CinemaDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		String t = CinemaDbHelper.CINEMADESC_TABLE_NAME;
		DBUtils.add(db, t, "1", "old", "bj", 100);
		// Adding key "1" again replaces the first row, so get by key finds only "new". Get by city
		// "bj" then finds keys 1 and 3.
		DBUtils.add(db, t, "1", "new", "bj", 300);
		DBUtils.add(db, t, "2", "sh", "sh", 100);
		DBUtils.add(db, t, "3", "bj3", "bj", 200);
		assertEquals("new", DBUtils.get(db, t, "1", null).get(0).getValue());
		assertEquals(2, DBUtils.get(db, t, null, "bj").size());
		// Purging at 250 removes the rows stamped 100 and 200, leaving only key 1 at 300. The
		// later delete passes -1 with key "1" and removes that last row by its key.
		DBUtils.delete(db, t, null, 250, null);
		List<DbResultString> left = DBUtils.get(db, t, null, null);
		assertEquals(1, left.size());
		assertEquals("new", left.get(0).getValue());
		DBUtils.delete(db, t, null, -1, "1");
		assertTrue(DBUtils.get(db, t, null, null).isEmpty());
		db.close();
	}
}
