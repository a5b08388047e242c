/*
 * Stand-in for Baidu's search SDK: one plan of a driving or walking answer, holding its routes.
 */
package com.baidu.mapapi.search;

import java.util.List;

public class MKRoutePlan {

	private List<MKRoute> routes;

	MKRoutePlan(List<MKRoute> routes) {
		this.routes = routes;
	}

	public MKRoute getRoute(int index) {
		return routes.get(index);
	}
}
