/*
 * Reads a metro map database at a given file path into entity objects: the map's size and app id,
 * the list of lines, and the stations on one line. Each query method opens the database through
 * DBHelper, walks its cursor, then closes both cursor and database, so no connection stays open
 * between calls. The db field holds the handle only within a call.
 */
package com.velnemex.taste.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnemex.taste.entity.Line;
import com.velnemex.taste.entity.Metro;
import com.velnemex.taste.entity.Station;

import java.util.ArrayList;
import java.util.List;

public class MetroUtil {
	private DBHelper	 helper;
	private SQLiteDatabase db;

	public MetroUtil(Context context, String dbPath) {
		helper = new DBHelper(context, dbPath, null, 1);
	}

	public Metro findMetro() {
		Metro metro = null;
		db = helper.getReadableDatabase();
		String _sql = "select * from METROS ";
		Cursor cur = db.rawQuery(_sql, null);

		// Returns null unless METROS has exactly one row. Values are read by column position 1, 2
		// and 8, so this depends on the table's column order.
		if (cur != null && cur.getCount() == 1) {
			metro = new Metro();
			cur.moveToFirst();

			metro.setMapWidth(cur.getInt(1));
			metro.setMapHeight(cur.getInt(2));
			metro.setMetroAppId(cur.getInt(8));
		}

		cur.close();
		db.close();
		return metro;
	}

	public List<Line> findLines() {
		List<Line> list = null;
		db = helper.getReadableDatabase();
		String _sql = "select * from LINES ";
		Cursor cur = db.rawQuery(_sql, null);

		// An empty LINES table gives null, not an empty list, so callers must check. Id and name
		// are read from positions 0 and 1.
		if (cur != null && cur.getCount() > 0) {
			list = new ArrayList<Line>();
			cur.moveToFirst();

			while (!cur.isAfterLast()) {
				Line line = new Line();
				line.setLineId(cur.getInt(0));
				line.setLineName(cur.getString(1));
				list.add(line);
				cur.moveToNext();
			}
		}

		cur.close();
		db.close();
		return list;
	}

	public List<Station> findStationsByLineId(int lineId) {
		List<Station> list = null;
		db = helper.getReadableDatabase();
		// The left join keeps NODES rows with no matching station. lineId comes from NODES and the
		// rest by name from STATIONS. With no ORDER BY, SQLite sets no order for the stations.
		String _sql = "select n.lineId,s.* from NODES n "
				 + "left join STATIONS s "
				 + "on n.stationId=s.stationId "
				 + "where n.lineId=? ";
		String[] _params = 
			{ String.valueOf(lineId) };
		Cursor cur = db.rawQuery(_sql, _params);

		if (cur != null && cur.getCount() > 0) {
			list = new ArrayList<Station>();
			cur.moveToFirst();

			while (!cur.isAfterLast()) {
				Station st = new Station();
				st.setLineId(cur.getInt(cur.getColumnIndex("lineId")));
				st.setStationId(cur.getInt(cur.getColumnIndex("stationId")));
				st.setStationName(cur.getString(cur.getColumnIndex("stationName")));
				st.setDotX(cur.getInt(cur.getColumnIndex("dotX")));
				st.setDotY(cur.getInt(cur.getColumnIndex("dotY")));
				st.setBtnOriginX(cur.getInt(cur.getColumnIndex("btnOriginX")));
				st.setBtnOriginY(cur.getInt(cur.getColumnIndex("btnOriginY")));
				st.setBtnWidth(cur.getInt(cur.getColumnIndex("btnWidth")));
				st.setBtnHeight(cur.getInt(cur.getColumnIndex("btnHeight")));
				st.setStationLat(cur.getDouble(cur.getColumnIndex("stationLat")));
				st.setStationLong(cur.getDouble(cur.getColumnIndex("stationLong")));
				list.add(st);
				cur.moveToNext();
			}
		}

		cur.close();
		db.close();
		return list;
	}
}
