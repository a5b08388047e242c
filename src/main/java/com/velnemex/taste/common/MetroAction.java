/*
 * Status codes for a staged fetch: 0 is default, 1 is success, -1 is a generic failure, 2 to 5 are
 * in-progress stages and 6 to 9 are the failures of those stages.
 */
package com.velnemex.taste.common;

public class MetroAction {
	public final static int  METRO_ACTION_OK = 1;
	public final static int  METRO_ACTION_DEFAULT = 0;
	public final static int  METRO_ACTION_ERR = -1;
	public final static int  METRO_ACTION_GETING_CONFIG = 2;
	public final static int  METRO_ACTION_DOWNLOADING = 3;
	public final static int  METRO_ACTION_COPYING = 4;
	public final static int  METRO_ACTION_UNZIPING = 5;
	/**
	 * Each stage error is its stage code plus 4: getting config 2 gives 6, downloading 3 gives 7,
	 * copying 4 gives 8, unzipping 5 gives 9.
	 */
	public final static int  METRO_ACTION_GET_CONFIG_ERR = 6;
	public final static int  METRO_ACTION_DOWNLOAD_ERR = 7;
	public final static int  METRO_ACTION_COPY_ERR = 8;
	public final static int  METRO_ACTION_UNZIP_ERR = 9;
}
