/*
 * Stand-in for Baidu's search SDK: the answer to a POI search.
 */
package com.baidu.mapapi.search;

import java.util.List;

public class MKPoiResult {

	private List<MKPoiInfo> pois;

	MKPoiResult(List<MKPoiInfo> pois) {
		this.pois = pois;
	}

	public List<MKPoiInfo> getAllPoi() {
		return pois;
	}
}
