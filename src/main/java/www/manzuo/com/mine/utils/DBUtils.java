package www.manzuo.com.mine.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import www.manzuo.com.mine.db.CinemaDbHelper;
import www.manzuo.com.mine.domain.DbResultString;

/**
 * Rows of the cinema cache tables (id, info, time, city), as DbAdapter keeps them.
 */
public class DBUtils {

	/** Stores data under id, replacing an earlier row with that id. */
	public static void add(SQLiteDatabase db, String table, String id, String data, String city, long time) {
		ContentValues values = new ContentValues();
		values.put(CinemaDbHelper.ID, id);
		values.put(CinemaDbHelper.DATA, data);
		values.put(CinemaDbHelper.CITY, city);
		values.put(CinemaDbHelper.TIME, time);
		db.replace(table, null, values);
	}

	/** The rows with this id, else with this city, else all rows; an empty list when none match. */
	public static List<DbResultString> get(SQLiteDatabase db, String table, String id, String city) {
		String where = null;
		String[] args = null;
		if (id != null) {
			where = CinemaDbHelper.ID + "=?";
			args = new String[] { id };
		} else if (city != null) {
			where = CinemaDbHelper.CITY + "=?";
			args = new String[] { city };
		}
		List<DbResultString> list = new ArrayList<DbResultString>();
		Cursor c = db.query(table, new String[] { CinemaDbHelper.DATA }, where, args, null, null, null);
		try {
			while (c.moveToNext()) {
				DbResultString r = new DbResultString();
				r.setValue(c.getString(0));
				list.add(r);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Deletes the rows matching every filter given: city (null for any), stored before time (-1
	 * for any) and id (null for any).
	 */
	public static void delete(SQLiteDatabase db, String table, String city, long time, String id) {
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		if (city != null) {
			where.append(CinemaDbHelper.CITY).append("=?");
			args.add(city);
		}
		if (time != -1) {
			where.append(where.length() > 0 ? " AND " : "").append(CinemaDbHelper.TIME).append("<?");
			args.add(String.valueOf(time));
		}
		if (id != null) {
			where.append(where.length() > 0 ? " AND " : "").append(CinemaDbHelper.ID).append("=?");
			args.add(id);
		}
		db.delete(table, where.length() > 0 ? where.toString() : null, args.toArray(new String[args.size()]));
	}

	public static void clear(SQLiteDatabase db, String table) {
		db.delete(table, null, null);
	}
}
