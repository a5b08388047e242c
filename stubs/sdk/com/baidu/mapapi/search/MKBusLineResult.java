/*
 * Stand-in for Baidu's search SDK: a bus line answer (the stand-in never searches bus lines).
 */
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
