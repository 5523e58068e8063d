/*
 * Reads and writes the logs table: inserts strings, counts rows, fetches a batch keyed by id, and
 * deletes rows by id. Every public method is synchronized on the single instance, opens the
 * database itself and closes it in finally. On failure each method prints the stack trace and
 * returns a default: 0, an empty map or false.
 */
package com.zalvilix.wchat.countly;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class LogDbManager {//日志管理类
	private volatile static LogDbManager instance;
	private LogDbHelper dbHelper;//SQLite数据库

	public static LogDbManager getInstance() {
		if (instance == null) {
			synchronized (LogDbManager.class) {
				if (instance == null)
					instance = new LogDbManager();
			}
		}
		return instance;
	}

	private LogDbManager() {
		if (dbHelper == null) {
			dbHelper = LogDbHelper.getInstance();
		}
	}
	
	/**
	 * Taken inside the instance monitor that every caller of the private getters already holds.
	 */
	Object databaseLock = new Object();
	
	private SQLiteDatabase getReadableDatabase() {
		synchronized (databaseLock) {//获取线程锁
			return dbHelper.getReadableDatabase();
		}
	}

	private SQLiteDatabase getWritableDatabase() {
		synchronized (databaseLock) {
			return dbHelper.getWritableDatabase();
		}
	}

	public synchronized void replaceLog(String data) {
		SQLiteDatabase db = null;
		// Only data is supplied, so AUTOINCREMENT assigns the id, nothing conflicts with it, and
		// each call adds a new row.
		String sql = "REPLACE INTO " + LogDbHelper.TABLE_LOGS + "("+ LogDbHelper.FIELD_DATA+") VALUES (?)";
		try {
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] {data});

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}
	
	public synchronized int getLogCount() {
		SQLiteDatabase db = null;
		String sql = "SELECT COUNT(1) FROM "+LogDbHelper.TABLE_LOGS;
		Cursor cursor = null;
		// Stays 0 if the query fails or returns no row.
		int num = 0;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);//查询该数据
			if (cursor.moveToFirst()) {
				num = cursor.getInt(0);//获取记录条数
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {//关闭游标
				cursor.close();
			}
			if (db != null) {//关闭数据库
				db.close();
			}
		}
		return num;//执行返回获取的方法
	}
	
	/**
	 * 获取最多count条日志
	 * @param count
	 * @return
	 */
	public synchronized Map<String, String> getLogs(int count) {
		Map<String, String> logs = new HashMap<String, String>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// There is no ORDER BY, so SQLite decides which rows fill the limit.
		String sql = "SELECT * FROM " + LogDbHelper.TABLE_LOGS + " LIMIT ?";
		
		try {
			db = getReadableDatabase();
			//获取最多count条记录
			cursor = db.rawQuery(sql, new String[] { String.valueOf(count)});
			cursor.getCount();
			// Keys are ids as strings; a HashMap keeps no row order.
			while (cursor.moveToNext()) {
				logs.put(cursor.getString(cursor.getColumnIndex(LogDbHelper.FIELD_ID)),
						cursor.getString(cursor.getColumnIndex(LogDbHelper.FIELD_DATA)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return logs;
	}
	
	/**
	 * 删除指定id的日志
	 * @param ids
	 * @return
	 */
	public synchronized boolean deleteLogs(String[] ids) {//传入数组
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			String whereClause = LogDbHelper.FIELD_ID + " in " + getDeleteSql(ids);
			// The same array gives both the placeholder count and the bound values: ids {"3","7"}
			// give "id in (?,?)" bound to 3 and 7. The result is true when at least one row was
			// removed.
			return db.delete(LogDbHelper.TABLE_LOGS, whereClause, ids) != 0;//删除记录
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	//拼接参数占位符
	private String getDeleteSql(String[] ids) {
		// Emits one ? per id, comma separated: three ids give "(?,?,?)".
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (int i = 0; i < ids.length; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		sb.append(")");
		return sb.toString();
	}
}
