/*
 * Stand-in for Baidu's search SDK: the answer to a walking route search, holding its plans.
 */
package com.baidu.mapapi.search;

import java.util.List;

public class MKWalkingRouteResult {

	private List<MKRoutePlan> plans;

	MKWalkingRouteResult(List<MKRoutePlan> plans) {
		this.plans = plans;
	}

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
