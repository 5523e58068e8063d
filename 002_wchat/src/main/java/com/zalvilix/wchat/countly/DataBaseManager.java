/*
 * Singleton gateway to DataBaseHelper's database, serving two uses. The first is the request-body
 * queue that ConnectionQueue drives through offer, peek, delete and isEmpty. The second is the
 * daily traffic counters kept per network type. updateTrafficData compares the cached stored day
 * with today in GMT+8. When the stored day is older, it reports every row as a Countly event and
 * zeroes all rows stamped with today, then adds the new value to one column and to total on the
 * current network type's row. Each method opens a database handle and closes it before returning.
 */
package com.zalvilix.wchat.countly;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvilix.wchat.util.ManagerCenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DataBaseManager {

	/**
	 * Created lazily and fixed to GMT+8. It yields an eight-digit yyyyMMdd string whose integer
	 * value grows with each later day, because the most significant digits come first.
	 */
	private SimpleDateFormat format;

	/**
	 * Held only while a handle is obtained from the helper; the queue methods and
	 * updateTrafficData also synchronize on this instance.
	 */
	Object databaseLock = new Object();

	/**
	 * A value of 0 means not yet known, which makes getDBDate read the value from the table.
	 */
	private int dbDate = 0;

	public static DataBaseManager getInstance() {
		return SingletonClassInstance.instance;
	}

	private DataBaseManager() {
	}

	private static class SingletonClassInstance {
		private static final DataBaseManager instance = new DataBaseManager();
	}

	private SQLiteDatabase getReadableDatabase() {
		synchronized (databaseLock) {
			return DataBaseHelper.getInstance().getReadableDatabase();
		}
	}

	private SQLiteDatabase getWritableDatabase() {
		synchronized (databaseLock) {
			return DataBaseHelper.getInstance().getWritableDatabase();
		}
	}

	/**
	 * 查看流量使用情况
	 */
	public List<TrafficData> rawQueryTrafficData() {
		// Reads every traffic row into a TrafficData. If a column read throws, the rows read so
		// far are returned, and the cursor and database are closed in every case.
		SQLiteDatabase database = getReadableDatabase();
		List<TrafficData> datas = new ArrayList<TrafficData>();

		String query = "SELECT * FROM " + DataBaseHelper.TABLE_TRAFFIC_STATISTICS;
		Cursor cursor = database.rawQuery(query, null);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				TrafficData data = new TrafficData();

				data.type = cursor.getString(cursor
						.getColumnIndex(DataBaseHelper.FIELD_TYPE));
				data.date = cursor.getLong(cursor
						.getColumnIndex(DataBaseHelper.FIELD_DATE));
				data.total = cursor.getLong(cursor
						.getColumnIndex(DataBaseHelper.FIELD_TOTAL));
				data.api_request = cursor.getLong(cursor
						.getColumnIndex(DataBaseHelper.FIELD_API_REQUEST));
				data.api_response = cursor.getLong(cursor
						.getColumnIndex(DataBaseHelper.FIELD_API_RESPONSE));
				data.chat_request = cursor.getLong(cursor
						.getColumnIndex(DataBaseHelper.FIELD_CHAT_REQUEST));
				data.chat_response = cursor.getLong(cursor
						.getColumnIndex(DataBaseHelper.FIELD_CHAT_RESPONSE));
				data.stat = cursor.getLong(cursor
						.getColumnIndex(DataBaseHelper.FIELD_STAT));
				data.others = cursor.getLong(cursor
						.getColumnIndex(DataBaseHelper.FIELD_OTHERS));
				data.img = cursor.getLong(cursor
						.getColumnIndex(DataBaseHelper.FIELD_IMG));
				data.thirdparty = cursor.getLong(cursor
						.getColumnIndex(DataBaseHelper.FIELD_3RDPARTY));

				datas.add(data);
				cursor.moveToNext();
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
			database.close();
		}
		return datas;
	}

	
	/**
	 * key names a counter column and is concatenated into the SQL; value is added both to that
	 * column and to total.
	 */
	public synchronized void updateTrafficData(String key, long value){

		try {

			int currentDate = Integer.parseInt(getCurrentDate());

			// Day rollover: a stored day smaller than today triggers reporting of the old counters
			// and a reset before the new value is added.
			if (getDBDate() < currentDate) {

				List<TrafficData> datas = rawQueryTrafficData();
				for (TrafficData m : datas) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("date", String.valueOf(m.date));
					map.put("total", String.valueOf(m.total));
					map.put("api_request", String.valueOf(m.api_request));
					map.put("api_response", String.valueOf(m.api_response));
					map.put("chat_request", String.valueOf(m.chat_request));
					map.put("chat_response", String.valueOf(m.chat_response));
					map.put("stat", String.valueOf(m.stat));
					map.put("others", String.valueOf(m.others));
					map.put("img", String.valueOf(m.img));
					map.put("thirdparty", String.valueOf(m.thirdparty));
					// Each network-type row becomes one event, keyed by its type with a count of
					// 1, and carries every counter as a string segmentation value.
					Countly.sharedInstance().recordEvent(m.type, map, 1);
				}
				//结算之后删除所有数据
				deleteTrafficData();
			}

			String networkType = null;
			// No traffic is recorded while the network is NONE or NETLESS; WIFI maps to the WIFI
			// row, and any other type maps to the mobile row.
			switch (ManagerCenter.getInstance().getNetworkType()) {
			case WIFI:
				networkType = TrafficData.TYPE_WIFI;
				break;
			case NONE:
			case NETLESS:
				return;
			default:
				networkType = TrafficData.TYPE_MOBILE;
				break;
			}
			
			SQLiteDatabase database = getWritableDatabase();
			// Example: key "stat" with value 512 builds SET stat=stat+512,total=total+512 on the
			// row whose type matches.
			String update_sql = "UPDATE "
					+ DataBaseHelper.TABLE_TRAFFIC_STATISTICS + " SET " + key
					+ "=" + key + "+" + value + "," + DataBaseHelper.FIELD_TOTAL
					+ "=" + DataBaseHelper.FIELD_TOTAL + "+" + value + " WHERE "
					+ DataBaseHelper.FIELD_TYPE + "=?";

			try {
				database.execSQL(update_sql, new Object[] { networkType });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.close();
			}

		} catch (Exception e) {
		}
	

	}

	/**
	 * Orders by date ascending with a limit of 1, so the earliest stored day is returned, or 0
	 * when the table has no rows.
	 */
	private int rawQueryDBDate() {
		SQLiteDatabase database = getReadableDatabase();
		int dbdate = 0;
		Cursor cursor = database.query(DataBaseHelper.TABLE_TRAFFIC_STATISTICS,
				new String[] { DataBaseHelper.FIELD_DATE }, null, null, null,
				null, DataBaseHelper.FIELD_DATE, "1");

		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				dbdate = cursor.getInt(cursor
						.getColumnIndex(DataBaseHelper.FIELD_DATE));
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
			database.close();
		}

		return dbdate;
	}

	/**
	 * 擦除历史记录
	 */
	public void deleteTrafficData() {
		SQLiteDatabase database = getWritableDatabase();
		String currentDate = getCurrentDate();

		// Zeroes the counters of every row regardless of type and stamps today's date, which is
		// written unquoted as a number.
		String sql = "UPDATE " + DataBaseHelper.TABLE_TRAFFIC_STATISTICS
				+ " SET " + DataBaseHelper.FIELD_DATE + "= " + currentDate + ", "
				+ DataBaseHelper.FIELD_TOTAL + "= 0, "
				+ DataBaseHelper.FIELD_API_REQUEST + "= 0, "
				+ DataBaseHelper.FIELD_API_RESPONSE + "= 0, "
				+ DataBaseHelper.FIELD_CHAT_REQUEST + "= 0, "
				+ DataBaseHelper.FIELD_CHAT_RESPONSE + "= 0, "
				+ DataBaseHelper.FIELD_STAT + "= 0, "
				+ DataBaseHelper.FIELD_OTHERS + "= 0, " + DataBaseHelper.FIELD_IMG
				+ "= 0, " + DataBaseHelper.FIELD_3RDPARTY + "= 0";
		try {
			database.execSQL(sql);
			// The cache moves to today only after the reset succeeds, so a failed reset leaves the
			// old day and rollover is retried on the next update.
			setDBDate(currentDate);
		} catch (Exception e) {
		} finally {
			database.close();
		}

	}

	/**
	 * Returns {ID, CONNECTION} of the row with the highest ID, as strings. When the table is empty
	 * both slots stay null, and ConnectionQueue's uploader stops on that.
	 */
	public synchronized String[] peek() {
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = database.query(DataBaseHelper.TABLE_CONNECTIONS_,
				null, null, null, null, null, "ID DESC", "1");

		String[] row = new String[2];

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			row[0] = cursor.getString(0);
			row[1] = cursor.getString(1);
		}
		cursor.close();
		database.close();

		return row;
	}

	/**
	 * Removes a single queued body by the ID that peek returned; ConnectionQueue calls this only
	 * after a 200 reply.
	 */
	public synchronized void delete(String connId) {
		SQLiteDatabase database = getWritableDatabase();
		String q = "DELETE FROM " + DataBaseHelper.TABLE_CONNECTIONS_
				+ " WHERE ID = ?;";
		database.execSQL(q, new Object[] { connId });
		database.close();
	}

	/**
	 * Appends a body as a new row; its autoincrement ID places it first for the next peek.
	 */
	public synchronized void offer(String data) {
		SQLiteDatabase database = getWritableDatabase();
		String conn_insert = "INSERT INTO "
				+ DataBaseHelper.TABLE_CONNECTIONS_ + "(CONNECTION)"
				+ " VALUES(?);";
		database.execSQL(conn_insert, new Object[] { data });
		database.close();
	}

	/**
	 * True when the connections table has no rows. ConnectionQueue's tick uses this to decide
	 * whether to start an uploader.
	 */
	public synchronized boolean isEmpty() {
		SQLiteDatabase database = getReadableDatabase();
		boolean isEmpty = false;
		Cursor cursor = database.query(DataBaseHelper.TABLE_CONNECTIONS_,
				null, null, null, null, null, "ID DESC", "1");

		if (cursor == null || cursor.getCount() <= 0) {
			isEmpty = true;
		}
		cursor.close();
		database.close();

		return isEmpty;
	}

	public String getCurrentDate() {
		if (format == null) {
			format = new SimpleDateFormat("yyyyMMdd");
			format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		}

		return format.format(new Date());
	}

	/**
	 * If the traffic table is empty the query keeps returning 0, so the database is queried again
	 * on every call.
	 */
	public int getDBDate() {
		if (dbDate == 0) {
			dbDate = rawQueryDBDate();
		}

		return dbDate;
	}

	public void setDBDate(int dbDate) {
		this.dbDate = dbDate;
	}

	/**
	 * Parses the yyyyMMdd string into the cached integer; a non-numeric string throws
	 * NumberFormatException to the caller.
	 */
	public void setDBDate(String dbDate) {
		this.dbDate = Integer.parseInt(dbDate);
	}
}
