/*
 * Reads and writes reminder settings in the two tables defined by ManzuoAppDBHelper, each row
 * tagged with an integer use_date in yyyyMMdd form. Every data method first calls initDB, which
 * opens the writable connection lazily, so open is optional and calls made after close reopen it.
 * The save methods update or insert the row for today or tomorrow. The lookups return rows dated
 * on or before a given day, newest first, and the delete methods remove rows dated before a given
 * day.
 */
package www.manzuo.com.mine.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.HashMap;

public class RemindDbAdapter extends ManzuoAppDBHelper {
	
	private final Context context;
	/**
	 * Both stay null until initDB runs, and close sets them back to null.
	 */
	private DatabaseHelper dbh = null;
	private SQLiteDatabase sdb = null;
	
	/**
	 * 主键id
	 */
	public static final String KEY_ID = "_id";
	/**
	 * 公用提醒表名
	 */
	public static final String PUBLIC_TABLE_NAME = "public_remind";
	/**
	 * 是否开启每日购买提醒
	 */
	public static final String IS_DAILY_BUYREMIND = "is_daily_buy_remind";
	/**
	 * 提醒设置的时间
	 */
	public static final String REMIND_TIME = "remind_time";
	/**
	 * 设置生效的日期(yyyyMMdd)
	 */
	public static final String USE_DATE = "use_date";
	
	
	/**
	 * 个人提醒表名
	 */
	public static final String PERSON_TABLE_NAME = "person_remind";
	/**
	 * 是否开启优惠券到期提醒
	 */
	public static final String IS_TICKET_DUE_REMIND = "is_ticket_due_remind";
	/**
	 * 用户id
	 */
	public static final String USER_ID = "user_id";
	
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public RemindDbAdapter(Context ctx) {
		this.context = ctx;
	}

	public void open() throws SQLException {
		initDB();
	}
	
	public void close() {
		if (dbh != null) {
			dbh.close();
		}
		dbh = null;
		sdb = null;
	}

	/**
	 * 查询生效日期不晚于date的公共提醒记录
	 * @param date 查询的日期(yyyyMMdd)
	 * @return cursor 标准的游标
	 */
	public Cursor getUsePublicRecord(int date) {
		initDB();
		// The date is concatenated as a bare integer, so the comparison is numeric; yyyyMMdd
		// numbers grow in calendar order, so any day of one month is smaller than every day of the
		// next month.
		String where = USE_DATE + "<=" + date ;
		
		return sdb.query(PUBLIC_TABLE_NAME, new String[] {
				KEY_ID, 
				IS_DAILY_BUYREMIND,
				REMIND_TIME,
				USE_DATE }, 
				where, 
				null, 
				null, 
				null, 
				USE_DATE + " desc");
	}
	
	/**
	 * 查询该用户生效日期不晚于date的个人提醒记录
	 * @param date 查询的日期(yyyyMMdd)
	 * @return cursor 标准的游标
	 */
	public Cursor getUsePersonRecord(int date, String userid) {
		initDB();
		
		String where = USE_DATE + "<=" + date + " and " + USER_ID + "=?";
		
		return sdb.query(PERSON_TABLE_NAME, new String[] {
				KEY_ID, 
				IS_TICKET_DUE_REMIND,
				USER_ID,
				USE_DATE }, 
				where, 
				new String[] { String.valueOf(userid) }, 
				null, 
				null, 
				USE_DATE + " desc");
	}
	
	/**
	 * 清除公共设置表中不合法的记录
	 * @param date 要删除小于该日期的记录
	 */
	public void deleteInvalidPublicRecord(int date) {
		initDB();
		
		// The strict less-than keeps the row dated exactly on date and deletes only older ones.
		String where = USE_DATE + "<" + date ;
		sdb.delete(PUBLIC_TABLE_NAME, where, null);
	}
	
	/**
	 * 清除个人设置表中不合法的记录
	 * @param date 要删除小于该日期的记录
	 */
	public void deleteInvalidPersonRecord(int date, String userid) {
		initDB();
		
		String where = USE_DATE + "<" + date + " and " + USER_ID + "=?";
		sdb.delete(PERSON_TABLE_NAME, where, new String[] { String.valueOf(userid) });
	}
	
	/**
	 * 取得用户最后一次设置时是如何设置公用提醒的
	 * @return map 包含着状态，可空
	 */
	public HashMap<String, String> getLastSetPublicRemindParams() {
		HashMap<String, String> params = null;
		initDB();
		Cursor c = sdb.query(
				PUBLIC_TABLE_NAME, 
				new String[]{ IS_DAILY_BUYREMIND, REMIND_TIME}, 
				null, 
				null, 
				null,
				null,
				USE_DATE + " desc");
		// Returns null when the table is empty; otherwise it reads the newest row of any date,
		// which can be tomorrow's setting.
		if (c != null && c.getCount() > 0) {
			params = new HashMap<String, String>();
			c.moveToFirst();
			params.put(IS_DAILY_BUYREMIND, c.getString(c.getColumnIndexOrThrow(IS_DAILY_BUYREMIND)));
			params.put(REMIND_TIME, c.getString(c.getColumnIndexOrThrow(REMIND_TIME)));
		}
		if (c != null) {
			c.close();
		}
		return params;
	}
	
	
	/**
	 * 取得该用户(全部)最后一次设置时是如何设置的
	 * @return map 包含着状态，可空
	 */
	public HashMap<String, String> getLastSetPersonRemindParams(String userid) {
		HashMap<String, String> params = null;
		initDB();
		Cursor c = sdb.query(
				PERSON_TABLE_NAME, 
				new String[]{ IS_TICKET_DUE_REMIND}, 
				USER_ID + "=?", 
				new String[] { String.valueOf(userid) }, 
				null,
				null,
				USE_DATE + " desc");
		if (c != null && c.getCount() > 0) {
			params = new HashMap<String, String>();
			c.moveToFirst();
			params.put(IS_TICKET_DUE_REMIND, c.getString(c.getColumnIndexOrThrow(IS_TICKET_DUE_REMIND)));
		}
		if (c != null) {
			c.close();
		}
		return params;
	}
	
