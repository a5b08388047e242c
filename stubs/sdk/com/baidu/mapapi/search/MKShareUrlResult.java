/*
 * Stand-in for Baidu's search SDK: a short share link answer (the stand-in never asks for one).
 */
package com.baidu.mapapi.search;

public class MKShareUrlResult {
}
