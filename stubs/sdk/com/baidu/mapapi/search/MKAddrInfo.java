/*
 * Stand-in for Baidu's search SDK: a reverse geocoding answer (the stand-in never searches addresses).
 */
package com.baidu.mapapi.search;

public class MKAddrInfo {
}
