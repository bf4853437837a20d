/*
 * Creates and versions the local SQLite database tsz_databases.db3, which holds cached cities,
 * categories, general content, city search history and contacts, plus a last_update table that
 * tracks three of them. onCreate builds all six tables and seeds last_update, while onUpgrade
 * drops and rebuilds every table, so all stored rows, search history and contacts included, are
 * lost. Each statement runs in its own try block, so one failure does not stop the rest.
 */
package com.quatanor.tsz.constant;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatanor.tsz.application.TszApplication;

public class TszDataBaseHelper extends SQLiteOpenHelper {
	/**
	 * Columns other than _id have no declared type, which SQLite accepts, so each value keeps the
	 * type it was inserted with.
	 */
	private static final String CREATE_TABLE_LAST_UPDATE = "create table last_update(_id integer primary key, table_name, last_update)";
	private static final String CREATE_TABLE_CITY_LIST = "create table city_list(_id integer primary key, id, operationType, isHot, label, baiduId, capital)";
	private static final String CREATE_TABLE_CATEGORIES = "create table categories(_id integer primary key, id, parentId, title)";
	private static final String CREATE_TABLE_GENERAL_CONTENT = "create table general_content(_id integer primary key, id, operationType, auxiliaryLabel, label)";
	private static final String CREATE_TABLE_CITY_SEARCH_HISTORY = "create table city_search_history(_id integer primary key, city)";
	private static final String CREATE_TABLE_CONTACTS = "create table contacts(_id integer primary key, name, phone, pinyin, jianpin, capital, allstr)";
	private static final String DROP_TABLE_LAST_UPDATE = "drop table last_update";
	private static final String DROP_TABLE_CITY_LIST = "drop table city_list";
	private static final String DROP_TABLE_CATEGORIES = "drop table categories";
	private static final String DROP_TABLE_GENERAL_CONTENT = "drop table general_content";
	private static final String DROP_TABLE_CITY_SEARCH_HISTORY = "drop table city_search_history";
	private static final String DROP_TABLE_CONTACTS = "drop table contacts";

	private static final String DB_NAME = "tsz_databases.db3";
	/**
	 * Raising this number triggers onUpgrade on devices with an older database, which empties
	 * every table.
	 */
	private static final int VERSION = 2400;

	public static final String TABLE_NAME_LAST_UPDATE = "last_update";
	public static final String TABLE_NAME_CITY_LIST = "city_list";
	public static final String TABLE_NAME_CATEGORIES = "categories";
	public static final String TABLE_NAME_GENERAL_CONTENT = "general_content";
	public static final String TABLE_NAME_CITY_SEARCH_HISTORY = "city_search_history";

	/**
	 * Gets its context from TszApplication.getInstance, so it can only be built after the
	 * application's onCreate has set the instance.
	 */
	public TszDataBaseHelper() {
		super(TszApplication.getInstance(), DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try{db.execSQL(CREATE_TABLE_LAST_UPDATE);}catch(Exception ex){/** if is existed, jump over */}
		try{db.execSQL(CREATE_TABLE_CITY_LIST);}catch(Exception ex){/** if is existed, jump over */}
		try{db.execSQL(CREATE_TABLE_CATEGORIES);}catch(Exception ex){/** if is existed, jump over */}
		try{db.execSQL(CREATE_TABLE_GENERAL_CONTENT);}catch(Exception ex){/** if is existed, jump over */}
		try{db.execSQL(CREATE_TABLE_CITY_SEARCH_HISTORY);}catch(Exception ex){/** if is existed, jump over */}
		try{db.execSQL(CREATE_TABLE_CONTACTS);}catch(Exception ex){/** if is existed, jump over */}

		try {
			/*最后更新表填充初始化*/
			ContentValues cv = new ContentValues();
			// One ContentValues is reused and only table_name changes between inserts, so
			// city_list, categories and general_content all start with the same epoch timestamp.
			cv.put("table_name", "city_list");
			cv.put("last_update", "1970-01-01 00:00:00");
			db.insert(TABLE_NAME_LAST_UPDATE, null, cv);
			cv.put("table_name", "categories");
			db.insert(TABLE_NAME_LAST_UPDATE, null, cv);
			cv.put("table_name", "general_content");
			db.insert(TABLE_NAME_LAST_UPDATE, null, cv);
		} catch (Exception e) {
		}
	}

	/**
	 * Ignores both version numbers: last_update is rebuilt and reseeded first, so each tracked
	 * table starts again from the epoch timestamp, and then every other table is dropped and
	 * recreated empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		/** if is existed, drop and create again */
		try{db.execSQL(DROP_TABLE_LAST_UPDATE);}catch(Exception ex){}
		try{db.execSQL(CREATE_TABLE_LAST_UPDATE);}catch(Exception ex){}

		try {
			/*最后更新表填充初始化*/
			ContentValues cv = new ContentValues();
			cv.put("table_name", "city_list");
			cv.put("last_update", "1970-01-01 00:00:00");
			db.insert(TABLE_NAME_LAST_UPDATE, null, cv);
			cv.put("table_name", "categories");
			db.insert(TABLE_NAME_LAST_UPDATE, null, cv);
			cv.put("table_name", "general_content");
			db.insert(TABLE_NAME_LAST_UPDATE, null, cv);
		} catch (Exception e) {
		}

		/** if is existed, drop and create again */
		try{db.execSQL(DROP_TABLE_CITY_LIST);}catch(Exception ex){}
		try{db.execSQL(CREATE_TABLE_CITY_LIST);}catch(Exception ex){}
		/** if is existed, drop and create again */
		try{db.execSQL(DROP_TABLE_CATEGORIES);}catch(Exception ex){}
		try{db.execSQL(CREATE_TABLE_CATEGORIES);}catch(Exception ex){}
		/** if is existed, drop and create again */
		try{db.execSQL(DROP_TABLE_GENERAL_CONTENT);}catch(Exception ex){}
		try{db.execSQL(CREATE_TABLE_GENERAL_CONTENT);}catch(Exception ex){}
		/** if is existed, drop and create again */
		try{db.execSQL(DROP_TABLE_CITY_SEARCH_HISTORY);}catch(Exception ex){}
		try{db.execSQL(CREATE_TABLE_CITY_SEARCH_HISTORY);}catch(Exception ex){}

		/** if is existed, drop and create again */
		try{db.execSQL(DROP_TABLE_CONTACTS);}catch(Exception ex){}
		// Contacts are recreated empty as well, even though last_update has no row for them.
		try{db.execSQL(CREATE_TABLE_CONTACTS);}catch(Exception ex){}
	}

}