	/**
	 * 存入一条公共记录，同一生效日期已有记录时更新，否则插入
	 * @param map 存储参数
	 * @param tomorrow 标志存储明天的设置，否则存储今天的设置 
	 */
	public void savePublicRemindSet(ContentValues map, boolean tomorrow) {
		initDB();
		Calendar rightNow = Calendar.getInstance();
		StringBuilder builder = new StringBuilder(10);
		String where;
		Cursor c;
		int date;
		
		if (tomorrow) {
			date = Integer.parseInt(getNextDayDate(rightNow, builder));
		} else {
			date = Integer.parseInt(getDate(rightNow, builder));
		}
		
		where = USE_DATE + "=" + date;
		// The query is used only to count rows already stored for this date.
		c = sdb.query(PUBLIC_TABLE_NAME, new String[] {KEY_ID}, where, null, null, null, USE_DATE + " desc");
		
		int count = 0;
		if (c != null) {
			count = c.getCount();
		} 
		
		if (count > 0) { // 有记录，修改
			// The map carries no use_date on this path, so the stored date is kept and only the
			// given columns change.
			sdb.update(PUBLIC_TABLE_NAME, map, where, null);
		} else if (count == 0) { // 无记录，插入
			// use_date is written into the caller's ContentValues, so the caller's map is changed
			// by an insert.
			map.put(USE_DATE, date);
			sdb.insert(PUBLIC_TABLE_NAME, null, map);
		}
		if (c != null) {
			c.close();
		}
	}
	
	/**
	 * 存入一条个人提醒记录，该用户同一生效日期已有记录时更新，否则插入
	 * @param map 存储参数
	 * @param tomorrow 标志存储明天的设置，否则存储今天的设置 
	 */
	public void savePersonRemindSet(ContentValues map, boolean tomorrow) {
		initDB();
		Calendar rightNow = Calendar.getInstance();
		StringBuilder builder = new StringBuilder(10);
		String where;
		Cursor c;
		int date;
		String userId;
		
		if (tomorrow) {
			date = Integer.parseInt(getNextDayDate(rightNow, builder));
		} else {
			date = Integer.parseInt(getDate(rightNow, builder));
		}
		
		// The user id is read from the map itself; if USER_ID is missing, map.get returns null and
		// the filter becomes the text "null".
		userId = String.valueOf(map.get(USER_ID));
		
		where = USE_DATE + "=" + date + " and " + USER_ID + "=?";
		String[] whereArgs = new String[] { userId };
		c = sdb.query(PERSON_TABLE_NAME, new String[] {KEY_ID}, where, whereArgs, null, null, USE_DATE + " desc");
		
		int count = 0;
		if (c != null) {
			count = c.getCount();
		} 
		
		if (count > 0) { // 有记录，修改
			sdb.update(PERSON_TABLE_NAME, map, where, whereArgs);
		} else if (count == 0) { // 无记录，插入
			map.put(USE_DATE, date);
			sdb.insert(PERSON_TABLE_NAME, null, map);
		}
		if (c != null) {
			c.close();
		}
	}
	
	/**
	 * The first check builds the helper and connection together; the second reopens the connection
	 * if only sdb is null.
	 */
	private void initDB() {
		if (dbh == null) {
			dbh = new DatabaseHelper(context);
			sdb = dbh.getWritableDatabase();
		}
		
		if (sdb == null) {
			sdb = dbh.getWritableDatabase();
		}
	}
	
	/**
	 * Clears the reused builder, then sets the calendar to the current time, so the calendar's
	 * previous time is ignored. Calendar.MONTH is zero-based, hence the +1, and single digits get
	 * a leading zero: month 3, day 7 appends "03" then "07", giving eight digits that
	 * Integer.parseInt can read.
	 */
	public static String getDate(Calendar c, StringBuilder builder) {
		builder.setLength(0);
		long times = System.currentTimeMillis();
		c.setTimeInMillis(times);
		
		builder.append(c.get(Calendar.YEAR));
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		if (month >= 10) {
			builder.append(month);
		} else {
			builder.append("0" + month);
		}
		
		if (day >= 10) {
			builder.append(day);
		} else {
			builder.append("0" + day);
		}
		
		return builder.toString();
	}
	
	private String getNextDayDate(Calendar c, StringBuilder builder) { 
		builder.setLength(0);
		long times = System.currentTimeMillis();
		c.setTimeInMillis(times);
		
		// Calendar.add rolls over month and year, so the last day of December becomes the first of
		// January of the next year, ending in "0101".
		c.add(Calendar.DATE, 1);
		
		builder.append(c.get(Calendar.YEAR));
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		if (month >= 10) {
			builder.append(month);
		} else {
			builder.append("0" + month);
		}
		
		if (day >= 10) {
			builder.append(day);
		} else {
			builder.append("0" + day);
		}
		
		return builder.toString();
	}
	
}
