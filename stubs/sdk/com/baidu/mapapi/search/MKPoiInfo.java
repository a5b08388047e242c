/*
 * Stand-in for Baidu's search SDK: one place of a POI search answer.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKPoiInfo {

	public GeoPoint pt;
}
