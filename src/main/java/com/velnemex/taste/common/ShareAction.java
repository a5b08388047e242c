package com.velnemex.taste.common;

/**
 * Codes 1 to 3 are share targets; 4 and up are weibo actions.
 */
public class ShareAction {
	
	public final static int SHARE_ACTION_WEIBO = 1;
	public final static int SHARE_ACTION_WECHAT = 2;
	public final static int SHARE_ACTION_FRIENDS = 3;
	
	public final static int WEIBO_ACTION_REPOST = 4;
	public final static int WEIBO_ACTION_UPDATE = 5;
	public final static int WEIBO_ACTION_UPLOAD = 6;
	public final static int WEIBO_ACTION_FRIENDS = 7;
	/**
	 * Out of order: 16 sits among 4 to 9, so do not assume the codes run in
	 * sequence.
	 */
	public final static int WEIBO_ACTION_MID_FRIENDS = 16;
	public final static int WEIBO_ACTION_MID_WEIXIN = 8;
	public final static int WEIBO_ACTION_USERS = 9;
	
	
}
