/*
 * Table name strings that match the tables created by the statements in SQLConstants, so code can
 * name a table without retyping the literal.
 */
package com.velnemex.taste.common;

public class DBTable {
	
	public final static String TABLE_CITY = "city";
	public final static String TABLE_AREA = "area";
	public final static String TABLE_SUBAREA = "subarea";
	public final static String TABLE_SHOP = "shop";
	public final static String TABLE_MAINWEIBO = "mainweibo";
	public final static String TABLE_LOCALWEIBO = "localweibo";
	public final static String TABLE_MAINALBUM = "mainalbum";
	public final static String TABLE_LOCALALBUM = "localalbum";
	public final static String TABLE_SHARE = "share";
	
	/**
	 * Plain album table, kept apart from the main and local album tables although all three share
	 * one column layout.
	 */
	public final static String TABLE_ALBUM = "album";
	
}
