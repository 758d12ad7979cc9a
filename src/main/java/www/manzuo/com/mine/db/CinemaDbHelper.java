/*
 * Opens or creates the cinema cache database file and defines four tables with the same shape: an
 * integer primary-key id, a text payload, an integer time and a text city. Following the class
 * comment, each table is keyed by cinema id or movie id. The class also exposes column names and a
 * create statement for a delivery-address table. When DATABASE_VERSION is raised, SQLiteOpenHelper
 * calls onUpgrade, which drops and rebuilds the four cache tables, so all cached rows are lost.
 */
package www.manzuo.com.mine.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 存储影城相关信息
 * cinemadesc存储影城的详细信息 key为影城id
 * cinemamovie存储影城正在上映的电影 key为影城id
 * moviedesc存储电影的详情 key为电影id
 * moviecinema存储电影的影城 key为电影id
 */
public class CinemaDbHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "manzuocinema.db";
	
	/**
	 * SQLiteOpenHelper compares this value with the version stored in the file, and a higher value
	 * here triggers onUpgrade.
	 */
	private static final int DATABASE_VERSION = 2;
	
	public static final String CINEMADESC_TABLE_NAME = "cinemadesc";
	
	public static final String CINEMAMOVIE_TABLE_NAME = "cinemamovie";
	
	public static final String MOVIEDESC_TABLE_NAME = "moviedesc";
	
	public static final String MOVIECINEMA_TABLE_NAME = "moviecinema";
	
	/**
	 * All four cache tables share this key column, and since it is the primary key, each table
	 * holds at most one row per id.
	 */
	public static final String ID = "_sid";
	
	public static final String CITY = "city";
	
	public static final String TIME = "time";
	
	public static final String DATA = "info";
	
	/**
	 * 收货地址表
	 */
	public static final String ADDRESS_TABLE_NAME = "address";
	
	/**
	 * AID equals ID and ACITY equals CITY as strings, which is why ADDRESS_SQL can use CITY for
	 * the address city column.
	 */
	public static final String AID = "_sid";
	
	
	/**
	 * 收货人的姓名
	 */
	public static final String NAME = "name";
	
	/**
	 * 收货人的电话
	 */
	public static final String PHONE = "phone";
	
	/**
	 * 收货人的地址(省市区)
	 */
	public static final String ACITY = "city";
	
	/**
	 * 收货人的地址
	 */
	public static final String PROVINCE = "province";
	
	public static final String DISTRICT="district";
	/**
	 * 收货人的地址(详细)
	 */
	public static final String DETAIL = "detail";
	/**
	 * 收货人的邮编
	 */
	public static final String POSTCODE = "postcode";
	
	/**
	 * 是否是默认地址
	 */
	public static final String DEFAULTADD = "defaultAdd";

	public static final String USERID="uid";
	
	
	
	
	/**
	 * Expands to "CREATE TABLE cinemadesc (_sid INTEGER primary key , info text, time INTEGER,
	 * city text );"; the next three statements differ only in the table name.
	 */
	private static final String CINEMA_SQL = "CREATE TABLE " 
		+ CINEMADESC_TABLE_NAME
		+ " (" + ID + " INTEGER primary key , " + DATA
		+ " text, " + TIME + " INTEGER, " + CITY + " text );";
	
	private static final String CINEMA_MOVIE_SQL = "CREATE TABLE " 
		+ CINEMAMOVIE_TABLE_NAME
		+ " (" + ID + " INTEGER primary key , " + DATA
		+ " text, " + TIME + " INTEGER, " + CITY + " text );";
	
	private static final String MOVIE_SQL = "CREATE TABLE " 
		+ MOVIEDESC_TABLE_NAME
		+ " (" + ID + " INTEGER primary key , " + DATA
		+ " text, " + TIME + " INTEGER, " + CITY + " text );";
	
	private static final String MOVIE_CINEMA_SQL = "CREATE TABLE " 
		+ MOVIECINEMA_TABLE_NAME
		+ " (" + ID + " INTEGER primary key , " + DATA
		+ " text, " + TIME + " INTEGER, " + CITY + " text );";
	
	/**
	 * 收货地址表的建表语句
	 */
	public static final String ADDRESS_SQL = "CREATE TABLE " 
		+ ADDRESS_TABLE_NAME
		+ " ("
		+ AID
		+ " INTEGER primary key , "
		+ NAME
		+ " text, "
		+ PHONE
		+ " INTEGER, "
		+ PROVINCE
		+ " text, "
		+ CITY
		+ " text, "
		+ DISTRICT
		+ " text, "
		+ DETAIL
		+ " text, "
		+ POSTCODE
		+ " text, "
		+ DEFAULTADD
		+ " text, "
		+ USERID
		+ " text"
		+ ");";

	
	public CinemaDbHelper(Context context) {
		// Passing a null factory means the database uses default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 新建数据库表，1、影城信息；2、影城正在上映的电影列表；3、电影详情；4、拥有该电影的影城列表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MOVIE_SQL);
		db.execSQL(CINEMA_SQL);
		db.execSQL(MOVIE_CINEMA_SQL);
		db.execSQL(CINEMA_MOVIE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drops ignore oldVersion and newVersion, so every upgrade discards all four cache
		// tables, and onCreate then rebuilds them empty.
		db.execSQL("DROP TABLE IF EXISTS " + CINEMADESC_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CINEMAMOVIE_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + MOVIEDESC_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + MOVIECINEMA_TABLE_NAME);
		onCreate(db);
	}
}
