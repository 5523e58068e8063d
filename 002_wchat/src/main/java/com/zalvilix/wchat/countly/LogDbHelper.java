/*
 * Owns the SQLite database "zalvilix_sdk_db", which has one logs table of auto-numbered rows
 * holding a text payload. One shared helper is built on first use from the context held by
 * ManagerCenter, which is read only at that moment.
 */
package com.zalvilix.wchat.countly;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvilix.wchat.util.ManagerCenter;

public class LogDbHelper extends SQLiteOpenHelper {//继承SQLiteOpenHelper类的子类，管理日志SQLite数据库
	
	public static final String DATABASE_NAME = "zalvilix_sdk_db";
	public static final String TABLE_LOGS = "logs";
	public static final String FIELD_ID = "id";
	public static final String FIELD_DATA = "data";
	public static final int DATABASE_VERSION = 1;
	
	/**
	 * AUTOINCREMENT keeps ids rising and never reuses them, even after rows are deleted.
	 */
	public static final String LOGS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "+ TABLE_LOGS
			+ " ("
			+ FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ FIELD_DATA + " TEXT NOT NULL);";
	
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built helper.
	 */
	private volatile static LogDbHelper instance;
	
	public static LogDbHelper getInstance(){//使用单例模式只允许创建一个
		if(instance == null){
			synchronized (LogDbHelper.class) {
					// The second check inside the lock stops a thread that waited from building a
					// second helper.
					if (instance == null)
						instance = new LogDbHelper(ManagerCenter.getInstance()
								.getContext());
			}
		}
		return instance;
	}
	
	private LogDbHelper(Context context) {//调用父类的构造方法。
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建SQL数据库
		try {
			// IF NOT EXISTS, together with the caught SQLException, keeps table creation from
			// throwing out of onCreate.
			db.execSQL(LOGS_TABLE_CREATE);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
	}

}
