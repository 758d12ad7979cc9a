/*
 * Keeps one writable connection obtained from CinemaDbHelper and forwards each save, lookup and
 * delete to DBUtils, using whatever table name the caller passes. The constructor opens the
 * connection. After release closes it, init must run again before any other call. Lookups pass
 * null for the filters they do not use.
 */
package www.manzuo.com.mine.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import www.manzuo.com.mine.domain.DbResultString;
import www.manzuo.com.mine.utils.DBUtils;

/**
 * 影城相关数据管理
 *
 */
public class DbAdapter {
	private CinemaDbHelper dbHelper = null;
	private SQLiteDatabase sdb = null;

	public DbAdapter(Context context) {
		this.dbHelper = new CinemaDbHelper(context);
		init();
	}

	public void init() {
		sdb = dbHelper.getWritableDatabase();
	}

	public void release() {
		try {
			sdb.close();
		} catch (Exception e) {
			sdb.close();
		} finally {
			sdb.close();
		}
	}

	public void saveInfo(String tablename, String id, String data, String city,
			long time) {
		DBUtils.add(sdb, tablename, id, data, city, time);
	}

	/**
	 * Returns an empty string when nothing matches; when several rows match, only the first row's
	 * value is used.
	 */
	public String getInfoById(String tablename, String id) {
		String data = "";
		List<DbResultString> dbResultStrings = DBUtils
				.get(sdb, tablename, id, null);
		if (dbResultStrings != null && dbResultStrings.size() > 0) {
			data = dbResultStrings.get(0).getValue();
		}
		return data;
	}

	public List<DbResultString> getInfoByCity(String tablename, String city) {
		List<DbResultString> dbResults = DBUtils.get(sdb, tablename, null, city);
		return dbResults;
	}
	
	public List<DbResultString> getAllInfo(String tablename) {
		List<DbResultString> dbResults = DBUtils.get(sdb, tablename, null, null);
		return dbResults;
	}

	public void deleteByTime(String tablename, long time) {
		DBUtils.delete(sdb, tablename, null, time, null);
	}
	
	public void deleteByCity(String tablename, String city) {
		// The time argument is -1 here and in deleteById, while deleteByTime passes a real time,
		// so -1 acts as the no-time value for DBUtils.delete.
		DBUtils.delete(sdb, tablename, city, -1, null);
	}
	
	public void deleteById(String tablename, String id) {
		DBUtils.delete(sdb, tablename, null, -1, id);
	}

	public void clear(String tablename) {
		DBUtils.clear(sdb, tablename);
	}
}
