/*
 * Integer tags 1 to 7, one per activity lifecycle callback; onRestart gets 2 because on a restart
 * it runs just before onStart.
 */
package com.velnemex.taste.common;

public class ActivityFlag {
	public final static int FLAG_ONCREATE = 1;
	public final static int FLAG_ONRESTART = 2;
	public final static int FLAG_ONSTART = 3;
	public final static int FLAG_ONRESUME = 4;
	public final static int FLAG_ONPAUSE = 5;
	public final static int FLAG_ONSTOP = 6;
	public final static int FLAG_ONDESTORY = 7;
}
