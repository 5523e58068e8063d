/*
 * SQLiteOpenHelper singleton for a database with two tables. The connections table is the
 * persistent upload queue of request bodies. The traffic_statistics table holds one row per
 * network type, with per-category byte counters and the yyyyMMdd day they belong to. The instance
 * is built lazily from ManagerCenter's context on the first getInstance call, so that context must
 * already be set. onCreate makes both tables and seeds a WIFI row and a mobile row with today's
 * date in a single transaction, then passes that date to DataBaseManager.
 */
package com.zalvilix.wchat.countly;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvilix.wchat.util.ManagerCenter;

public class DataBaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "weimi_sdk_db";
	public static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	public final static String TABLE_CONNECTIONS_ = "connections";
	/**
	 * The autoincrement ID keeps insertion order; DataBaseManager's peek and isEmpty read the
	 * highest ID first.
	 */
	public final static String CONNECTIONS_TABLE_CREATE = "CREATE TABLE "
			+ TABLE_CONNECTIONS_ + " (ID INTEGER PRIMARY KEY "
			+ "AUTOINCREMENT NOT NULL, CONNECTION TEXT " + "NOT NULL);";

	// traffic data
	public final static String TABLE_TRAFFIC_STATISTICS = "traffic_statistics";
	public final static String FIELD_TYPE = "type";
	public final static String FIELD_DATE = "date";

	public final static String FIELD_TOTAL = "total";
	public final static String FIELD_API_REQUEST = "api_request";
	public final static String FIELD_API_RESPONSE = "api_response";
	
	public final static String FIELD_CHAT_REQUEST = "chat_request";
	public final static String FIELD_CHAT_RESPONSE = "chat_response";
	
	public final static String FIELD_STAT = "stat";
	public static final String FIELD_OTHERS = "others";
	public static final String FIELD_IMG = "img";
	public final static String FIELD_3RDPARTY = "thirdparty";

	public static DataBaseHelper getInstance() {
		return SingletonClassInstance.instance;
	}

	/**
	 * Holder class: the helper is constructed on the first getInstance call, and the JVM's class
	 * initialization makes that construction happen once.
	 */
	private static class SingletonClassInstance {
		private static final DataBaseHelper instance = new DataBaseHelper(
				ManagerCenter.getInstance().getContext());
	}

	private DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The counters are VARCHAR with a default of '0'. The additive UPDATE in DataBaseManager still
	 * works because SQLite converts numeric text to a number in arithmetic.
	 */
	private final String sql_create_traffic_statistics_table = "CREATE TABLE IF NOT EXISTS"
			+ " "
			+ TABLE_TRAFFIC_STATISTICS
			+ " (rowid INTEGER PRIMARY KEY, "
			+ FIELD_TYPE
			+ " VARCHAR, "
			+ FIELD_DATE
			+ " VARCHAR DEFAULT '0', "
			+ FIELD_TOTAL
			+ " VARCHAR DEFAULT '0', "
			+ FIELD_API_REQUEST
			+ " VARCHAR DEFAULT '0', "
			+ FIELD_API_RESPONSE
			+ " VARCHAR DEFAULT '0', "
			+ FIELD_CHAT_REQUEST
			+ " VARCHAR DEFAULT '0', "
			+ FIELD_CHAT_RESPONSE
			+ " VARCHAR DEFAULT '0', "
			+ FIELD_STAT
			+ " VARCHAR DEFAULT '0', "
			+ FIELD_OTHERS
			+ " VARCHAR DEFAULT '0', "
			+ FIELD_IMG
			+ " VARCHAR DEFAULT '0', "
			+ FIELD_3RDPARTY
			+ "  VARCHAR DEFAULT '0')";

	/**
	 * Only type and date are supplied, so every counter column in a seeded row starts at its '0'
	 * default.
	 */
	private final String sql_replace_traffic_type = "REPLACE INTO "
			+ TABLE_TRAFFIC_STATISTICS + "(" + FIELD_TYPE + "," + FIELD_DATE
			+ ")" + "VALUES(?,?)";

	@Override
	public void onCreate(SQLiteDatabase database) {

		// Read before the transaction opens, so that the same yyyyMMdd string both stamps the seed
		// rows and becomes the cached date.
		String currentDate = DataBaseManager.getInstance().getCurrentDate();

		try {
			database.beginTransaction();
			database.execSQL(CONNECTIONS_TABLE_CREATE);
			database.execSQL(sql_create_traffic_statistics_table);
			database.execSQL(sql_replace_traffic_type, new Object[] {
					TrafficData.TYPE_WIFI, currentDate });
			database.execSQL(sql_replace_traffic_type, new Object[] {
					TrafficData.TYPE_MOBILE, currentDate });
			// The cached date is set only when every statement has succeeded. If any statement
			// throws, endTransaction rolls the whole set back and the cache stays 0.
			database.setTransactionSuccessful();

			DataBaseManager.getInstance().setDBDate(currentDate);

		} catch (Exception e) {
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
