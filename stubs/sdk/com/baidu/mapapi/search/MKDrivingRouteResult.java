/*
 * Stand-in for Baidu's search SDK: the answer to a driving route search, holding its plans.
 */
package com.baidu.mapapi.search;

import java.util.List;

public class MKDrivingRouteResult {

	private List<MKRoutePlan> plans;

	MKDrivingRouteResult(List<MKRoutePlan> plans) {
		this.plans = plans;
	}

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
