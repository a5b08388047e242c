/*
 * Four distinct list view action codes, 1 to 4: initialize, refresh, filter and load more.
 */
package com.velnemex.taste.common;

public class UIHelper {

	public static final int LISTVIEW_ACTION_INIT = 1;    //view初始化
	public static final int LISTVIEW_ACTION_REFRESH = 2; //刷新
	public static final int LISTVIEW_ACTION_FILTER = 3;  //过滤
	public static final int LISTVIEW_ACTION_MORE = 4;    //更多

}
