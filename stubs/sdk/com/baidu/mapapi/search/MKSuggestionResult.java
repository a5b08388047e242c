/*
 * Stand-in for Baidu's search SDK: the answer to suggestionSearch (the app reads nothing of it).
 */
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
