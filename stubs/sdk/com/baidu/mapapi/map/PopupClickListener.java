/*
 * Stand-in for Baidu's map SDK: the click listener a PopupOverlay may take (the app passes null).
 */
package com.baidu.mapapi.map;

public interface PopupClickListener {
}
