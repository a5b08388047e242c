/*
 * Stand-in for Baidu's search SDK: a transit route answer (the stand-in never searches transit routes).
 */
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
