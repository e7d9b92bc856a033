/*
 * Holds one process-wide SQLite connection and sends every read and write through static methods
 * synchronized on the class, so only one statement runs at a time through this class. open must
 * run before any other call; each data access constructor does that. close drops the connection,
 * and the next open builds a new one.
 */
package com.garvetro.backspin.dataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SQLAccessManager {
	private static SQLiteDatabase database;
	private static SQLiteHelper helper;

	/**
	 * Only the first call creates the helper and connection; later calls reuse them until close,
	 * whatever context they pass.
	 */
	public static void open(Context context) {
		if (SQLAccessManager.helper == null) {
			SQLAccessManager.helper = new SQLiteHelper(context);
			SQLAccessManager.database = helper.getWritableDatabase();
		}
	}

	/**
	 * After this, every method other than open needs a new open before it can run.
	 */
	public static void close() {
		SQLAccessManager.helper.close();
		SQLAccessManager.helper = null;
		SQLAccessManager.database = null;
	}

	synchronized public static void delete(String table,
			String whereClause, String[] whereArgs) {

		SQLAccessManager.database.delete(table, whereClause, whereArgs);
	}

	/**
	 * The lock covers only creating the cursor; the caller reads and closes it after the lock is
	 * released.
	 */
	synchronized public static Cursor query(String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {

		return SQLAccessManager.database.query(table, columns, selection, selectionArgs,
				groupBy, having, orderBy);
	}

	synchronized public static Cursor query(String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {

		return SQLAccessManager.database.query(table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit);
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	synchronized public static long insert(String table, String nullColumnHack,
			ContentValues values) {

		return SQLAccessManager.database.insert(table, nullColumnHack, values);
	}

	/**
	 * Returns the number of rows changed.
	 */
	synchronized public static int update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {

		return SQLAccessManager.database.update(table, values, whereClause, whereArgs);
	}

	synchronized public static  Cursor rawQuery(String sql, String[] selectionArgs) {
		return SQLAccessManager.database.rawQuery(sql, selectionArgs);
	}
}
