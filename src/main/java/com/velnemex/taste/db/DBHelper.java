/*
 * Opens a SQLite database through the platform helper and, on upgrade, brings an older schema
 * forward by adding missing columns to existing tables. onUpgrade runs a fixed list of addColumn
 * calls. Each call builds an ALTER TABLE statement, then skips it when the table is absent
 * (checkTable) or the column is already declared (checkColumn), so running the upgrade on an
 * already migrated database changes nothing. onCreate creates no tables, so onUpgrade has nothing
 * to alter in an empty database.
 */
package com.velnemex.taste.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.velnemex.taste.debug.LogUtil;

public class DBHelper extends SQLiteOpenHelper {
	private final String tag = getClass().getSimpleName();

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@SuppressLint("NewApi")
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.d(tag, "onDowngrade-->oldVersion:" + oldVersion + "/newVersion:" + newVersion);
		// From API 11 the base method is called, which by default throws, so a downgrade fails
		// after the log line. Below API 11 the call is skipped.
		if (Build.VERSION.SDK_INT >= 11) {
			super.onDowngrade(db, oldVersion, newVersion);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.d(tag, "onUpgrade-->oldVersion:" + oldVersion + "/newVersion:" + newVersion);
		// Every call is guarded, so new columns can be appended to this list. A column wanted on
		// two tables needs two calls. Integer columns default to 0; text and blob columns get no
		// DEFAULT clause, so rows that already exist hold NULL.
		addColumn(db, "album", "relatedShopCount", "integer", "0");
		addColumn(db, "mainalbum", "relatedShopCount", "integer", "0");
		addColumn(db, "album", "longWeiboPic", "text", null);
		addColumn(db, "mainalbum", "longWeiboPic", "text", null);
		addColumn(db, "album", "cityId", "integer", "0");
		addColumn(db, "mainweibo", "shopId", "integer", "0");
		addColumn(db, "localweibo", "shopId", "integer", "0");
		addColumn(db, "shop", "cityId", "integer", "0");
		addColumn(db, "city", "iconBmp", "blob", null);
		addColumn(db, "city", "iconUrl", "text", null);
		addColumn(db, "share", "uid", "integer", "0");
	}

	// alter table tableName add column columnName columnType default
	// defaultValue;
	private void addColumn(SQLiteDatabase db, String tableName, String columnName, String columnType, String defaultValue) {
		// A null table name makes the whole call a silent no-op.
		if (tableName != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("alter table ").append(tableName).append(" add column ").append(columnName).append(" ").append(columnType);

			// Example: ("album", "relatedShopCount", "integer", "0") builds "alter table album add
			// column relatedShopCount integer default 0 ". With a null or blank default, ("city",
			// "iconBmp", "blob", null) builds "alter table city add column iconBmp blob ".
			if (defaultValue != null && !defaultValue.trim().equals("")) {
				sb.append(" default ").append(defaultValue);
			}

			sb.append(" ");

			// The statement is built first and run only after both checks pass. SQLite rejects
			// ALTER on a missing table and rejects a duplicate column name. An error from execSQL
			// is not caught here and leaves onUpgrade.
			if (!checkTable(db, tableName)) {
				return;
			}

			if (checkColumn(db, tableName, columnName)) {
				return;
			}

			db.execSQL(sb.toString());
			LogUtil.d(tag, "onUpgrade-->addColumn:" + sb.toString());
		}
	}

	/**
	 * count(*) always returns exactly one row, so the loop sets result once. A SQLException is
	 * printed and yields false, which makes addColumn skip the table. The name is trimmed, so
	 * callers must pass non-null; addColumn checks this first.
	 */
	public boolean checkTable(SQLiteDatabase db, String tableName) {
		boolean result = false;

		try {
			String sql = "select count(*) as c from sqlite_master where type='table' "
					+ "and name=? ";
			String[] selectionArgs = { tableName.trim() };
			Cursor cur = db.rawQuery(sql, selectionArgs);

			while (cur.moveToNext()) {
				if (cur.getInt(0) > 0) {
					result = true;
				} else {
					result = false;
				}
			}

			cur.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public boolean checkColumn(SQLiteDatabase db, String tableName, String columnName) {
		boolean result = false;

		try {
			// select * from sqlite_master where name = 'album' and sql like
			// '%posterUpdateAt%'
			String sql = "select * from sqlite_master where name = ? and sql like ? ";
			// The like finds the column name anywhere in the stored CREATE text, so a longer name
			// that holds it matches too; the column counts only where the name stands whole.
			String[] selectionArgs = { tableName, "%" + columnName + "%" };
			Cursor cur = db.rawQuery(sql, selectionArgs);

			// Only the first row is read. The regex (case-insensitive, dot matching newlines)
			// needs the name right after "(" or "," and then whitespace. In "create table album
			// (id integer, cityId integer)", "cityId" matches. "city" passes the like but fails
			// the regex, because "I" follows it.
			if (cur.moveToFirst() && cur.getString(cur.getColumnIndex("sql"))
					.matches("(?is).*[(,]\\s*" + columnName + "\\s.*")) {
				result = true;
			} else {
				result = false;
			}

			cur.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}
}
