/*
 * Defines the reminder-settings database: a daily-purchase reminder table and a per-user
 * coupon-expiry reminder table, with each row carrying an integer use_date. The inner
 * DatabaseHelper creates both tables on first open. When DATABASE_VERSION rises, it drops and
 * recreates them, losing every stored setting.
 */
package www.manzuo.com.mine.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 用于存储
 * 1、公共提醒设置：是否开启每日购买提醒及提醒时间
 * 2、用户个人提醒设置：是否开启优惠券到期提醒
 * 3、设置生效的日期
 *
 */
public class ManzuoAppDBHelper {
	private static final String DATABASE_NAME = "manzuo.db";
	private static final int DATABASE_VERSION = 2;
	
	
	/**
	 * 公共提醒：是否开启每日购买提醒及提醒时间
	 */
	private static final String PUBLIC_REMIND_SQL = "CREATE TABLE public_remind (_id INTEGER primary key autoincrement, is_daily_buy_remind text, remind_time text, use_date INTEGER );";

	/**
	 * 私用提醒(用户优惠券到期)
	 */
	private static final String PERSON_REMIND_SQL = "CREATE TABLE person_remind (_id INTEGER primary key autoincrement, is_ticket_due_remind text, user_id text, use_date INTEGER );";
	

	/**
	 * This is a non-static inner class with a package-private constructor, so it can only be built
	 * from an instance of the outer class in this package, as RemindDbAdapter does.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(PUBLIC_REMIND_SQL);
			db.execSQL(PERSON_REMIND_SQL);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS public_remind");
			db.execSQL("DROP TABLE IF EXISTS person_remind");
			onCreate(db);
		}
	}

}
